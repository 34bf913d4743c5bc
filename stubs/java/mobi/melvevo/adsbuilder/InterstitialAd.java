// Stand-in for the ads SDK's InterstitialAd. A plain stand-in that never fills: load() reports
// onAdFailed("no fill") on the main looper, after the call returns, and nothing is ever shown.
package mobi.melvevo.adsbuilder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    /** 1 = FAN (Facebook Audience Network), anything else = AdMob. */
    private final int adSource;
    private String fanId;
    private String admobId;
    private AdListener listener;

    public InterstitialAd(Context context, int adSource) {
        this.adSource = adSource;
    }

    public InterstitialAd setFanId(String fanId) {
        this.fanId = fanId;
        return this;
    }

    public InterstitialAd setAdmobId(String admobId) {
        this.admobId = admobId;
        return this;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void load() {
        AdsLogger.logger.log("load interstitial " + getAdId() + ": no fill");
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener l = listener;
            if (l != null)
                l.onAdFailed("no fill");
        });
    }

    /** The fallback network never fills either, and load() has already reported the failure. */
    public void loadFallback() {
    }

    /** Nothing is loaded, so nothing is shown. */
    public void show() {
    }

    public boolean isLoaded() {
        return false;
    }

    public String getAdId() {
        return adSource == 1 ? fanId : admobId;
    }
}
