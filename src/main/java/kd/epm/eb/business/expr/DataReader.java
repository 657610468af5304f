package kd.epm.eb.business.expr;

import java.util.HashMap;
import java.util.Map;

/**
 * The cell values a check reads, by coordinate of the cube.
 */
public class DataReader {

    private final Coordy coordy;
    private final Map<String, Object> data = new HashMap<>(64);

    public DataReader(Coordy coordy) {
        this.coordy = coordy;
    }

    /**
     * For subclasses with no key maker. addData then stores nothing, and read gives null.
     */
    protected DataReader() {
        this.coordy = null;
    }

    public void addData(Member[] members, Object value) {
        // A value for an incomplete coordinate is dropped without notice.
        String key = coordy == null ? null : coordy.key(members);
        if (key != null) {
            // A later value for the same coordinate replaces the earlier one.
            data.put(key, value);
        }
    }

    /**
     * The value of a cell; null when the cell holds none or the coordinate is incomplete.
     */
    public Object read(Member[] members) {
        String key = coordy == null ? null : coordy.key(members);
        return key == null ? null : data.get(key);
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }
}
