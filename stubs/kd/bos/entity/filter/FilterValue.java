// Stand-in for the host platform's type kd.bos.entity.filter.FilterValue.
package kd.bos.entity.filter;

import java.io.Serializable;

/** One value of a filter row. */
public class FilterValue implements Serializable {
    private static final long serialVersionUID = 1L;

    private Object value;

    public FilterValue() {
        this(null);
    }

    public FilterValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
