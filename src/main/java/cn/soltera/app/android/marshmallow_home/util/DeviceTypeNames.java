package cn.soltera.app.android.marshmallow_home.util;

import com.blankj.utilcode.util.StringUtils;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The names of the device types. Besides the devices' own types, 0 stands for every type, 96 for
 * the online devices, 97 for quick scenes, 98 for snapshot scenes and 99 for all scenes.
 */
public class DeviceTypeNames {
    private static final int[] TYPES = {1, 2, 3, 4, 5, 7, 9, 11, 20};
    private static final int[] NAMES = {R.string.device_type_1, R.string.device_type_2, R.string.device_type_3,
            R.string.device_type_4, R.string.device_type_5, R.string.device_type_7, R.string.device_type_9,
            R.string.device_type_11, R.string.device_type_20};

    public static String getTypeName(int devType) {
        switch (devType) {
            case 0:
                return StringUtils.getString(R.string.device_type_all);
            case 96:
                return StringUtils.getString(R.string.device_type_online);
            case 97:
                return StringUtils.getString(R.string.device_type_quick_scene);
            case 98:
                return StringUtils.getString(R.string.device_type_snapshot_scene);
            case 99:
                return StringUtils.getString(R.string.device_type_scene);
            default:
                for (int i = 0; i < TYPES.length; i++) {
                    if (TYPES[i] == devType) {
                        return StringUtils.getString(NAMES[i]);
                    }
                }
                return StringUtils.getString(R.string.device_type_other, devType);
        }
    }

    /**
     * The devices' type name, or for a group (subgroup) executer its groups' name: curtain groups
     * for curtains (3), light groups otherwise, as PlaceSettingsBean keeps subgroups.
     */
    public static String getTypeName(int devType, boolean group) {
        if (!group) {
            return getTypeName(devType);
        }
        return StringUtils.getString(devType == 3 ? R.string.device_type_group_3 : R.string.device_type_group_1);
    }

    /**
     * The names that stand for no single device type, by their order above: 0 every type, 1
     * online, 2 quick scenes, 3 snapshot scenes, 4 all scenes (a scene's scene executer).
     */
    public static String getDefaultName(int index) {
        return getTypeName(new int[]{0, 96, 97, 98, 99}[index]);
    }

    /**
     * The devices' types, after the "all types" entry when withAll.
     */
    public static List<DeviceTypeItem> getDeviceTypes(boolean withAll) {
        List<DeviceTypeItem> list = new ArrayList<>();
        if (withAll) {
            list.add(new DeviceTypeItem(0));
        }
        for (int type : TYPES) {
            list.add(new DeviceTypeItem(type));
        }
        return list;
    }

    /**
     * A type as a spinner shows it.
     */
    public static class DeviceTypeItem {
        private final int type;

        public DeviceTypeItem(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public boolean matches(int type) {
            return this.type == type;
        }

        @Override
        public String toString() {
            return getTypeName(type);
        }
    }
}
