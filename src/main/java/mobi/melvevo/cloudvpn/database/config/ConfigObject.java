package mobi.melvevo.cloudvpn.database.config;

import java.util.List;

/**
 * The start-up config, parsed by Gson: error 0 goes on, 1 shows message, 2 asks to update from
 * urlUpdate; data holds key and value pairs such as ads_sdk.
 */
public class ConfigObject {
    public int error;
    public String message;
    public String urlUpdate;
    public List<ConfigData> data;

    public static class ConfigData {
        public List<ConfigDetail> data;
    }
}
