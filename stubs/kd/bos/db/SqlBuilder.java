// Stand-in for the host platform's type kd.bos.db.SqlBuilder: SQL text built piece by piece with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    /**
     * Appends SQL text and the values of its "?" placeholders; a space goes between the text so far and the new
     * text when neither side has one, so fragments such as "update", table, "set ..." join into valid SQL.
     */
    public SqlBuilder append(String text, Object... values) {
        if (text != null && !text.isEmpty() && sql.length() > 0
                && !Character.isWhitespace(sql.charAt(sql.length() - 1)) && !Character.isWhitespace(text.charAt(0))) {
            sql.append(' ');
        }
        sql.append(text);
        if (values != null) {
            params.addAll(Arrays.asList(values));
        }
        return this;
    }

    /** Appends " column IN (?,?,...)" with the values as parameters; no values match nothing. */
    public SqlBuilder appendIn(String column, Object[] values) {
        sql.append(' ').append(column).append(" IN (");
        if (values == null || values.length == 0) {
            sql.append("NULL");
        } else {
            for (int i = 0; i < values.length; i++) {
                sql.append(i > 0 ? ",?" : "?");
                params.add(values[i]);
            }
        }
        sql.append(')');
        return this;
    }

    public SqlBuilder appendIn(String column, Collection<?> values) {
        return appendIn(column, values == null ? null : values.toArray());
    }

    /** Appends " column NOT IN (?,?,...)"; no values exclude nothing. */
    public SqlBuilder appendNotIn(String column, Object[] values) {
        if (values == null || values.length == 0) {
            sql.append(" 1 = 1");
            return this;
        }
        sql.append(' ').append(column).append(" NOT IN (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i > 0 ? ",?" : "?");
            params.add(values[i]);
        }
        sql.append(')');
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    /** Writes the parameters into the text, for logs. */
    public String buildSql() {
        StringBuilder sb = new StringBuilder();
        int p = 0;
        String s = sql.toString();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '?' && p < params.size()) {
                Object v = params.get(p++);
                sb.append(v instanceof Number || v == null ? String.valueOf(v) : "'" + v.toString().replace("'", "''") + "'");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
