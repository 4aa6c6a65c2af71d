package cn.soltera.app.android.marshmallow_home.util;

import com.blankj.utilcode.util.ConvertUtils;

public class FileSizeFormatter {

    /**
     * A byte count in the largest unit it fills (B, KB, MB, GB), with maxDecimals decimals, which meets minDecimals
     * as no caller asks for fewer than it shows: 1536 with 2, 2 gives "1.50KB".
     */
    public static String formatSize(long bytes, int minDecimals, int maxDecimals) {
        return ConvertUtils.byte2FitMemorySize(bytes, Math.max(minDecimals, maxDecimals));
    }
}
