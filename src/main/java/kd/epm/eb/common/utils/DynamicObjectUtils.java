/*
 * Copies values between stored objects, splits id lists into fixed-size batches, finds a property
 * along a dotted path, reads a property's display name and saves lists of objects. copy calls
 * itself for each entry row, so nested rows follow the same rule of skipping "id".
 * getEntityProperty moves one path segment at a time into referenced objects.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Helpers on stored objects.
 */
public final class DynamicObjectUtils {

    /**
     * Largest batch getBatchObjects builds.
     */
    private static final int BATCH = 1000;

    private DynamicObjectUtils() {
    }

    /** Copies every value of the source to the target, but its id and the ignored fields; entries row by row. */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys) {
        for (java.util.Map.Entry<String, Object> e : source.getValues().entrySet()) {
            String key = e.getKey();
            // Skipping "id" keeps the target's own primary key; a null ignoreKeys set skips only
            // the id.
            if ("id".equals(key) || (ignoreKeys != null && ignoreKeys.contains(key))) {
                continue;
            }
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
                // Clearing the target rows first makes the copy replace the entry instead of
                // appending to it.
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject copy = rows.addNew();
                    // Each row is copied with no ignored keys, so the caller's ignoreKeys apply
                    // only at the top level, while nested ids are still skipped.
                    copy(row, copy, null);
                }
            } else {
                target.set(key, v);
            }
        }
    }

    public static void copy(DynamicObject source, DynamicObject target) {
        // An empty set means only the id is left out.
        copy(source, target, Collections.<String>emptySet());
    }

    /** The ids in batches of at most 1000. */
    public static List<Collection<Long>> getBatchObjects(Collection<Long> ids) {
        List<Collection<Long>> batches = new ArrayList<>();
        List<Long> current = new ArrayList<>(BATCH);
        for (Long id : ids) {
            current.add(id);
            // Each full list is closed and replaced by a new one, so 2500 ids give batches of
            // 1000, 1000 and 500.
            if (current.size() == BATCH) {
                batches.add(current);
                current = new ArrayList<>(BATCH);
            }
        }
        // Stops a trailing empty batch from being added; empty input returns an empty list.
        if (!current.isEmpty()) {
            batches.add(current);
        }
        return batches;
    }

    /** The property of the object's type at the (dotted) path; null when there is none. */
    public static IDataEntityProperty getEntityProperty(DynamicObject obj, String path) {
        if (obj == null || path == null) {
            return null;
        }
        // The dot is escaped because split takes a regular expression.
        String[] parts = path.split("\\.");
        IDataEntityProperty p = obj.getDataEntityType().getProperties().get(parts[0]);
        if (p == null || parts.length == 1) {
            return p;
        }
        Object v = obj.get(parts[0]);
        // For "org.name", if the value under "org" is a stored object the search goes on with
        // "name" in it; otherwise the property of the first segment is returned, not null.
        return v instanceof DynamicObject ? getEntityProperty((DynamicObject) v, path.substring(parts[0].length() + 1)) : p;
    }

    /** The property's name as shown to the user (its key when it has none). */
    public static String getDisplayName(IDataEntityProperty property) {
        LocaleString name = property.getDisplayName();
        String text = name == null ? null : name.getLocaleValue();
        // An empty localized name also falls back to the property key.
        return text == null || text.isEmpty() ? property.getName() : text;
    }

    public static void save(List<DynamicObject> objects) {
        // A null or empty list makes no save call.
        if (objects != null && !objects.isEmpty()) {
            SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        }
    }
}
