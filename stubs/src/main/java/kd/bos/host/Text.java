/*
 * Stand-in host: plain-text forms of records and values for what the launcher prints.
 */
package kd.bos.host;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Text {

    private Text() {
    }

    /** The record's fields: references by id, entries as lists of their rows. */
    public static Map<String, Object> fields(DynamicObject record) {
        Map<String, Object> fields = new LinkedHashMap<>();
        record.getValues().forEach((name, value) -> fields.put(name, of(value)));
        return fields;
    }

    public static Object of(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(fields(row));
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value).replace(" 00:00:00", "");
        }
        if (value instanceof Object[]) {
            List<Object> items = new ArrayList<>();
            for (Object item : (Object[]) value) {
                items.add(of(item));
            }
            return items;
        }
        if (value instanceof Collection && !(value instanceof List && ((List<?>) value).isEmpty())) {
            List<Object> items = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                items.add(of(item));
            }
            return items;
        }
        return value;
    }
}
