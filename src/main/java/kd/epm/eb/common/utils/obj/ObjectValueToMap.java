package kd.epm.eb.common.utils.obj;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Reads a bill's field paths into one map per entry row, noting the paths that cannot be read and
 * an entry left empty.
 */
public class ObjectValueToMap {

    /** Set when the entry the fields are on has no rows. */
    public String emptyEntryErrMessage;

    private final List<String> errorMessage = new ArrayList<>();

    public List<Map<String, Object>> execute(DynamicObject obj, String[] fields) {
        for (String f : fields) {
            // Only the part before the first dot is checked, so a missing field inside an existing
            // entry is not reported.
            String head = f.contains(".") ? f.substring(0, f.indexOf('.')) : f;
            // Errors pile up across calls on the same instance.
            if (!obj.containsProperty(head)) {
                errorMessage.add(f);
            }
        }
        List<String> paths = new ArrayList<>();
        for (String f : fields) {
            paths.add(f);
        }
        String entry = ObjectUtils.entryOf(obj, paths);
        if (entry != null) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry);
            if (rows.isEmpty()) {
                // Once set, this is never cleared by later calls.
                emptyEntryErrMessage = entry;
            }
        }
        // The maps are built even when errors were noted.
        return ObjectUtils.toMap(obj, fields);
    }

    public List<String> getErrorMessage() {
        return errorMessage;
    }
}
