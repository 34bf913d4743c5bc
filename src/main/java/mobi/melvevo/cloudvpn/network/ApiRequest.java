/*
 * Collects query parameters in the order they are added. Once build is called, it turns them into
 * an encoded query string, which getUrl appends to the endpoint URL taken from Api.
 */
package mobi.melvevo.cloudvpn.network;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Query parameters for one backend call; HttpRequest.send names the endpoint.
 */
public class ApiRequest {

    private final Api api;
    /**
     * Package-private so that HttpRequest.send can combine it with its own caching flag.
     */
    final boolean useCaches;
    private final Map<String, String> params = new LinkedHashMap<>();
    private String query = "";

    public ApiRequest(Api api) {
        this(api, false);
    }

    public ApiRequest(Api api, boolean useCaches) {
        this.api = api;
        this.useCaches = useCaches;
    }

    public ApiRequest addParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    /**
     * Encodes the parameters added so far into the query string.
     */
    public ApiRequest build() {
        Uri.Builder builder = new Uri.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        // Parameters added after build stay out of the query until build runs again. With no
        // parameters the encoded query is null, so the suffix stays empty.
        String encoded = builder.build().getEncodedQuery();
        query = encoded == null ? "" : "?" + encoded;
        return this;
    }

    String getUrl(String endpoint) {
        return api.getUrl(endpoint) + query;
    }
}
