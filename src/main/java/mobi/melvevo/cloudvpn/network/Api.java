package mobi.melvevo.cloudvpn.network;

import com.Dsgstudio.vpnpro.wowvpn.R;

import de.blinkt.openvpn.core.VPNApplication;

/**
 * The backend's address, read from the api_base_url setting; each endpoint is a path below it.
 */
public class Api {

    private final String baseUrl;

    private Api(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static Api getInstance() {
        return new Api(VPNApplication.getInstance().getString(R.string.api_base_url));
    }

    public static String getLocationListUrl() {
        return getInstance().getUrl("list_location");
    }

    public String getUrl(String endpoint) {
        return baseUrl + endpoint;
    }
}
