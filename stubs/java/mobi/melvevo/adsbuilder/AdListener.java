// Stand-in for the ads SDK's AdListener: the callbacks of an interstitial ad.
package mobi.melvevo.adsbuilder;

public interface AdListener {
    void onAdLoaded();

    void onAdFailed(String reason);

    void onAdClosed();
}
