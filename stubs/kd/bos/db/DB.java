// Stand-in for the host platform's type kd.bos.db.DB: runs SQL on one embedded H2 in-memory database, whose
// tables are created from /eb_schema.sql on first use. Statements take part in the thread's open transaction
// (kd.bos.db.tx.TX); global ids count up.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.ArrayRow;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MemDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.tx.TX;

public final class DB {
    private static final String URL = "jdbc:h2:mem:eb;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;"
            + "CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=VALUE,KEY,YEAR,MONTH,DAY,USER,ROW,TYPE,LEVEL";
    private static final String SCHEMA = "/eb_schema.sql";
    private static final AtomicLong ID = new AtomicLong(100_000_000L);
    private static volatile boolean initialized;
    /** Holds the in-memory database open for the life of the process. */
    private static Connection keeper;

    private DB() {
    }

    // ---- connections

    /** A new connection to the embedded database (the schema is loaded the first time). */
    public static Connection newConnection() throws SQLException {
        init();
        return DriverManager.getConnection(URL, "sa", "");
    }

    private static synchronized void init() throws SQLException {
        if (initialized) {
            return;
        }
        keeper = DriverManager.getConnection(URL, "sa", "");
        try (InputStream in = DB.class.getResourceAsStream(SCHEMA)) {
            if (in != null) {
                try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    org.h2.tools.RunScript.execute(keeper, r);
                }
            }
        } catch (IOException e) {
            throw new SQLException("cannot read " + SCHEMA + ": " + e.getMessage(), e);
        }
        initialized = true;
    }

    private interface Work<T> {
        T run(Connection c) throws SQLException;
    }

    private static <T> T withConnection(Work<T> work) {
        try {
            Connection tx = TX.currentConnection();
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection c = newConnection()) {
                return work.run(c);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage(), e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            if (v instanceof Date && !(v instanceof Timestamp) && !(v instanceof java.sql.Date)) {
                v = new Timestamp(((Date) v).getTime());
            } else if (v instanceof Enum) {
                v = ((Enum<?>) v).name();
            } else if (v instanceof Character) {
                v = v.toString();
            } else if (v instanceof Boolean) {
                // the host's flag columns are char(1): a boolean is stored as '1' / '0'
                v = ((Boolean) v) ? "1" : "0";
            }
            ps.setObject(i + 1, v);
        }
    }

    // ---- statements

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    /** Runs the statement; true when it ran (a failure throws), as the callers read the result as success. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                ps.execute();
                return true;
            }
        });
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    public static int update(DBRoute route, String sql) {
        return update(route, sql, null);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    public static int update(DBRoute route, SqlBuilder sql) {
        return update(route, sql.getSql(), sql.getParams());
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                if (paramsList == null || paramsList.isEmpty()) {
                    return new int[0];
                }
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(topOffset(sql))) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                } catch (SQLException e) {
                    throw e;
                } catch (Exception e) {
                    throw new SQLException(e.getMessage(), e);
                }
            }
        });
    }

    /** The host's "select top n,m ..." (n rows from row m) as H2's "select ... limit n offset m". */
    private static final java.util.regex.Pattern TOP_OFFSET = java.util.regex.Pattern.compile(
            "^\\s*select\\s+top\\s+(\\d+)\\s*,\\s*(\\d+)\\s+(.*)$", java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL);

    private static String topOffset(String sql) {
        java.util.regex.Matcher m = TOP_OFFSET.matcher(sql);
        return m.matches() ? "select " + m.group(3) + " limit " + m.group(1) + " offset " + m.group(2) : sql;
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /** Runs the query and holds its rows as a row set. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return toDataSet(rs);
                }
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    private static DataSet toDataSet(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        Field[] fields = new Field[n];
        for (int i = 0; i < n; i++) {
            fields[i] = new Field(md.getColumnLabel(i + 1), DataType.ofSqlType(md.getColumnType(i + 1)));
        }
        RowMeta meta = new RowMeta(fields);
        List<Row> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] vals = new Object[n];
            for (int i = 0; i < n; i++) {
                vals[i] = value(rs.getObject(i + 1));
            }
            rows.add(new ArrayRow(meta, vals));
        }
        return new MemDataSet(meta, rows);
    }

    private static Object value(Object v) throws SQLException {
        if (v instanceof java.sql.Clob) {
            java.sql.Clob clob = (java.sql.Clob) v;
            return clob.getSubString(1, (int) clob.length());
        }
        if (v instanceof java.time.OffsetDateTime) {
            return Timestamp.from(((java.time.OffsetDateTime) v).toInstant());
        }
        if (v instanceof java.time.LocalDateTime) {
            return Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        return v;
    }

    // ---- ids

    public static long genGlobalLongId() {
        return ID.incrementAndGet();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[Math.max(count, 0)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ID.incrementAndGet();
        }
        return ids;
    }

    /** Makes later ids larger than the given one (for data loaded with its own ids). */
    public static void ensureIdAbove(long id) {
        ID.accumulateAndGet(id, Math::max);
    }

    // ---- catalogue

    public static boolean exitsTable(DBRoute route, String tableName) {
        return withConnection(c -> {
            DatabaseMetaData md = c.getMetaData();
            try (ResultSet rs = md.getTables(null, null, null, new String[]{"TABLE", "BASE TABLE"})) {
                while (rs.next()) {
                    if (rs.getString("TABLE_NAME").equalsIgnoreCase(tableName)) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    public static boolean exitsIndex(DBRoute route, String tableName, String indexName) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "select count(*) from information_schema.indexes where lower(table_name) = ? and lower(index_name) = ?")) {
                ps.setString(1, tableName.toLowerCase(Locale.ROOT));
                ps.setString(2, indexName.toLowerCase(Locale.ROOT));
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() && rs.getLong(1) > 0;
                }
            }
        });
    }

    public static List<String> getColumnNames(DBRoute route, String tableName) {
        List<String> names = new ArrayList<>();
        for (FieldInfo f : getFieldInfo(route, tableName)) {
            names.add(f.getFieldName());
        }
        return names;
    }

    public static List<FieldInfo> getFieldInfo(DBRoute route, String tableName) {
        return withConnection(c -> {
            List<FieldInfo> list = new ArrayList<>();
            DatabaseMetaData md = c.getMetaData();
            try (ResultSet rs = md.getColumns(null, null, null, null)) {
                while (rs.next()) {
                    if (rs.getString("TABLE_NAME").equalsIgnoreCase(tableName)) {
                        list.add(new FieldInfo(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT),
                                rs.getString("TYPE_NAME").toLowerCase(Locale.ROOT)));
                    }
                }
            }
            return list;
        });
    }
}
