package mobi.melvevo.cloudvpn.network;

/**
 * Callbacks of an HttpRequest, each on the UI thread: onStart first, then onSuccess or onError.
 * The tag names the request.
 */
public interface ResponseListener {
    void onStart(String tag);

    void onSuccess(String tag, String response);

    void onError(String tag, Exception exception);
}
