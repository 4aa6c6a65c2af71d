package cn.soltera.app.android.marshmallow_home.util;

public class FormatUtils {

    /**
     * A file's size in the largest unit it fills, with this many decimals.
     */
    public static String formatFileSize(long bytes, int decimals) {
        return FileSizeFormatter.formatSize(bytes, decimals, decimals);
    }
}
