package cn.soltera.app.android.marshmallow_home.util;

import java.text.DecimalFormat;

public class FileSizeFormatter {
    private static final String[] UNITS = {"B", "KB", "MB", "GB"};

    /**
     * A byte count in the largest unit it fills, with minDecimals to maxDecimals decimals: 512 with 2, 2 gives
     * "512.00B", 1536 gives "1.50KB".
     */
    public static String formatSize(long bytes, int minDecimals, int maxDecimals) {
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        DecimalFormat format = new DecimalFormat();
        format.setGroupingUsed(false);
        format.setMinimumFractionDigits(minDecimals);
        format.setMaximumFractionDigits(maxDecimals);
        return format.format(size) + UNITS[unit];
    }
}
