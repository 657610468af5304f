package kd.epm.eb.business.ebupgrades.context;

import java.util.HashMap;
import java.util.Map;

/**
 * Values that the tasks of one upgrade group hand to each other, by key (for instance the new
 * dimension objects of a model, "bPeriod_" + model id).
 */
public class GroupContext {

    private final Map<String, Object> params = new HashMap<>(16);

    public void addParam(String key, Object value) {
        params.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getParam(String key) {
        return (T) params.get(key);
    }
}
