package kd.epm.eb.common.shrek.controller;

import java.io.Closeable;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Rows read from a cube: the value first, then the member of each queried dimension.
 */
public class ShrekOlapReader implements Closeable {

    private final Iterator<Object[]> rows;
    private boolean closed;

    public ShrekOlapReader(List<Object[]> rows) {
        this.rows = rows.iterator();
    }

    public boolean hasNext() {
        return !closed && rows.hasNext();
    }

    public Object[] next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.next();
    }

    @Override
    public void close() {
        closed = true;
    }
}
