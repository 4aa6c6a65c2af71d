/*
 * Wraps an array as a List view.
 */
package app.util;

import java.util.Arrays;
import java.util.List;

public class ListUtils {
    public static <T> List<T> toList(T[] items) {
        // The list is fixed-size and backed by items, so add or remove throws.
        return Arrays.asList(items);
    }
}
