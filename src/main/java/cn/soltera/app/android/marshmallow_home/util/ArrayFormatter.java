package cn.soltera.app.android.marshmallow_home.util;

import java.util.Arrays;

public class ArrayFormatter {

    /**
     * The elements in brackets, for a log line: "[a, b]".
     */
    public static String format(Object[] array) {
        return Arrays.toString(array);
    }
}
