/*
 * Runs the app's main screen. onCreate wires the toolbar, drawer, connect buttons, app grid and
 * ads, then either reuses the stored location with the cached server list or fetches the list over
 * HTTP. onServerListLoaded validates that list, caches it and picks a default location, possibly
 * connecting at once. The selectedLocation field is shared state that connect, the picker,
 * selectCountry and the VPN state callback all read or replace. Connections go through ConnectVPN
 * with request code 33 and the add-app screen with code 15, both answered in onActivityResult.
 */
package mobi.melvevo.cloudvpn.core;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.Dsgstudio.vpnpro.wowvpn.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;

import de.blinkt.openvpn.core.VPNApplication;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.ArrayList;

import mobi.melvevo.adsbuilder.AdBuilder;
import mobi.melvevo.cloudvpn.ads.AdManager;
import mobi.melvevo.cloudvpn.config.ConfigManager;
import mobi.melvevo.cloudvpn.connect.ConnectVPN;
import mobi.melvevo.cloudvpn.database.ApplicationHelper;
import mobi.melvevo.cloudvpn.database.ApplicationObject;
import mobi.melvevo.cloudvpn.database.LocationObject;
import mobi.melvevo.cloudvpn.database.VirtualLocation;
import mobi.melvevo.cloudvpn.loading.UnlockAppTutorialActivity;
import mobi.melvevo.cloudvpn.network.Api;
import mobi.melvevo.cloudvpn.network.HttpRequest;
import mobi.melvevo.cloudvpn.network.ResponseListener;
import mobi.melvevo.cloudvpn.resources.DrawableResolver;
import mobi.melvevo.cloudvpn.resources.Validator;

