/*
 * Performs one GET. execute calls onStart at once on the caller's thread; a new named thread then
 * fetches the body, and the result is posted to the main looper as onSuccess or onError. The
 * timeout applies to both connecting and reading. Any status other than 200 becomes an
 * IOException, so it reaches onError the same way a network failure does.
 */
package mobi.melvevo.cloudvpn.network;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP GET run on its own thread. The listener hears onStart on the calling thread, then
 * onSuccess with the body or onError on the UI thread.
 */
public class HttpRequest {

    private final String url;
    private final boolean useCaches;
    private final String tag;
    private final ResponseListener listener;
    private int timeout = 15000;

    private HttpRequest(String url, boolean useCaches, String tag, ResponseListener listener) {
        this.url = url;
        this.useCaches = useCaches;
        this.tag = tag;
        this.listener = listener;
    }

    public static HttpRequest create(String url, boolean useCaches, String tag, ResponseListener listener) {
        return new HttpRequest(url, useCaches, tag, listener);
    }

    /**
     * The tag is also the endpoint, as in "get_profile".
     */
    public static HttpRequest send(ApiRequest request, boolean useCaches, String tag, ResponseListener listener) {
        // The tag is appended to the base URL through ApiRequest.getUrl. Caching is on when either
        // this flag or the request's own flag is set.
        return create(request.getUrl(tag), useCaches || request.useCaches, tag, listener);
    }

    public HttpRequest setTimeout(long millis) {
        // The worker thread reads this field, so a value takes effect only if it is set before
        // execute.
        timeout = (int) millis;
        return this;
    }

    public void execute() {
        listener.onStart(tag);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                // Only an IOException is turned into onError; any other exception thrown by get
                // ends the thread with no callback.
                String body = get();
                mainHandler.post(() -> listener.onSuccess(tag, body));
            } catch (IOException e) {
                mainHandler.post(() -> listener.onError(tag, e));
            }
        }, "HttpRequest-" + tag).start();
    }

    private String get() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(useCaches);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The loop stops when read returns -1 at the end of the body.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            // Also runs after a non-200 status, so the connection is released whether or not the
            // body was read.
            connection.disconnect();
        }
    }
}
