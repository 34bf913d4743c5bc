package de.blinkt.openvpn.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.Dsgstudio.vpnpro.wowvpn.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import mobi.melvevo.cloudvpn.config.ConfigManager;
import mobi.melvevo.cloudvpn.core.AppLogger;
import mobi.melvevo.cloudvpn.database.LocationObject;
import mobi.melvevo.cloudvpn.database.VirtualLocation;
import mobi.melvevo.cloudvpn.notification.IdleNotification;

/**
 * The app: holds the config, the cached server list and the map table, and tells IdleNotification
 * when the VPN connects or disconnects.
 */
public class VPNApplication extends Application {

    private static VPNApplication instance;

    /**
     * Cancels the idle reminder on connect and arms it after a disconnect.
     */
    private static final VpnStatus.StateListener IDLE_REMINDER = (state, message, resId, level) -> {
        if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
            sendIdleAction("vn.app.vpnpro.notification.action.startconnect");
        } else if (level == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
            sendIdleAction("vn.app.vpnpro.notification.action.stopconnect");
        }
    };

    private ConfigManager configManager;
    private LocationObject locations;
    private Map<String, VirtualLocation> virtualLocations;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        configManager = new ConfigManager(this);
        VpnStatus.addStateListener(IDLE_REMINDER);
    }

    public static VPNApplication getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    /**
     * The default preferences, where the settings screen writes.
     */
    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    private static void sendIdleAction(String action) {
        try {
            instance.startService(new Intent(instance, IdleNotification.class).setAction(action));
        } catch (IllegalStateException e) {
            // Android 8 and later refuse to start a service while the app is in the background.
            AppLogger.log(instance, e);
        }
    }

    public static void setLocations(LocationObject serverList) {
        instance.locations = serverList;
    }

    /**
     * The server list last loaded, or null before any load.
     */
    public static LocationObject getLocations() {
        return instance.locations;
    }

    /**
     * The saved country found in the cached server list, or null.
     */
    public static LocationObject.LocationDetail getStoredLocation(Context context) {
        String country = instance.configManager.getCountryShort();
        if (instance.locations == null || instance.locations.getData() == null || instance.locations.getData().isEmpty()) {
            return null;
        }
        for (LocationObject.LocationDetail location : instance.locations.getData().get(0).getData()) {
            if (location.getCountryShort().equals(country)) {
                return location;
            }
        }
        return null;
    }

    /**
     * Where the country sits on the map, from res/raw/virtual_locations.csv; an unknown country
     * gets the middle of the world map.
     */
    public static VirtualLocation getVirtualLocation(String countryShort) {
        if (instance.virtualLocations == null) {
            instance.virtualLocations = readVirtualLocations();
        }
        VirtualLocation location = instance.virtualLocations.get(countryShort);
        return location != null ? location : new VirtualLocation(0, 400, 200);
    }

    private static Map<String, VirtualLocation> readVirtualLocations() {
        Map<String, VirtualLocation> table = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                instance.getResources().openRawResource(R.raw.virtual_locations)))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] cells = line.split(",");
                if (cells.length == 4) {
                    table.put(cells[0], new VirtualLocation(Integer.parseInt(cells[1]),
                            Integer.parseInt(cells[2]), Integer.parseInt(cells[3])));
                }
            }
        } catch (IOException e) {
            AppLogger.log(instance, e);
        }
        return table;
    }
}