/**
 * Main screen: picks a location, starts connections through ConnectVPN and shows VPN state pushed
 * through the VpnStatus state, log and byte-count callbacks.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        AppBarLayout.OnOffsetChangedListener, VpnStatus.StateListener,
        VpnStatus.LogListener, VpnStatus.ByteCountListener {

    /**
     * Location used by connect. It stays null until a stored location, the loaded list, the
     * picker, selectCountry or a connected-state update fills it.
     */
    LocationObject.LocationDetail selectedLocation;
    TextView serverDetailText;
    ImageView flagImage;
    TextView connectText;
    TextView disconnectText;
    TextView buyVipText;
    TextView locationText;
    Button changeLocationButton;
    RecyclerView appList;
    LauncherAdapter appAdapter;
    TextView destinationText;
    @BindView(R.id.adsLayout)
    ViewGroup adsLayout;
    /**
     * Disconnect dialog, created at the end of onCreate; the back button closes it first when it
     * is showing.
     */
    AdManager disconnectDialog;
    FragmentNavigationDrawer navigationDrawer;
    @BindView(R.id.main_upgrade_vip)
    TextView userVipDetailTextView;
    private ImageView mapImage;
    private ImageView mapPositionImage;
    @BindView(R.id.main_toolbar)
    Toolbar toolbar;
    /**
     * Tracks whether the toolbar's buy-VIP text is faded in, so a fade runs only when the scroll
     * crosses the threshold.
     */
    private boolean vipButtonShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must come before setSupportActionBar and setupNavigationDrawer, because both use the
        // bound toolbar field.
        ButterKnife.bind(this);
        // init Navigation drawer
        setSupportActionBar(toolbar);
        // get App toolbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        setupNavigationDrawer();
        serverDetailText = findViewById(R.id.main_vpn_server_detail);
        flagImage = findViewById(R.id.main_vpn_contry_flag);
        connectText = findViewById(R.id.main_vpn_connect);
        disconnectText = findViewById(R.id.main_vpn_disconnect);
        connectText.setOnClickListener(this);
        disconnectText.setOnClickListener(this);
        AppBarLayout appBar = findViewById(R.id.main_appbar);
        appBar.addOnOffsetChangedListener(this);
        buyVipText = findViewById(R.id.buy_vip_toolbar);
        // A zero-length fade-out with fill-after hides the toolbar VIP text from the start, which
        // matches vipButtonShown being false.
        fadeView(buyVipText, 0, View.INVISIBLE);
        // init content main layout
        locationText = findViewById(R.id.main_detail_location);
        changeLocationButton = findViewById(R.id.main_detail_change_location);
        changeLocationButton.setOnClickListener(this);
        appList = findViewById(R.id.main_detail_list_apps);
        destinationText = findViewById(R.id.main_vpn_connect_destination);
        mapImage = findViewById(R.id.main_detail_map);
        mapPositionImage = findViewById(R.id.main_detail_map_country_position);
        setupAppList();
        // With a stored location, the cached list is shown without a network request, and a null
        // cache ends in the failure state with retry. onServerListLoaded then skips auto-selection
        // and auto-connect, because selectedLocation is already set.
        selectedLocation = VPNApplication.getStoredLocation(this);
        if (selectedLocation != null) {
            AppLogger.log(this, "data exist");
            onServerListLoaded(VPNApplication.getLocations());
        } else {
            AppLogger.log(this, "load data");
            loadServerList();
        }
        findViewById(R.id.main_unlock_app_tut).setOnClickListener(MainActivity::onUnlockTutorialClick);
        loadAds();
        // inflate disconnectdialog

        disconnectDialog = new AdManager(this, findViewById(R.id.dialog_disconnect_vpn));
    }

    private void loadAds() {
        // The ad network code is 1 only when the config names "fan", and 0 for any other value or
        // null. Both unit ids are passed so either network can load.
        int adNetwork = "fan".equals(ConfigManager.getInstance().getAdNetwork()) ? 1 : 0;
        new AdBuilder(this, adsLayout).setAdType(1).setAdNetwork(adNetwork).setAdmobUnitId(getString(R.string.admob_main_rectangle)).setFanPlacementId(getString(R.string.fan_main_rectangle)).load();
    }

    void setupNavigationDrawer() {
        navigationDrawer = (FragmentNavigationDrawer) getSupportFragmentManager().findFragmentById(R.id.navigation_fragment);
        // The drawer fragment must already be attached from the layout. findFragmentById returns
        // it, and setupDrawer gives it the DrawerLayout and the bound toolbar.
        navigationDrawer.setupDrawer(R.id.navigation_fragment, findViewById(R.id.drawer_layout), toolbar);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        int maxScroll = appBarLayout.getTotalScrollRange();
        // Fraction of the app bar scrolled away: an offset of -180 with a range of 200 gives 0.9.
        // A range of 0 makes the float division yield NaN (hide branch) or infinity (show branch)
        // rather than throw.
        float percentage = (float) Math.abs(verticalOffset) / (float) maxScroll;

        updateVipTextAlpha(percentage);
    }

    public static void fadeView(View view, long duration, int visibility) {
        // Fades from 0 to 1 only for VISIBLE, and any other value fades out. fillAfter keeps the
        // final alpha, while the view's visibility property itself is left unchanged.
        AlphaAnimation anim = visibility == View.VISIBLE ? new AlphaAnimation(0, 1) : new AlphaAnimation(1, 0);
        anim.setDuration(duration);
        anim.setFillAfter(true);
        view.startAnimation(anim);
    }

    private void updateVipTextAlpha(float percentage) {
        // At 90% collapsed or more the text fades in, and below that it fades out, each only when
        // the shown state changes.
        if (percentage >= 0.9f) {
            if (!vipButtonShown) {
                fadeView(buyVipText, 200, View.VISIBLE);
                vipButtonShown = true;
            }
        } else {
            if (vipButtonShown) {
                fadeView(buyVipText, 200, View.INVISIBLE);
                vipButtonShown = false;
            }
        }
    }

    // Local Server setup
    private void loadServerList() {
        AppLogger.log(this, "Load list Local Server");
        // Sends a tagged request with a 30-second timeout. onStart shows the loading state, the
        // JSON body goes to onServerListLoaded, and any error goes to showLoadFailed.
        HttpRequest.create(Api.getLocationListUrl(), false, "list_location", new ResponseListener() {
            @Override
            public void onStart(String tag) {
                showLoadingState();
            }

            @Override
            public void onSuccess(String tag, String response) {
                LocationObject serverData = new Gson().fromJson(response, LocationObject.class);
                onServerListLoaded(serverData);
            }

            @Override
            public void onError(String tag, Exception e) {
                showLoadFailed(e.toString());
            }
        }).setTimeout(30000L).execute();
    }

    private void showLoadingState() {
        AppLogger.log(this, "fetch list Server");
        serverDetailText.setText(R.string.my_main_activity_config_loading);
        flagImage.setImageResource(R.drawable.ic_file_download_white_24dp);
        // Connect stays disabled until a list loads, so no connection can start without a
        // location.
        connectText.setEnabled(false);
    }

    private void onServerListLoaded(LocationObject serverData) {
        AppLogger.log(this, "load list Server Success!");
        // A null result or a nonzero error code counts as failure.
        if (serverData == null || serverData.getError() != 0) {
            showLoadFailed("fail");
            return;
        }
        try {
            // Only the first data group is used. An empty outer list throws here and ends in the
            // catch as an "exception" failure.
            LocationObject.LocationData locationData = serverData.getData().get(0);
            ArrayList<LocationObject.LocationDetail> locations = locationData.getData();
            if (locations == null || locations.size() == 0) {
                showLoadFailed("empty");
            } else {
                // Caches the list so later pickers read it through getLocations() without a new request.
                VPNApplication.setLocations(serverData);
                // Picks the last entry whose short code equals the configured country, or index 0
                // when none matches. With codes [US, JP, US] and "US" it picks index 2. A null
                // code on an entry throws and is caught below.
                if (selectedLocation == null) {
                    String currentCountry = VPNApplication.getInstance().getConfigManager().getCountryShort();
                    int currentId = 0;
                    for (int i = 0; i < locations.size(); i++) {
                        if (locations.get(i).getCountryShort().equals(currentCountry)) {
                            currentId = i;
                        }
                    }
                    selectedLocation = locations.get(currentId);
                    // starting generate and connect ovpn
                    SharedPreferences prefs = VPNApplication.getInstance().getPreferences();
                    // Auto-connects when a country is configured and connect_when_app_start is
                    // set, or when connect_when_boot_completed is set, or when the launching
                    // intent carries auto_connect true. Because && binds tighter, the last two
                    // need no country.
                    if ((!Validator.isEmpty(currentCountry) && prefs.getBoolean("connect_when_app_start", false))
                            || prefs.getBoolean("connect_when_boot_completed", false) || getIntent().getBooleanExtra("auto_connect", false)) {
                        connectToLocation(selectedLocation);
                    }
                }
                connectText.setEnabled(true);
                serverDetailText.setText(Html.fromHtml(getString(R.string.vpn_title, selectedLocation.getCountryLong())));
                flagImage.setImageResource(DrawableResolver.getFlagResourceId(this, selectedLocation.getCountryShort()));
                // Replaces any retry listener set by showLoadFailed, so a tap on the server text
                // now opens the picker over this list.
                serverDetailText.setOnClickListener(view -> onLocationTextClick(locations, view));
            }
        } catch (Exception e) {
            AppLogger.log(this, Log.getStackTraceString(e));
            showLoadFailed("exception");
        }
    }

    private void onLocationTextClick(ArrayList<LocationObject.LocationDetail> locations, View view) {
        showLocationPicker(locations);
    }

    public void selectCountry(String countryName){
        // Throws NullPointerException if VPNApplication.getLocations() returns null, since that call sits outside the try.
        LocationObject locations = VPNApplication.getLocations();
        ArrayList<LocationObject.LocationDetail> details = null;
        try {
            LocationObject.LocationData locationData = locations.getData().get(0);
            details = locationData.getData();
        }catch (Exception e){
            AppLogger.logError(this, Log.getStackTraceString(e));
        }

        if(details==null || details.size()==0){
            return;
        }

        // Uses the same rule as the initial pick: the last match wins and an unknown code falls
        // back to the first entry. Only the display and selectedLocation change, and nothing
        // connects.
        int currentId = 0;
        for (int i = 0; i < details.size(); i++) {
            if (details.get(i).getCountryShort().equals(countryName)) {
                currentId = i;
            }
        }
        selectedLocation = details.get(currentId);
        serverDetailText.setText(Html.fromHtml(getString(R.string.vpn_title, selectedLocation.getCountryLong())));
        flagImage.setImageResource(DrawableResolver.getFlagResourceId(this, selectedLocation.getCountryShort()));
    }

    /**
     * Opens the picker over the list cached by onServerListLoaded. A null cache or an empty outer
     * list throws inside the try and is only logged.
     */
    public void showCachedLocations(){
        LocationObject locations = VPNApplication.getLocations();
        try {
            LocationObject.LocationData locationData = locations.getData().get(0);
            ArrayList<LocationObject.LocationDetail> details = locationData.getData();
            showLocationPicker(details);
        }catch (Exception e){
            AppLogger.logException(this, e);
        }
    }

    private void showLocationPicker(ArrayList<LocationObject.LocationDetail> locations) {
        if(locations== null){
            return;
        }
        // names runs parallel to locations, so the chosen index gives the title text, while the
        // rows themselves come from LocationAdapter.
        String[] names = new String[locations.size()];
        for (int i = 0; i < locations.size(); i++) names[i] = locations.get(i).getCountryLong();
        new AlertDialog.Builder(this).setAdapter(new LocationAdapter(this, locations), (dialog, which) ->onLocationPicked(names, locations, dialog, which)).show();
    }

    private void onLocationPicked(String[] names, ArrayList<LocationObject.LocationDetail> locations, DialogInterface dialog, int which) {
        serverDetailText.setText(Html.fromHtml(getString(R.string.vpn_title, names[which])));
        flagImage.setImageResource(DrawableResolver.getFlagResourceId(this,
                locations.get(which).getCountryShort()));
        selectedLocation = locations.get(which);
        // Connects at once only when a VPN is active; otherwise the choice is just remembered.
        if (VpnStatus.isVPNActive()) {
            connectToLocation(selectedLocation);
        }
    }

    private void showLoadFailed(String error) {
        AppLogger.log(this, "loadDataFail:" + error);
        // Turns the server text into a retry button that reruns loadServerList, and disables
        // connect.
        serverDetailText.setText(R.string.my_main_activity_config_loadfail);
        serverDetailText.setOnClickListener(view -> onRetryClick(view));
        flagImage.setImageResource(R.drawable.ic_refresh_white_24dp);
        connectText.setEnabled(false);
    }

    private void onRetryClick(View view) {
        loadServerList();
    }

    // Tat ca cac app tren thiet bi
    private void setupAppList() {
        // The grid holds device apps from ApplicationHelper, laid out in three columns; a position
        // whose item is null is the add-app slot.
        appAdapter = new LauncherAdapter(this, ApplicationHelper.getListApp(this));
        appAdapter.setListener(new LauncherAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                ApplicationObject item = appAdapter.getItemAt(pos);
                if (item == null) {
                    // add app

                    Intent intent = new Intent(MainActivity.this, SettingsAllowedApps.class);
                    // Request code 15 is answered in onActivityResult, which adds the returned app
                    // to the grid.
                    startActivityForResult(intent, 15);
                } else {
                    AppDetailFragment.newInstance(item).show(getSupportFragmentManager(), null);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });
        GridLayoutManager layout = new GridLayoutManager(this, 3);
        appList.setLayoutManager(layout);
        appList.setAdapter(appAdapter);
    }

    // OnClick Listener
    @Override
    public void onClick(View view) {
        // Every click closes the drawer first, before the view id is checked.
        navigationDrawer.closeDrawer();
        switch (view.getId()) {
            case R.id.main_vpn_connect:
                AppLogger.log(this, "Connect click!");
                // With no location yet, a connect click does nothing; connectText is also disabled
                // until a list loads.
                if(selectedLocation!=null){
                    connectToLocation(selectedLocation);
                }
                break;
            case R.id.main_vpn_disconnect:
                disconnectDialog.show();
                break;
            case R.id.main_detail_change_location:
                try {
                    // Reads the cached list. A null cache or an empty outer list throws and is
                    // logged, so no picker appears.
                    LocationObject.LocationData locationData = VPNApplication.getLocations().getData().get(0);
                    ArrayList<LocationObject.LocationDetail> locations = locationData.getData();
                    showLocationPicker(locations);
                } catch (Exception e) {
                    AppLogger.log(this, Log.getStackTraceString(e));
                }
                break;
            case R.id.main_notification_layout:
                break;
        }
    }

    // Connect toi Location
    public void connectToLocation(LocationObject.LocationDetail location) {
        // ConnectVPN receives the location only as its short and long names. On RESULT_OK, request
        // code 33 reopens the picker in onActivityResult.
        Intent intent = new Intent(this, ConnectVPN.class);
        intent.putExtra("countryShort", location.getCountryShort());
        intent.putExtra("countryLong", location.getCountryLong());
        intent.setAction(Intent.ACTION_MAIN);
        startActivityForResult(intent, 33);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are added here and removed in onPause, so VPN callbacks reach this screen only
        // while it is in the foreground.
        VpnStatus.addStateListener(this);
        VpnStatus.addLogListener(this);
        VpnStatus.addByteCountListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        VpnStatus.removeStateListener(this);
        VpnStatus.removeLogListener(this);
        VpnStatus.removeByteCountListener(this);
    }
    // -- Result Lisenter
    // Gui va nhan ket qua ket noi
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.log(this, "onActivityResult - requestCode : " + requestCode + ", resultCode : " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 15) {
            if (resultCode == RESULT_OK) {
                // The added app's id comes back in the "id" extra, or 0 when absent. An id that
                // ApplicationHelper does not find leaves the grid unchanged.
                ApplicationObject appChanged = ApplicationHelper.getApp(this, data.getLongExtra("id", 0));
                if (appChanged != null) {
                    appAdapter.addItem(appChanged);
                }
            }
        }else if(requestCode==33){
            if(resultCode==RESULT_OK){
                showCachedLocations();
            }
        }
    }
    // button back listener
    @Override
    public void onBackPressed() {
        // Back first closes the disconnect dialog; only when the dialog is hidden does the
        // activity handle back normally.
        if (disconnectDialog.isShowing()) {
            disconnectDialog.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    // VPN State change Listener
    @Override
    public void updateState(final String description, final String message, final int localizedResId, final VpnStatus.ConnectionStatus vpnState) {
        // cập nhật UI
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The update is posted through runOnUiThread, so the view changes run on the UI
                // thread whichever thread VpnStatus calls from.
                if (vpnState == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
                    connectText.setVisibility(View.GONE);
                    disconnectText.setVisibility(View.VISIBLE);
                    // The stored location wins over the one picked here. With neither, the buttons
                    // switch but the location views stay as they are.
                    LocationObject.LocationDetail currentLocation = VPNApplication.getStoredLocation(MainActivity.this);
                    if (selectedLocation == null && currentLocation == null) {
                        AppLogger.log(this, "Fail to get current Connection VPN, or current was exist data in Layout");
                        return;
                    }
                    if (currentLocation != null) {
                        selectedLocation = currentLocation;
                    }
                    locationText.setText(selectedLocation.getCountryLong());
                    destinationText.setText(R.string.main_vpn_connected);
                    VirtualLocation location = VPNApplication.getVirtualLocation(selectedLocation.getCountryShort());
                    int mapIndex = location.getMapIndex();
                    int resourceId = DrawableResolver.getBackgroundResourceId(MainActivity.this, mapIndex);
                    mapImage.setImageResource(resourceId);
                    AppLogger.log(MainActivity.this, "update location Country : ");
                    // Positions the marker once, after layout, when mapImage has its real width
                    // and height. The listener removes itself so later draws do not move the
                    // marker again.
                    mapImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            mapImage.getViewTreeObserver().removeOnPreDrawListener(this);
                            int width = getResources().getDimensionPixelOffset(R.dimen.item_country_location_width);
                            int height = getResources().getDimensionPixelOffset(R.dimen.item_country_location_height);
                            // Location x and y are on an 800 by 400 grid scaled to the image: at x
                            // 400 on a 1600-pixel-wide map the point is 800. The marker is then
                            // shifted left by half its width and up by its full height, so its
                            // bottom centre sits on the point.
                            int left = mapImage.getWidth() * location.getX() / 800 - width / 2;
                            int top = mapImage.getHeight() * location.getY() / 400 - height;
                            ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
                            ViewGroup.MarginLayoutParams margin = new FrameLayout.LayoutParams(lp);
                            margin.setMargins(left, top, 0, 0);
                            mapPositionImage.setLayoutParams(margin);
                            mapPositionImage.setVisibility(View.VISIBLE);
                            return true;
                        }
                    });
                } else {
                    connectText.setVisibility(View.VISIBLE);
                    disconnectText.setVisibility(View.GONE);
                    // Not connected or unknown resets the location text, and both connecting
                    // states switch back to showing disconnect. Any other state keeps the text as
                    // it is.
                    if(vpnState== VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED || vpnState== VpnStatus.ConnectionStatus.UNKNOWN_LEVEL){
                        locationText.setText(R.string.main_detail_localtion_not_detected);
                    }else if(vpnState== VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET ||
                            vpnState== VpnStatus.ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED){
                        connectText.setVisibility(View.GONE);
                        disconnectText.setVisibility(View.VISIBLE);
                    }

                    destinationText.setText(R.string.main_vpn_connect_destination);
                    // Every state other than connected restores the default map and hides the
                    // marker.
                    mapImage.setImageResource(R.drawable.background_wm_0);
                    mapPositionImage.setVisibility(View.GONE);
                }
            }
        });
    }
    private static void onUnlockTutorialClick(View view) {
        view.getContext().startActivity(new Intent(view.getContext(), UnlockAppTutorialActivity.class));
    }
    @Override
    public void newLog(VpnStatus.LogItem item) {

    }

    @Override
    public void updateByteCount(long inBytes, long outBytes, long inDiff, long outDiff) {

    }
}
