package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Switches for detail logs, kept as stored log signs (eb_logsign: group number, sign value).
 */
public final class LogSignHelper {

    private LogSignHelper() {
    }

    /** The value of the log sign of the group; null when none is set. */
    public static String getLogSignByGropNum(String groupNumber) {
        DynamicObject row = QueryServiceHelper.queryOne("eb_logsign", "value",
                new QFilter[]{new QFilter("number", "=", groupNumber)});
        return row == null ? null : row.getString("value");
    }

    /** Whether the detail log of the group is switched on for the key (value "all" or a list holding the key). */
    public static boolean needLog(String groupNumber, String key) {
        String value = getLogSignByGropNum(groupNumber);
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        if ("all".equalsIgnoreCase(value.trim())) {
            return true;
        }
        for (String s : value.split(",")) {
            if (s.trim().equals(key)) {
                return true;
            }
        }
        return false;
    }
}
