package cn.soltera.app.android.marshmallow_home.util;

import cn.soltera.app.android.marshmallow_home.bean.DeviceAction;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A light's brightness: the device keeps a level from 0.0 to 1.0, a slider shows it in 100 steps
 * of one percent (step 1 to 100, progress step - 1), and the user reads and types percent.
 */
public class BrightnessOptions {
    public static final int STEPS = 100;

    /**
     * The step nearest to the level, from 1 to STEPS.
     */
    public static int levelToProgress(double level) {
        return (int) Math.max(1, Math.min(STEPS, Math.round(level * STEPS)));
    }

    public static double progressToLevel(int step) {
        return step / (double) STEPS;
    }

    /**
     * A light's level as a scene instruct keeps it: on the slider's steps.
     */
    public static double toInstructLevel(double level) {
        return progressToLevel(levelToProgress(level));
    }

    /**
     * A scene instruct's level as a light takes it: the same 0.0 to 1.0, on the slider's steps
     * (1% at least), so the light dialog shows what the instruct will keep.
     */
    public static double toDeviceLevel(double level) {
        return toInstructLevel(level);
    }

    /**
     * The level in percent with up to two decimals: 0.375 gives "37.5%".
     */
    public static String formatLevel(double level) {
        return formatLevelInput(level) + "%";
    }

    /**
     * The level in percent as typed: 0.375 gives "37.5".
     */
    public static String formatLevelInput(double level) {
        return new DecimalFormat("0.##").format(level * 100);
    }

    /**
     * A typed percent from 0.01 to 100.
     */
    public static boolean isValidPercent(String percent) {
        try {
            double value = Double.parseDouble(percent);
            return value >= 0.01 && value <= 100;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * A typed time from 0 to 65535.
     */
    public static boolean isValidTime(String time) {
        try {
            int value = Integer.parseInt(time);
            return value >= 0 && value <= 65535;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * A percent as a serial command carries it, in hundredths: 37.5 gives 3750.
     */
    public static int toBrightness(double percent) {
        return (int) Math.round(percent * 100);
    }

    public static int parseBrightness(String percent) {
        return toBrightness(Double.parseDouble(percent));
    }

    /**
     * The levels a switch key can set, 10% to 100% in tens; the value is the percent.
     */
    public static List<DeviceAction> getOptions() {
        List<DeviceAction> options = new ArrayList<>();
        for (int percent = 10; percent <= 100; percent += 10) {
            options.add(new DeviceAction(1, formatLevel(percent / 100.0), percent));
        }
        return options;
    }

    /**
     * null when no option has this value.
     */
    public static DeviceAction findOption(int value) {
        return DeviceAction.find(getOptions(), value);
    }

    /**
     * The step of a typed percent, such as "37.5".
     */
    public static int parseLevel(String percent) {
        return levelToProgress(Double.parseDouble(percent) / 100);
    }
}
