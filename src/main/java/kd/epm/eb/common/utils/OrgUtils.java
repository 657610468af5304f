/*
 * Looks up org units by number in one query, optionally only those in a given view tree type. It
 * returns them keyed by number, with id, number and name on each row.
 */
package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Organisations.
 */
public final class OrgUtils {

    private OrgUtils() {
    }

    /** The org units (id, number, name) of the view type with the given numbers, by number. */
    public static Map<String, DynamicObject> getOrgUnitMapByNums(String entity, String viewType, Set<String> numbers) {
        // numbers must not be null, because its size is read here before any query runs.
        Map<String, DynamicObject> map = new HashMap<>(numbers.size() * 2);
        QFilter filter = new QFilter("number", "in", numbers);
        // A null or empty view type adds no view condition, so units of every view are returned.
        if (viewType != null && !viewType.isEmpty()) {
            filter = filter.and(new QFilter("view.treetype", "=", viewType));
        }
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,number,name", new QFilter[]{filter})) {
            // putIfAbsent keeps the first row returned for a number when several rows share it.
            map.putIfAbsent(row.getString("number"), row);
        }
        return map;
    }
}
