// Stand-in for the host platform's type kd.bos.olap.dataSources.OlapDataReader.
package kd.bos.olap.dataSources;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

/** Reads the rows of a query: the measures first, then the dimension members. */
public class OlapDataReader implements Closeable {

    private final List<String> columns;
    private final List<Object[]> rows;
    private int index = -1;
    private boolean closed;

    public OlapDataReader(List<String> columns, List<Object[]> rows) {
        this.columns = new ArrayList<>(columns);
        this.rows = rows;
    }

    /** Moves to the next row; false when there is none. */
    public boolean next() {
        if (closed) {
            throw new OlapServerRuntimeException("reader is closed");
        }
        if (index + 1 < rows.size()) {
            index++;
            return true;
        }
        index = rows.size();
        return false;
    }

    /** Copies the current row into the array (as many values as fit) and gives the count copied. */
    public int getValues(Object[] values) {
        Object[] row = current();
        int n = Math.min(values.length, row.length);
        System.arraycopy(row, 0, values, 0, n);
        return n;
    }

    public Object getValue(int i) {
        return current()[i];
    }

    public Object getValue(String column) {
        int i = indexOf(column);
        if (i < 0) {
            throw new OlapServerRuntimeException("no column " + column);
        }
        return current()[i];
    }

    public int indexOf(String column) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(column)) {
                return i;
            }
        }
        return -1;
    }

    public int getFieldCount() {
        return columns.size();
    }

    public List<String> getColumns() {
        return new ArrayList<>(columns);
    }

    private Object[] current() {
        if (index < 0 || index >= rows.size()) {
            throw new OlapServerRuntimeException("reader is not on a row");
        }
        return rows.get(index);
    }

    /** True when a call to next() would move to a row. */
    public boolean hasNext() {
        return !closed && index + 1 < rows.size();
    }

    @Override
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
