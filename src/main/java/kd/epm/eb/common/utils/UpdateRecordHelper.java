/*
 * Stores that an update named by sign and version ran, together with its outcome, and checks
 * whether such a record exists. A caller can test isUpdated before running an update and call
 * addRecord after it.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Records of one-off data updates already done (eb_updaterecord: sign, info, version, success).
 */
public final class UpdateRecordHelper {

    private UpdateRecordHelper() {
    }

    public static void addRecord(String sign, String info, String version, boolean success) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("eb_updaterecord");
        // Each call inserts a new row, even when a matching row already exists.
        row.set("sign", sign);
        row.set("info", info);
        row.set("version", version);
        row.set("success", success);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    public static boolean isUpdated(String sign, String version, boolean success) {
        // All three values must match. A run recorded with success false is not found by a check
        // with success true.
        return QueryServiceHelper.exists("eb_updaterecord", new QFilter[]{new QFilter("sign", "=", sign),
                new QFilter("version", "=", version), new QFilter("success", "=", success)});
    }
}
