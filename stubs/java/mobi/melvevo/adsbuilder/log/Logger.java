// Stand-in for the ads SDK's Logger: a static log, written to android.util.Log.
package mobi.melvevo.adsbuilder.log;

import android.util.Log;

public class Logger {
    public static void log(String message) {
        Log.d("AdsBuilder", message);
    }
}
