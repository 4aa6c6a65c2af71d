package cn.soltera.app.android.marshmallow_home.util;

public class NumberFormats {

    /**
     * Both bounds are inside the range.
     */
    public static boolean inRange(float value, float min, float max) {
        return value >= min && value <= max;
    }

    /**
     * Seconds as minutes and seconds: 75 gives "01:15".
     */
    public static String formatDuration(int seconds) {
        return String.format(java.util.Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * A fraction 0..1 as a whole percent 0..100, rounded: 0.374 gives 37.
     */
    public static int toProgress(double fraction) {
        return (int) Math.round(fraction * 100);
    }

    /**
     * An index from 0 to n - 1 that stays the same for the same key.
     */
    public static int hashIndex(int n, String key) {
        return Math.floorMod(key.hashCode(), n);
    }

    /**
     * A fraction 0..1 as percent text without the sign: 0.374 gives "37".
     */
    public static String formatPercent(double fraction) {
        return String.valueOf(toProgress(fraction));
    }

    /**
     * The value with at most digits decimals: format(0.25, 3) gives "0.25".
     */
    public static String format(double value, int digits) {
        java.text.DecimalFormat format = new java.text.DecimalFormat("0");
        format.setMaximumFractionDigits(digits);
        return format.format(value);
    }

    /**
     * The text cut to max characters, its last one an ellipsis when it was longer.
     */
    public static String ellipsize(String text, int max) {
        return text.length() <= max ? text : text.substring(0, max - 1) + "\u2026";
    }
}
