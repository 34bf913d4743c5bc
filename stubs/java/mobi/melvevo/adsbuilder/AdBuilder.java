// Stand-in for the ads SDK's AdBuilder (banner and rectangle ads). A plain stand-in that never
// fills: load() leaves the container empty.
package mobi.melvevo.adsbuilder;

import android.content.Context;
import android.view.ViewGroup;

public class AdBuilder {
    private int adType;
    private int adNetwork;
    private String admobUnitId;
    private String fanPlacementId;

    /** Nothing is ever added to the container. */
    public AdBuilder(Context context, ViewGroup container) {
    }

    public AdBuilder setAdType(int adType) {
        this.adType = adType;
        return this;
    }

    public AdBuilder setAdNetwork(int adNetwork) {
        this.adNetwork = adNetwork;
        return this;
    }

    public AdBuilder setAdmobUnitId(String admobUnitId) {
        this.admobUnitId = admobUnitId;
        return this;
    }

    public AdBuilder setFanPlacementId(String fanPlacementId) {
        this.fanPlacementId = fanPlacementId;
        return this;
    }

    public void load() {
        AdsLogger.logger.log("load ad type " + adType + " on " + (adNetwork == 1 ? fanPlacementId : admobUnitId)
                + ": no fill");
    }
}
