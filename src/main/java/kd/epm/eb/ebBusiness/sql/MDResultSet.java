/*
 * Wraps a list of Object arrays with a column-name index, so callers read cube rows like a forward
 * cursor: call next before each read, then get values by name. Column positions follow the order
 * of the name array; OlapServiceHelper.queryData passes the measures first, then the dimensions.
 */
package kd.epm.eb.ebBusiness.sql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of a cube query, read forward one at a time by column name (measures and dimensions).
 */
public class MDResultSet implements AutoCloseable {

    private final Map<String, Integer> columns = new HashMap<>(16);

    private List<Object[]> rows;

    private int position = -1;

    /**
     * A repeated column name keeps its last index, and a null row list becomes empty.
     */
    public MDResultSet(String[] columnNames, List<Object[]> rows) {
        for (int i = 0; i < columnNames.length; i++) {
            columns.put(columnNames[i], i);
        }
        this.rows = rows == null ? new ArrayList<Object[]>(0) : rows;
    }

    public boolean next() {
        // Returns false once the last row has been passed or after close, and the position then
        // stays where it is.
        if (rows == null || position + 1 >= rows.size()) {
            return false;
        }
        position++;
        return true;
    }

    public Object getObject(String column) {
        Integer index = columns.get(column);
        if (index == null) {
            throw new IllegalArgumentException("no column " + column);
        }
        if (rows == null || position < 0 || position >= rows.size()) {
            throw new IllegalStateException("no current row");
        }
        return rows.get(position)[index];
    }

    public String getString(String column) {
        Object v = getObject(column);
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String column) {
        Object v = getObject(column);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        // Any other value is parsed from its text, so a Double 1.5 gives 1.5; text that is not a
        // number throws NumberFormatException.
        return new BigDecimal(v.toString());
    }

    public int getRowCount() {
        return rows == null ? 0 : rows.size();
    }

    @Override
    public void close() {
        rows = null;
        position = -1;
    }
}
