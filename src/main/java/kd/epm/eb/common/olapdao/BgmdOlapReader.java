package kd.epm.eb.common.olapdao;

import java.io.Closeable;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Reads rows read from the cube: the value first, then the member of each queried dimension.
 */
public class BgmdOlapReader implements Closeable {

    private final Iterator<Object[]> rows;
    private boolean closed;

    public BgmdOlapReader(List<Object[]> rows) {
        // Reads from the given list's own iterator.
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
        // Only sets a flag, and repeated calls are harmless. From then on hasNext is false and
        // next throws NoSuchElementException, even with rows left.
        closed = true;
    }
}
