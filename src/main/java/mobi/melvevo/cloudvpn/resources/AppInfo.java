/*
 * Launches outside activities for the app: a mail draft to the feedback address with a preset
 * subject, or a view of any URL. Both go through start, which logs instead of throwing when no
 * installed app handles the intent. getVersionName reads the version of the installed package.
 */
package mobi.melvevo.cloudvpn.resources;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.Dsgstudio.vpnpro.wowvpn.R;

import mobi.melvevo.cloudvpn.core.AppLogger;

public class AppInfo {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to an empty string rather than null.
            return "";
        }
    }

    /**
     * Opens an e-mail to the feedback address set in the resources.
     */
    public static void sendFeedback(Activity activity) {
        // Using ACTION_SENDTO with a mailto URI limits the handlers to mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_subject));
        start(activity, intent);
    }

    public static void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private static void start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The class's simple name serves as the log tag, because AppLogger uses a String
            // caller as it is.
            AppLogger.log(AppInfo.class.getSimpleName(), e);
        }
    }
}
