/*
 * Shows a bottom sheet for one saved app entry (a package plus a country) that lets the user
 * connect through the VPN, change the country, add a home-screen shortcut or delete the entry.
 * newInstance stores the entry in the fragment arguments, onCreateView reads it back and looks up
 * the installed package's label and icon, and onClick sends each button to its action. Country
 * changes and deletions are written through ApplicationHelper and then mirrored in the hosting
 * MainActivity's appAdapter. Shortcuts use the launcher broadcast below Android O and
 * ShortcutManager pinning from O on, and both open LoadingActivity with the country and package
 * extras.
 */
package mobi.melvevo.cloudvpn.core;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.Dsgstudio.vpnpro.wowvpn.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import de.blinkt.openvpn.core.VPNApplication;

import java.util.ArrayList;

import mobi.melvevo.cloudvpn.connect.ConnectVPN;
import mobi.melvevo.cloudvpn.database.ApplicationHelper;
import mobi.melvevo.cloudvpn.database.ApplicationObject;
import mobi.melvevo.cloudvpn.database.LocationObject;
import mobi.melvevo.cloudvpn.loading.LoadingActivity;
import mobi.melvevo.cloudvpn.resources.DrawableResolver;

public class AppDetailFragment extends BottomSheetDialogFragment implements View.OnClickListener {

