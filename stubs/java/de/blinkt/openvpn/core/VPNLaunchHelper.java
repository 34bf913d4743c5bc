// Stand-in for the OpenVPN for Android library's VPNLaunchHelper: starts the VPN service for a
// profile.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {
    /** The profile must be known to ProfileManager (added), as the service looks it up by UUID. */
    public static void startOpenVpn(VpnProfile profile, Context context) {
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.getUUID().toString());
        context.startService(intent);
    }
}
