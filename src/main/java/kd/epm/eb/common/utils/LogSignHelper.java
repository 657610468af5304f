package kd.epm.eb.common.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Switches for detail logs, kept as stored log signs (eb_logsign: group number, sign value).
 */
public final class LogSignHelper {

    private LogSignHelper() {
    }

    /** The signs set for the group (its comma-separated value); empty when none is set. */
    public static Set<String> getLogSignByGropNum(String groupNumber) {
        Set<String> signs = new LinkedHashSet<>();
        // Only one row is read for the group.
        DynamicObject row = QueryServiceHelper.queryOne("eb_logsign", "value",
                new QFilter[]{new QFilter("number", "=", groupNumber)});
        String value = row == null ? null : row.getString("value");
        if (value != null) {
            // Blank items and spaces are dropped: " a, ,b" gives "a" and "b".
            for (String s : value.split(",")) {
                if (!s.trim().isEmpty()) {
                    signs.add(s.trim());
                }
            }
        }
        return signs;
    }

    /** Whether the detail log of the group is switched on for the key (value "all" or a list holding the key). */
    public static boolean needLog(String groupNumber, String key) {
        Set<String> signs = getLogSignByGropNum(groupNumber);
        // Queries again on each call; "all" switches every key on.
        return signs.contains("all") || signs.contains(key);
    }
}
