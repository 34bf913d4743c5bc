/*
 * Stops the active VPN, either after the user confirms in a dialog or without asking when the
 * intent carries silent_disconnect. Each resume binds OpenVPNService and each pause unbinds it;
 * the bound service's management interface stops the tunnel, and the last connected profile is
 * marked disconnected and removed. Every path ends by finishing the activity.
 */
package mobi.melvevo.cloudvpn.connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.Dsgstudio.vpnpro.wowvpn.R;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import mobi.melvevo.cloudvpn.core.AppLogger;

public class DisconnectVPN extends Activity implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {


    private boolean silentDisconnect;

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // onServiceConnected reads this flag, and the binding callback arrives only after onResume
        // returns, so the flag is set in time even though bindService is called first.
        silentDisconnect = getIntent().getBooleanExtra("silent_disconnect", false);
        if (!silentDisconnect) {
            showDisconnectDialog();
        }
    }


    protected OpenVPNService vpnService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            vpnService = binder.getService();
            // In silent mode the stop waits for the binding so that the management interface can
            // be reached.
            if (silentDisconnect) {
                disconnectSilently();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            vpnService = null;
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        unbindService(serviceConnection);
    }

    private void showDisconnectDialog() {
        AppLogger.log(this, "showDisconnectDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_cancel);
        builder.setMessage(R.string.cancel_connection_query);
        builder.setNegativeButton(android.R.string.no, this);
        builder.setPositiveButton(android.R.string.yes, this);
        builder.setOnCancelListener(this);
        builder.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        VpnProfile lastVpnProfile = ProfileManager.getLastConnectedVpn();
        ProfileManager pm = ProfileManager.getInstance(this);

        // The positive button stops and removes the last connected profile when one exists; the
        // activity finishes after any button.
        if (which == DialogInterface.BUTTON_POSITIVE && lastVpnProfile != null) {
            ProfileManager.setConntectedVpnProfileDisconnected(this);
            // Without a bound service the profile is still marked disconnected and removed, but no
            // stop command is sent.
            if (vpnService != null && vpnService.getManagement() != null) {
                vpnService.getManagement().stopVPN(false);
            }
            pm.removeProfile(this, lastVpnProfile);

        } else if (which == DialogInterface.BUTTON_NEUTRAL && lastVpnProfile != null) {
            Intent intent = new Intent(this, ConnectVPN.class);
            intent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", lastVpnProfile.getUUID().toString());
            intent.setAction(Intent.ACTION_MAIN);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Unlike onClick, this marks the profile disconnected and sends the stop even when no last
     * profile is recorded; only the removal needs one.
     */
    private void disconnectSilently() {
        VpnProfile lastVpnProfile = ProfileManager.getLastConnectedVpn();
        ProfileManager pm = ProfileManager.getInstance(this);
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        if (vpnService != null && vpnService.getManagement() != null) {
            vpnService.getManagement().stopVPN(false);
        }
        if (lastVpnProfile != null) {
            pm.removeProfile(this, lastVpnProfile);
        }
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }
}
