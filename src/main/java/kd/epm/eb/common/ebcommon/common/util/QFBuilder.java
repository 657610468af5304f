package kd.epm.eb.common.ebcommon.common.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Collects query filters one by one; all of them hold together (and), {@link #or} widens the last one.
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>(8);

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public QFBuilder add(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
        return this;
    }

    public QFBuilder add(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public QFBuilder and(String property, String cp, Object value) {
        return add(property, cp, value);
    }

    public QFBuilder and(QFilter filter) {
        return add(filter);
    }

    /** The last filter becomes "last or (property cp value)"; with no filter yet it is simply added. */
    public QFBuilder or(String property, String cp, Object value) {
        QFilter filter = new QFilter(property, cp, value);
        if (filters.isEmpty()) {
            filters.add(filter);
        } else {
            int last = filters.size() - 1;
            filters.set(last, filters.get(last).or(filter));
        }
        return this;
    }

    /** Removes the filters set on the given property. */
    public QFBuilder remove(String property) {
        Iterator<QFilter> it = filters.iterator();
        while (it.hasNext()) {
            QFilter f = it.next();
            if (property != null && property.equals(f.getProperty())) {
                it.remove();
            }
        }
        return this;
    }

    public void clear() {
        filters.clear();
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    public QFilter[] toArrays() {
        return toArray();
    }

    public List<QFilter> toList() {
        return new ArrayList<>(filters);
    }

    /** All filters joined with "and"; null when there is none. */
    public QFilter toFilter() {
        QFilter result = null;
        for (QFilter f : filters) {
            result = result == null ? f : result.and(f);
        }
        return result;
    }

    @Override
    public String toString() {
        return filters.toString();
    }
}
