// Stand-in for the OpenVPN for Android library's VpnStatus: the process-wide VPN state and log,
// and the listeners that hear about them.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import de.blinkt.openvpn.R;

/**
 * Keeps the last state and passes states and log items to copies of the listener lists taken under
 * the class lock, so callbacks run outside it.
 */
public class VpnStatus {
    private static final String TAG = "VpnStatus";

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_CONNECTING_SERVER_REPLIED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NOTCONNECTED,
        LEVEL_WAITING_FOR_USER_INPUT,
        UNKNOWN_LEVEL
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    public interface LogListener {
        void newLog(LogItem item);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    /** One log line: a text or a string resource id. */
    public static class LogItem {
        private final String message;
        private final int resId;

        public LogItem(String message) {
            this.message = message;
            this.resId = 0;
        }

        public LogItem(int resId) {
            this.message = null;
            this.resId = resId;
        }

        public String getString(Context context) {
            return message != null ? message : context.getString(resId);
        }
    }

    private static final List<StateListener> stateListeners = new ArrayList<>();
    private static final List<LogListener> logListeners = new ArrayList<>();
    /**
     * Nothing in this stub ever calls these listeners, as no byte counts are reported; the library
     * passes traffic counts to them.
     */
    private static final List<ByteCountListener> byteCountListeners = new ArrayList<>();

    private static String lastState = "NOPROCESS";
    private static String lastMessage = "";
    private static int lastResId = R.string.state_noprocess;
    private static ConnectionStatus lastLevel = ConnectionStatus.UNKNOWN_LEVEL;

    /** Adds the listener once and tells it the current state at once. */
    public static void addStateListener(StateListener listener) {
        String state, message;
        int resId;
        ConnectionStatus level;
        synchronized (VpnStatus.class) {
            if (!stateListeners.contains(listener))
                stateListeners.add(listener);
            state = lastState;
            message = lastMessage;
            resId = lastResId;
            level = lastLevel;
        }
        listener.updateState(state, message, resId, level);
    }

    public static synchronized void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static synchronized void addLogListener(LogListener listener) {
        if (!logListeners.contains(listener))
            logListeners.add(listener);
    }

    public static synchronized void removeLogListener(LogListener listener) {
        logListeners.remove(listener);
    }

    public static synchronized void addByteCountListener(ByteCountListener listener) {
        if (!byteCountListeners.contains(listener))
            byteCountListeners.add(listener);
    }

    public static synchronized void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    /** Stores the state and tells every state listener. */
    public static void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
        List<StateListener> listeners;
        synchronized (VpnStatus.class) {
            lastState = state;
            lastMessage = msg;
            lastResId = resid;
            lastLevel = level;
            listeners = new ArrayList<>(stateListeners);
        }
        Log.i(TAG, "State " + state + " (" + level + ") " + msg);
        for (StateListener listener : listeners)
            listener.updateState(state, msg, resid, level);
    }

    /** True while connected or connecting. */
    public static synchronized boolean isVPNActive() {
        return lastLevel == ConnectionStatus.LEVEL_CONNECTED
                || lastLevel == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED
                || lastLevel == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
    }

    public static void logError(int resId) {
        Log.e(TAG, "Error, string resource 0x" + Integer.toHexString(resId));
        newLog(new LogItem(resId));
    }

    public static void logException(String context, Exception e) {
        String message = context + ": " + e;
        Log.e(TAG, message, e);
        newLog(new LogItem(message));
    }

    /**
     * No log history is kept: an item reaches only the listeners registered now, unlike the
     * library, which buffers recent items.
     */
    private static void newLog(LogItem item) {
        List<LogListener> listeners;
        synchronized (VpnStatus.class) {
            listeners = new ArrayList<>(logListeners);
        }
        for (LogListener listener : listeners)
            listener.newLog(item);
    }
}
