/*
 * Times from construction, or from the last start(), using elapsedRealtime, which keeps counting
 * through deep sleep and ignores changes to the wall clock.
 */
package mobi.melvevo.cloudvpn.resources;

import android.os.SystemClock;

/**
 * Milliseconds since the last start().
 */
public class Stopwatch {
    private long startedAt = SystemClock.elapsedRealtime();

    public void start() {
        startedAt = SystemClock.elapsedRealtime();
    }

    public long elapsed() {
        return SystemClock.elapsedRealtime() - startedAt;
    }
}
