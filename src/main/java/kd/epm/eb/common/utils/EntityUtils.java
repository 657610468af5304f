/*
 * Finds the bills an object was made from using the platform's bill tracking, and returns them by
 * source entity with the ids turned into text.
 */
package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * Links between business objects.
 */
public final class EntityUtils {

    private EntityUtils() {
    }

    /** The bills the object was made from: source entity to bill ids (as text). */
    public static Map<String, Set<String>> getSourceIds(DynamicObject bizObj) {
        Map<String, Set<String>> result = new HashMap<>();
        // An object with no primary key has no saved links, so no lookup is made.
        if (bizObj == null || bizObj.getPkValue() == null) {
            return result;
        }
        Long id = IDUtils.toLong(bizObj.getPkValue());
        String entity = bizObj.getDataEntityType().getName();
        // The lookup passes the object's entity name and only its own id.
        for (Map.Entry<String, java.util.HashSet<Long>> e : BFTrackerServiceHelper.findSourceBills(entity, new Long[]{id}).entrySet()) {
            Set<String> ids = new HashSet<>();
            for (Long srcId : e.getValue()) {
                ids.add(String.valueOf(srcId));
            }
            result.put(e.getKey(), ids);
        }
        return result;
    }
}
