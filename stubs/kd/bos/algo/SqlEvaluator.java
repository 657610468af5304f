// Stand-in support for the host platform's row sets (kd.bos.algo): hands a row set to a private embedded H2
// database to work out filters, computed fields, groupings and orderings written as SQL expressions.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

final class SqlEvaluator {
    private static final AtomicLong COUNTER = new AtomicLong();
    private static Connection connection;

    private SqlEvaluator() {
    }

    private static synchronized Connection connection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection("jdbc:h2:mem:kd_algo_" + System.identityHashCode(SqlEvaluator.class)
                    + ";DB_CLOSE_DELAY=-1;MODE=MSSQLServer", "sa", "");
        }
        return connection;
    }

    /** One item of a select list: an expression and the name of the field it gives. */
    static final class Item {
        final String expression;
        final String alias;

        Item(String expression, String alias) {
            this.expression = expression;
            this.alias = alias;
        }
    }

    /** Splits "a, b as x, f(c, d) as y" at the commas outside brackets and quotes. */
    static List<Item> parseSelect(String list) {
        List<Item> items = new ArrayList<>();
        for (String part : splitTopLevel(list)) {
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            items.add(parseItem(p));
        }
        return items;
    }

    /** "path alias" without "as". */
    private static final java.util.regex.Pattern PATH_ALIAS = java.util.regex.Pattern.compile("^([\\w.]+)\\s+([\\w.]+)$");

    static Item parseItem(String p) {
        String lower = p.toLowerCase(Locale.ROOT);
        int as = lower.lastIndexOf(" as ");
        if (as > 0 && p.substring(as + 4).trim().matches("[\\w.$\"]+")) {
            return new Item(p.substring(0, as).trim(), p.substring(as + 4).trim().replace("\"", ""));
        }
        java.util.regex.Matcher m = PATH_ALIAS.matcher(p);
        if (m.matches() && !"desc".equalsIgnoreCase(m.group(2)) && !"asc".equalsIgnoreCase(m.group(2))) {
            return new Item(m.group(1), m.group(2));
        }
        return new Item(p, p);
    }

    static List<String> splitTopLevel(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quote = false;
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quote = !quote;
            } else if (!quote && c == '(') {
                depth++;
            } else if (!quote && c == ')') {
                depth--;
            } else if (!quote && depth == 0 && c == ',') {
                parts.add(cur.toString());
                cur.setLength(0);
                continue;
            }
            cur.append(c);
        }
        parts.add(cur.toString());
        return parts;
    }

    /** Rewrites field names to the work table's column names; "==" becomes "=", "..." strings become '...'. */
    static String rewrite(String expr, RowMeta meta, Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        int n = expr.length();
        int i = 0;
        while (i < n) {
            char c = expr.charAt(i);
            if (c == '\'') {
                int j = i + 1;
                while (j < n) {
                    if (expr.charAt(j) == '\'') {
                        if (j + 1 < n && expr.charAt(j + 1) == '\'') {
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    j++;
                }
                sb.append(expr, i, Math.min(j + 1, n));
                i = j + 1;
            } else if (c == '"') {
                int j = expr.indexOf('"', i + 1);
                if (j < 0) {
                    j = n;
                }
                String inner = expr.substring(i + 1, j);
                int idx = meta.getFieldIndex(inner, false);
                if (idx >= 0) {
                    sb.append(column(idx));
                } else {
                    sb.append('\'').append(inner.replace("'", "''")).append('\'');
                }
                i = j + 1;
            } else if (c == '=' && i + 1 < n && expr.charAt(i + 1) == '=') {
                sb.append('=');
                i += 2;
            } else if (c == '&' && i + 1 < n && expr.charAt(i + 1) == '&') {
                sb.append(" AND ");
                i += 2;
            } else if (c == '|' && i + 1 < n && expr.charAt(i + 1) == '|') {
                sb.append(" OR ");
                i += 2;
            } else if (Character.isLetter(c) || c == '_' || c == '@' || c == '$') {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(expr.charAt(j)) || expr.charAt(j) == '_'
                        || expr.charAt(j) == '.' || expr.charAt(j) == '$')) {
                    j++;
                }
                String word = expr.substring(i, j);
                int idx = meta.getFieldIndex(word, false);
                if (idx >= 0) {
                    sb.append(column(idx));
                } else if (c == '@' && params != null && params.containsKey(word.substring(1))) {
                    sb.append(literal(params.get(word.substring(1))));
                } else if (params != null && params.containsKey(word)) {
                    sb.append(literal(params.get(word)));
                } else {
                    sb.append(word);
                }
                i = j;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    private static String literal(Object v) {
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        if (v instanceof java.util.Collection) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (java.util.Collection<?>) v) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(literal(o));
            }
            return sb.toString();
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    static String column(int idx) {
        return "\"C" + idx + "\"";
    }

    private static String sqlType(DataType t) {
        return t == DataType.AnyType ? "VARCHAR" : t.getSqlType();
    }

    /**
     * Loads the rows into a work table T and runs the query built by the function from the table name.
     * The result's field names are given by names (null: the query's column labels).
     */
    static List<Row> run(RowMeta meta, List<Row> rows, java.util.function.Function<String, String> query,
                         String[] names, DataType[] typesHint, RowMeta[] outMeta) {
        String table = "T" + COUNTER.incrementAndGet();
        synchronized (SqlEvaluator.class) {
            try {
                Connection conn = connection();
                StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(table).append(" (");
                for (int i = 0; i < meta.getFieldCount(); i++) {
                    if (i > 0) {
                        ddl.append(", ");
                    }
                    ddl.append(column(i)).append(' ').append(sqlType(meta.getDataType(i)));
                }
                if (meta.getFieldCount() == 0) {
                    ddl.append("\"DUMMY\" INT");
                }
                ddl.append(")");
                try (Statement st = conn.createStatement()) {
                    st.execute(ddl.toString());
                }
                try {
                    if (meta.getFieldCount() > 0 && !rows.isEmpty()) {
                        StringBuilder ins = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (");
                        for (int i = 0; i < meta.getFieldCount(); i++) {
                            ins.append(i > 0 ? ",?" : "?");
                        }
                        ins.append(")");
                        try (PreparedStatement ps = conn.prepareStatement(ins.toString())) {
                            for (Row r : rows) {
                                for (int i = 0; i < meta.getFieldCount(); i++) {
                                    ps.setObject(i + 1, toSql(r.get(i), meta.getDataType(i)));
                                }
                                ps.addBatch();
                            }
                            ps.executeBatch();
                        }
                    }
                    try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(query.apply(table))) {
                        ResultSetMetaData md = rs.getMetaData();
                        int cols = md.getColumnCount();
                        Field[] fields = new Field[cols];
                        for (int i = 0; i < cols; i++) {
                            DataType t = typesHint != null && typesHint[i] != null ? typesHint[i]
                                    : DataType.ofSqlType(md.getColumnType(i + 1));
                            String name = names != null ? names[i] : md.getColumnLabel(i + 1);
                            fields[i] = new Field(name, t);
                        }
                        RowMeta rm = new RowMeta(fields);
                        outMeta[0] = rm;
                        List<Row> out = new ArrayList<>();
                        while (rs.next()) {
                            Object[] vals = new Object[cols];
                            for (int i = 0; i < cols; i++) {
                                vals[i] = fromSql(rs.getObject(i + 1), fields[i].getDataType());
                            }
                            out.add(new ArrayRow(rm, vals));
                        }
                        return out;
                    }
                } finally {
                    try (Statement st = conn.createStatement()) {
                        st.execute("DROP TABLE " + table);
                    }
                }
            } catch (SQLException e) {
                throw new IllegalArgumentException("row set expression failed: " + e.getMessage(), e);
            }
        }
    }

    private static Object toSql(Object v, DataType t) {
        if (v == null) {
            return null;
        }
        if (t == DataType.AnyType) {
            return v.toString();
        }
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        return v;
    }

    static Object fromSql(Object v, DataType t) {
        if (v == null) {
            return null;
        }
        if (t == DataType.LongType && v instanceof Number && !(v instanceof Long)) {
            return ((Number) v).longValue();
        }
        if (t == DataType.IntegerType && v instanceof Number && !(v instanceof Integer)) {
            return ((Number) v).intValue();
        }
        if (t == DataType.BigDecimalType && v instanceof Number && !(v instanceof BigDecimal)) {
            return new BigDecimal(v.toString());
        }
        if (t == DataType.DoubleType && v instanceof Number && !(v instanceof Double)) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof java.time.OffsetDateTime) {
            return Timestamp.from(((java.time.OffsetDateTime) v).toInstant());
        }
        if (v instanceof java.time.LocalDateTime) {
            return Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof java.sql.Clob) {
            try {
                java.sql.Clob clob = (java.sql.Clob) v;
                return clob.getSubString(1, (int) clob.length());
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return v;
    }
}
