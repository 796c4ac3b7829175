/*
 * Stand-in for the host platform's data set row: values by column name or index.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.host.Values;

public interface Row {

    Object get(int index);

    Object get(String field);

    default String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    default BigDecimal getBigDecimal(String field) {
        return Values.toDecimal(get(field));
    }

    default Long getLong(String field) {
        BigDecimal value = Values.toDecimal(get(field));
        return value == null ? null : value.longValue();
    }

    default Integer getInteger(String field) {
        BigDecimal value = Values.toDecimal(get(field));
        return value == null ? null : value.intValue();
    }

    default Boolean getBoolean(String field) {
        Object value = get(field);
        return value == null ? null : Values.toBoolean(value);
    }

    default Date getDate(String field) {
        return Values.toDate(get(field));
    }
}
