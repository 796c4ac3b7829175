/*
 * Stand-in for the host platform's object helpers.
 */
package kd.bos.dataentity.utils;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean isEmpty(Object[] items) {
        return items == null || items.length == 0;
    }
}
