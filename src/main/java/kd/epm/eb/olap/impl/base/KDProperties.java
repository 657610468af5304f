package kd.epm.eb.olap.impl.base;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.olap.api.base.IKDValue;

/**
 * Named switches and values carried by a cube request (e.g. IGNORE_CALC = true).
 */
public class KDProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * LinkedHashMap keeps the order the switches were set in, which toString follows.
     */
    private final Map<String, IKDValue> values = new LinkedHashMap<>(8);

    public void setPropertyValue(String name, IKDValue value) {
        // Setting a name again replaces its earlier value.
        values.put(name, value);
    }

    public IKDValue getPropertyValue(String name) {
        return values.get(name);
    }

    /**
     * Whether the switch is set to true.
     */
    public boolean isTrue(String name) {
        IKDValue v = values.get(name);
        // A missing switch, a null text or any text other than "true" (case ignored, trimmed)
        // reads as false; " TRUE " is true, "1" is false.
        return v != null && v.getString() != null && Boolean.parseBoolean(v.getString().trim());
    }

    public Map<String, IKDValue> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
