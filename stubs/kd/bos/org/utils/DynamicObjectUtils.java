// Stand-in for the host platform's type kd.bos.org.utils.DynamicObjectUtils.
package kd.bos.org.utils;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Copies the values of one data object into another. */
public class DynamicObjectUtils {

    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, Collections.<String>emptySet());
    }

    /**
     * Copies every value except the primary key and the ignored names; entries are copied row by row
     * into new rows of the target's entry (its old rows are dropped). References to base data are shared.
     */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys) {
        for (Map.Entry<String, Object> e : source.getValues().entrySet()) {
            String name = e.getKey();
            if ("id".equalsIgnoreCase(name) || ignoreKeys != null && ignoreKeys.contains(name)) {
                continue;
            }
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection to = target.getDynamicObjectCollection(name);
                to.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject newRow = to.addNew();
                    copy(row, newRow, Collections.<String>emptySet());
                }
            } else {
                target.set(name, value);
            }
        }
    }
}
