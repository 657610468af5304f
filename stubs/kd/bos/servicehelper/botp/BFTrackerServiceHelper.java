// Stand-in for the host platform's type kd.bos.servicehelper.botp.BFTrackerServiceHelper.
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The links between bills made by conversion, read from "botp_billtracker" (sbillentity, sbillid:
 * the source bill; tbillentity, tbillid: the bill made from it).
 */
public class BFTrackerServiceHelper {

    public static final String TRACKER = "botp_billtracker";

    /** The bills made from the given bills, by entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        return find("sbillentity", "sbillid", "tbillentity", "tbillid", entityNumber, billIds);
    }

    /** The bills the given bills were made from, by entity. */
    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        return find("tbillentity", "tbillid", "sbillentity", "sbillid", entityNumber, billIds);
    }

    private static Map<String, HashSet<Long>> find(String fromEntity, String fromId, String toEntity, String toId,
                                                   String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> out = new HashMap<>();
        if (billIds == null || billIds.length == 0) {
            return out;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(TRACKER, toEntity + "," + toId, new QFilter[]{
                new QFilter(fromEntity, "=", entityNumber), new QFilter(fromId, "in", Arrays.asList(billIds))});
        for (DynamicObject row : rows) {
            out.computeIfAbsent(row.getString(toEntity), k -> new HashSet<>()).add(row.getLong(toId));
        }
        return out;
    }
}
