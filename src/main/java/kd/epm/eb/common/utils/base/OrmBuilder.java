/*
 * Builds and runs single-table select and update statements on the "epm" route for one class,
 * collecting columns, equality conditions and set values through chained calls. Both toRowList and
 * update derive the table with table(clazz) and append where(), so the condition lists feed both
 * statements. Values bind positionally in the order the methods were called. Selected rows become
 * objects through a no-arg constructor and a case-insensitive setter lookup per column.
 */
package kd.epm.eb.common.utils.base;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.convert.Convert;

/**
 * Reads and updates rows of a table as objects of a class: the table is "t_eb_" plus the class name
 * (without a leading "Eb") in lower case with "_" between words; a column "fxxx" goes to the setter
 * whose name (without "set") starts with "xxx", case ignored.
 */
public final class OrmBuilder<T> {

    private static final DBRoute EPM = DBRoute.of("epm");

    private final Class<T> clazz;
    /**
     * Each call appends to these lists and nothing clears them, so reusing a builder keeps earlier
     * columns and conditions.
     */
    private final List<String> fields = new ArrayList<>();
    private final List<String> whereColumns = new ArrayList<>();
    private final List<Object> whereValues = new ArrayList<>();
    private final List<String> setColumns = new ArrayList<>();
    private final List<Object> setValues = new ArrayList<>();

    private OrmBuilder(Class<T> clazz) {
        this.clazz = clazz;
    }

    public static <T> OrmBuilder<T> clazz(Class<T> clazz) {
        return new OrmBuilder<>(clazz);
    }

    /**
     * EbBgControl drops the leading Eb because its third letter is upper case and gives
     * t_eb_bg_control; Ebx keeps its prefix and gives t_eb_ebx.
     */
    static String table(Class<?> clazz) {
        String name = clazz.getSimpleName();
        if (name.startsWith("Eb") && name.length() > 2 && Character.isUpperCase(name.charAt(2))) {
            name = name.substring(2);
        }
        StringBuilder sb = new StringBuilder("t_eb_");
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isUpperCase(c) && i > 0) {
                sb.append('_');
            }
            sb.append(Character.toLowerCase(c));
        }
        return sb.toString();
    }

    public OrmBuilder<T> field(String[] columns) {
        fields.addAll(Arrays.asList(columns));
        return this;
    }

    public OrmBuilder<T> fieldOne(String column) {
        fields.add(column);
        return this;
    }

    public OrmBuilder<T> whereEqual(String column, Object value) {
        whereColumns.add(column);
        whereValues.add(value);
        return this;
    }

    public OrmBuilder<T> setColumnString(String[] columns) {
        setColumns.addAll(Arrays.asList(columns));
        return this;
    }

    public OrmBuilder<T> param(Object[] values) {
        setValues.addAll(Arrays.asList(values));
        return this;
    }

    private String where() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < whereColumns.size(); i++) {
            // Columns a and b give " where a = ? and b = ?"; no conditions give an empty string,
            // so the statement covers every row.
            sb.append(i == 0 ? " where " : " and ").append(whereColumns.get(i)).append(" = ?");
        }
        return sb.toString();
    }

    /** The rows meeting the conditions, as objects with the selected columns set. */
    public List<T> toRowList() {
        String sql = "select " + (fields.isEmpty() ? "*" : String.join(",", fields)) + " from " + table(clazz) + where();
        return DB.query(EPM, sql, whereValues.toArray(), (ResultSet rs) -> {
            List<T> list = new ArrayList<>();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                T obj = newObject();
                // JDBC columns are 1-based, and each is matched by its label, so an alias in the
                // field list chooses the setter.
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    set(obj, meta.getColumnLabel(i), rs.getObject(i));
                }
                list.add(obj);
            }
            return list;
        });
    }

    /** Sets the columns to the values on the rows meeting the conditions; gives how many rows changed. */
    public int update() {
        StringBuilder sb = new StringBuilder("update ").append(table(clazz)).append(" set ");
        for (int i = 0; i < setColumns.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(setColumns.get(i)).append(" = ?");
        }
        // Placeholders bind the set values first and the condition values second, matching their
        // order in the SQL, so setColumnString and param must supply the same count.
        List<Object> params = new ArrayList<>(setValues);
        params.addAll(whereValues);
        return DB.update(EPM, sb.append(where()).toString(), params.toArray());
    }

    private T newObject() {
        try {
            // Needs a no-argument constructor reachable by reflection; otherwise the failure is
            // rethrown as KDBizException.
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private void set(T obj, String column, Object value) {
        // Column FNUMBER becomes the key "number" and goes to setNumber; a column not starting
        // with f is matched by its whole lower-case name, and a column with no matching setter is
        // skipped.
        String key = column.toLowerCase(Locale.ROOT);
        if (key.startsWith("f")) {
            key = key.substring(1);
        }
        for (Method m : clazz.getMethods()) {
            if (m.getName().startsWith("set") && m.getParameterCount() == 1
                    && m.getName().substring(3).toLowerCase(Locale.ROOT).startsWith(key)) {
                Class<?> type = m.getParameterTypes()[0];
                Object v = value;
                // Long and Integer targets get 0 for null or unparsable values through Convert;
                // other parameter types receive the raw JDBC value.
                if (type == Long.class || type == long.class) {
                    v = Convert.toLong(value);
                } else if (type == String.class) {
                    v = value == null ? null : value.toString();
                } else if (type == Integer.class || type == int.class) {
                    v = Convert.toInt(value);
                }
                try {
                    m.invoke(obj, v);
                } catch (ReflectiveOperationException e) {
                    throw new KDBizException(e.getMessage());
                }
                // Only the first setter found by getMethods receives the value; matching is by
                // prefix, so several setters may qualify, and Java does not fix the order
                // getMethods returns.
                return;
            }
        }
    }
}
