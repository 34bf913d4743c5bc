/*
 * Drives one launch from the launcher intent through the tutorial, the loading screen, the main
 * screen and a VPN connection, waiting on AppHost.waitFor between steps because each screen fills
 * in asynchronously. Robolectric does not start a follow-on activity by itself, so each next
 * activity is built by hand from the intent the previous one started. At each stop the reached
 * activity goes to show, which walks the decor view with print and renders it into a bitmap.
 */
package mobi.melvevo.cloudvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.Dsgstudio.vpnpro.wowvpn.R;

import java.io.File;
import java.io.FileOutputStream;

import mobi.melvevo.cloudvpn.connect.ConnectVPN;
import mobi.melvevo.cloudvpn.core.MainActivity;
import mobi.melvevo.cloudvpn.loading.LoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The README's start: opens the launcher activity as a phone would, taps through the first-run
 * tutorial, reaches the main screen with the stub backend serving, connects to the first location
 * through the stand-ins, prints what each screen shows and writes a PNG of each to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest {

    @Test
    public void startsThroughTheTutorialToTheMainScreen() throws Exception {
        // AppHost.reset runs first so the launch begins from the state AppHost sets up.
        AppHost.reset();
        // Asking the package manager for the launch intent means the test starts whatever activity
        // the manifest marks as the launcher, with the action and category a home-screen tap would
        // send.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, launch).setup().get();
        // The tutorial button only exists after LoadingActivity has inflated the tutorial, so the
        // test polls for it instead of looking it up at once.
        AppHost.waitFor(() -> loading.findViewById(R.id.tutorial_button_freeuser) != null);
        show(loading, "1-tutorial");

        loading.findViewById(R.id.tutorial_button_freeuser).performClick();
        AppHost.waitFor(() -> loading.findViewById(R.id.support_version) != null);
        show(loading, "2-loading");
        // peek leaves the started intent queued, so getNextStartedActivity below still returns it.
        AppHost.waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);

        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TextView server = main.findViewById(R.id.main_vpn_server_detail);
        // The server line is filled from the backend answer, so the test waits until it names the
        // first location.
        AppHost.waitFor(() -> server.getText().toString().contains("United States"));
        // getCreatedFromResId reports which drawable resource the flag image was loaded from.
        assertEquals(R.drawable.ic_flag_us,
                shadowOf(((ImageView) main.findViewById(R.id.main_vpn_contry_flag)).getDrawable()).getCreatedFromResId());
        show(main, "3-main");

        main.findViewById(R.id.main_vpn_connect).performClick();
        // The VPN service must be bound and prepare made to return null before ConnectVPN is
        // built; a null prepare result means permission is already granted, so no consent screen
        // is requested.
        AppHost.bindVpnService();
        ShadowVpnService.setPrepareResult(null);
        ConnectVPN connect = Robolectric.buildActivity(ConnectVPN.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Started services are run on each poll, and the wait ends only once that has happened and
        // ConnectVPN is finishing.
        AppHost.waitFor(() -> AppHost.runStartedServices() != null && connect.isFinishing());
        // No frame is drawn here, so the map's pre-draw listeners are fired by hand before the
        // marker's visibility is checked.
        main.findViewById(R.id.main_detail_map).getViewTreeObserver().dispatchOnPreDraw();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_detail_map_country_position).getVisibility());
        show(main, "4-connected");
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
        print(root);
        // The bitmap takes the decor view's laid-out size; with the w360dp-h640dp-xhdpi qualifiers
        // and a full-screen decor view that is 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // If the directory neither exists nor can be created, the test fails here rather than in
        // the stream constructor.
        assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Buttons are TextViews too, so their labels print; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Children are visited depth first in layout order, so the printed lines follow the
        // screen's structure.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
