/*
 * Stand-in for the host platform's data set: named columns over rows held in memory, read once by
 * iteration (or hasNext/next) and closed afterwards. The algebra (updateFields, groupBy, join)
 * builds new data sets from all rows; expressions are evaluated by kd.bos.host.Expressions.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Expressions;
import kd.bos.host.QueryEngine;
import kd.bos.host.Values;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final List<String> fields;

    private final List<Object[]> rows;

    private int cursor;

    public DataSet(List<String> fields, List<Object[]> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    /** The data set of plain query records, one column per field name. */
    public static DataSet of(List<String> fields, List<DynamicObject> records) {
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject record : records) {
            Object[] row = new Object[fields.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = record.get(fields.get(i));
            }
            rows.add(row);
        }
        return new DataSet(fields, rows);
    }

    public List<String> getFields() {
        return fields;
    }

    public int indexOf(String field) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).equalsIgnoreCase(field)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no field " + field + " in " + fields);
    }

    private Row row(Object[] values) {
        return new Row() {
            public Object get(int index) {
                return values[index];
            }

            public Object get(String field) {
                return values[indexOf(field)];
            }

            @Override
            public String toString() {
                return Arrays.toString(values);
            }
        };
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return row(rows.get(cursor++));
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    /** A row as a record, so expressions can read its columns (all null for a missing row). */
    private DynamicObject record(Object[] values) {
        DynamicObject record = new DynamicObject(new DynamicObjectType("row"));
        for (int i = 0; i < fields.size(); i++) {
            record.set(fields.get(i), values == null ? null : values[i]);
        }
        return record;
    }

    /** Replaces each named field by its expression, evaluated on the row as it was. */
    public DataSet updateFields(String[] names, String[] expressions) {
        List<Object[]> result = new ArrayList<>();
        for (Object[] values : rows) {
            DynamicObject record = record(values);
            Object[] copy = values.clone();
            for (int i = 0; i < names.length; i++) {
                copy[indexOf(names[i])] = Values.plain(Expressions.eval(record, expressions[i]));
            }
            result.add(copy);
        }
        return new DataSet(fields, result);
    }

    public Grouping groupBy(String[] keys) {
        return new Grouping(keys);
    }

    public Joining join(DataSet right, JoinType type) {
        return new Joining(right, type);
    }

    /** Group rows by key fields; sums skip nulls (null when all are null), count is the row count. */
    public final class Grouping {
        private final String[] keys;
        private final List<String> sums = new ArrayList<>();
        private boolean count;

        private Grouping(String[] keys) {
            this.keys = keys;
        }

        public Grouping sum(String field) {
            sums.add(field);
            return this;
        }

        public Grouping count() {
            count = true;
            return this;
        }

        public DataSet finish() {
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            int width = keys.length + sums.size();
            for (Object[] values : rows) {
                List<Object> key = new ArrayList<>();
                for (String field : keys) {
                    key.add(Values.plain(values[indexOf(field)]));
                }
                Object[] group = groups.computeIfAbsent(key, k -> {
                    Object[] row = Arrays.copyOf(k.toArray(), width + (count ? 1 : 0));
                    if (count) {
                        row[width] = 0L;
                    }
                    return row;
                });
                for (int i = 0; i < sums.size(); i++) {
                    BigDecimal value = Values.toDecimal(values[indexOf(sums.get(i))]);
                    if (value != null) {
                        BigDecimal sum = (BigDecimal) group[keys.length + i];
                        group[keys.length + i] = sum == null ? value : sum.add(value);
                    }
                }
                if (count) {
                    group[width] = (Long) group[width] + 1;
                }
            }
            List<String> names = new ArrayList<>(Arrays.asList(keys));
            names.addAll(sums);
            if (count) {
                names.add("count");
            }
            return new DataSet(names, new ArrayList<>(groups.values()));
        }
    }

    /** Join on pairs of equal fields (nulls equal), LEFT or FULL; select evaluates each side's columns. */
    public final class Joining {
        private final DataSet right;
        private final JoinType type;
        private final List<String[]> on = new ArrayList<>();
        private String[] leftColumns;
        private String[] rightColumns;

        private Joining(DataSet right, JoinType type) {
            this.right = right;
            this.type = type;
        }

        public Joining on(String leftField, String rightField) {
            on.add(new String[]{leftField, rightField});
            return this;
        }

        public Joining select(String[] leftColumns, String[] rightColumns) {
            this.leftColumns = leftColumns;
            this.rightColumns = rightColumns;
            return this;
        }

        public DataSet finish() {
            List<QueryEngine.Column> left = QueryEngine.columns(String.join(",", leftColumns));
            List<QueryEngine.Column> other = QueryEngine.columns(String.join(",", rightColumns));
            List<String> names = new ArrayList<>();
            left.forEach(c -> names.add(c.alias));
            other.forEach(c -> names.add(c.alias));
            List<Object[]> result = new ArrayList<>();
            boolean[] used = new boolean[right.rows.size()];
            int[] leftKeys = on.stream().mapToInt(pair -> indexOf(pair[0])).toArray();
            int[] rightKeys = on.stream().mapToInt(pair -> right.indexOf(pair[1])).toArray();
            for (Object[] l : rows) {
                boolean matched = false;
                for (int j = 0; j < right.rows.size(); j++) {
                    Object[] r = right.rows.get(j);
                    boolean same = true;
                    for (int k = 0; k < leftKeys.length; k++) {
                        same &= Values.same(l[leftKeys[k]], r[rightKeys[k]]);
                    }
                    if (same) {
                        matched = used[j] = true;
                        result.add(joined(l, r, left, other));
                    }
                }
                if (!matched) {
                    result.add(joined(l, null, left, other));
                }
            }
            for (int j = 0; type == JoinType.FULL && j < used.length; j++) {
                if (!used[j]) {
                    result.add(joined(null, right.rows.get(j), left, other));
                }
            }
            return new DataSet(names, result);
        }

        private Object[] joined(Object[] l, Object[] r, List<QueryEngine.Column> left, List<QueryEngine.Column> other) {
            Object[] row = new Object[left.size() + other.size()];
            DynamicObject leftRecord = record(l);
            DynamicObject rightRecord = right.record(r);
            for (int i = 0; i < left.size(); i++) {
                row[i] = l == null ? null : Values.plain(Expressions.eval(leftRecord, left.get(i).expression));
            }
            for (int i = 0; i < other.size(); i++) {
                row[left.size() + i] = r == null ? null : Values.plain(Expressions.eval(rightRecord, other.get(i).expression));
            }
            return row;
        }
    }
}
