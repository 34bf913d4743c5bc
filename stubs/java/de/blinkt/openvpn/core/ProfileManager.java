// Stand-in for the OpenVPN for Android library's ProfileManager: the stored profiles (Gson JSON per
// UUID in SharedPreferences, plus the set of UUIDs as the list) and the connected profile.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {
    private static final String PREFS_NAME = "VPNList";
    private static final String KEY_LIST = "vpnlist";
    private static final String KEY_PROFILE = "vpnprofile_";

    private static ProfileManager instance;

    private final Context appContext;
    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();
    private final Gson gson = new Gson();
    /** The profile the service runs; in memory only, as a new process has no tunnel. */
    private volatile VpnProfile connectedProfile;

    private ProfileManager(Context appContext) {
        this.appContext = appContext;
        SharedPreferences prefs = prefs(appContext);
        for (String uuid : prefs.getStringSet(KEY_LIST, new HashSet<>())) {
            String json = prefs.getString(KEY_PROFILE + uuid, null);
            if (json == null)
                continue;
            try {
                VpnProfile profile = gson.fromJson(json, VpnProfile.class);
                if (profile != null)
                    profiles.put(profile.mUuid, profile);
            } catch (RuntimeException e) {
                VpnStatus.logException("Reading profile " + uuid, e);
            }
        }
    }

    /**
     * One instance per application context: a new application (or test) gets a fresh instance
     * that reads its own store.
     */
    public static synchronized ProfileManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.appContext != app)
            instance = new ProfileManager(app);
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public synchronized VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (profile.getName() != null && profile.getName().equals(name))
                return profile;
        }
        return null;
    }

    /** Adds to the in-memory list; saveProfile and saveProfileList store it. */
    public synchronized void addProfile(VpnProfile profile) {
        profiles.put(profile.mUuid, profile);
    }

    public synchronized void saveProfile(Context context, VpnProfile profile) {
        prefs(context).edit().putString(KEY_PROFILE + profile.mUuid, gson.toJson(profile)).apply();
    }

    public synchronized void saveProfileList(Context context) {
        prefs(context).edit().putStringSet(KEY_LIST, new HashSet<>(profiles.keySet())).apply();
    }

    public synchronized void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.mUuid);
        if (connectedProfile != null && connectedProfile.mUuid.equals(profile.mUuid))
            connectedProfile = null;
        prefs(context).edit()
                .remove(KEY_PROFILE + profile.mUuid)
                .putStringSet(KEY_LIST, new HashSet<>(profiles.keySet()))
                .apply();
    }

    public static VpnProfile get(Context context, String uuid) {
        ProfileManager pm = getInstance(context);
        synchronized (pm) {
            return pm.profiles.get(uuid);
        }
    }

    /** The profile the service last connected, of the current instance, or null. */
    public static VpnProfile getLastConnectedVpn() {
        ProfileManager pm;
        synchronized (ProfileManager.class) {
            pm = instance;
        }
        return pm == null ? null : pm.connectedProfile;
    }

    public static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        getInstance(context).connectedProfile = profile;
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        getInstance(context).connectedProfile = null;
    }
}
