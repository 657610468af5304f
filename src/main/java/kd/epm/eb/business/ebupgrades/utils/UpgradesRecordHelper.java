/*
 * Reads the run records of the model upgrade and maps the latest one into a MainRecord.
 */
package kd.epm.eb.business.ebupgrades.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.ebupgrades.constants.UpgradeStatus;
import kd.epm.eb.business.ebupgrades.pojo.MainRecord;

/**
 * The records of model upgrade runs (eb_upgraderecord).
 */
public class UpgradesRecordHelper {

    private static final String ENTITY = "eb_upgraderecord";

    private UpgradesRecordHelper() {
    }

    /**
     * The latest upgrade run; null when there has been none.
     */
    public static MainRecord getMainRecord() {
        // Reads every record sorted newest first; when two runs share a begin time, the higher id
        // counts as the latest.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "id,status,begintime,endtime", null, "begintime desc,id desc");
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        DynamicObject row = rows.get(0);
        MainRecord record = new MainRecord();
        record.setId(row.getLong("id"));
        record.setStatus(UpgradeStatus.getByValue(row.getString("status")));
        record.setBeginTime(row.getDate("begintime"));
        record.setEndTime(row.getDate("endtime"));
        return record;
    }
}
