package kd.epm.eb.common.utils.obj;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * A bill object filtered by conditions and read as flat rows of field paths ("field" of the head,
 * "entry.field" of an entry row).
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /** The values of a dotted path read from the row first, then from the head. */
    static List<Object> values(DynamicObject head, DynamicObject row, String entry, String path) {
        // Always a one-element list, which is the form the filter test reads values in.
        List<Object> list = new ArrayList<>(1);
        // Reading from the row needs the exact "entry." prefix, so "entryx.f" is read from the
        // head.
        if (row != null && entry != null && path.startsWith(entry + ".")) {
            // Strips the prefix, so "entry.amount" is read as "amount" on the row.
            list.add(row.get(path.substring(entry.length() + 1)));
        } else {
            list.add(head.get(path));
        }
        return list;
    }

    /** The entry the fields (or filters) name, when one of them is "entry.field" of an entry of the object. */
    static String entryOf(DynamicObject obj, Iterable<String> paths) {
        for (String p : paths) {
            if (p == null) {
                continue;
            }
            int dot = p.indexOf('.');
            if (dot > 0 && obj.get(p.substring(0, dot)) instanceof DynamicObjectCollection) {
                return p.substring(0, dot);
            }
        }
        return null;
    }

    /**
     * The object when it meets the filters (null when not); with entries, the entry rows that do not
     * meet them are left out of the copy (null when none does).
     */
    public static DynamicObject filterObject(DynamicObject obj, QFilter[] filters, boolean byEntry) {
        if (obj == null) {
            return null;
        }
        if (filters == null || filters.length == 0) {
            return obj;
        }
        List<String> paths = new ArrayList<>();
        for (QFilter f : filters) {
            paths.addAll(f.getProperties());
        }
        // With byEntry false, the filters test the whole object only.
        String entry = byEntry ? entryOf(obj, paths) : null;
        if (entry == null) {
            for (QFilter f : filters) {
                // Every filter must pass; the first one that fails rejects the object.
                if (!f.test(p -> values(obj, null, null, p))) {
                    return null;
                }
            }
            return obj;
        }
        DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry);
        List<DynamicObject> kept = new ArrayList<>();
        for (DynamicObject row : rows) {
            boolean ok = true;
            for (QFilter f : filters) {
                // A row is kept only when all filters pass. Fields outside the entry are still
                // read from the head.
                ok = ok && f.test(p -> values(obj, row, entry, p));
            }
            if (ok) {
                kept.add(row);
            }
        }
        // No row passing is treated the same as the object failing.
        if (kept.isEmpty()) {
            return null;
        }
        // The result is a copy, so the original keeps all its rows. The entry is skipped here and
        // refilled with only the kept rows.
        DynamicObject copy = new DynamicObject(obj.getDynamicObjectType());
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            if (!e.getKey().equals(entry)) {
                copy.set(e.getKey(), e.getValue());
            }
        }
        DynamicObjectCollection copyRows = copy.getDynamicObjectCollection(entry);
        copyRows.addAll(kept);
        return copy;
    }

    /** One map of field path to value per entry row (one map for the head when no field is of an entry). */
    public static List<Map<String, Object>> toMap(DynamicObject obj, String[] fields) {
        List<Map<String, Object>> list = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (String f : fields) {
            if (f != null && !f.isEmpty()) {
                paths.add(f);
            }
        }
        // When the entry has no rows, the list comes back empty rather than holding one head map.
        String entry = entryOf(obj, paths);
        if (entry == null) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String p : paths) {
                map.put(p, obj.get(p));
            }
            list.add(map);
            return list;
        }
        for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String p : paths) {
                map.put(p, values(obj, row, entry, p).get(0));
            }
            list.add(map);
        }
        return list;
    }
}
