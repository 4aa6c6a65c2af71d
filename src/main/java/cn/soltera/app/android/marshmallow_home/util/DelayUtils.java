package cn.soltera.app.android.marshmallow_home.util;

public class DelayUtils {

    /**
     * Blocks the calling thread for ms milliseconds; an interrupt ends the wait early.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