    private ApplicationObject app;
    private PackageManager packageManager;
    private ApplicationInfo appInfo;
    private MainActivity mainActivity;

    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };

    /**
     * The entry is stored as a Serializable under the key "app", which onCreateView reads back.
     * Arguments are kept when the system recreates the fragment, unlike constructor fields.
     */
    public static AppDetailFragment newInstance(ApplicationObject app) {
        AppDetailFragment fragment = new AppDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("app", app);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_app_detail, container, false);
        view.findViewById(R.id.app_detail_connect).setOnClickListener(this);
        view.findViewById(R.id.app_detail_change_location).setOnClickListener(this);
        view.findViewById(R.id.app_detail_create_shortcut).setOnClickListener(this);
        view.findViewById(R.id.app_detail_delete).setOnClickListener(this);
        // The host is cast to MainActivity because later actions call its selectCountry and
        // appAdapter.
        mainActivity = (MainActivity) getActivity();
        Bundle bundle = getArguments();
        app = (ApplicationObject) bundle.getSerializable("app");
        packageManager = getActivity().getPackageManager();
        // If the package is no longer installed, getApplicationInfo throws and appInfo stays null.
        // The error is logged, and no shortcut can be created.
        try {
            appInfo = packageManager.getApplicationInfo(app.getPackageName(), 0);
        } catch (Exception e) {
            AppLogger.log(this, Log.getStackTraceString(e));
        }

        // If appInfo is null, the title line throws first, so none of the four views are filled.
        // The sheet still opens and its buttons still work.
        try {
            ((TextView) view.findViewById(R.id.app_detail_title)).setText(appInfo.loadLabel(packageManager));
            ((TextView) view.findViewById(R.id.app_detail_location)).setText(app.getCountryLong());
            ((ImageView) view.findViewById(R.id.app_detail_icon)).setImageDrawable(appInfo.loadIcon(packageManager));
            ((ImageView) view.findViewById(R.id.app_detail_flag)).setImageResource(DrawableResolver.getFlagResourceId(mainActivity, app.getCountryShort()));
        } catch (NullPointerException e) {
            AppLogger.log(this, Log.getStackTraceString(e));
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        // Each button id maps to one action; ids not listed here are ignored.
        switch (view.getId()) {
            case R.id.app_detail_change_location:
                changeLocation();
                break;
            case R.id.app_detail_connect:
                connect();
                break;
            case R.id.app_detail_create_shortcut:
                // Without appInfo there is no label or icon to build a shortcut from, so the
                // button does nothing.
                if (appInfo == null) {
                    break;
                }
                // Below Android O only the launcher broadcast exists. From O on, the
                // pinned-shortcut API is used instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    createShortcut();
                } else {
                    createPinnedShortcut();
                }
                break;
            case R.id.app_detail_delete:
                confirmDelete();
                break;
        }
    }

    /**
     * Starts ConnectVPN with the entry's country and package, marks that country as selected in
     * MainActivity, and then closes the sheet.
     */
    public void connect() {
        Intent intent = new Intent(mainActivity, ConnectVPN.class);
        intent.putExtra("countryShort", app.getCountryShort());
        intent.putExtra("countryLong", app.getCountryLong());
        intent.putExtra("packageName", app.getPackageName());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
        mainActivity.selectCountry(app.getCountryShort());
        this.dismiss();
    }

    private void changeLocation() {
        try {
            LocationObject locationData = VPNApplication.getLocations();
            // Only the first group's list is offered. A null location cache or an empty outer list
            // throws, and the catch below logs it without showing a dialog.
            ArrayList<LocationObject.LocationDetail> locations = locationData.getData().get(0).getData();
            if (locations == null) {
                return;
            }
            new AlertDialog.Builder(mainActivity, R.style.AppTheme_Dialog)
                    .setAdapter(new LocationAdapter(mainActivity, locations), (dialog, which) -> onLocationSelected(locations, dialog, which))
                    .show();
        } catch (Exception e) {
            AppLogger.log(this, Log.getStackTraceString(e));
        }
    }

    /**
     * which is the tapped row's index in the same list handed to LocationAdapter. The entry is
     * changed in place, saved, and its grid row redrawn before the sheet closes.
     */
    private void onLocationSelected(ArrayList<LocationObject.LocationDetail> locations, DialogInterface dialog, int which) {
        LocationObject.LocationDetail selectedLocation = locations.get(which);
        app.setCountryShort(selectedLocation.getCountryShort());
        app.setCountryLong(selectedLocation.getCountryLong());
        ApplicationHelper.updateApp(mainActivity, app);
        mainActivity.appAdapter.updateItem(app);
        dismiss();
    }

    private void createShortcut() {
        // Legacy launcher broadcast. "duplicate" set to false asks the launcher not to add a copy
        // of a shortcut it already has.
        Intent addIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        addIntent.putExtra("duplicate", false);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appInfo.loadLabel(packageManager));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, createShortcutBitmap());
        Intent connectIntent = new Intent(mainActivity.getApplicationContext(), LoadingActivity.class);
        // The shortcut carries direct = 1 and the country and package extras for LoadingActivity.
        // FLAG_ACTIVITY_SINGLE_TOP reuses that activity if it is already on top.
        connectIntent.putExtra("direct", 1);
        connectIntent.putExtra("countryShort", app.getCountryShort());
        connectIntent.putExtra("countryLong", app.getCountryLong());
        connectIntent.putExtra("packageName", app.getPackageName());
        connectIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, connectIntent);
        mainActivity.sendBroadcast(addIntent);
        // The toast appears as soon as the broadcast is sent, without any reply from the launcher.
        Toast.makeText(mainActivity,R.string.create_shortcut_success,Toast.LENGTH_SHORT).show();
        dismiss();
    }

    /**
     * Any drawable type works, through drawableToBitmap.
     * The flag is scaled to half the icon width by a third of it and drawn
     * bottom-right. For example, a 96×96 icon gets a 48×32 flag drawn at (48, 64).
     */
    private Bitmap createShortcutBitmap() {
        Bitmap appBitmap = drawableToBitmap(appInfo.loadIcon(packageManager));
        Bitmap flagBitmap = BitmapFactory.decodeResource(mainActivity.getResources(), DrawableResolver.getFlagResourceId(mainActivity, app.getCountryShort()));
        Bitmap scaleFlagBitmap = Bitmap.createScaledBitmap(flagBitmap, appBitmap.getWidth() / 2, appBitmap.getWidth() / 3, true);
        Bitmap result = Bitmap.createBitmap(appBitmap.getWidth(), appBitmap.getHeight(), appBitmap.getConfig());
        Canvas canvas = new Canvas(result);
        // The icon is drawn first and the flag over it, so the flag covers the icon's corner.
        canvas.drawBitmap(appBitmap, 0f, 0f, null);
        canvas.drawBitmap(scaleFlagBitmap, appBitmap.getWidth() - scaleFlagBitmap.getWidth(), appBitmap.getHeight() - scaleFlagBitmap.getHeight(), null);

        return result;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createPinnedShortcut() {
        // The id is the app label and the country, so each country of one app gets its own shortcut.
        ShortcutInfo.Builder pinShortcutInfo = new ShortcutInfo.Builder(mainActivity, appInfo.loadLabel(packageManager) + " + " + app.getCountryShort());
        // The labels use the same text as the id. For example, an app labelled Maps with country
        // US shows "Maps + US".
        pinShortcutInfo.setShortLabel(appInfo.loadLabel(packageManager) + " + " + app.getCountryShort());
        pinShortcutInfo.setLongLabel(appInfo.loadLabel(packageManager) + " + " + app.getCountryShort());
        pinShortcutInfo.setIcon(createShortcutIcon());
        Intent connectIntent = new Intent(mainActivity.getApplicationContext(), LoadingActivity.class);
        // ShortcutInfo.Builder.setIntent rejects an intent without an action, so an action is set
        // even though LoadingActivity is addressed directly.
        connectIntent.setAction(Intent.ACTION_CREATE_SHORTCUT);
        connectIntent.putExtra("direct", 1);
        connectIntent.putExtra("countryShort", app.getCountryShort());
        connectIntent.putExtra("countryLong", app.getCountryLong());
        connectIntent.putExtra("packageName", app.getPackageName());
        connectIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pinShortcutInfo.setIntent(connectIntent);
        ShortcutInfo info = pinShortcutInfo.build();
        ShortcutManager shortcutManager = mainActivity.getSystemService(ShortcutManager.class);
        // The system asks the user to confirm the pin. No callback is passed, so the result is not
        // reported here and the sheet stays open.
        if (shortcutManager != null) {
            shortcutManager.requestPinShortcut(info, null);
        }
    }

    /**
     * Composes the icon like createShortcutBitmap but puts the flag bottom-left. For example, a
     * 96×96 icon gets a 48×32 flag at (0, 64), wrapped as an Icon for ShortcutInfo.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private Icon createShortcutIcon() {
        Bitmap appBitmap = drawableToBitmap(appInfo.loadIcon(packageManager));
        Bitmap flagBitmap = BitmapFactory.decodeResource(mainActivity.getResources(), DrawableResolver.getFlagResourceId(mainActivity, app.getCountryShort()));
        Bitmap scaleFlagBitmap = Bitmap.createScaledBitmap(flagBitmap, appBitmap.getWidth() / 2, appBitmap.getWidth() / 3, true);
        Bitmap result = Bitmap.createBitmap(appBitmap.getWidth(), appBitmap.getHeight(), appBitmap.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(appBitmap, 0f, 0f, null);
        canvas.drawBitmap(scaleFlagBitmap, 0f, appBitmap.getHeight() - scaleFlagBitmap.getHeight(), null);
        return Icon.createWithBitmap(result);
    }

    @TargetApi(Build.VERSION_CODES.O)
    @NonNull
    private Bitmap drawableToBitmap(@NonNull Drawable drawable) {
        // The drawable is rendered at its intrinsic size. Bitmap.createBitmap throws if either
        // size is zero or negative, which happens for drawables that report -1.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * OK deletes the entry, and Cancel only closes the dialog.
     */
    public void confirmDelete() {
        new AlertDialog.Builder(mainActivity, R.style.AppTheme_Dialog)
                .setMessage(R.string.delete_launcher)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> deleteApp(dialog, which)).show();
    }

    /**
     * Removes the row from storage by id and then from the grid adapter. The dialog and button
     * arguments are not used.
     */
    private void deleteApp(DialogInterface dialog, int which) {
        ApplicationHelper.removeApp(mainActivity, app.getId());
        mainActivity.appAdapter.removeItem(app);
        dismiss();
    }
}
