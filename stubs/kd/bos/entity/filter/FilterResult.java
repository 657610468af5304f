// Stand-in for the host platform's type kd.bos.entity.filter.FilterResult.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

/** The filter built from a condition. */
public class FilterResult {

    private final QFilter qFilter;

    public FilterResult(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    /** The filter, or null when the condition has no rows. */
    public QFilter getQFilter() {
        return qFilter;
    }
}
