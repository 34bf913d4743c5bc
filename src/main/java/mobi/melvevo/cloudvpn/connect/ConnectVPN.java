/*
 * Drives one connection attempt to a chosen country. It reads the country and an optional target
 * package from the intent, then binds OpenVPNService on every resume; the first bind decides from
 * getLastVpnState whether to finish, stop another VPN first, or request a profile. A profile
 * request starts an interstitial ad load alongside an HTTP profile fetch, and each callback
 * updates adState or requestState before calling startVpnIfReady, which goes on only once the ad
 * has loaded or failed and the fetch has succeeded. The decoded config is parsed into a saved
 * VpnProfile and started through the VPN permission flow and VPNLaunchHelper. VpnStatus callbacks
 * then either finish after the connect or, once a replaced VPN has dropped, request the new
 * profile, which connectivity broadcasts can also retry.
 */
package mobi.melvevo.cloudvpn.connect;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.Dsgstudio.vpnpro.wowvpn.R;
import com.google.gson.Gson;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNApplication;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;
import java.io.StringReader;

import mobi.melvevo.adsbuilder.AdListener;
import mobi.melvevo.adsbuilder.InterstitialAd;
import mobi.melvevo.adsbuilder.log.Logger;
import mobi.melvevo.cloudvpn.decoder.ConfigReader;
import mobi.melvevo.cloudvpn.ads.RatingPopupActivity;
import mobi.melvevo.cloudvpn.config.ConfigManager;
import mobi.melvevo.cloudvpn.core.AppLogger;
import mobi.melvevo.cloudvpn.database.VPNObject;
import mobi.melvevo.cloudvpn.network.Api;
import mobi.melvevo.cloudvpn.network.ApiRequest;
import mobi.melvevo.cloudvpn.network.HttpRequest;
import mobi.melvevo.cloudvpn.network.ResponseListener;
import mobi.melvevo.cloudvpn.resources.NetworkUtils;
import mobi.melvevo.cloudvpn.resources.Stopwatch;
import mobi.melvevo.cloudvpn.resources.Validator;

/**
 * Serves as both the VpnStatus state listener and the interstitial ad listener, and both roles
 * feed the same readiness and finishing logic.
 */
public class ConnectVPN extends AppCompatActivity implements VpnStatus.StateListener, AdListener {
    private String countryCode;
    /**
     * A connection is recognised only when the last connected profile's name equals this value, so
     * it must match the countryLong name that importConfig gives the imported profile.
     */
    private String countryName;
    /**
     * When set, the change-location button is hidden, the connect-time interstitial is skipped,
     * and the app with this package is launched after connecting.
     */
    private String targetPackage;
    private ProgressBar progressBar;
    private TextView launchLabel;
    /**
     * Assigned by importConfig just before startVpn; startVpn, onActivityResult and the
     * credentials dialog all read it, so none of them may run before an import succeeds.
     */
    private VpnProfile profile;
    /**
     * Parsed profile response, read by startVpnIfReady only after requestState has reached 2.
     */
    private VPNObject vpnObject;

    // 0 = init, 1 = loading, 2 = loaded, 3 = failed
    private int adState = 0;
    // 0 = init, 1 = started, 2 = success, 3 = failed
    private int requestState = 0;

    private boolean logWindowShown = false;
    /**
     * Set by runSuCommand when any su command exits with 0; once true, startVpn skips the chown of
     * /dev/tun.
     */
    private boolean tunModuleLoaded = false;
    /**
     * Null until the service binds and again after it disconnects; disconnectLastVpn checks for
     * null before stopping through its management interface.
     */
    protected OpenVPNService vpnService;

    Stopwatch profileTimer = new Stopwatch();
    /**
     * Started when startVpnIfReady passes its checks and read in finishAfterConnect, so the logged
     * time covers import, permission and connection.
     */
    Stopwatch connectTimer = new Stopwatch();

