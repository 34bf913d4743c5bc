/*
 * Returns the like_url string resource of the given context as it is.
 */
package mobi.melvevo.cloudvpn.resources;

import android.content.Context;

import com.Dsgstudio.vpnpro.wowvpn.R;

public class Links {

    public static String getLikeUrl(Context context) {
        return context.getString(R.string.like_url);
    }
}
