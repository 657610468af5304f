package kd.epm.eb.common.examine.util;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.examine.bo.ExamineItem;

/**
 * Matching report cells against the items of an examine.
 */
public class ExamineReportUtils {

    private ExamineReportUtils() {
    }

    /**
     * Whether the cell (dimension number to member number) is one the item checks: it has the item's member on
     * every dimension the item fixes, and on the other dimensions a member inside the examine's scope when the
     * scope limits that dimension.
     */
    public static boolean checkRelate(Map<String, String> cell, ExamineItem item, Map<String, Set<String>> scopes) {
        if (cell == null || item == null) {
            return false;
        }
        Map<String, String> members = item.getMembers();
        if (members != null) {
            for (Map.Entry<String, String> e : members.entrySet()) {
                // A null member on the item fixes nothing. A non-null member fails any cell that
                // lacks the dimension, because cell.get then returns null.
                if (e.getValue() != null && !e.getValue().equals(cell.get(e.getKey()))) {
                    return false;
                }
            }
        }
        if (scopes != null) {
            for (Map.Entry<String, Set<String>> e : scopes.entrySet()) {
                // The fixed dimensions were already checked above, so their scopes are skipped. A
                // dimension the item lists with a null member is skipped as well.
                if (members != null && members.containsKey(e.getKey())) {
                    continue;
                }
                String member = cell.get(e.getKey());
                // A cell without this dimension passes, and so does a null or empty scope set.
                // Both count as no limit.
                if (member != null && e.getValue() != null && !e.getValue().isEmpty() && !e.getValue().contains(member)) {
                    return false;
                }
            }
        }
        return true;
    }
}
