/*
 * Builds the settings screen from the app_setting XML and shows an about dialog with the app
 * version. Below API 26 it turns the idle-reminder toggle into start-service calls on
 * IdleNotification: switching on sends the stop-connect action to arm the alarm, and switching off
 * sends the cancel action to clear it.
 */
package mobi.melvevo.cloudvpn.setting;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AlertDialog;

import com.Dsgstudio.vpnpro.wowvpn.R;

import de.blinkt.openvpn.core.VpnStatus;

import mobi.melvevo.cloudvpn.core.AppLogger;
import mobi.melvevo.cloudvpn.resources.AppInfo;
import mobi.melvevo.cloudvpn.notification.IdleNotification;

public class SettingFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.app_setting);

        findPreference("setting_about_us").setOnPreferenceClickListener(p -> showAboutDialog(p));
        Preference notification = findPreference("notification_idle");

        // android O handle
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above the toggle is disabled and no change listener is attached, so
            // this screen sends no actions to IdleNotification there.
            notification.setShouldDisableView(true);
            notification.setDefaultValue(false);
            notification.setEnabled(false);
        } else {
            notification.setOnPreferenceChangeListener((preference, newValue) -> onNotificationSettingChanged(preference, newValue));
        }
    }

    private boolean showAboutDialog(Preference p) {
        String versionName = AppInfo.getVersionName(getActivity());
        new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog)
                .setTitle(R.string.dialog_about_title)
                .setMessage(getString(R.string.dialog_about_message, versionName))
                .setPositiveButton(R.string.button_ok, null)
                .show();
        // Returning true marks the click as handled.
        return true;
    }

    private boolean onNotificationSettingChanged(Preference preference, Object newValue) {
        // newValue is the Boolean from the toggle, and equals(true) autoboxes the literal so it
        // compares against Boolean.TRUE.
        if (newValue.equals(true)) {
            AppLogger.logWithTag("SettingFragment", "Notification : on");
            // Only arms the reminder when no VPN is active, mirroring the stop action the service
            // gets after a disconnect.
            if (!VpnStatus.isVPNActive()) {
                AppLogger.logWithTag("SettingFragment", "enable notification, start count time to show Notification");
                Intent intent = new Intent(getActivity(), IdleNotification.class);
                intent.setAction("vn.app.vpnpro.notification.action.stopconnect");
                getActivity().startService(intent);
            }
        } else {
            AppLogger.logWithTag("SettingFragment", "Notification : off");
            AppLogger.logWithTag("SettingFragment", "disable notification, stop count time to show Notification");
            // The cancel action also resets the idle count and removes any reminder already shown.
            Intent intent = new Intent(getActivity(), IdleNotification.class);
            intent.setAction("vn.app.vpnpro.notification.action.cancelnotification");
            getActivity().startService(intent);
        }
        // Returning true lets the preference store the new value, which showNotification later
        // reads under the same notification_idle key.
        return true;
    }
}
