/*
 * Stand-in for the host platform's dynamic record: values kept by property name, references as
 * nested records, entries as collections created empty on first read. Dotted names walk references
 * and entries (the first row of an entry).
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.EntityMeta;
import kd.bos.host.Values;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType dynamicObjectType;

    private final Map<String, Object> values = new LinkedHashMap<>();

    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(DynamicObjectType dynamicObjectType) {
        this.dynamicObjectType = dynamicObjectType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return dynamicObjectType;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    /** The values as stored, by property name (stand-in's own view, used by the host). */
    public Map<String, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }

    public boolean containsProperty(String name) {
        if (values.containsKey(name)) {
            return true;
        }
        Boolean known = EntityMeta.hasField(dynamicObjectType, name);
        return known != null && known;
    }

    private String key(String name) {
        if (!values.containsKey(name)) {
            for (String key : values.keySet()) {
                if (key.equalsIgnoreCase(name)) {
                    return key;
                }
            }
        }
        return name;
    }

    public Object get(String name) {
        name = key(name);
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                head = rows.isEmpty() ? null : rows.get(0);
            }
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
        }
        if (EntityMeta.isCollection(dynamicObjectType, name)) {
            return getDynamicObjectCollection(name);
        }
        // A name that matches no stored value, dotted path, "_id" reference or declared entry
        // gives null in this stub, while the platform's record throws for a property its type does
        // not declare.
        return null;
    }

    public void set(String name, Object value) {
        if (value instanceof Character) {
            value = value.toString();
        }
        values.put(key(name), value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? null : value.toString();
    }

    public LocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal value = Values.toDecimal(get(name));
        return value == null ? BigDecimal.ZERO : value;
    }

    public long getLong(String name) {
        BigDecimal value = Values.toDecimal(get(name));
        return value == null ? 0L : value.longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        // an absent plain name is created here (get would come back for a declared entry)
        Object value = values.containsKey(key(name)) || name.indexOf('.') > 0 ? get(name) : null;
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name, dynamicObjectType), this);
        values.put(name, rows);
        return rows;
    }

    @Override
    public String toString() {
        return dynamicObjectType.getName() + values;
    }
}
