package cn.soltera.app.android.marshmallow_home.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtil {

    /**
     * Posts the runnable to the main thread's queue, also when called on the main thread.
     */
    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
    }
}
