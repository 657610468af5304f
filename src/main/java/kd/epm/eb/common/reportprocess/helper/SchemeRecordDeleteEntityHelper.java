package kd.epm.eb.common.reportprocess.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The orgs taken out of the org range of scheme assignment records (eb_templateorg, entry "deleteentity").
 */
public class SchemeRecordDeleteEntityHelper {

    private SchemeRecordDeleteEntityHelper() {
    }

    /** Record id to the orgs removed from its range; records removing none are left out. */
    public static Map<Long, Set<Long>> queryDeleteEntityByRecordId(List<Object> recordIds) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        // Null or empty ids return an empty map without querying.
        if (recordIds == null || recordIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_templateorg", "id,deleteentity.entity",
                new QFilter[]{new QFilter("id", "in", recordIds)})) {
            long entity = row.getLong("deleteentity.entity");
            // A 0 entity means the row carries no removed org. Skipping it keeps records with no
            // removals out of the map instead of mapping them to empty sets.
            if (entity != 0L) {
                result.computeIfAbsent(row.getLong("id"), k -> new HashSet<>(8)).add(entity);
            }
        }
        return result;
    }
}
