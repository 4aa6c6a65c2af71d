package cn.soltera.app.android.marshmallow_home.util;

import android.view.Window;
import android.view.WindowManager;

public class WindowUtils {

    /**
     * Colours the status bar over a full-screen window; 0 leaves it transparent.
     */
    public static void setStatusBarColor(Window window, int color) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }
}
