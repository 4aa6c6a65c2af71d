package cn.soltera.app.android.marshmallow_home;

import android.os.SystemClock;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The host's clock for tests whose app threads wait with SystemClock.sleep (MyMqttService's connection loops and
 * publish-timeout watcher): as on a device, sleep blocks the calling thread, and the clock the app reads
 * (SystemClock, System.currentTimeMillis) keeps up with real time. Robolectric's own sleep only advances its clock
 * at once, so those loops would spin and every request would time out as soon as it is sent.
 */
@Implements(SystemClock.class)
public class RealTimeSystemClock extends ShadowPausedSystemClock {
    private static Object anchorApp;
    private static long anchorReal;
    private static long anchorClock;

    @Implementation
    protected static void sleep(long ms) {
        catchUp();
        long end = System.nanoTime() / 1_000_000 + ms;
        boolean interrupted = false;
        for (long left = ms; left > 0; left = end - System.nanoTime() / 1_000_000) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        catchUp();
    }

    /**
     * Moves the clock on by the real time passed since the last call, less what the clock moved meanwhile (a test's
     * idleFor); the first call in a test (each has its own app) only sets the anchor.
     */
    private static synchronized void catchUp() {
        long clock = uptimeMillis();
        long real = System.nanoTime() / 1_000_000;
        long due = anchorClock + (real - anchorReal);
        if (anchorApp != RuntimeEnvironment.getApplication()) {
            anchorApp = RuntimeEnvironment.getApplication();
        } else if (due > clock) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(due - clock));
            clock = due;
        }
        anchorReal = real;
        anchorClock = clock;
    }
}
