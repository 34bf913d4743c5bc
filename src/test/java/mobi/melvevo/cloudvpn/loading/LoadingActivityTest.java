/*
 * Drives LoadingActivity against the stub backend. Most tests rewrite config.properties to choose
 * the start-up answer: error 0, 1 or 2, or no backend at all. The latest controller is kept in c
 * so that tearDown can end it; a test that starts a second activity destroys the first one itself.
 * startLater marks the tutorial as shown first, so the activity goes straight to its config
 * request, and that mark stays for the rest of the test.
 */
package mobi.melvevo.cloudvpn.loading;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;

import android.content.Intent;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;
import com.Dsgstudio.vpnpro.wowvpn.R;
import java.util.*;
import mobi.melvevo.cloudvpn.AppHost;
import mobi.melvevo.cloudvpn.config.ConfigManager;
import mobi.melvevo.cloudvpn.connect.ConnectVPN;
import mobi.melvevo.cloudvpn.core.MainActivity;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
    /**
     * Each start overwrites this field, so only the last activity started is ended in tearDown.
     */
    private ActivityController<LoadingActivity> c;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @After
    public void tearDown() {
        c.pause().stop().destroy();
    }

    private LoadingActivity start(Intent intent) {
        c = Robolectric.buildActivity(LoadingActivity.class, intent).setup();
        return c.get();
    }

    private LoadingActivity startLater(Intent intent) {
        ConfigManager.getInstance().setTutorialShown();
        return start(intent);
    }

    private Intent next(LoadingActivity a) throws Exception {
        // Peeking first means waitFor does not consume the intent. The intent is then popped, so a
        // later next() or null check sees only later starts.
        AppHost.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private void pressDialog(String message) throws Exception {
        // The dialog follows the config answer, which arrives off the UI thread, so it is waited
        // for instead of read at once.
        AppHost.waitFor(() -> getLatestDialog() != null && getLatestDialog().isShowing());
        AlertDialog d = (AlertDialog) getLatestDialog();
        assertEquals(message, ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // This runs the work the button posted, such as finishing or opening a link, before the
        // caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    private void assertExits(LoadingActivity a, String message) throws Exception {
        pressDialog(message);
        assertTrue(a.isFinishing());
    }

    // Six titled pages with their icons, policy links; later starts skip it.
    @Test
    public void tutorialOnFirstRunOnly() throws Exception {
        LoadingActivity a = start(new Intent());
        ViewPager pager = a.findViewById(R.id.tutorial_viewpager);
        // ViewPager normally keeps only the current page and its neighbours as children. A limit
        // of six makes the loop below see all six pages.
        pager.setOffscreenPageLimit(6);
        Set<String> titles = new HashSet<>();
        Set<Integer> icons = new HashSet<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            titles.add(((TextView) pager.getChildAt(i).findViewById(R.id.tutorial_page_title)).getText().toString());
            icons.add(shadowOf(((ImageView) pager.getChildAt(i).findViewById(R.id.tutorial_page_icon)).getDrawable()).getCreatedFromResId());
        }
        // Six distinct icons means no two pages share one.
        assertEquals(6, icons.size());
        assertTrue(icons.contains(R.drawable.tutorial_icon_free));
        assertEquals(Set.of("Free to use", "Watch and listen", "Keep your traffic private",
                "Open blocked sites", "Hide your address", "At school or work"), titles);
        TextView policy = a.findViewById(R.id.tutorial_policy);
        assertTrue(policy.getMovementMethod() instanceof LinkMovementMethod);
        // The policy text carries two link spans, which LinkMovementMethod makes tappable.
        assertEquals(2, policy.getUrls().length);
        a.findViewById(R.id.tutorial_button_freeuser).performClick();
        // The free-user button leaves the tutorial by starting the next activity.
        next(a);
        c.pause().stop().destroy();
        // The tutorial flag was stored by the first start, so this second start shows no pager.
        assertNull(start(new Intent()).findViewById(R.id.tutorial_viewpager));
    }

    // Error 0: version line, ads value stored, MainActivity.
    @Test
    public void configOkMovesToMain() throws Exception {
        // The app reads the ads_sdk value, stores it, and uses it to choose the interstitial ad id
        // asserted below.
        AppHost.writeData("config.properties", "error=0\nads_sdk=fan\n");
        LoadingActivity a = startLater(new Intent());
        assertEquals("Version 1.0", ((TextView) a.getSupportFragmentManager().findFragmentById(android.R.id.content)
                .requireView().findViewById(R.id.support_version)).getText().toString());
        Intent main = next(a);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("fan", ConfigManager.getInstance().getAdNetwork());
        assertEquals("fan-main-interstitial", a.interstitialAd.getAdId());
    }

    // Error 1 and no server: exit dialog closes the app.
    @Test
    public void configErrorAndNoServerExit() throws Exception {
        AppHost.writeData("config.properties", "error=1\nmessage=Closed\n");
        assertExits(startLater(new Intent()), "Closed");
        // The first activity is already finishing, so only destroy is needed before the next
        // start.
        c.destroy();
        AppHost.stopBackend();
        // A plain start is used here, but the tutorial flag set by startLater is still stored, so
        // this start goes straight to the failing config request.
        LoadingActivity a = start(new Intent());
        assertExits(a, a.getString(R.string.network_no_connection));
    }

    // Error 2: update dialog opens the URL, no moving on.
    @Test
    public void configUpdateOpensUrl() throws Exception {
        AppHost.writeData("config.properties", "error=2\nmessage=Update\nurl_update=https://example.com/new\n");
        LoadingActivity a = startLater(new Intent());
        pressDialog("Update");
        // filterEquals compares action and data but not extras, so this checks only that the
        // update URL is viewed.
        assertTrue(next(a).filterEquals(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/new"))));
        assertNull(shadowOf(a).getNextStartedActivity());
        // The activity neither moves on nor closes, so the update dialog leaves the user on this
        // screen.
        assertFalse(a.isFinishing());
    }

    // Direct 1 -> ConnectVPN with extras, 3 -> auto_connect.
    @Test
    public void directStarts() throws Exception {
        // The direct value 1 forwards the country and package extras unchanged to ConnectVPN.
        Intent connect = next(startLater(new Intent().putExtra("direct", 1)
                .putExtra("countryShort", "DE").putExtra("countryLong", "Germany").putExtra("packageName", "a.b")));
        assertEquals(ConnectVPN.class.getName(), connect.getComponent().getClassName());
        assertEquals("DE Germany a.b", connect.getStringExtra("countryShort") + " "
                + connect.getStringExtra("countryLong") + " " + connect.getStringExtra("packageName"));
        c.pause().stop().destroy();
        // The second start again skips the tutorial, because the flag was stored by startLater
        // above.
        Intent main = next(start(new Intent().putExtra("direct", 3)));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("auto_connect", false));
    }
}
