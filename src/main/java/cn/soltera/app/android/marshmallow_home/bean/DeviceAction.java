package cn.soltera.app.android.marshmallow_home.bean;

import java.util.List;

/**
 * One action a device type offers, with its label and the code sent for it.
 */
public class DeviceAction {
    private final int devType;
    private final String name;
    private final int value;

    public DeviceAction(int devType, String name, int value) {
        this.devType = devType;
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    /**
     * The first action of the list that matches the code; null when none does.
     */
    public static DeviceAction find(List<DeviceAction> actions, int action) {
        for (DeviceAction deviceAction : actions) {
            if (deviceAction.matches(action)) {
                return deviceAction;
            }
        }
        return null;
    }

    public boolean matches(int action) {
        return value == action;
    }
}
