package cn.soltera.app.android.marshmallow_home.util;

import android.text.TextUtils;

import cn.soltera.app.android.marshmallow_home.bean.DeviceAction;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;

import com.blankj.utilcode.util.StringUtils;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

/**
 * What the keys of a switch panel can be set to. A key's type picks its function: 2 level, 3 colour
 * temperature, 4 scene, 5 and 7 light subgroup, 6 curtain; subtype is the action and spec the target.
 */
public class DeviceTypeCatalog {

    /**
     * A key is valid when the target its function needs is set: a scene or a light subgroup (spec
     * above 0), a curtain subgroup (spec 0 or above). No field may be negative.
     */
    public static boolean isValidKey(int type, int subtype, int spec, int room) {
        if (type < 0 || subtype < 0 || spec < 0 || room < 0) {
            return false;
        }
        return (type != 4 && type != 5 && type != 7) || spec > 0;
    }

    /**
     * The keys of a switch panel's model, as AddIK3Step3Activity lays the models out; four (the
     * IK3-4N layout) for a model it does not list.
     */
    public static int getKeyCount(String model) {
        switch (String.valueOf(model)) {
            case "SF-KZA01":
            case "IK3-1B1R":
            case "IK3-0B1R":
                return 1;
            case "SF-KZA02":
            case "IK3-2B2R":
                return 2;
            case "SF-KZA03":
            case "IK3-3B3R":
                return 3;
            case "SF-KZA06":
                return 6;
            case "SF-KZA08":
                return 8;
            default:
                return 4;
        }
    }

    /**
     * The functions a key can have, in the order of add_IK3_step3_functions, whose index is the
     * type.
     */
    public static List<KeyFunction> getKeyFunctions() {
        List<KeyFunction> functions = new ArrayList<>();
        String[] names = StringUtils.getStringArray(R.array.add_IK3_step3_functions);
        for (int type = 0; type < names.length; type++) {
            functions.add(new KeyFunction(type, names[type]));
        }
        return functions;
    }

    /**
     * The function of a key's type; the first (no function) for a type the list lacks. Every
     * model and key offers the same functions.
     */
    public static KeyFunction findKeyFunction(String model, int key, int type) {
        List<KeyFunction> functions = getKeyFunctions();
        for (KeyFunction function : functions) {
            if (function.supports(type)) {
                return function;
            }
        }
        return functions.get(0);
    }

    /**
     * A key's two labels: its function, then its target (with the room, for the functions that
     * use one).
     */
    public static String[] buildKeyTexts(int key, DeviceBean device, List<SceneBean> scenes, PlaceSettingsBean placeSettings) {
        DeviceBean.SwitchButtons buttons = device.getButtons();
        int type = buttons.getFieldArrayValue(DeviceBean.SwitchButtons.FILED_TYPES, key);
        int subtype = buttons.getFieldArrayValue(DeviceBean.SwitchButtons.FILED_SUBTYPES, key);
        int spec = buttons.getFieldArrayValue(DeviceBean.SwitchButtons.FILED_SPECS, key);
        KeyFunction function = findKeyFunction(device.getModel(), key, type);
        DeviceAction action = null;
        String target = "";
        if (type == 2) {
            action = BrightnessOptions.findOption(subtype);
        } else if (type == 3) {
            action = ColorTempOptions.findOption(subtype);
        } else if (type == 4) {
            target = SceneBean.findSceneName(scenes, spec);
        } else if (type == 5 || type == 7) {
            target = placeSettings.getGroupName(1, spec);
        } else if (type == 6) {
            action = DeviceActions.findAction(subtype);
            target = placeSettings.getGroupName(3, spec);
        }
        if (action != null) {
            target = TextUtils.isEmpty(target) ? action.getName() : target + " " + action.getName();
        }
        if (function.usesRoom()) {
            target = DeviceBean.joinLabel(placeSettings.getRoomName(
                    buttons.getFieldArrayValue(DeviceBean.SwitchButtons.FILED_ROOMS, key)), target);
        }
        return new String[]{function.getName(), target};
    }

    /**
     * A key's function: its type and label. Light subgroups (5, 7) and curtains (6) are chosen
     * in a room.
     */
    public static class KeyFunction {
        private final int value;
        private final String name;

        public KeyFunction(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public boolean supports(int type) {
            return value == type;
        }

        public boolean usesRoom() {
            return value == 5 || value == 6 || value == 7;
        }
    }
}
