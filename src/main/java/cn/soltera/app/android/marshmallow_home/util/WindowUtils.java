package cn.soltera.app.android.marshmallow_home.util;

import android.app.Activity;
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

    /**
     * Sets up a screen's window as the dialogs' windows are: its status bar transparent.
     */
    public static void initWindow(Activity activity) {
        setStatusBarColor(activity.getWindow(), 0);
    }
}
