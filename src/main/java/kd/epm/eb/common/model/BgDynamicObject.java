/*
 * Stores values by name in one private hash map and converts them on read: each typed getter
 * returns the stored object when it already has the type, else parses its text, and returns null
 * for a missing or null value.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A bag of named values that the budget-control objects keep their state in.
 */
public class BgDynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> values = new HashMap<>(16);

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    /**
     * Tells a name set to null apart from one never set, which get cannot do because both give
     * null.
     */
    public boolean containsKey(String name) {
        return values.containsKey(name);
    }

    public String getString(String name) {
        Object v = values.get(name);
        return v == null ? null : v.toString();
    }

    public Long getLong(String name) {
        Object v = values.get(name);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        // Other values are parsed as text, so "12" gives 12 while "1.5" or "abc" throws
        // NumberFormatException; a Double 1.9 gives 1 through longValue.
        return v == null ? null : Long.valueOf(v.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = values.get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString());
    }

    public Boolean getBoolean(String name) {
        Object v = values.get(name);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        // Other values go through Boolean.valueOf, so only the text "true", in any letter case,
        // gives true; "yes" or the number 1 give false.
        return Boolean.valueOf(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = values.get(name);
        // Gives null instead of throwing when the stored value is of another type.
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }
}
