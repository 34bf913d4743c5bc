// Stand-in for the ads SDK's AdsLogger: its log, written to android.util.Log.
package mobi.melvevo.adsbuilder;

import android.util.Log;

public class AdsLogger {
    public static final AdsLogger logger = new AdsLogger();

    public void log(String message) {
        Log.d("AdsLogger", message);
    }
}
