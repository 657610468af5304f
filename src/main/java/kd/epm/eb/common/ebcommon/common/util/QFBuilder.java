package kd.epm.eb.common.ebcommon.common.util;

import kd.bos.orm.query.QFilter;

/**
 * The query filter builder of the shared utilities, with the chaining its callers here use: every filter added
 * holds together (and).
 */
public class QFBuilder extends kd.epm.eb.common.utils.QFBuilder {

    public QFBuilder() {
        super();
    }

    public QFBuilder(String property, String cp, Object value) {
        super(property, cp, value);
    }

    /**
     * Overridden only to return this subtype, so chains can go on with and.
     */
    @Override
    public QFBuilder add(String property, String cp, Object value) {
        super.add(property, cp, value);
        return this;
    }

    @Override
    public QFBuilder add(QFilter filter) {
        super.add(filter);
        return this;
    }

    /** Adds a filter that must hold too. */
    public QFBuilder and(QFilter filter) {
        // The same as add: every filter added must hold together.
        return add(filter);
    }
}
