/*
 * Exercises ConnectVPN, DisconnectVPN, the main screen's connect and disconnect controls, and the
 * rating popup against the backend that AppHost serves. Each test starts with AppHost reset, the
 * VPN service bound and VPN permission already granted; a test that needs another answer overrides
 * it. answerWith swaps the backend for a fixed reply, and close both ends open activities and
 * stops that reply server, so tests also call close mid-way before opening the next screen.
 * runTunnel is the shared check that one connection attempt starts exactly one OpenVPN service
 * with a profile.
 */
package mobi.melvevo.cloudvpn.connect;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.Dsgstudio.vpnpro.wowvpn.R;
import com.sun.net.httpserver.HttpServer;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.net.InetSocketAddress;
import java.util.List;

import mobi.melvevo.cloudvpn.AppHost;
import mobi.melvevo.cloudvpn.ads.RatingPopupActivity;
import mobi.melvevo.cloudvpn.config.ConfigManager;
import mobi.melvevo.cloudvpn.core.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class ConnectVPNTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fixed-reply server started by answerWith; it stays null otherwise, and close stops it.
     */
    private HttpServer answering;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        AppHost.bindVpnService();
        // A null prepare result means VpnService.prepare reports permission as granted, so
        // ConnectVPN goes straight to connecting.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void close() {
        AppHost.closeActivities();
        // stop(0) shuts the server down without waiting for open exchanges to finish.
        if (answering != null) answering.stop(0);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        return AppHost.open(type, intent);
    }

    /**
     * The extras are read by name: countryShort picks the profile, countryLong names it, and a
     * null packageName means no app is launched after connecting.
     */
    private ConnectVPN connectVpn(String code, String name, String pkg) {
        return open(ConnectVPN.class, new Intent(app, ConnectVPN.class).putExtra("countryShort", code)
                .putExtra("countryLong", name).putExtra("packageName", pkg));
    }

    private ConnectVPN connect(String code, String name) throws Exception {
        ConnectVPN a = connectVpn(code, name, null);
        runTunnel();
        return a;
    }

    /**
     * Only service starts that carry a profile UUID count as tunnel starts; other service intents
     * in the list are ignored.
     */
    private int tunnelStarts() {
        return (int) AppHost.runStartedServices().stream().filter(i -> i.hasExtra(OpenVPNService.EXTRA_PROFILE_UUID)).count();
    }

    /**
     * Counts are summed over every poll and over one last read after the main looper idles, so the
     * final check sees each tunnel start returned by any call; one start passes, and a duplicate
     * request would make the total 2.
     */
    private void runTunnel() throws Exception {
        int[] starts = {0};
        AppHost.waitFor(() -> (starts[0] += tunnelStarts()) > 0);
        // Idling runs any work the connection posted to the main thread, so a late second start
        // would be caught by the final count.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, starts[0] + tunnelStarts());
    }

    private MainActivity main() throws Exception {
        // A null intent opens the main screen as if launched plainly; the wait ends once the first
        // location from the backend appears.
        MainActivity main = open(MainActivity.class, null);
        AppHost.waitFor(() -> text(main, R.id.main_vpn_server_detail).contains("United States"));
        return main;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() throws Exception {
        // This returns whatever dialog is latest, so a test that opens several in turn calls
        // ShadowDialog.reset first to avoid reading a stale one.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private VpnProfile profile(String name) {
        return ProfileManager.getInstance(app).getProfileByName(name);
    }

    /**
     * Relies on VpnStatus.addStateListener handing the new listener the current state at once; the
     * listener is removed right away so it records nothing later.
     */
    private static String state() {
        String[] s = new String[1];
        VpnStatus.StateListener l = (st, m, r, level) -> s[0] = st;
        VpnStatus.addStateListener(l);
        VpnStatus.removeStateListener(l);
        return s[0];
    }

    /** In place of the stub backend, answers every request with this body until close(). */
    private void answerWith(String body) throws Exception {
        // The port must be free before binding, so either the earlier fixed-reply server or
        // AppHost's backend is stopped first; otherwise create would fail with the address in use.
        if (answering != null) answering.stop(0); else AppHost.stopBackend();
        answering = HttpServer.create(new InetSocketAddress(AppHost.PORT), 0);
        answering.createContext("/", x -> {
            // The test bodies are plain ASCII, so the character count used as the length matches
            // the bytes written.
            x.sendResponseHeaders(200, body.length());
            x.getResponseBody().write(body.getBytes());
            x.close();
        });
        answering.start();
    }

    // connect: profile stored and checked, permission declined then granted (the screen pauses meanwhile and requests nothing more), tunnel connected, country saved, screen closes
    @Test
    public void connectStoresProfileAsksPermissionAndClosesWhenConnected() throws Exception {
        // A non-null prepare result makes ConnectVPN ask for permission with this intent through
        // startActivityForResult.
        ShadowVpnService.setPrepareResult(new Intent("prepare"));
        ConnectVPN a = connectVpn("US", "United States", null);
        AppHost.waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        // The profile is already stored, with the backend's host as server, before the permission
        // answer arrives.
        assertEquals("localhost", profile("United States").mServerName);
        shadowOf(a).receiveResult(ask, Activity.RESULT_CANCELED, null);
        // A declined permission is reported as a VPN state, and the screen stays open.
        assertEquals("USER_VPN_PERMISSION_CANCELLED", state());
        assertFalse(a.isFinishing());
        // The ad is kept so that, after a pause, a granted result and a resume, assertSame proves
        // no new ad was requested meanwhile.
        Object ad = a.interstitialAd;
        a.onPause();
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, null);
        a.onResume();
        shadowOf(getMainLooper()).idle();
        assertSame(ad, a.interstitialAd);
        runTunnel();
        assertEquals("Connected to United States", text(a, R.id.launch_vpn));
        // A completed connection saves its country code in ConfigManager.
        assertEquals("US", ConfigManager.getInstance().getCountryShort());
        assertTrue(a.isFinishing());
    }

    // connect: JP asks user name and password (kept transient when not saved), then the target app is launched
    @Test
    public void credentialsAreAskedAndTheTargetAppLaunches() throws Exception {
        // Registering a launcher activity for the target package lets ConnectVPN resolve and start
        // it after connecting.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.target");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.target";
        info.activityInfo.name = "com.example.target.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, info);
        ConnectVPN a = connectVpn("JP", "Japan", "com.example.target");
        // With a target package given, the change-location control is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.change_location).getVisibility());
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.username)).setText("user");
        ((EditText) d.findViewById(R.id.password)).setText("secret");
        d.getButton(BUTTON_POSITIVE).performClick();
        runTunnel();
        assertEquals("user", profile("Japan").mUsername);
        assertEquals("secret", profile("Japan").mTransientPW);
        // Credentials not saved go into the transient password only, so the stored password stays
        // null.
        assertNull(profile("Japan").mPassword);
        assertEquals("com.example.target", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(a.isFinishing());
    }

    // profile errors: unknown country, broken config, empty or malformed answer -> error dialog; no remote -> config-error dialog; OK closes
    @Test
    public void profileErrorsShowADialogAndOkCloses() throws Exception {
        // The US profile has a ca block that is never closed, and the DE profile has no remote
        // line.
        AppHost.writeData("profiles/US.ovpn", "remote localhost 1194\n<ca>\nnever closed\n");
        AppHost.writeData("profiles/DE.ovpn", "client\ndev tun\n");
        // Each case pairs a country code with the name of the expected message string; an entry
        // longer than two characters is served as the whole backend reply by answerWith and is
        // also passed as the code.
        String[][] cases = {{"XX", "get_profile_error"}, {"US", "get_profile_error"}, {"DE", "no_remote_found"},
                {"{\"error\":0,\"data\":[]}", "get_profile_error"}, {"not json", "get_profile_error"}};
        for (String[] c : cases) {
            if (c[0].length() > 2) answerWith(c[0]);
            ShadowDialog.reset();
            ConnectVPN a = connectVpn(c[0], "Germany", null);
            AlertDialog d = dialog();
            // The expected message is looked up from its resource name, so the check follows the
            // string resource's text.
            assertEquals(a.getString(a.getResources().getIdentifier(c[1], "string", a.getPackageName())), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
            d.getButton(BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
            assertTrue(a.isFinishing());
        }
        // None of the failing profiles may start a tunnel.
        assertEquals(0, tunnelStarts());
    }

    // change location: ConnectVPN returns RESULT_OK and the main screen opens the location picker
    @Test
    public void changeLocationReturnsOkAndMainOpensThePicker() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.main_vpn_connect).performClick();
        // The same intent is kept to deliver ConnectVPN's result back to the main screen later.
        Intent toConnect = shadowOf(main).getNextStartedActivityForResult().intent;
        ConnectVPN a = open(ConnectVPN.class, toConnect);
        // Waiting for the stored profile ensures ConnectVPN has finished loading before change
        // location is tapped.
        AppHost.waitFor(() -> profile("United States") != null);
        a.findViewById(R.id.change_location).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        shadowOf(main).receiveResult(toConnect, Activity.RESULT_OK, null);
        // The picker dialog lists the three locations the backend serves.
        assertEquals(3, dialog().getListView().getCount());
    }

    // switch: same country closes at once; the other is stopped and removed; new one connects once a network is up, profile before or after the ad, and later network changes request nothing more
    @Test
    public void switchStopsTheOtherCountryAndConnectsTheNewOne() throws Exception {
        connect("US", "United States");
        // Asking again for the already connected country finishes the screen at once.
        assertTrue(connectVpn("US", "United States", null).isFinishing());
        close();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // No active network, so the new connection has to wait for one.
        shadowOf(cm).setActiveNetworkInfo(null);
        ConnectVPN a = connectVpn("DE", "Germany", null);
        // Switching removes the old country's profile and stops the VPN as soon as the screen
        // opens, before any network is up.
        assertNull(profile("United States"));
        assertFalse(VpnStatus.isVPNActive());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertNull(a.interstitialAd);
        ShadowLog.clear();
        // Tasks run one at a time until the ad appears, so the checks below see the state just
        // after the ad request instead of after all queued work.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        while (a.interstitialAd == null) shadowOf(getMainLooper()).runOneTask();
        // Clearing the listener keeps the ad from calling back; the test reports the failure by
        // hand below.
        a.interstitialAd.setListener(null);
        AppHost.waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("RequestProfileSuccess")));
        // The profile is fetched while the ad is pending, but no tunnel starts until the ad is
        // resolved.
        assertEquals(0, tunnelStarts());
        a.onAdFailed("no fill");
        Object ad = a.interstitialAd;
        // A later connectivity change must not request another ad, so the same ad object remains.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertSame(ad, a.interstitialAd);
        runTunnel();
        assertTrue(a.isFinishing());
        close();
        connect("US", "United States");
        assertNull(profile("Germany"));
        // Switching back removes the Germany profile and records United States as the last
        // connected VPN.
        assertEquals("United States", ProfileManager.getLastConnectedVpn().getName());
    }

    // disconnect: the main screen's dialog (back and cancel close it, confirm stops the VPN silently)
    @Test
    public void mainDisconnectDialogStopsTheVpn() throws Exception {
        connect("US", "United States");
        close();
        MainActivity main = main();
        // The disconnect dialog is a view inside the main layout, shown and hidden by visibility.
        View dialog = main.findViewById(R.id.dialog_disconnect_vpn);
        View disconnect = main.findViewById(R.id.main_vpn_disconnect);
        assertEquals(View.VISIBLE, disconnect.getVisibility());
        disconnect.performClick();
        assertEquals(View.VISIBLE, dialog.getVisibility());
        main.onBackPressed();
        assertEquals(View.GONE, dialog.getVisibility());
        disconnect.performClick();
        main.findViewById(R.id.dialog_disconnect_cancel).performClick();
        assertEquals(View.GONE, dialog.getVisibility());
        // Cancel must not start DisconnectVPN.
        assertNull(shadowOf(main).peekNextStartedActivity());
        disconnect.performClick();
        main.findViewById(R.id.dialog_disconnect_confirm).performClick();
        assertEquals(View.GONE, dialog.getVisibility());
        // The intent from the main screen's confirm makes DisconnectVPN stop the VPN and finish
        // without asking.
        DisconnectVPN d = open(DisconnectVPN.class, shadowOf(main).getNextStartedActivity());
        assertTrue(d.isFinishing());
        assertFalse(VpnStatus.isVPNActive());
        assertNull(profile("United States"));
        assertEquals("Not connected", text(main, R.id.main_detail_location));
    }

    // disconnect: DisconnectVPN without the extra asks; no and cancel leave the VPN running, yes stops it
    @Test
    public void disconnectVpnAsksFirst() throws Exception {
        connect("US", "United States");
        close();
        // 0 stands for dismissing the dialog with cancel() instead of pressing a button.
        for (int button : new int[] {BUTTON_NEGATIVE, 0, BUTTON_POSITIVE}) {
            DisconnectVPN d = open(DisconnectVPN.class, new Intent(app, DisconnectVPN.class));
            android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            if (button == 0) ask.cancel(); else ask.getButton(button).performClick();
            shadowOf(getMainLooper()).idle();
            assertTrue(d.isFinishing());
            // Negative and cancel leave both the VPN and the profile in place, so the next loop
            // pass still finds a running VPN to ask about.
            assertEquals(button != BUTTON_POSITIVE, VpnStatus.isVPNActive());
            assertEquals(button != BUTTON_POSITIVE, profile("United States") != null);
        }
    }

    // rating popup: opens after the third connection; rate opens the store page, the other button closes
    @Test
    public void thirdConnectionOpensTheRatingPopup() throws Exception {
        Intent rate = null;
        // The loop opens three connections; after each of the first two nothing is started, which
        // the next pass checks with assertNull.
        for (int i = 0; i < 3; i++) {
            assertNull(rate);
            AppHost.reset();
            // No target package is passed, so the only activity the connection can start is the
            // rating popup.
            rate = shadowOf(connect("DE", "Germany")).getNextStartedActivity();
            close();
        }
        assertEquals(RatingPopupActivity.class.getName(), rate.getComponent().getClassName());
        RatingPopupActivity p = open(RatingPopupActivity.class, rate);
        assertTrue(text(p, R.id.rating_popup_text).contains("Germany"));
        p.findViewById(R.id.rating_popup_rate).performClick();
        // Rating opens the store page for this app's own package.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(p).getNextStartedActivity().getDataString());
        assertTrue(p.isFinishing());
        RatingPopupActivity q = open(RatingPopupActivity.class, rate);
        q.findViewById(R.id.rating_popup_later).performClick();
        assertTrue(q.isFinishing());
        assertNull(shadowOf(q).getNextStartedActivity());
    }
}
