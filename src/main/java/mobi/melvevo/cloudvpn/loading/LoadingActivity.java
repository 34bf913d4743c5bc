/*
 * Runs the start-up screen: it shows either the tutorial or the version screen, fetches the remote
 * config, loads an interstitial ad, and then opens the next activity. The flags below are shared
 * between the network callback, the ad listener callbacks and checkReadyToProceed, which runs
 * after each event. It moves on only when the config has arrived without an update, the tutorial
 * is done and the ad has closed or failed. The tutorial fragment calls showInitialScreen again
 * when it is dismissed, so the config request starts only after the tutorial.
 */
package mobi.melvevo.cloudvpn.loading;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.Dsgstudio.vpnpro.wowvpn.R;
import com.google.gson.Gson;

import mobi.melvevo.adsbuilder.AdListener;
import mobi.melvevo.adsbuilder.AdsLogger;
import mobi.melvevo.adsbuilder.InterstitialAd;
import mobi.melvevo.cloudvpn.config.ConfigManager;
import mobi.melvevo.cloudvpn.connect.ConnectVPN;
import mobi.melvevo.cloudvpn.core.AppLogger;
import mobi.melvevo.cloudvpn.core.MainActivity;
import mobi.melvevo.cloudvpn.database.config.ConfigDetail;
import mobi.melvevo.cloudvpn.database.config.ConfigObject;
import mobi.melvevo.cloudvpn.network.Api;
import mobi.melvevo.cloudvpn.network.ApiRequest;
import mobi.melvevo.cloudvpn.network.HttpRequest;
import mobi.melvevo.cloudvpn.network.ResponseListener;
import mobi.melvevo.cloudvpn.resources.AppInfo;

public class LoadingActivity extends AppCompatActivity implements AdListener {

    /**
     * Each event sets its own flag before it calls checkReadyToProceed, which reads all of them
     * together.
     */
    private boolean tutorialShown = false;
    private boolean adShown = false;
    private boolean adFinished = false;
    private boolean configFetched = false;
    private boolean hasAppUpdate = false;

    /**
     * Assigned only in loadInterstitialAd, which runs after a config response arrives.
     */
    InterstitialAd interstitialAd;

