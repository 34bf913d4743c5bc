package mobi.melvevo.cloudvpn.config;

import android.content.Context;
import android.content.SharedPreferences;

import de.blinkt.openvpn.core.VPNApplication;

/**
 * The app's own stored state: tutorial flag, ad network, last connected country, connect count and
 * idle count.
 */
public class ConfigManager {

    /**
     * The rating popup shows once, after this many successful connections.
     */
    static final int CONNECTS_BEFORE_RATING = 3;

    private final SharedPreferences prefs;

    public ConfigManager(Context context) {
        prefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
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
     * Read once by each daily reminder, so each read counts one more day since the last reset.
     */
    public int getIdleCount() {
        int idleCount = prefs.getInt("idle_count", 0) + 1;
        prefs.edit().putInt("idle_count", idleCount).apply();
        return idleCount;
    }

    public void resetIdleCount() {
        prefs.edit().putInt("idle_count", 0).apply();
    }
}
