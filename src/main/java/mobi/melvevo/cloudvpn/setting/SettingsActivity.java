/*
 * Shows the settings screen by setting the window title and placing SettingFragment in the content
 * view.
 */
package mobi.melvevo.cloudvpn.setting;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.Dsgstudio.vpnpro.wowvpn.R;

/**
 * Hosts SettingFragment, whose values land in the default preferences.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.setting_title);
        // Runs only on a first launch. After recreation the framework restores the fragment, and
        // replacing it again would only rebuild it needlessly.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingFragment()).commit();
        }
    }
}
