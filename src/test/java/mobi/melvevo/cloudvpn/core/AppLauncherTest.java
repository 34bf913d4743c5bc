/*
 * Tests the main screen's app launcher grid, the app picker, the app detail sheet,
 * LauncherAdapter's slot padding and the ApplicationHelper store. setUp installs three fake
 * packages, two of them with a granted INTERNET permission, all resolvable as launcher activities.
 * Pairs of app and location are stored with addApp before the main screen opens, because a newly
 * opened screen shows what the store holds. cell waits until the RecyclerView has a holder at a
 * position, and sheet taps the first cell and waits for the AppDetailFragment view.
 */
package mobi.melvevo.cloudvpn.core;

import static mobi.melvevo.cloudvpn.database.ApplicationHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.*;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.Dsgstudio.vpnpro.wowvpn.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import mobi.melvevo.cloudvpn.AppHost;
import mobi.melvevo.cloudvpn.connect.ConnectVPN;
import mobi.melvevo.cloudvpn.database.ApplicationObject;
import mobi.melvevo.cloudvpn.database.LocationObject.LocationDetail;
import mobi.melvevo.cloudvpn.loading.LoadingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncherTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        // The packages are installed out of label order so the picker's sorting can be checked,
        // and Mute lacks INTERNET so its filtering can be checked.
        install("z.zeta", "Zeta", true);
        install("m.mute", "Mute", false);
        install("a.alpha", "Alpha", true);
    }

    @After
    public void tearDown() {
        AppHost.closeActivities();
    }

    private void install(String pkg, String label, boolean internet) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        if (internet) {
            // The permission is both requested and marked granted, which is what the picker checks
            // when listing apps.
            info.requestedPermissions = new String[]{"android.permission.INTERNET"};
            info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        }
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = pkg;
        resolve.activityInfo.name = pkg + ".Main";
        resolve.activityInfo.applicationInfo = info.applicationInfo;
        // Every package registers under the same launcher intent, so one query returns all of
        // them.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolve);
    }

    private static LocationDetail place(String code, String name) {
        // Gson parses leniently, which accepts the unquoted keys and single quotes; the name is
        // double-quoted so a name with an apostrophe still parses.
        return new Gson().fromJson("{countryShort:'" + code + "',countryLong:\"" + name + "\"}", LocationDetail.class);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        return AppHost.open(type, intent);
    }

    private MainActivity openMain() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        AppHost.waitFor(() -> text(main.getWindow().getDecorView(), R.id.main_vpn_server_detail).contains("United States"));
        return main;
    }

    private MainActivity mainWithAlphaIn(String code, String name) throws Exception {
        addApp(app, "a.alpha", place(code, name));
        return openMain();
    }

    private static View cell(MainActivity main, int position) throws Exception {
        // A holder exists only after layout, so the lookup is polled rather than read once.
        AppHost.waitFor(() -> main.appList.findViewHolderForAdapterPosition(position) != null);
        return main.appList.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View sheet(MainActivity main) throws Exception {
        cell(main, 0).performClick();
        AppHost.waitFor(() -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof AppDetailFragment && f.getView() != null));
        return main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AppDetailFragment).findFirst().get().getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int image(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int flag(View cell) {
        // Add slots hide the flag layout, and they then report 0 instead of a resource id.
        return cell.findViewById(R.id.item_app_launcher_flag_layout).isShown() ? image(cell, R.id.item_app_launcher_flag) : 0;
    }

    // grid and restart: a newly opened main screen shows the stored pairs, padded with add slots
    @Test
    public void gridShowsStoredPairs() throws Exception {
        addApp(app, "z.zeta", place("US", "United States"));
        MainActivity main = mainWithAlphaIn("DE", "Germany");
        // Two stored pairs plus one add slot give three items.
        assertEquals(3, main.appList.getAdapter().getItemCount());
        assertEquals("Zeta", text(cell(main, 0), R.id.item_app_launcher_title));
        // The fake packages have no icon, so the default app icon is drawn.
        assertEquals(android.R.drawable.sym_def_app_icon, image(cell(main, 0), R.id.item_app_launcher_icon));
        // Zeta was stored first and is shown first, so the grid follows the store's order.
        assertEquals(R.drawable.ic_flag_us, flag(cell(main, 0)));
        assertEquals(R.drawable.ic_flag_de, flag(cell(main, 1)));
        assertEquals("Add app", text(cell(main, 2), R.id.item_app_launcher_title));
        assertEquals(0, flag(cell(main, 2)));
    }

    // add: an add slot lists INTERNET apps by label, then a location; the pair fills the first free slot
    @Test
    public void addSlotPicksAnAppAndALocation() throws Exception {
        MainActivity main = openMain();
        cell(main, 0).performClick();
        IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        // Tapping an add slot opens the picker for a result with request code 15.
        assertEquals(15, next.requestCode);
        SettingsAllowedApps pick = open(SettingsAllowedApps.class, next.intent);
        GridView apps = pick.findViewById(R.id.list_app);
        // The loading indicator is visible while the app list is built and hidden once it is
        // filled.
        assertTrue(pick.findViewById(R.id.list_loading).isShown());
        AppHost.waitFor(() -> !pick.findViewById(R.id.list_loading).isShown());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < apps.getCount(); i++) {
            shown.add(((ActivityInfo) apps.getItemAtPosition(i)).packageName);
        }
        // Mute is left out for lacking INTERNET; the rest are in label order, including this app
        // itself.
        assertEquals(List.of("a.alpha", app.getPackageName(), "z.zeta"), shown);
        // Position 2 is z.zeta in the list above.
        apps.performItemClick(null, 2, 0);
        // Item 1 of the location dialog is Germany, as the flag check below confirms.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        assertTrue(pick.isFinishing());
        // The picker's result is handed to the main screen by hand, since nothing delivers it in
        // the test.
        shadowOf(main).receiveResult(next.intent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        assertEquals("Zeta", text(cell(main, 0), R.id.item_app_launcher_title));
        assertEquals(R.drawable.ic_flag_de, flag(cell(main, 0)));
        assertEquals("z.zeta", getListApp(app).get(0).getPackageName());
        // Opened without an intent, the picker still finishes when the home button is pressed.
        SettingsAllowedApps up = open(SettingsAllowedApps.class, null);
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertTrue(up.isFinishing());
    }

    // detail sheet: shows the pair; connect starts ConnectVPN for it and selects its country
    @Test
    public void detailSheetConnects() throws Exception {
        MainActivity main = mainWithAlphaIn("DE", "Germany");
        View sheet = sheet(main);
        assertEquals("Alpha", text(sheet, R.id.app_detail_title));
        assertEquals("Germany", text(sheet, R.id.app_detail_location));
        assertEquals(android.R.drawable.sym_def_app_icon, image(sheet, R.id.app_detail_icon));
        assertEquals(R.drawable.ic_flag_de, image(sheet, R.id.app_detail_flag));
        sheet.findViewById(R.id.app_detail_connect).performClick();
        Intent connect = shadowOf(main).getNextStartedActivity();
        assertEquals(ConnectVPN.class.getName(), connect.getComponent().getClassName());
        assertEquals("DE", connect.getStringExtra("countryShort"));
        assertEquals("a.alpha", connect.getStringExtra("packageName"));
        // Connecting from the sheet also makes the pair's country the main screen's selected
        // location.
        assertTrue(text(main.getWindow().getDecorView(), R.id.main_vpn_server_detail).contains("Germany"));
        assertEquals(R.drawable.ic_flag_de, image(main.getWindow().getDecorView(), R.id.main_vpn_contry_flag));
    }

    // detail sheet: change location stores the new country and redraws the cell's flag
    @Test
    public void detailSheetChangesLocation() throws Exception {
        MainActivity main = mainWithAlphaIn("DE", "Germany");
        sheet(main).findViewById(R.id.app_detail_change_location).performClick();
        // Item 2 of the location dialog is Japan.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
        assertEquals("Japan", getListApp(app).get(0).getCountryLong());
        AppHost.waitFor(() -> main.appList.findViewHolderForAdapterPosition(0) != null
                && flag(main.appList.findViewHolderForAdapterPosition(0).itemView) == R.drawable.ic_flag_jp);
    }

    // detail sheet: create shortcut pins "label + country" opening LoadingActivity directly, one per country
    @Test
    public void detailSheetPinsShortcut() throws Exception {
        MainActivity main = mainWithAlphaIn("DE", "Germany");
        View sheet = sheet(main);
        sheet.findViewById(R.id.app_detail_create_shortcut).performClick();
        ShortcutInfo shortcut = app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        // The short label joins the app label and the country code, for example Alpha and DE give
        // "Alpha + DE".
        assertEquals("Alpha + DE", shortcut.getShortLabel().toString());
        Intent intent = shortcut.getIntent();
        assertEquals(LoadingActivity.class.getName(), intent.getComponent().getClassName());
        // The direct extra set to 1, together with the country and package, lets LoadingActivity
        // go straight to connecting.
        assertEquals(1, intent.getIntExtra("direct", 0));
        assertEquals("Germany", intent.getStringExtra("countryLong"));
        assertEquals("DE", intent.getStringExtra("countryShort"));
        assertEquals("a.alpha", intent.getStringExtra("packageName"));
        // After the location changes to Japan a second pin is added instead of replacing the
        // first, so two shortcuts exist.
        sheet.findViewById(R.id.app_detail_change_location).performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
        sheet(main).findViewById(R.id.app_detail_create_shortcut).performClick();
        assertEquals(2, app.getSystemService(ShortcutManager.class).getPinnedShortcuts().size());
    }

    // detail sheet: a pair whose app is no longer installed pins no shortcut
    @Test
    public void detailSheetOfUninstalledAppPinsNothing() throws Exception {
        // gone.app was never installed, so its pair has no app to launch.
        addApp(app, "gone.app", place("DE", "Germany"));
        sheet(openMain()).findViewById(R.id.app_detail_create_shortcut).performClick();
        assertTrue(app.getSystemService(ShortcutManager.class).getPinnedShortcuts().isEmpty());
    }

    // detail sheet: delete asks first, then removes the pair from the store and the grid
    @Test
    public void detailSheetDeletesAfterAsking() throws Exception {
        MainActivity main = mainWithAlphaIn("DE", "Germany");
        sheet(main).findViewById(R.id.app_detail_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.delete_launcher), text(dialog.getWindow().getDecorView(), android.R.id.message));
        // The pair stays stored until the dialog is confirmed.
        assertEquals(1, getListApp(app).size());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> getListApp(app).isEmpty());
        assertEquals("Add app", text(cell(main, 0), R.id.item_app_launcher_title));
    }

    // padding and slot reuse: one row of add slots stays after a delete, and the next pair fills a slot
    @Test
    public void adapterPadsAndReusesSlots() {
        ArrayList<ApplicationObject> items = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            items.add(new ApplicationObject(i, "a.alpha", "US", "United States"));
        }
        LauncherAdapter adapter = new LauncherAdapter(app, items);
        // Three filled items give six, a full row followed by a row of add slots.
        assertEquals(6, adapter.getItemCount());
        adapter.removeItem(items.get(0));
        // With two items left the count drops to three, keeping one row with a free slot.
        assertEquals(3, adapter.getItemCount());
        adapter.addItem(new ApplicationObject(4, "z.zeta", "DE", "Germany"));
        assertEquals(6, adapter.getItemCount());
        // The new pair takes index 2, the first free slot after the two remaining items, and index
        // 3 is an empty slot.
        assertEquals(4, adapter.getItemAt(2).getId());
        assertNull(adapter.getItemAt(3));
    }

    // store: update and remove touch only their own id, and quoted values survive
    @Test
    public void storeChangesOnlyTheGivenPair() {
        ApplicationObject first = getApp(app, addApp(app, "a.alpha", place("US", "United States")));
        // The apostrophes in the package and country name check that quoted values are stored and
        // read back unchanged.
        long second = addApp(app, "o'pkg", place("DE", "Germany"));
        first.setCountryLong("O'Land");
        updateApp(app, first);
        assertEquals("Germany", getApp(app, second).getCountryLong());
        assertEquals("O'Land", getApp(app, first.getId()).getCountryLong());
        // Removing by id leaves the other pair, the one with the quoted package, as the only
        // entry.
        removeApp(app, first.getId());
        assertEquals(1, getListApp(app).size());
        assertEquals("o'pkg", getListApp(app).get(0).getPackageName());
    }
}
