package cn.soltera.app.android.marshmallow_home.util;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;

import com.blankj.utilcode.util.StringUtils;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The choices that show an icon: the air conditioner's modes and fan speeds, and the scene icons.
 */
public class IconUtil {

    /**
     * One choice: the value the device or scene keeps, its picture and its label.
     */
    public static class AcMode {
        private final int value;
        private final int icon;
        private final String label;

        public AcMode(int value, int icon, int labelRes) {
            this.value = value;
            this.icon = icon;
            this.label = StringUtils.getString(labelRes);
        }

        public int getValue() {
            return value;
        }

        public int getIcon() {
            return icon;
        }

        public String getLabel() {
            return label;
        }

        public boolean matches(int value) {
            return this.value == value;
        }
    }

    /**
     * The values the gateway takes for the air conditioner's mode.
     */
    public static List<AcMode> getAcModes() {
        List<AcMode> list = new ArrayList<>();
        list.add(new AcMode(0, R.drawable.ic_option, R.string.dialog_tc_auto));
        list.add(new AcMode(1, R.drawable.ic_option, R.string.dialog_tc_mode_cold));
        list.add(new AcMode(2, R.drawable.ic_option, R.string.dialog_tc_mode_hot));
        list.add(new AcMode(3, R.drawable.ic_option, R.string.dialog_tc_mode_wind));
        list.add(new AcMode(4, R.drawable.ic_option, R.string.dialog_tc_mode_dehumidification));
        return list;
    }

    public static List<AcMode> getFanSpeeds() {
        List<AcMode> list = new ArrayList<>();
        list.add(new AcMode(DeviceBean.AC_SPEED_AUTO, R.drawable.ic_option, R.string.dialog_tc_auto));
        list.add(new AcMode(DeviceBean.AC_SPEED_LOW, R.drawable.ic_option, R.string.dialog_tc_speed_low));
        list.add(new AcMode(DeviceBean.AC_SPEED_MID, R.drawable.ic_option, R.string.dialog_tc_speed_mid));
        list.add(new AcMode(DeviceBean.AC_SPEED_HIGH, R.drawable.ic_option, R.string.dialog_tc_speed_high));
        return list;
    }

    public static List<AcMode> getSceneIcons() {
        List<AcMode> list = new ArrayList<>();
        list.add(new AcMode(0, R.drawable.scene_icon_0, R.string.scene_icon_0));
        list.add(new AcMode(1, R.drawable.scene_icon_1, R.string.scene_icon_1));
        list.add(new AcMode(2, R.drawable.scene_icon_2, R.string.scene_icon_2));
        list.add(new AcMode(3, R.drawable.scene_icon_3, R.string.scene_icon_3));
        return list;
    }

    /**
     * The option with this value; the first option when none has it.
     */
    public static AcMode findOption(List<AcMode> options, int value) {
        for (AcMode option : options) {
            if (option.matches(value)) {
                return option;
            }
        }
        return options.get(0);
    }

    /**
     * The picture of a scene's icon; an icon value without one gets a picture picked by the scene id.
     */
    public static int getSceneIcon(int icon, int sceneId) {
        List<AcMode> icons = getSceneIcons();
        for (AcMode option : icons) {
            if (option.matches(icon)) {
                return option.getIcon();
            }
        }
        return icons.get(Math.floorMod(sceneId, icons.size())).getIcon();
    }

    /**
     * The label of a scene icon.
     */
    public static String getIconText(int icon) {
        return findOption(getSceneIcons(), icon).getLabel();
    }
}
