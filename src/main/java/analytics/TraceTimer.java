package analytics;

import android.os.SystemClock;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * An event timer on the SystemClock.elapsedRealtime clock; end is -1 while it runs.
 */
public class TraceTimer {
    private final TimeUnit timeUnit;
    private long start;
    private long end;

    public TraceTimer(TimeUnit timeUnit, long start, long end) {
        this.timeUnit = timeUnit;
        this.start = start;
        this.end = end;
    }

    /**
     * Stops a running timer at now; it then keeps its elapsed time.
     */
    void end(long now) {
        if (end < 0) {
            end = now;
        }
    }

    /**
     * Runs a stopped timer on from now, leaving out the time it was stopped.
     */
    void start(long now) {
        if (end >= 0) {
            start = now - (end - start);
            end = -1;
        }
    }

    /**
     * Elapsed time in the timer's unit with three decimals, e.g. 1500 ms in SECONDS gives "1.500".
     */
    public String formatElapsed() {
        long elapsed = (end < 0 ? SystemClock.elapsedRealtime() : end) - start;
        return String.format(Locale.US, "%.3f", elapsed * 1e6 / timeUnit.toNanos(1));
    }
}
