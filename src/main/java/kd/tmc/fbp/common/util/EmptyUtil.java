/*
 * Tests values for emptiness across strings, collections, maps, arrays and numbers, and adds two
 * checks for strings only.
 */
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * 判空工具：null、空白字符串、空集合/Map/数组、数值0 均视为空
 */
public class EmptyUtil {

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            // Text made only of whitespace counts as empty.
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        if (value instanceof BigDecimal) {
            // signum ignores scale, so 0.00 is empty.
            return ((BigDecimal) value).signum() == 0;
        }
        if (value instanceof Number) {
            // Because the test goes through doubleValue, -0.0 is empty while NaN is not.
            return ((Number) value).doubleValue() == 0;
        }
        // Any other object, such as a Date, counts as non-empty.
        return false;
    }

    public static boolean isNoEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isNotEmpty(String value) {
        // No trimming here, so " " counts as not empty, while isNotBlank rejects it.
        return value != null && !value.isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
