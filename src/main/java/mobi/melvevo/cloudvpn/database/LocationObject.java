package mobi.melvevo.cloudvpn.database;

import java.util.ArrayList;

/**
 * The backend's location list, parsed by Gson: error 0 and one entry whose data are the locations.
 */
public class LocationObject {
    private int error;
    private ArrayList<LocationData> data;

    public int getError() {
        return error;
    }

    public ArrayList<LocationData> getData() {
        return data;
    }

    public static class LocationData {
        private ArrayList<LocationDetail> data;

        public ArrayList<LocationDetail> getData() {
            return data;
        }
    }

    public static class LocationDetail {
        private String countryShort;
        private String countryLong;

        public String getCountryShort() {
            return countryShort;
        }

        public String getCountryLong() {
            return countryLong;
        }
    }
}
