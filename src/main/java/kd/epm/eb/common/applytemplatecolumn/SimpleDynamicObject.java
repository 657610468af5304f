/*
 * Stores field values by string key in insertion order; setting a key again replaces its value but
 * keeps the key's first position, and reading a key that is missing gives null.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A light entry row: values by field key.
 */
public class SimpleDynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, Object> values = new LinkedHashMap<>(16);

    public Object getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }
}
