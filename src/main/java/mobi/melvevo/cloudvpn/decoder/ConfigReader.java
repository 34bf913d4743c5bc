package mobi.melvevo.cloudvpn.decoder;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The backend sends each OpenVPN config Base64-encoded inside its JSON answer.
 */
public class ConfigReader {

    public static String decodeConfig(Context context, String configBase64) {
        return new String(Base64.decode(configBase64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