    /**
     * Read from the "direct" intent extra, or 0 when the extra is absent; proceedToNextScreen
     * switches on it.
     */
    int directType;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_loading);
        directType = getIntent().getIntExtra("direct", 0);

        showInitialScreen();
    }

    /**
     * Decide which screen need show first
     */
    public void showInitialScreen() {
        // On the tutorial branch no config request is made; it starts only when this method runs
        // again after the tutorial.
        if (ConfigManager.getInstance().isTutorialNeeded())
        {
            tutorialShown = false;

            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new TutorialFragment()).commit();
        }
        else
        {
            tutorialShown = true;

            // commitAllowingStateLoss does not throw if the state has already been saved, unlike
            // the plain commit used for the tutorial.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SupportVersionFragment()).commitAllowingStateLoss();

            requestConfig();
        }
    }

    private void requestConfig() {
        // Both flags are reset, so a repeated request starts clean before its callback arrives.
        configFetched = false;
        hasAppUpdate = false;

        ApiRequest apiRequest = new ApiRequest(Api.getInstance(), false);
        // The request runs asynchronously and reports through this listener, with a 30 second
        // timeout.
        HttpRequest.send(apiRequest.build(), false, "request_config", new ResponseListener() {
            @Override
            public void onStart(String requestId) {
                AdsLogger.logger.log("request config : " + requestId);
            }

            @Override
            public void onSuccess(String requestId, String response) {
                // This is set before parsing, so the config counts as fetched even when the
                // response fails to parse.
                configFetched = true;

                try{
                    ConfigObject configObject = new Gson().fromJson(response, ConfigObject.class);
                    // Case 0 stores the ads config and starts the ad. Case 1 shows the server
                    // message with only an exit button. Case 2 blocks progress behind an update
                    // dialog. Any other value does nothing, and the screen keeps waiting.
                    switch (configObject.error)
                    {
                        case 0:
                            saveAdsConfig(configObject);

                            loadInterstitialAd();
                            // Re-checks the gates now that configFetched is true; the ad callbacks
                            // call it again later.
                            checkReadyToProceed();
                            break;

                        case 1:
                            showErrorDialog(configObject.message);
                            break;

                        case 2:
                            // Because hasAppUpdate stays true, every later checkReadyToProceed
                            // stops before the ad step.
                            hasAppUpdate = true;
                            showUpdateDialog(configObject.message, configObject.urlUpdate);
                            break;
                    }
                }
                catch (Exception e)
                {
                    AppLogger.logError(this, e);

                    showErrorDialog(e.getMessage());

                    loadInterstitialAd();
                }

            }

            @Override
            public void onError(String requestId, Exception exception) {
                // configFetched stays false, so nothing proceeds; the exit button is the only way
                // out.
                showErrorDialog(getString(R.string.network_no_connection));
            }
        }).setTimeout(30000L)
        .execute();
    }

    /**
     * Looks only at the first entry of data and stores the value of its first detail whose key is
     * "ads_sdk". A null or empty list, or a missing key, leaves the stored config unchanged.
     */
    void saveAdsConfig(@Nullable ConfigObject configObject)
    {
        if (configObject != null && configObject.data != null && !configObject.data.isEmpty())
        {
            if (configObject.data.get(0) != null && configObject.data.get(0).data != null
                    && !configObject.data.get(0).data.isEmpty()) {
                for (ConfigDetail detail : configObject.data.get(0).data) {
                    if ("ads_sdk".equals(detail.key)) {
                        ConfigManager.getInstance().setAdsSdkConfig(detail.value);
                        break;
                    }
                }
            }
        }
    }


    @Override
    public void onAdLoaded() {
        AdsLogger.logger.log("");

        checkReadyToProceed();
    }

    @Override
    public void onAdFailed(String reason) {
        AdsLogger.logger.log("");

        // A failed load counts as finished, so start-up does not wait on the ad.
        adFinished = true;
        checkReadyToProceed();
    }

    @Override
    public void onAdClosed() {
        AdsLogger.logger.log("");
        adFinished = true;

        checkReadyToProceed();
    }

    private void loadInterstitialAd() {
        AdsLogger.logger.log("");

        // An ad network of "fan" selects ad type 1; anything else, including null, selects 0.
        int adType = "fan".equals(ConfigManager.getInstance().getAdNetwork()) ? 1 : 0;
        interstitialAd = new InterstitialAd(this,adType).setFanId(getString(R.string.fan_main_interstitial))
                .setAdmobId(getString(R.string.admob_main_interstitial));
        // The listener is attached before load(), so no callback is missed.
        interstitialAd.setListener(this);

        interstitialAd.load();
        interstitialAd.show();
    }

    private void showErrorDialog(String message) {
        if(!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.button_exit_app, this::exitApp);
            // The dialog cannot be cancelled, so its button is the only way to dismiss it.
            builder.setCancelable(false);
            builder.show();
        }
    }

    private void exitApp(DialogInterface dialog, int which) {
        finish();
    }

    private void showUpdateDialog(String message, String urlUpdate) {
        if(!isFinishing())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message);
            // The button only opens urlUpdate; hasAppUpdate stays true, so start-up never
            // continues from here.
            builder.setPositiveButton(R.string.button_update_app, (dialog, which) -> openUpdate(urlUpdate, dialog, which));
            builder.setCancelable(false);
            builder.show();
        }
    }

    private void openUpdate(String urlUpdate, DialogInterface dialog, int which) {
        AppInfo.openUrl(this, urlUpdate);
    }

    /**
     * Gates are checked in order: activity alive, config fetched, tutorial done, no update
     * pending, then the ad. For example, if the config was fetched with error 0, the tutorial was
     * shown and onAdFailed set adFinished, the call reaches proceedToNextScreen.
     */
    public void checkReadyToProceed()
    {
        if(isFinishing())
        {
            AdsLogger.logger.log("activity dead, not handle event");
            return;
        }

        if(!configFetched)
        {
            AdsLogger.logger.log("fetching app config");
            return;
        }

        if (!tutorialShown)
        {
            AdsLogger.logger.log("is show tutorial");
            return;
        }

        if(hasAppUpdate)
        {
            AdsLogger.logger.log("has new app update");
            return;
        }

        if(adFinished)
        {
            AdsLogger.logger.log("ad finish");
            proceedToNextScreen();
        }
        else{
            // While the ad is still pending, a loaded ad is recorded once through adShown, and
            // later calls skip this branch.
            if(interstitialAd.isLoaded() && !adShown)
            {
                adShown = true;
                AdsLogger.logger.log("show ad : " + interstitialAd.getAdId());
            }
        }
    }

    public void proceedToNextScreen()
    {
        AdsLogger.logger.log("");
        // finish() only marks the activity as finishing, so startActivity still works after it.
        // From then on isFinishing() makes later checkReadyToProceed calls return early, so the
        // next screen is not started twice.
        finish();

        //check type: 1 connects directly, 3 opens main with auto connect, anything else opens main
        switch (directType) {
            default:
                AdsLogger.logger.log("loading_direct_main");
                startActivity(new Intent(this, MainActivity.class));

                break;

            case 1:
                AdsLogger.logger.log("loading_direct_connect");

                Intent connectIntent = new Intent(this, ConnectVPN.class);
                // The country and package extras from the launching intent are passed on
                // unchanged; missing ones pass on as null.
                connectIntent.putExtra("countryShort", getIntent().getStringExtra("countryShort"));
                connectIntent.putExtra("countryLong", getIntent().getStringExtra("countryLong"));
                connectIntent.putExtra("packageName", getIntent().getStringExtra("packageName"));
                startActivity(connectIntent);

                break;

            case 3:
                AdsLogger.logger.log("loading_direct_main_auto_connect");
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("auto_connect", true);
                startActivity(intent);

                break;
        }
    }
}
