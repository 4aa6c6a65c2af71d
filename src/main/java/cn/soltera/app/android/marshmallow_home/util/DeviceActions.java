/*
 * Keeps a process-wide list of three curtain actions with localized labels, built once by
 * initActions. getActions and findAction read that static list, so initActions must run first:
 * before it, getActions returns null and findAction throws NullPointerException when it iterates.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.content.Context;

import cn.soltera.app.android.marshmallow_home.bean.DeviceAction;

import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceActions {
    public static List<DeviceAction> actions = null;

    public static void initActions(Context context) {
        // Only the first call builds the list, so labels come from the first Context's resources
        // and are not rebuilt on later calls.
        if (actions == null) {
            actions = new ArrayList<>();
            actions.add(new DeviceAction(3, context.getString(R.string.curtain_open), 1));
            actions.add(new DeviceAction(3, context.getString(R.string.curtain_close), 2));
            actions.add(new DeviceAction(3, context.getString(R.string.curtain_stop), 0));
        }
    }

    public static List<DeviceAction> getActions() {
        return actions;
    }

    /**
     * Returns the first entry whose matches accepts the code, or null when none does.
     */
    public static DeviceAction findAction(int action) {
        for (DeviceAction deviceAction : actions) {
            if (deviceAction.matches(action)) {
                return deviceAction;
            }
        }
        return null;
    }
}
