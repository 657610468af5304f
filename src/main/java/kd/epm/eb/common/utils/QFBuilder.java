/*
 * Collects QFilter conditions in a list whose entries are meant to be joined by "and". An or call
 * folds its filter into the last entry, so the order of calls matters: add(a).or(b).add(c) gives
 * [(a or b), c]. The result can be taken as an array, a copy, the live list, or one joined filter.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Collects filters that all must hold.
 */
public class QFBuilder {

    /**
     * Entries keep the order they were added in; each entry is one "and" term.
     */
    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    public QFBuilder(QFilter filter) {
        add(filter);
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public QFBuilder add(String property, String cp, Object value) {
        // This path builds a new filter and has no null check.
        filters.add(new QFilter(property, cp, value));
        return this;
    }

    public QFBuilder add(QFilter filter) {
        // A null filter is skipped, so callers can pass optional conditions directly.
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public QFBuilder and(String property, String cp, Object value) {
        return add(property, cp, value);
    }

    /** Joins the filter with "or" to the last one added. */
    public QFBuilder or(QFilter filter) {
        // With no entry yet, the filter becomes the first term on its own; unlike add, there is no
        // null check here.
        if (filters.isEmpty()) {
            filters.add(filter);
        } else {
            int last = filters.size() - 1;
            // The last entry is replaced by its "or" with the new filter, so it stays one term.
            filters.set(last, filters.get(last).or(filter));
        }
        return this;
    }

    public QFBuilder or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** Removes the filters on the property. */
    public QFBuilder remove(String property) {
        Iterator<QFilter> it = filters.iterator();
        while (it.hasNext()) {
            // Each entry whose getProperty equals the name is dropped. The iterator's remove keeps
            // the loop valid while deleting. property must not be null.
            if (property.equals(it.next().getProperty())) {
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

    public List<QFilter> toList() {
        // Returns a copy, so changing the list does not change the builder.
        return new ArrayList<>(filters);
    }

    public List<QFilter> getFilters() {
        // Returns the live list, so changes made to it change the builder.
        return filters;
    }

    public QFilter[] toArrays() {
        return toArray();
    }

    /** All the filters joined with "and"; null when there are none. */
    public QFilter toFilter() {
        QFilter result = null;
        for (QFilter f : filters) {
            // The entries are folded left: [a, b, c] gives a.and(b).and(c). One entry is returned
            // as is.
            result = result == null ? f : result.and(f);
        }
        return result;
    }

    /** A new, empty builder. */
    public static QFBuilder newQFilter() {
        return new QFBuilder();
    }
}
