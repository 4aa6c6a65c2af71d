package cn.soltera.app.android.marshmallow_home.util;

import cn.soltera.app.android.marshmallow_home.bean.DeviceAction;

import java.util.ArrayList;
import java.util.List;

/**
 * The colour temperatures a switch key can set, 2700K to 6500K; the value is the kelvin.
 */
public class ColorTempOptions {
    private static final int[] KELVINS = {2700, 3000, 3500, 4000, 4500, 5000, 5700, 6500};

    public static List<DeviceAction> getOptions() {
        List<DeviceAction> options = new ArrayList<>();
        for (int kelvin : KELVINS) {
            options.add(new DeviceAction(1, kelvin + "K", kelvin));
        }
        return options;
    }

    /**
     * null when no option has this value.
     */
    public static DeviceAction findOption(int value) {
        return DeviceAction.find(getOptions(), value);
    }
}
