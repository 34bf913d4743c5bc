package mobi.melvevo.cloudvpn.database.config;

/**
 * One key and value of the start-up config.
 */
public class ConfigDetail {
    public String key;
    public String value;
}