    /**
     * Holds the result of getLastVpnState(), with -1 until the service first binds, and 0 once a
     * profile has been requested. The value 1 is what enables the reconnect path in
     * updateState and shouldReconnect.
     */
    private int vpnState = -1;//Invalid State
    /**
     * Set when NOTCONNECTED arrives while another VPN is being replaced, so a connectivity
     * broadcast alone cannot trigger a request before the old VPN has dropped.
     */
    private boolean connectionLost = false;
    /**
     * Null until showInterstitialAd runs, which is why finishAfterConnect checks it before
     * showing.
     */
    @Nullable
    InterstitialAd interstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);

        // Capture the layout's TextView and set the string as its text
        Intent intent = getIntent();
        countryCode = intent.getStringExtra("countryShort");
        countryName = intent.getStringExtra("countryLong");
        targetPackage = intent.getStringExtra("packageName");

        launchLabel = findViewById(R.id.launch_vpn);
        launchLabel.setText(getString(R.string.launch_connecting_vpn, countryName));

        progressBar = findViewById(R.id.launch_progressbar);

        View changeLocationButton = findViewById(R.id.change_location);

        // The change-location button returns RESULT_OK to the caller and closes; it is offered
        // only when no target package was passed.
        if (Validator.isEmpty(targetPackage)) {
            changeLocationButton.setOnClickListener(this::confirmResult);
            changeLocationButton.setVisibility(View.VISIBLE);
        } else {
            changeLocationButton.setVisibility(View.GONE);
        }
    }

    private void confirmResult(View v) {
        setResult(RESULT_OK);
        finish();
    }

    // 0 = no VPN running, 1 = another VPN running, 2 = the requested VPN is already running
    private int getLastVpnState() {
        VpnProfile lastVpnProfile = ProfileManager.getLastConnectedVpn();
        // An inactive VPN counts as no VPN, even when a last connected profile is still recorded.
        if (lastVpnProfile == null || !VpnStatus.isVPNActive()) {
            return 0;
        }
        // Only the profile name is compared, so any running profile with the same country name
        // counts as the requested one.
        if (lastVpnProfile.getName().equals(countryName))//Connected with the new VPN
            return 2;
        return 1;
    }

    /**
     * Marks the connected profile disconnected, stops the tunnel if the service is bound, and
     * removes the profile; the NOTCONNECTED state that follows, with vpnState 1, is what leads to
     * the new profile request.
     */
    private void disconnectLastVpn() {
        AppLogger.log(this, "disconnectTheLastVPNConnected");
        VpnProfile lastVpnProfile = ProfileManager.getLastConnectedVpn();
        ProfileManager pm = ProfileManager.getInstance(this);
        if (lastVpnProfile != null) {
            ProfileManager.setConntectedVpnProfileDisconnected(this);
            if (vpnService != null && vpnService.getManagement() != null) {
                vpnService.getManagement().stopVPN(false);
            }
            pm.removeProfile(this, lastVpnProfile);
        }
    }

    /**
     * Init Fan and Admob audience ads.
     **/
    private void showInterstitialAd() {
        // Any ad network value other than "fan" selects source 0.
        int adSource = "fan".equals(ConfigManager.getInstance().getAdNetwork()) ? 1 : 0;

        interstitialAd = new InterstitialAd(this, adSource)
                .setFanId(getString(R.string.fan_connected_interstitial))
                .setAdmobId(getString(R.string.admob_connected_interstitial));

        // The listener's onAdLoaded and onAdFailed callbacks are what move adState out of its
        // initial value.
        interstitialAd.setListener(this);
        interstitialAd.load();
        interstitialAd.loadFallback();

    }

    @Override
    public void onAdLoaded() {
        Logger.log("");
        // Either outcome of the ad counts as ready, so only the profile request can still hold the
        // start back.
        adState = 2;
        startVpnIfReady();
    }

    @Override
    public void onAdFailed(String error) {
        Logger.log("");
        adState = 3;
        startVpnIfReady();
    }

    @Override
    public void onAdClosed() {
        Logger.log("");
        // Closing the ad shown after connecting ends the flow the same way the no-ad path does.
        finishOrStartApp();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Binding here and unbinding in onPause means onServiceConnected repeats on every resume,
        // but the state check it runs only on the first.
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        VpnStatus.addStateListener(this);
        // onPause removes the state listener only when this flag is set.
        isBound = true;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Connectivity changes are watched only while resumed, which is when networkReceiver may
        // request the profile for a replacement.
        registerReceiver(networkReceiver, intentFilter);

    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.log("OnPause");
        // Pairs with the bind in onResume, so the binding never outlives a pause.
        unbindService(serviceConnection);

        if (isBound)
            VpnStatus.removeStateListener(this);

        unregisterReceiver(networkReceiver);
    }

    private void requestProfile(String profileName) {
        // Once a profile is requested no other VPN is being replaced, so later disconnects and
        // connectivity changes request nothing more.
        vpnState = 0;
        // The ad load starts alongside the request, so either may finish first; startVpnIfReady
        // waits for both.
        showInterstitialAd();

        Logger.log("Connect to new VPN  : " + profileName);
        ApiRequest apiRequest = new ApiRequest(Api.getInstance());
        // The short country code, not the display name, is sent as the country parameter.
        apiRequest.addParam("country", profileName);
        apiRequest.build();

        HttpRequest.send(apiRequest, false, "get_profile", new ResponseListener() {
            @Override
            public void onStart(String fromApi) {
                requestState = 1;
                Logger.log("requestStart");
            }

            @Override
            public void onSuccess(String fromApi, String response) {
                requestState = 2;
                AppLogger.log(ConnectVPN.this, "RequestProfileSuccess");
                try {
                    Gson gson = new Gson();
                    vpnObject = gson.fromJson(response, VPNObject.class);
                    // A non-zero error field in the body shows the error dialog instead of
                    // starting the VPN.
                    if (vpnObject.getError() == 0) startVpnIfReady();
                    else showErrorDialog();
                } catch (Exception e) {
                    Logger.log(Log.getStackTraceString(e));
                    // Keeps the ad's later callback from reading the unusable response.
                    requestState = 3;
                    showErrorDialog();
                }

            }

            @Override
            public void onError(String fromApi, Exception e) {
                requestState = 3;
                AppLogger.log(ConnectVPN.this, "Has error : " + e.getMessage());
                showErrorDialog();
            }

        }).setTimeout(30000L).execute();
    }

    /**
     * Skipped when the activity is already finishing; the dialog cannot be cancelled, so OK, which
     * finishes the activity, is its only exit, and failures while showing it are only logged.
     */
    public void showErrorDialog() {
        try {

            if (!isFinishing()) {
                Logger.log("show Error dialog!");
                new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                        .setMessage(R.string.get_profile_error)
                        .setPositiveButton(R.string.button_ok, this::onErrorDialogOk)
                        .setCancelable(false).show();
            }
        } catch (Exception e) {
            AppLogger.log(ConnectVPN.this, e);
        }
    }

    private void onErrorDialogOk(DialogInterface dialog, int which) {
        finish();
    }


    private void logProfileJson(String profileJson) {
        // The profile carries keys and certificates, so only its size is logged
        AppLogger.log(this, "Profile Json : " + profileJson.length() + " characters");
    }

    /**
     * Starts the VPN once the ad has loaded or failed and the profile request succeeded.
     */
    private void startVpnIfReady() {
        Logger.log("handleVPNProfile ...");
        // adState 0 or 1 means the ad has not reported yet, and any request state other than
        // success also waits; whichever callback arrives last gets past this check.
        if (adState == 0 || adState == 1
                || requestState != 2) {
            Logger.log("Do not ready for Start!");
            return;
        }
        Logger.log("READY!!!");
        connectTimer.start();
        // Only the first detail of the first entry is used; an empty list shows the error dialog.
        VPNObject.VPNDetail vpnDetail;
        try {
            vpnDetail = vpnObject.getData().get(0).getData().get(0);
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            AppLogger.log(this, e);
            showErrorDialog();
            return;
        }
        importConfig(vpnDetail);
    }

    /**
     * Rejects a missing detail or an empty config, replaces any stored profile with the same
     * countryLong name, decodes and parses the config, then saves both the profile and the profile
     * list before starting.
     */
    public void importConfig(VPNObject.VPNDetail vpnDetail) {
        if (vpnDetail == null || Validator.isEmpty(vpnDetail.getOpenVpnConfigDataBase64())) {
            showErrorDialog();
            return;
        }
        Logger.log("startConfigImport : " + vpnDetail.getCountryLong());
        ProfileManager vpl = ProfileManager.getInstance(this);

        VpnProfile vp = vpl.getProfileByName(vpnDetail.getCountryLong());//Check case user select the last profile.

        if (vp != null) {//Clear old profile for the new one.
            vpl.removeProfile(this, vp);
        }

        try {
            ConfigParser cp = new ConfigParser();
            String config = ConfigReader.decodeConfig(this, vpnDetail.getOpenVpnConfigDataBase64());
            logProfileJson(config);

            cp.parseConfig(new StringReader(config));
            vp = cp.convertProfile();// Analysis the profile
            // This name must equal countryName for updateState and getLastVpnState to recognise
            // the connection.
            vp.mName = vpnDetail.getCountryLong();
            vpl.addProfile(vp);
            vpl.saveProfile(this, vp);
            vpl.saveProfileList(this);

        } catch (Exception e) {
            AppLogger.log(this, e);
            showErrorDialog();
            return;
        }
        profile = vp;//init profile for start VPN call.
        startVpn();
    }

    /**
     * reason is the string resource returned by needUserPWInput; R.string.password shows the
     * username and password layout, and any other value shows a single masked field for the key
     * password.
     */
    private void showCredentialsDialog(int reason) {

        final EditText entry = new EditText(this);
        final View dialogView = getLayoutInflater().inflate(R.layout.userpass, null, false);
        entry.setSingleLine();

        entry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        entry.setTransformationMethod(new PasswordTransformationMethod());
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.pw_request_dialog_title, getString(reason)));
        dialog.setMessage(getString(R.string.pw_request_dialog_prompt, profile.mName));
        if (reason == R.string.password) {
            ((EditText) dialogView.findViewById(R.id.username)).setText(profile.mUsername);
            ((EditText) dialogView.findViewById(R.id.password)).setText(profile.mPassword);

            ((CheckBox) dialogView.findViewById(R.id.save_password)).setChecked(!TextUtils.isEmpty(profile.mPassword));
            ((CheckBox) dialogView.findViewById(R.id.show_password)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The show-password checkbox only switches the password field between visible
                    // and masked input types.
                    if (isChecked) {
                        ((EditText) dialogView.findViewById(R.id.password)).setInputType(
                                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    } else {
                        ((EditText) dialogView.findViewById(R.id.password)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }

                }
            });
            dialog.setView(dialogView);
        } else
            dialog.setView(entry);

        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (reason == R.string.password) {
                    profile.mUsername = ((EditText) dialogView.findViewById(R.id.username)).getText().toString();
                    String pw = ((EditText) dialogView.findViewById(R.id.password)).getText().toString();

                    // With save unchecked, the password is kept only in mTransientPW and any
                    // stored password is cleared.
                    if (((CheckBox) dialogView.findViewById(R.id.save_password)).isChecked()) {
                        profile.mPassword = pw;
                    } else {
                        profile.mPassword = null;
                        profile.mTransientPW = pw;
                    }
                } else {
                    profile.mKeyPassword = entry.getText().toString();
                }
                // Reruns the permission-granted path, so needUserPWInput is checked again and the
                // VPN starts once nothing more is missing.
                onActivityResult(70, RESULT_OK, null);
            }
        });

        dialog.setNegativeButton(android.R.string.cancel, this::onPasswordCancel);
        dialog.create().show();
    }

    private void onPasswordCancel(DialogInterface dialog, int which) {
        // Cancelling the credentials prompt publishes a not-connected state and closes the
        // activity.
        VpnStatus.updateStateString("USER_VPN_PASSWORD_CANCELLED", "", R.string.state_user_vpn_password_cancelled, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Logger.log("onActivityResult, request Code : " + requestCode + " resultCode : " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // 70 is the VPN start request
        if (requestCode == 70) {
            if (resultCode == RESULT_OK) {

                // 0 means no input is needed; any other value is the resource id of what is
                // missing and becomes the dialog's reason.
                int needpw = profile.needUserPWInput(false);
                if (needpw != 0) {
                    Logger.log("Need Password to connect VPN Server");
                    VpnStatus.updateStateString("USER_VPN_PASSWORD", "", R.string.state_user_vpn_password, VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
                    showCredentialsDialog(needpw);
                } else {
                    Logger.log("Connected????? okie or not!");
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    // The log window preference defaults to true when it was never set.
                    boolean showlogWindow = prefs.getBoolean("showlogwindow", true);
                    if (!logWindowShown && showlogWindow)
                        showLogWindow();

                    // Starts the tunnel; the outcome arrives later through updateState.
                    VPNLaunchHelper.startOpenVpn(profile, getBaseContext());
                }

            } else if (resultCode == RESULT_CANCELED) {

                Logger.log("Result cancel is what?????");
                // Refusing the VPN permission only publishes a cancelled state and leaves the
                // activity open.
                VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            }
        }
    }

    void showLogWindow() {
    }

    /**
     * The bound service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            vpnService = binder.getService();
            // A rebind after a pause, such as the VPN permission dialog, keeps the first answer.
            if (vpnState != -1) return;
            vpnState = getLastVpnState();

            // Case 1 only stops the old VPN; the request for the new profile waits for its
            // NOTCONNECTED state in updateState or for a connectivity broadcast.
            switch (vpnState) {
                case 0:
                    AppLogger.log(ConnectVPN.this, "STATE_LAST_VPN_NULL");
                    requestProfile(countryCode);
                    break;
                case 2:
                    AppLogger.log(ConnectVPN.this, "STATE_LAST_VPN_SAME");
                    finish();
                    break;
                case 1:
                    AppLogger.log(ConnectVPN.this, "STATE_LAST_VPN_DIFFERENCE");
                    disconnectLastVpn();
                    break;
                default:
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            vpnService = null;
        }
    };
    boolean isBound = false;

    /**
     * Every way out of this dialog finishes the activity: OK, cancel and, on API 22 and above,
     * dismiss.
     */
    void showConfigError(int msgid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.config_error_found);
        builder.setMessage(msgid);
        builder.setPositiveButton(android.R.string.ok, this::onConfigErrorOk);
        builder.setOnCancelListener(this::onConfigErrorCancel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            setDismissHandler(builder);
        }
        builder.show();
    }

    private void onConfigErrorOk(DialogInterface dialog, int which) {
        finish();
    }

    private void onConfigErrorCancel(DialogInterface dialog) {
        finish();
    }

    private void onConfigErrorDismiss(DialogInterface dialog) {
        finish();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void setDismissHandler(AlertDialog.Builder builder) {
        builder.setOnDismissListener(this::onConfigErrorDismiss);
    }

    void startVpn() {
        // Anything other than no_error_found ends the attempt with a config error dialog.
        int resultid = profile.checkProfile(this);

        if (resultid != R.string.no_error_found) {
            showConfigError(resultid);
            return;
        }

        // VpnService.prepare returns an intent only when the user still has to grant VPN
        // permission; null means it is already granted, so the granted path runs directly under
        // request code 70.
        Intent intent = VpnService.prepare(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean useCM9Fix = prefs.getBoolean("useCM9Fix", false);
        // Both root-related preferences default to false, so the su commands run only when they
        // are enabled.
        boolean loadTunModule = prefs.getBoolean("loadTunModule", false);

        if (loadTunModule) {
            runSuCommand("insmod /system/lib/modules/tun.ko");
        }
        if (useCM9Fix && !tunModuleLoaded) {
            runSuCommand("chown system /dev/tun");
        }

        if (intent != null) {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission, VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            // Start the query
            try {
                startActivityForResult(intent, 70);
            } catch (ActivityNotFoundException ane) {
                VpnStatus.logError(R.string.no_vpn_support_image);
                showLogWindow();
            }
        } else {
            onActivityResult(70, RESULT_OK, null);
        }
    }

    private void runSuCommand(String command) {
        try {
            // Runs the command through su and blocks until it exits, and an exit code of 0 sets
            // tunModuleLoaded.
            Process process = new ProcessBuilder("su", "-c", command).start();
            int result = process.waitFor();
            if (result == 0) {
                tunModuleLoaded = true;
            }
        } catch (InterruptedException | IOException e) {
            VpnStatus.logException("SU command", e);
        }
    }


    /**
     * Launches the target app when one was given and the package manager has a launch intent for
     * it, then finishes the activity if it is not already finishing, and starts profileTimer last.
     */
    private void finishOrStartApp() {
        Logger.log("Finish or Start app!");
        if (targetPackage != null) {
            Logger.log("Start app with package name : " + targetPackage);
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(targetPackage);
            if (launchIntent != null) {
                startActivity(launchIntent);
            }
        }

        if (!isFinishing())
            finish();
        profileTimer.start();
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, VpnStatus.ConnectionStatus level) {

        // Both handled levels post their work through runOnUiThread, because onVpnConnected
        // updates views; all other levels are ignored.
        switch (level) {
            case LEVEL_CONNECTED:

                VpnProfile lastVpnProfile = ProfileManager.getLastConnectedVpn();
                // A connection counts only when the last connected profile has the requested
                // country name.
                boolean isVpnReadyForStart = lastVpnProfile != null && lastVpnProfile.getName().equals(countryName);

                if (isVpnReadyForStart)
                    runOnUiThread(this::onVpnConnected);
                break;

            case LEVEL_NOTCONNECTED:
                if (vpnState == 1) {//Disconnect last VPN and start the new one
                    connectionLost = true;
                    runOnUiThread(this::reconnectLastVpn);
                }
                break;
        }
    }

    /**
     * Shows the connected label, stores the country through the config manager, hides the progress
     * bar and hands off to finishAfterConnect.
     */
    private void onVpnConnected() {
        AppLogger.log(ConnectVPN.this, "connect_vpn_success");
        launchLabel.setText(getString(R.string.launch_connected_vpn, countryName));
        VPNApplication.getInstance().getConfigManager().saveCountry(countryCode, countryName);
        progressBar.setVisibility(View.INVISIBLE);
        finishAfterConnect();
    }

    private void reconnectLastVpn() {
        // The network check matters here: if the old VPN drops while offline, networkReceiver
        // makes the request once connectivity returns.
        if (shouldReconnect(this))
            requestProfile(countryCode);
    }

    /**
     * Counts the connection, then takes one exit: the rating popup if it is due, else the loaded
     * interstitial when no target package is set, else finishOrStartApp; after the ad,
     * finishOrStartApp runs later from onAdClosed.
     */
    private void finishAfterConnect() {
        Logger.log("VPN Server connection Time : " + connectTimer.elapsed());

        ConfigManager configManager = VPNApplication.getInstance().getConfigManager();

        configManager.incrementConnectCount();

        if (configManager.shouldShowRating()) {
            Logger.log("should Show Rate Popup");
            Intent intent = new Intent(this, RatingPopupActivity.class);
            intent.putExtra("country", countryName);
            startActivity(intent);
            finish();
        } else if (interstitialAd != null && interstitialAd.isLoaded() && Validator.isEmpty(targetPackage)) {
            Logger.log("Show Ads");
            interstitialAd.show();
            finish();
        } else {
            Logger.log("finish or start package Name");
            finishOrStartApp();
        }
    }


    /**
     * Retries the profile request when connectivity changes during a replacement whose old VPN has
     * already dropped.
     */
    final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (shouldReconnect(context)) {
                AppLogger.log(ConnectVPN.this, "last VPN clean. Start new VPN Profile request!");
                requestProfile(countryCode);
            }
        }
    };

    /**
     * All three must hold: another VPN is still being replaced, the network is available, and the
     * old VPN has reported NOTCONNECTED. requestProfile sets vpnState to 0, so this passes at most
     * once per replacement.
     */
    private boolean shouldReconnect(Context context) {
        return (vpnState == 1)
                && NetworkUtils.isNetworkAvailable(context)
                && connectionLost;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
