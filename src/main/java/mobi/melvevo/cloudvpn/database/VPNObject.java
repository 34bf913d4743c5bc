package mobi.melvevo.cloudvpn.database;

import java.util.ArrayList;

/**
 * The backend's answer to get_profile, parsed by Gson: the country and its OpenVPN config in Base64.
 */
public class VPNObject {
    private int error;
    private ArrayList<VPNData> data;

    public int getError() {
        return error;
    }

    public ArrayList<VPNData> getData() {
        return data;
    }

    public static class VPNData {
        private ArrayList<VPNDetail> data;

        public ArrayList<VPNDetail> getData() {
            return data;
        }
    }

    public static class VPNDetail {
        private String countryLong;
        private String openVpnConfigDataBase64;

        public String getCountryLong() {
            return countryLong;
        }

        public String getOpenVpnConfigDataBase64() {
            return openVpnConfigDataBase64;
        }
    }
}
