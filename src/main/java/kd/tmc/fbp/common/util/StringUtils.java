/*
 * Formats values as a quoted SQL value list.
 */
package kd.tmc.fbp.common.util;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * 字符串工具
 */
public class StringUtils {

    /**
     * 集合转为 SQL in 子句的值列表，如 ('a','b')
     */
    public static String setToString(Set<?> set) {
        // Single quotes are doubled, so {a, O'b} gives ('a','O''b'); an empty set gives ().
        return set.stream().map(v -> "'" + String.valueOf(v).replace("'", "''") + "'")
                .collect(Collectors.joining(",", "(", ")"));
    }
}
