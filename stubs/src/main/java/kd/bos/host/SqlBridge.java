/*
 * Stand-in host: keeps the SQL tables that hold entity records (entity metadata "table" and
 * "entryTables") in step with the store. Before a statement the tables it names are filled from
 * the store; after a write the store takes their rows back. Column "fid" is the record id (the
 * parent's in an entry table), "fentryid" the entry row id, "f<name>" the field <name>,
 * "f<name>id" the reference <name>. Flags go to SQL as "1"/"0".
 */
package kd.bos.host;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class SqlBridge {

    private SqlBridge() {
    }

    /** The bridged tables the statement names: table name to {entity, entry key or null}. */
    private static Map<String, String[]> tables(String sql) {
        Map<String, String[]> tables = new LinkedHashMap<>();
        JSONObject entities = EntityMeta.all();
        for (String entity : entities.keySet()) {
            JSONObject meta = entities.getJSONObject(entity);
            if (meta.getString("table") != null) {
                tables.put(meta.getString("table"), new String[]{entity, null});
            }
            JSONObject entryTables = meta.getJSONObject("entryTables");
            if (entryTables != null) {
                entryTables.forEach((table, entry) -> tables.put(table, new String[]{entity, entry.toString()}));
            }
        }
        tables.keySet().removeIf(table -> !Pattern.compile("\\b" + Pattern.quote(table) + "\\b", Pattern.CASE_INSENSITIVE).matcher(sql).find());
        return tables;
    }

    private static List<String> columns(Connection connection, String table) throws SQLException {
        List<String> columns = new ArrayList<>();
        try (ResultSet rs = connection.getMetaData().getColumns(null, null, table.toUpperCase(), null)) {
            while (rs.next()) {
                columns.add(rs.getString("COLUMN_NAME").toLowerCase());
            }
        }
        return columns;
    }

    public static void toDatabase(Connection connection, String sql) {
        try {
            for (Map.Entry<String, String[]> bridged : tables(sql).entrySet()) {
                List<String> columns = columns(connection, bridged.getKey());
                if (columns.isEmpty()) {
                    continue;
                }
                try (Statement statement = connection.createStatement()) {
                    statement.execute("delete from " + bridged.getKey());
                }
                String insert = "insert into " + bridged.getKey() + "(" + String.join(",", columns) + ") values("
                        + String.join(",", java.util.Collections.nCopies(columns.size(), "?")) + ")";
                try (PreparedStatement statement = connection.prepareStatement(insert)) {
                    for (DynamicObject record : DataStore.all(bridged.getValue()[0])) {
                        String entry = bridged.getValue()[1];
                        List<DynamicObject> sources = entry == null ? List.of(record) : record.getDynamicObjectCollection(entry);
                        for (DynamicObject source : sources) {
                            for (int i = 0; i < columns.size(); i++) {
                                statement.setObject(i + 1, toSql(columnValue(record, source, entry, columns.get(i))));
                            }
                            statement.executeUpdate();
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object columnValue(DynamicObject record, DynamicObject source, String entry, String column) {
        if (column.equals("fid")) {
            return record.getPkValue();
        }
        if (column.equals("fentryid") && entry != null) {
            return source.getPkValue();
        }
        String name = column.substring(1);
        if (!source.getValues().containsKey(name) && name.endsWith("id") && source.get(name.substring(0, name.length() - 2)) instanceof DynamicObject) {
            return source.get(name.substring(0, name.length() - 2));
        }
        return source.get(name);
    }

    private static Object toSql(Object value) {
        value = Values.plain(value);
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date && !(value instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((Date) value).getTime());
        }
        return value instanceof DynamicObjectCollection ? null : value;
    }

    public static void toStore(Connection connection, String sql) {
        try {
            for (Map.Entry<String, String[]> bridged : tables(sql).entrySet()) {
                List<String> columns = columns(connection, bridged.getKey());
                if (columns.isEmpty()) {
                    continue;
                }
                String key = bridged.getValue()[1] == null ? "fid" : "fentryid";
                Map<Object, Map<String, Object>> rows = new LinkedHashMap<>();
                try (Statement statement = connection.createStatement();
                     ResultSet rs = statement.executeQuery("select * from " + bridged.getKey())) {
                    while (rs.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (String column : columns) {
                            row.put(column, rs.getObject(column));
                        }
                        rows.put(Values.toDecimal(row.get(key)).longValue(), row);
                    }
                }
                takeBack(bridged.getValue()[0], bridged.getValue()[1], rows);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void takeBack(String entity, String entry, Map<Object, Map<String, Object>> rows) {
        for (DynamicObject record : DataStore.all(entity)) {
            boolean changed = false;
            if (entry == null) {
                Map<String, Object> row = rows.remove(record.getPkValue());
                if (row == null) {
                    DataStore.delete(entity, record.getPkValue());
                    continue;
                }
                changed = apply(record, row);
            } else {
                DynamicObjectCollection entryRows = record.getDynamicObjectCollection(entry);
                for (Iterator<DynamicObject> it = entryRows.iterator(); it.hasNext(); ) {
                    DynamicObject entryRow = it.next();
                    Map<String, Object> row = rows.remove(entryRow.getPkValue());
                    if (row == null) {
                        it.remove();
                        changed = true;
                    } else {
                        changed |= apply(entryRow, row);
                    }
                }
                for (Iterator<Map<String, Object>> it = rows.values().iterator(); it.hasNext(); ) {
                    Map<String, Object> row = it.next();
                    if (Values.same(row.get("fid"), record.getPkValue())) {
                        DynamicObject added = entryRows.addNew();
                        added.set("id", Values.toDecimal(row.get("fentryid")).longValue());
                        apply(added, row);
                        it.remove();
                        changed = true;
                    }
                }
            }
            if (changed) {
                DataStore.save(record);
            }
        }
        if (entry == null) {
            for (Map<String, Object> row : rows.values()) {
                DynamicObject added = new DynamicObject(new DynamicObjectType(entity));
                added.set("id", Values.toDecimal(row.get("fid")).longValue());
                apply(added, row);
                DataStore.save(added);
            }
        }
    }

    /** Sets the record's fields from a row; true when anything changed. */
    private static boolean apply(DynamicObject target, Map<String, Object> row) {
        boolean changed = false;
        for (Map.Entry<String, Object> column : row.entrySet()) {
            if (column.getKey().equals("fid") || column.getKey().equals("fentryid")) {
                continue;
            }
            String name = column.getKey().substring(1);
            Object value = column.getValue();
            String refName = name.endsWith("id") ? name.substring(0, name.length() - 2) : null;
            String refKind = refName == null ? null : EntityMeta.kind(target.getDataEntityType(), refName);
            if (refName != null && !target.getValues().containsKey(name)
                    && (target.get(refName) instanceof DynamicObject || refKind != null && refKind.startsWith("basedata:"))) {
                if (!Values.same(target.get(refName), value)) {
                    DynamicObject ref = null;
                    if (value != null && Values.toDecimal(value).signum() != 0) {
                        ref = new DynamicObject(new DynamicObjectType(refKind == null ? refName : refKind.substring(9)));
                        ref.set("id", Values.toDecimal(value).longValue());
                    }
                    target.set(refName, ref);
                    changed = true;
                }
                continue;
            }
            Object old = target.get(name);
            if (old instanceof Boolean) {
                value = Values.toBoolean(value);
            }
            if (value instanceof java.sql.Timestamp) {
                value = new Date(((java.sql.Timestamp) value).getTime());
            }
            if (value instanceof Integer) {
                value = ((Integer) value).longValue();
            }
            if (old instanceof DynamicObjectCollection || (old == null && value == null) || (old != null && value != null && Values.same(old, value))) {
                continue;
            }
            target.set(name, value);
            changed = true;
        }
        return changed;
    }
}
