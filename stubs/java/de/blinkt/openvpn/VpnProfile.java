// Stand-in for the OpenVPN for Android library's VpnProfile: one imported OpenVPN client profile,
// kept as plain fields so Gson can store it.
package de.blinkt.openvpn;

import android.content.Context;

import java.io.Serializable;
import java.util.UUID;

public class VpnProfile implements Serializable {
    private static final long serialVersionUID = 1L;

    public String mName;
    public String mUsername;
    public String mPassword;
    /** A password for this session only; never meant to be saved. */
    public String mTransientPW;
    public String mKeyPassword;

    public String mUuid = UUID.randomUUID().toString();
    public String mServerName;
    public int mServerPort = 1194;
    public String mProto = "udp";
    /** True when the config has auth-user-pass, so a user name and password are needed. */
    public boolean mAuthUserPass;
    public String mCaCert;
    public String mClientCert;
    public String mClientKey;
    public String mTlsAuth;

    public VpnProfile() {
    }

    public VpnProfile(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public UUID getUUID() {
        return UUID.fromString(mUuid);
    }

    /**
     * Returns R.string.no_error_found, or the string id of the first problem found.
     */
    public int checkProfile(Context context) {
        if (isEmpty(mServerName))
            return R.string.no_remote_found;
        return R.string.no_error_found;
    }

    /**
     * Returns the string id naming the missing secret (R.string.password for user name and
     * password, R.string.private_key_password for an encrypted key), or 0 when nothing is missing.
     */
    public int needUserPWInput(boolean ignoreTransient) {
        if (mAuthUserPass) {
            boolean noPassword = isEmpty(mPassword) && (ignoreTransient || isEmpty(mTransientPW));
            if (isEmpty(mUsername) || noPassword)
                return R.string.password;
        }
        if (mClientKey != null && mClientKey.contains("ENCRYPTED") && isEmpty(mKeyPassword))
            return R.string.private_key_password;
        return 0;
    }

    @Override
    public String toString() {
        return mName;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
