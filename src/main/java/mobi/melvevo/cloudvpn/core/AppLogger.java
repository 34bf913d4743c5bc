package mobi.melvevo.cloudvpn.core;

import android.util.Log;

/**
 * Writes to android.util.Log with a tag taken from the caller: its class name, or the string itself
 * when the caller passes a tag.
 */
public class AppLogger {

    private static String tagOf(Object caller) {
        if (caller instanceof String) {
            return (String) caller;
        }
        // Anonymous classes have an empty simple name, so their full name is shortened instead.
        String name = caller.getClass().getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public static void log(Object caller, String message) {
        Log.d(tagOf(caller), message);
    }

    public static void log(Object caller, Throwable throwable) {
        Log.e(tagOf(caller), Log.getStackTraceString(throwable));
    }

    public static void logError(Object caller, String message) {
        Log.e(tagOf(caller), message);
    }

    public static void logError(Object caller, Exception exception) {
        log(caller, exception);
    }

    public static void logException(Object caller, Exception exception) {
        log(caller, exception);
    }

    public static void logWithTag(String tag, String message) {
        Log.d(tag, message);
    }
}
