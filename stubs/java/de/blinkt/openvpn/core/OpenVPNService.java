// Stand-in for the OpenVPN for Android library's OpenVPNService. A plain stand-in for the tunnel:
// the tunnel is a device and is not rebuilt here, so no VpnService interface is opened and no
// traffic moves; the service only reports the states a connection passes through.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends Service implements OpenVPNManagement {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    /** The UUID (string) of the stored profile to connect. */
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.PROFILE_UUID";

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Loads the profile named by EXTRA_PROFILE_UUID and reports connecting, then connected. With
     * no such profile it reports not connected.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uuid = intent != null ? intent.getStringExtra(EXTRA_PROFILE_UUID) : null;
        VpnProfile profile = uuid != null ? ProfileManager.get(this, uuid) : null;
        if (profile == null) {
            VpnStatus.updateStateString("NOPROCESS", "No profile to start", R.string.state_noprocess,
                    VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        VpnStatus.updateStateString("CONNECTING", profile.getName(), R.string.state_connecting,
                VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        ProfileManager.setConnectedVpnProfile(this, profile);
        VpnStatus.updateStateString("CONNECTED", profile.getName(), R.string.state_connected,
                VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        return START_NOT_STICKY;
    }

    public OpenVPNManagement getManagement() {
        return this;
    }

    @Override
    public boolean stopVPN(boolean replaceConnection) {
        VpnStatus.updateStateString("NOPROCESS", "", R.string.state_noprocess,
                VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        stopSelf();
        return true;
    }
}
