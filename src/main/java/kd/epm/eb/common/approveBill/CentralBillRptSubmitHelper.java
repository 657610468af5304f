package kd.epm.eb.common.approveBill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;

/**
 * Which report processes of a central child bill still wait to be submitted again (entity
 * {@value #ENTITY}: billid, processid).
 */
public class CentralBillRptSubmitHelper {

    public static final String ENTITY = "eb_centralrptsubmit";

    private CentralBillRptSubmitHelper() {
    }

    /** Records every report process of the bill as waiting to be submitted, replacing the bill's earlier record. */
    public static void buildSubmitRecord(ApproveBillInfo billInfo) {
        if (billInfo == null || billInfo.getBillId() == null) {
            return;
        }
        Long billId = billInfo.getBillId();
        // Old rows are deleted first, so a rebuild never leaves duplicate rows for the bill.
        delSubmitRecord(java.util.Collections.singleton(billId));
        // Takes every process now in the bill, whatever its state.
        DynamicObjectCollection processes = QueryServiceHelper.query("eb_reportprocess", "id",
                new QFilter[]{new QFilter("approvebill", "=", billId)});
        List<DynamicObject> rows = new ArrayList<>(processes.size());
        for (DynamicObject process : processes) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("billid", billId);
            row.set("processid", process.getLong("id"));
            rows.add(row);
        }
        // A bill with no processes still loses its old rows, and nothing new is saved.
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    /** The report processes of the bill still waiting to be submitted. */
    public static Set<Long> getNotSubmitRptProcessIds(Long billId) {
        Set<Long> ids = new LinkedHashSet<>(16);
        // A null bill gives an empty set.
        if (billId == null) {
            return ids;
        }
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "processid", new QFilter[]{new QFilter("billid", "=", billId)})) {
            ids.add(row.getLong("processid"));
        }
        return ids;
    }

    /** Drops the records of those bills. */
    public static void delSubmitRecord(Collection<Long> billIds) {
        // With null or empty input no delete is issued.
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("billid", "in", billIds)});
    }
}
