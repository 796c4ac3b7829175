/*
 * Stand-in for the host platform's data set: named columns over rows held in memory, read once by
 * iteration (or hasNext/next) and closed afterwards.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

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

    public List<Object[]> getRows() {
        return rows;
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

    public DataSet copy() {
        return new DataSet(new ArrayList<>(fields), new ArrayList<>(rows.subList(cursor, rows.size())));
    }

    @Override
    public void close() {
        cursor = rows.size();
    }
}
