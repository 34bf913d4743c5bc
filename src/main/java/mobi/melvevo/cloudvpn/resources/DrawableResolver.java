/*
 * Turns a country code or a numeric index into a drawable id by building a resource name and
 * looking it up at runtime, returning a fixed fallback drawable when the lookup gives 0.
 */
package mobi.melvevo.cloudvpn.resources;

import android.content.Context;

import com.Dsgstudio.vpnpro.wowvpn.R;

import java.util.Locale;

public class DrawableResolver {
    /**
     * Get drawable id from flag.
     *
     * Flag syntax must be ic_flag_{country-code}, country-code contain 2 character
     */
    public static int getFlagResourceId(Context context, String countryCode)
    {
        // Only the first two characters, lowercased, are used: "US" and "usa" both give
        // "ic_flag_us".
        String resIdName = "ic_flag_" + countryCode.toLowerCase(Locale.ROOT).substring(0,2);
        int resourceId = context.getResources().getIdentifier(
                resIdName, "drawable", context.getPackageName());
        if(resourceId == 0)
        {
            return R.drawable.ic_flag_a_placeholder;
        }
        return  resourceId;
    }

    public static int getBackgroundResourceId(Context context, int backgroundIndex)
    {
        String resourceName = "background_wm_" + backgroundIndex;
        // getIdentifier returns 0 when no such drawable exists, so an index with no matching
        // background_wm_N falls back to background_wm_0.
        int resourceId = context.getResources().getIdentifier(
                resourceName, "drawable", context.getPackageName());
        if(resourceId != 0)
            return resourceId;
        return R.drawable.background_wm_0;
    }
}
