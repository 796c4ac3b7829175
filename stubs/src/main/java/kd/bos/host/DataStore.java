/*
 * Stand-in host: the in-memory store, one table per entity (entities that share a table by the
 * metadata's aliases share its records). Loads hand out copies, saves assign ids from a sequence
 * and keep a copy; a snapshot taken before a run tells what the run created, changed or deleted.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Records live only in static maps inside this JVM, not in a database. There are no transactions
 * and no locking beyond these synchronized methods. A save is seen at once by every later load,
 * and only restore or clear undoes it.
 */
public final class DataStore {

    private static final Pattern DATE_TEXT = Pattern.compile("\\d{4}-\\d{2}-\\d{2}([ T]\\d{2}:\\d{2}:\\d{2})?");

    private static final AtomicLong SEQUENCE = new AtomicLong(1_000_000L);

    private static Map<String, LinkedHashMap<Object, DynamicObject>> tables = new LinkedHashMap<>();

    private DataStore() {
    }

    public static synchronized void clear() {
        tables = new LinkedHashMap<>();
    }

    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    private static LinkedHashMap<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(EntityMeta.table(entity), k -> new LinkedHashMap<>());
    }

    /** Copies of every record of the entity, as loaded. */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            rows.add(copyOut(entity, stored));
        }
        return rows;
    }

    public static synchronized DynamicObject find(String entity, Object id) {
        DynamicObject stored = id == null ? null : table(entity).get(key(id));
        return stored == null ? null : copyOut(entity, stored);
    }

    private static Object key(Object id) {
        Object plain = Values.plain(id);
        BigDecimal number = Values.toDecimal(plain);
        return number != null ? (Object) number.longValue() : plain;
    }

    private static DynamicObject copyOut(String entity, DynamicObject stored) {
        DynamicObject copy = copy(stored, new DynamicObjectType(entity));
        resolve(copy);
        copy.getDataEntityState().setFromDatabase(true);
        for (Object value : copy.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(row -> row.getDataEntityState().setFromDatabase(true));
            }
        }
        return copy;
    }

    /** Replaces references the metadata types as base data by the referenced record as stored. */
    private static void resolve(DynamicObject record) {
        for (Map.Entry<String, Object> field : new ArrayList<>(record.getValues().entrySet())) {
            String kind = EntityMeta.kind(record.getDataEntityType(), field.getKey());
            if (kind == null) {
                continue;
            }
            if (kind.startsWith("basedata:") && field.getValue() instanceof DynamicObject) {
                record.set(field.getKey(), reference(kind.substring(9), (DynamicObject) field.getValue()));
            } else if (kind.startsWith("basedata:") && field.getValue() instanceof Number) {
                // a reference set by its id, as the platform accepts
                DynamicObject ref = new DynamicObject(new DynamicObjectType(kind.substring(9)));
                ref.set("id", field.getValue());
                record.set(field.getKey(), reference(kind.substring(9), ref));
            } else if (field.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) field.getValue()) {
                    if (kind.startsWith("mulbasedata:") && row.get("fbasedataid") instanceof DynamicObject) {
                        row.set("fbasedataid", reference(kind.substring(12), row.getDynamicObject("fbasedataid")));
                    } else if (kind.equals("entry")) {
                        resolve(row);
                    }
                }
            }
        }
    }

    private static DynamicObject reference(String entity, DynamicObject ref) {
        DynamicObject stored = ref.getPkValue() == null ? null : table(entity).get(key(ref.getPkValue()));
        return stored == null ? ref : copy(stored, new DynamicObjectType(entity));
    }

    /** Stores a copy of the record under the entity, giving it and its entry rows new ids. */
    public static synchronized void save(DynamicObject record) {
        dropDeletedRows(record);
        assignIds(record);
        table(record.getDataEntityType().getName()).put(key(record.getPkValue()), copy(record, record.getDataEntityType()));
        record.getDataEntityState().setFromDatabase(true);
        ConvertEngine.saved(record);
    }

    /** Entry rows loaded from the store and deleted there since (e.g. by SQL) are not written back. */
    private static void dropDeletedRows(DynamicObject record) {
        DynamicObject stored = record.getPkValue() == null ? null : table(record.getDataEntityType().getName()).get(key(record.getPkValue()));
        if (stored == null || !record.getDataEntityState().getFromDatabase()) {
            return;
        }
        for (Map.Entry<String, Object> field : record.getValues().entrySet()) {
            if (field.getValue() instanceof DynamicObjectCollection) {
                Object storedRows = stored.getValues().get(field.getKey());
                List<Object> kept = new ArrayList<>();
                if (storedRows instanceof DynamicObjectCollection) {
                    ((DynamicObjectCollection) storedRows).forEach(row -> kept.add(key(row.getPkValue())));
                }
                ((DynamicObjectCollection) field.getValue()).removeIf(row -> row.getDataEntityState().getFromDatabase()
                        && row.getPkValue() != null && !kept.contains(key(row.getPkValue())));
            }
        }
    }

    /** Gives a record without an id (none or 0) the next id of the sequence. */
    public static void giveId(DynamicObject record) {
        if (Values.toDecimal(record.getPkValue()) == null || Values.toDecimal(record.getPkValue()).signum() == 0) {
            record.set("id", nextId());
        }
    }

    private static void assignIds(DynamicObject record) {
        giveId(record);
        for (Object value : record.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized boolean delete(String entity, Object id) {
        return table(entity).remove(key(id)) != null;
    }

    public static DynamicObject copy(DynamicObject source, DynamicObjectType type) {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> field : source.getValues().entrySet()) {
            copy.set(field.getKey(), copyValue(field.getKey(), field.getValue(), copy));
        }
        copy.getDataEntityState().setFromDatabase(source.getDataEntityState().getFromDatabase());
        return copy;
    }

    private static Object copyValue(String name, Object value, DynamicObject owner) {
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            return copy(ref, ref.getDataEntityType());
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectType rowType = new DynamicObjectType(name, owner.getDataEntityType());
            DynamicObjectCollection rows = new DynamicObjectCollection(rowType, owner);
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(copy(row, rowType));
            }
            return rows;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    /** A record built from seed JSON: objects are references, arrays of objects are entries. */
    public static DynamicObject fromJson(JSONObject json, DynamicObjectType type) {
        DynamicObject record = new DynamicObject(type);
        for (Map.Entry<String, Object> field : json.entrySet()) {
            record.set(field.getKey(), fromJsonValue(field.getKey(), field.getValue(), record));
        }
        return record;
    }

    private static Object fromJsonValue(String name, Object value, DynamicObject owner) {
        String kind = EntityMeta.kind(owner.getDataEntityType(), name);
        if (value instanceof JSONObject) {
            String entity = kind != null && kind.startsWith("basedata:") ? kind.substring(9) : name;
            return fromJson((JSONObject) value, new DynamicObjectType(entity));
        }
        if (value instanceof JSONArray && (((JSONArray) value).isEmpty() || ((JSONArray) value).get(0) instanceof JSONObject)) {
            DynamicObjectType rowType = new DynamicObjectType(name, owner.getDataEntityType());
            DynamicObjectCollection rows = new DynamicObjectCollection(rowType, owner);
            for (Object row : (JSONArray) value) {
                rows.add(fromJson((JSONObject) row, rowType));
            }
            return rows;
        }
        if (value instanceof Integer || value instanceof Short) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !"text".equals(kind) && DATE_TEXT.matcher((String) value).matches()) {
            return Values.toDate(value);
        }
        return value;
    }

    /** A deep copy of every table, to restore or compare against. */
    public static synchronized Map<String, LinkedHashMap<Object, DynamicObject>> snapshot() {
        Map<String, LinkedHashMap<Object, DynamicObject>> copy = new LinkedHashMap<>();
        tables.forEach((name, rows) -> {
            LinkedHashMap<Object, DynamicObject> table = new LinkedHashMap<>();
            rows.forEach((id, row) -> table.put(id, copy(row, row.getDataEntityType())));
            copy.put(name, table);
        });
        return copy;
    }

    public static synchronized void restore(Map<String, LinkedHashMap<Object, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    /** Lines telling what was created, changed (with the changed fields) or deleted since the snapshot. */
    public static synchronized List<String> changesSince(Map<String, LinkedHashMap<Object, DynamicObject>> before) {
        List<String> lines = new ArrayList<>();
        tables.forEach((name, rows) -> {
            Map<Object, DynamicObject> old = before.getOrDefault(name, new LinkedHashMap<>());
            rows.forEach((id, row) -> {
                DynamicObject was = old.get(id);
                Map<String, Object> now = Text.fields(row);
                if (was == null) {
                    lines.add("created " + row.getDataEntityType().getName() + " " + id + " " + now);
                    return;
                }
                Map<String, Object> then = Text.fields(was);
                Map<String, Object> changed = new LinkedHashMap<>();
                now.forEach((field, value) -> {
                    if (!Objects.equals(String.valueOf(value), String.valueOf(then.get(field)))) {
                        changed.put(field, value);
                    }
                });
                then.keySet().stream().filter(field -> !now.containsKey(field)).forEach(field -> changed.put(field, null));
                if (!changed.isEmpty()) {
                    lines.add("changed " + row.getDataEntityType().getName() + " " + id + " " + changed);
                }
            });
            old.forEach((id, row) -> {
                if (!rows.containsKey(id)) {
                    lines.add("deleted " + row.getDataEntityType().getName() + " " + id);
                }
            });
        });
        return lines;
    }
}
