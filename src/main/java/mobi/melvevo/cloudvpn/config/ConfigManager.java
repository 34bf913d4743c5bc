package mobi.melvevo.cloudvpn.config;

import android.content.Context;
import android.content.SharedPreferences;

import de.blinkt.openvpn.core.VPNApplication;

/**
 * The app's own stored state: tutorial flag, ad network, last connected country, connect count and
 * the start of the current idle time.
 */
public class ConfigManager {

    /**
     * The rating popup shows once, after this many successful connections.
     */
    static final int CONNECTS_BEFORE_RATING = 3;
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final SharedPreferences prefs;

    public ConfigManager(Context context) {
        prefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
        if (!prefs.contains("idle_since")) {
            resetIdleCount();
        }
    }

    public static ConfigManager getInstance() {
        return VPNApplication.getInstance().getConfigManager();
    }

    public boolean isTutorialNeeded() {
        return !prefs.getBoolean("tutorial_shown", false);
    }

    public void setTutorialShown() {
        prefs.edit().putBoolean("tutorial_shown", true).apply();
    }

    /**
     * The ads_sdk value of the start-up config, "fan" or another network.
     */
    public void setAdsSdkConfig(String adsSdk) {
        prefs.edit().putString("ads_sdk", adsSdk).apply();
    }

    public String getAdNetwork() {
        return prefs.getString("ads_sdk", null);
    }

    public void saveCountry(String countryShort, String countryLong) {
        prefs.edit().putString("country_short", countryShort).putString("country_long", countryLong).apply();
    }

    /**
     * The country last connected to, or an empty string.
     */
    public String getCountryShort() {
        return prefs.getString("country_short", "");
    }

    public void incrementConnectCount() {
        prefs.edit().putInt("connect_count", prefs.getInt("connect_count", 0) + 1).apply();
    }

    public boolean shouldShowRating() {
        return prefs.getInt("connect_count", 0) == CONNECTS_BEFORE_RATING;
    }

    /**
     * Whole days since the last reset, so each daily reminder counts one more.
     */
    public int getIdleCount() {
        return (int) ((System.currentTimeMillis() - prefs.getLong("idle_since", 0)) / DAY_MILLIS);
    }

    public void resetIdleCount() {
        prefs.edit().putLong("idle_since", System.currentTimeMillis()).apply();
    }
}
