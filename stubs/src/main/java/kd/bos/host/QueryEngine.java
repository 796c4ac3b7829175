/*
 * Stand-in host: the query behind QueryServiceHelper. A select list of paths ("a", "a.b",
 * "a.b as c"); when a path reaches into an entry, one row per entry row. Filters are tested on the
 * record as each row sees it; rows come back as plain records keyed by the selected names.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class QueryEngine {

    private QueryEngine() {
    }

    /** A selected column: the expression and the name it comes back under. */
    public static final class Column {
        public final String expression;
        public final String alias;

        Column(String text) {
            String[] parts = text.trim().split("(?i)\\s+as\\s+(?=[\\w.]+$)");
            if (parts.length == 1 && parts[0].matches("[\\w.]+\\s+\\w+")) {
                // "a.b alias" without "as"
                parts = parts[0].split("\\s+");
            } else if (parts.length == 1 && parts[0].matches("(?s).*\\)\\s+\\w+")) {
                // "f(x) alias"
                int cut = parts[0].lastIndexOf(')') + 1;
                parts = new String[]{parts[0].substring(0, cut), parts[0].substring(cut)};
            }
            this.expression = parts[0].trim();
            this.alias = parts.length > 1 ? parts[1].trim() : expression;
        }
    }

    public static List<Column> columns(String selectFields) {
        List<Column> columns = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= selectFields.length(); i++) {
            char c = i < selectFields.length() ? selectFields.charAt(i) : ',';
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                if (!selectFields.substring(start, i).trim().isEmpty()) {
                    columns.add(new Column(selectFields.substring(start, i)));
                }
                start = i + 1;
            }
        }
        return columns;
    }

    public static List<DynamicObject> select(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<Column> columns = columns(selectFields);
        List<DynamicObject> rows = new ArrayList<>();
        // Every stored record of the entity is scanned in memory and the filters are tested in
        // Java, one row at a time, where QueryServiceHelper sends its query to the database.
        for (DynamicObject record : DataStore.all(entity)) {
            String entry = entryOf(record, columns);
            if (entry == null) {
                if (QFilter.testAll(record, filters)) {
                    rows.add(row(entity, record, columns));
                }
                continue;
            }
            DynamicObjectCollection entryRows = record.getDynamicObjectCollection(entry);
            List<DynamicObject> views = new ArrayList<>();
            for (DynamicObject entryRow : entryRows) {
                DynamicObject view = DataStore.copy(record, record.getDataEntityType());
                DynamicObjectCollection single = view.getDynamicObjectCollection(entry);
                single.clear();
                single.add(entryRow);
                views.add(view);
            }
            if (views.isEmpty()) {
                views.add(record);
            }
            for (DynamicObject view : views) {
                if (QFilter.testAll(view, filters)) {
                    rows.add(row(entity, view, columns));
                }
            }
        }
        sort(rows, orderBy);
        return top >= 0 && rows.size() > top ? new ArrayList<>(rows.subList(0, top)) : rows;
    }

    /** The entry the select list reaches into, if any. */
    private static String entryOf(DynamicObject record, List<Column> columns) {
        for (Column column : columns) {
            for (String word : column.expression.split("[^\\w.]+")) {
                int dot = word.indexOf('.');
                String head = dot > 0 ? word.substring(0, dot) : word;
                if (!head.isEmpty() && record.get(head) instanceof DynamicObjectCollection) {
                    return head;
                }
            }
        }
        return null;
    }

    private static DynamicObject row(String entity, DynamicObject view, List<Column> columns) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
        for (Column column : columns) {
            row.set(column.alias, value(view, column.expression));
        }
        return row;
    }

    /** The plain value of a selected expression on a record: references and entry rows give their id. */
    public static Object value(DynamicObject record, String expression) {
        Object value = Expressions.eval(record, expression);
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            return rows.isEmpty() ? null : rows.get(0).getPkValue();
        }
        return Values.plain(value);
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && words[1].equalsIgnoreCase("desc");
            Comparator<DynamicObject> next = (a, b) -> {
                Object va = a.get(words[0]);
                Object vb = b.get(words[0]);
                Integer c = va == null || vb == null ? Boolean.compare(va != null, vb != null) : Values.compare(va, vb);
                return (c == null ? 0 : c) * (desc ? -1 : 1);
            };
            order = order == null ? next : order.thenComparing(next);
        }
        rows.sort(order);
    }
}
