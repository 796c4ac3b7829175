/*
 * Stand-in for the host platform's raw SQL access: every route runs on one in-process H2 database
 * whose tables come from src/main/resources/db-schema.sql. Tables that hold an entity's records
 * (entity metadata "table"/"entryTables") are bridged to the store around each statement. Each
 * statement is journaled with its route and parameters.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.SqlBridge;

public final class DB {

    private static Connection connection;

    private DB() {
    }

    /** The stand-in's H2 connection, with the shipped schema on first use. */
    public static synchronized Connection connection() {
        try {
            if (connection == null) {
                connection = DriverManager.getConnection("jdbc:h2:mem:host" + System.nanoTime());
                try (Statement statement = connection.createStatement()) {
                    for (String ddl : Host.resource("/db-schema.sql").split(";")) {
                        if (!ddl.trim().isEmpty()) {
                            statement.execute(ddl);
                        }
                    }
                }
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops the database; the next statement starts a fresh one. */
    public static synchronized void reset() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        connection = null;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            statement.setObject(i + 1, value instanceof Date && !(value instanceof java.sql.Timestamp)
                    ? new java.sql.Timestamp(((Date) value).getTime()) : value);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static synchronized boolean execute(DBRoute route, String sql, Object[] params) {
        executeBatch(route, sql, Collections.singletonList(params));
        return true;
    }

    public static synchronized int update(DBRoute route, String sql, Object[] params) {
        return executeBatch(route, sql, Collections.singletonList(params))[0];
    }

    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        Journal.add("sql", "route", route, "sql", sql, "params", paramsList.stream().map(Arrays::asList).toArray());
        SqlBridge.toDatabase(connection(), sql);
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            int[] counts = new int[paramsList.size()];
            for (int i = 0; i < counts.length; i++) {
                bind(statement, paramsList.get(i));
                counts[i] = statement.executeUpdate();
            }
            SqlBridge.toStore(connection(), sql);
            return counts;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        Journal.add("sql", "route", route, "sql", sql, "params", params == null ? null : Arrays.asList(params));
        SqlBridge.toDatabase(connection(), sql);
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            bind(statement, params);
            try (ResultSet resultSet = statement.executeQuery()) {
                return handler.handle(resultSet);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        // The algoKey argument is ignored in this stub.
        return query(route, sql, params, resultSet -> {
            ResultSetMetaData meta = resultSet.getMetaData();
            List<String> fields = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                fields.add(meta.getColumnLabel(i).toLowerCase());
            }
            List<Object[]> rows = new ArrayList<>();
            while (resultSet.next()) {
                Object[] row = new Object[fields.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = resultSet.getObject(i + 1);
                }
                rows.add(row);
            }
            return new DataSet(fields, rows);
        });
    }

    public static long genLongId(String tableName) {
        // The table name is ignored here: every table draws from the store's one counter, where
        // the platform generates ids for the named table.
        return DataStore.nextId();
    }

    public static long genGlobalLongId() {
        return DataStore.nextId();
    }
}
