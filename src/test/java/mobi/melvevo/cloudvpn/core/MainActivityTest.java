/*
 * Drives MainActivity under Robolectric against the stub backend, which AppHost resets before each
 * test, and ends every opened activity afterwards. Helpers read the server line and the resource
 * behind an image, wait until a list has loaded, and push a VPN level through VpnStatus and then
 * run the UI thread. Each test combines three inputs: the country saved in ConfigManager, the list
 * cached in VPNApplication, and whether the backend answers. It then checks which country is shown
 * and whether a ConnectVPN start was recorded.
 */
package mobi.melvevo.cloudvpn.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.Dsgstudio.vpnpro.wowvpn.R;

import de.blinkt.openvpn.core.VPNApplication;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;

import java.util.List;

import mobi.melvevo.cloudvpn.AppHost;
import mobi.melvevo.cloudvpn.connect.ConnectVPN;
import mobi.melvevo.cloudvpn.loading.UnlockAppTutorialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        // Each test starts with a fresh copy of the backend data and with no VPN state left over
        // from an earlier test.
        AppHost.reset();
    }

    @After
    public void tearDown() {
        // Without this, an activity from an earlier test would still react to the levels that
        // later tests push through VpnStatus.
        AppHost.closeActivities();
    }

    private MainActivity open(Intent intent) {
        return AppHost.open(MainActivity.class, intent);
    }

    private static String server(MainActivity a) {
        return a.serverDetailText.getText().toString();
    }

    private static int res(View v) {
        // The view is cast to ImageView, so any view passed here, including the map, must be one,
        // or a ClassCastException is thrown.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    private static MainActivity loaded(MainActivity a) throws Exception {
        // waitFor keeps running the UI thread while the backend answer arrives on another thread,
        // and it fails after ten seconds.
        AppHost.waitFor(() -> server(a).startsWith("Server:"));
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void state(ConnectionStatus level) {
        // Only the level is asserted on by these tests, so the state name and message are
        // placeholders; the idle step lets the posted UI updates run before any check.
        VpnStatus.updateStateString("X", "", 0, level);
        idle();
    }

    private static Intent nextConnect(MainActivity a) {
        // This pops the next recorded start. If none was recorded, getComponent on null throws
        // before the assertion is reached.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ConnectVPN.class.getName(), i.getComponent().getClassName());
        return i;
    }

    // The list loads and caches, and the saved country is chosen over the first.
    @Test
    public void loadsListAndChoosesSavedCountry() throws Exception {
        // The country is saved before the activity opens, so it is already there to be preferred
        // over the first entry, which other tests show to be the United States.
        VPNApplication.getInstance().getConfigManager().saveCountry("DE", "Germany");
        MainActivity a = loaded(open(null));
        assertEquals("Server: Germany", server(a));
        assertEquals(R.drawable.ic_flag_de, res(a.flagImage));
        // This only finds DE if the loaded list was stored in VPNApplication, because
        // getStoredLocation reads the cached list and not the screen.
        assertEquals("DE", VPNApplication.getStoredLocation(a).getCountryShort());
    }

    // A failed load shows the retry text and icon, and tapping the text loads again.
    @Test
    public void loadFailureRetriesOnTap() throws Exception {
        // The backend is stopped before opening, so the first load fails and the retry state
        // appears.
        AppHost.stopBackend();
        MainActivity a = open(null);
        AppHost.waitFor(() -> server(a).equals(a.getString(R.string.my_main_activity_config_loadfail)));
        assertEquals(R.drawable.ic_refresh_white_24dp, res(a.flagImage));
        assertFalse(a.connectText.isEnabled());
        // startBackend returns only once the port answers, so the tap below reaches a live server.
        AppHost.startBackend();
        a.serverDetailText.performClick();
        // The loading text is checked before any idle, so it must be set by the click itself.
        assertEquals(a.getString(R.string.my_main_activity_config_loading), server(a));
        assertEquals("Server: United States", server(loaded(a)));
    }

    // With a saved location in the cached list no request is made.
    @Test
    public void savedLocationAndCachedListSkipRequest() throws Exception {
        loaded(open(null));
        VPNApplication.getInstance().getConfigManager().saveCountry("JP", "Japan");
        // With the backend down, any request would fail. Showing Japan therefore proves that the
        // cached list from the first open was used.
        AppHost.stopBackend();
        MainActivity a = open(null);
        // A single idle is enough here, because no network answer is awaited.
        idle();
        assertEquals("Server: Japan", server(a));
        assertEquals(R.drawable.ic_flag_jp, res(a.flagImage));
    }

    // The picker lists flags; a pick shows it and connects only while a VPN is active.
    @Test
    public void pickerShowsChoiceAndConnectsWhenActive() throws Exception {
        MainActivity a = loaded(open(null));
        a.serverDetailText.performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The stub list has three entries: index 1 is Germany and index 2 is Japan.
        assertEquals(3, list.getCount());
        assertEquals(R.drawable.ic_flag_jp, res(list.getAdapter().getView(2, null, list).findViewById(R.id.item_server_flag)));
        shadowOf(list).performItemClick(2);
        assertEquals("Server: Japan", server(a));
        assertEquals(R.drawable.ic_flag_jp, res(a.flagImage));
        // No VPN is active, so picking a country must not start ConnectVPN.
        assertNull(shadowOf(a).getNextStartedActivity());

        state(ConnectionStatus.LEVEL_CONNECTED);
        // The change-location button opens the same picker as the server line. While connected, a
        // pick starts ConnectVPN for the new country.
        a.changeLocationButton.performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        assertEquals("Server: Germany", server(a));
        assertEquals("DE", nextConnect(a).getStringExtra("countryShort"));
    }

    // Connected, connecting and not connected show their buttons, texts and map.
    @Test
    public void showsVpnState() throws Exception {
        MainActivity a = loaded(open(null));
        View map = a.findViewById(R.id.main_detail_map);
        View marker = a.findViewById(R.id.main_detail_map_country_position);
        state(ConnectionStatus.LEVEL_CONNECTED);
        // Pre-draw listeners are fired, as a real frame would fire them, before the map and the
        // marker are checked.
        map.getViewTreeObserver().dispatchOnPreDraw();
        assertEquals(View.VISIBLE, a.disconnectText.getVisibility());
        assertEquals("United States", a.locationText.getText().toString());
        assertEquals(a.getString(R.string.main_vpn_connected), a.destinationText.getText().toString());
        // The connected United States uses map picture 1.
        assertEquals(R.drawable.background_wm_1, res(map));
        assertEquals(View.VISIBLE, marker.getVisibility());

        state(ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        assertEquals(View.VISIBLE, a.disconnectText.getVisibility());

        state(ConnectionStatus.LEVEL_NOTCONNECTED);
        assertEquals(View.VISIBLE, a.connectText.getVisibility());
        assertEquals(a.getString(R.string.main_detail_localtion_not_detected), a.locationText.getText().toString());
        // Once disconnected, the map returns to picture 0 and the marker is hidden.
        assertEquals(R.drawable.background_wm_0, res(map));
        assertEquals(View.GONE, marker.getVisibility());
    }

    // The auto_connect extra, or the app-start setting with a saved country, connects once loaded.
    @Test
    public void autoConnects() throws Exception {
        VPNApplication app = VPNApplication.getInstance();
        app.getPreferences().edit().putBoolean("connect_when_app_start", true).commit();
        // The app-start setting alone, with no country saved, starts nothing.
        assertNull(shadowOf(loaded(open(null))).getNextStartedActivity());

        MainActivity a = loaded(open(new Intent(app, MainActivity.class).putExtra("auto_connect", true)));
        // The extra connects to the first entry of the list, because no country is saved.
        assertEquals("US", nextConnect(a).getStringExtra("countryShort"));

        app.getConfigManager().saveCountry("DE", "Germany");
        // The cached list is dropped, so this open starts from no list, as on a first start.
        VPNApplication.setLocations(null);
        assertEquals("DE", nextConnect(loaded(open(null))).getStringExtra("countryShort"));
    }

    // The unlock-app tutorial has five pages; only the first shows the extra description.
    @Test
    public void unlockTutorialOpens() throws Exception {
        // The list is not waited for, because the tutorial button works before any load finishes.
        MainActivity a = open(null);
        a.findViewById(R.id.main_unlock_app_tut).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(UnlockAppTutorialActivity.class.getName(), next.getComponent().getClassName());
        // Opening through AppHost means tearDown also ends the tutorial activity.
        UnlockAppTutorialActivity tutorial = AppHost.open(UnlockAppTutorialActivity.class, next);
        ViewPager pager = tutorial.findViewById(R.id.tutorial_viewpager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, ((ViewGroup) tutorial.findViewById(R.id.tutorial_pager_indicator)).getChildCount());
        for (int i = 0; i < 5; i++) {
            // Without smooth scrolling and the idle that follows, the page fragment might not be
            // attached yet when it is looked up.
            pager.setCurrentItem(i, false);
            idle();
            // The tag has the form that FragmentPagerAdapter gives each page it creates: the pager
            // id and then the position.
            View page = tutorial.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.tutorial_viewpager + ":" + i).getView();
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, page.findViewById(R.id.unlock_app_description).getVisibility());
        }
    }
}
