package mobi.melvevo.cloudvpn.setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.Dsgstudio.vpnpro.wowvpn.R;

import de.blinkt.openvpn.core.VPNApplication;

import java.time.Duration;
import java.util.List;

import mobi.melvevo.cloudvpn.AppHost;
import mobi.melvevo.cloudvpn.core.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DrawerSettingsFaqTest {
    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @After
    public void tearDown() {
        AppHost.closeActivities();
    }

    private <T extends Activity> T open(Class<T> type) {
        return AppHost.open(type, null);
    }

    private static Intent tap(Activity a, int id) {
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        return shadowOf(a).getNextStartedActivity();
    }

    // Issue 8 job 1: each drawer entry does its action and closes the drawer, rate-us also with no store app.
    @Test
    public void drawerEntries() throws Exception {
        MainActivity a = open(MainActivity.class);
        TextView server = a.findViewById(R.id.main_vpn_server_detail);
        AppHost.waitFor(() -> server.getText().toString().startsWith("Server:"));
        assertEquals("1.0", ((TextView) a.findViewById(R.id.drawer_user_email)).getText().toString());

        assertNull(tap(a, R.id.drawer_server));
        assertEquals(3, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());

        Intent mail = tap(a, R.id.drawer_improve);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + a.getString(R.string.feedback_email), mail.getDataString());
        assertEquals("market://details?id=" + a.getPackageName(), tap(a, R.id.drawer_rate_us).getDataString());
        assertEquals(a.getString(R.string.like_url), tap(a, R.id.drawer_like_us).getDataString());
        assertEquals(SettingsActivity.class.getName(), tap(a, R.id.drawer_setting).getComponent().getClassName());
        assertEquals(FAQActivity.class.getName(), tap(a, R.id.drawer_faq).getComponent().getClassName());
        assertNull(tap(a, R.id.drawer_buy_vip));
        assertNull(tap(a, R.id.drawer_notification));
        shadowOf(a.getApplication()).checkActivities(true);
        assertNull(tap(a, R.id.drawer_rate_us));
    }

    // Issue 8 job 2: about shows the version, notification_idle is disabled from O on, values land in the preferences.
    @Test
    public void settings() throws Exception {
        SettingsActivity a = open(SettingsActivity.class);
        ListView list = a.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(0);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.dialog_about_message, "1.0"),
                ((TextView) about.findViewById(android.R.id.message)).getText().toString());
        about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(((SettingFragment) a.getFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("notification_idle").isEnabled());
        shadowOf(list).performItemClick(2);
        assertTrue(VPNApplication.getInstance().getPreferences().getBoolean("connect_when_app_start", false));
    }

    // Issue 8 job 3: the FAQ lists fourteen questions; one opens its answer and back returns to the list.
    @Test
    public void faq() throws Exception {
        FAQActivity a = open(FAQActivity.class);
        ListView list = a.findViewById(android.R.id.list);
        assertEquals(14, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof FaqDetailFragment);
        assertEquals(a.getString(R.string.faq_how_does_it_work_title),
                ((TextView) a.findViewById(R.id.fragment_detail_faq_title)).getText().toString());
        assertEquals(a.getString(R.string.faq_how_does_it_work_detail),
                ((TextView) a.findViewById(R.id.fragment_detail_faq_detail)).getText().toString());
        a.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.getSupportFragmentManager().findFragmentById(android.R.id.content));
    }
}
