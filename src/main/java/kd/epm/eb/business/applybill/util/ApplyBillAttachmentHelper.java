/*
 * Deletes the attachments of approval bills. It first resolves bill numbers to bill ids in
 * eb_approvebill, then deletes the bos_attachment rows tied to those ids under that bill type.
 */
package kd.epm.eb.business.applybill.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 申报（审批）单据的附件。附件存于 bos_attachment，以单据标识 fbilltype 和单据 id 文本 finterid 关联单据。
 */
public class ApplyBillAttachmentHelper {

    private static final String ATTACHMENT_ENTITY = "bos_attachment";

    private static final String APPROVE_BILL_ENTITY = "eb_approvebill";

    private ApplyBillAttachmentHelper() {
    }

    /**
     * 删除体系下这些单据编号的审批单的附件
     */
    public static void removeApproveBillAttachments(Set<String> billNos, Long modelId) {
        // Null or empty input, and a query that finds no matching bills, both return before any
        // delete.
        if (billNos == null || billNos.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("billno", "in", billNos);
        // A null modelId drops the model condition, so bill numbers are matched across all models.
        if (modelId != null) {
            filter.and(new QFilter("model", "=", modelId));
        }
        DynamicObjectCollection bills = QueryServiceHelper.query(APPROVE_BILL_ENTITY, "id", new QFilter[]{filter});
        if (bills == null || bills.isEmpty()) {
            return;
        }
        List<String> billIds = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            // Ids are turned into text to compare with the attachment's finterid column.
            billIds.add(String.valueOf(bill.getLong("id")));
        }
        DeleteServiceHelper.delete(ATTACHMENT_ENTITY, new QFilter[]{
                new QFilter("fbilltype", "=", APPROVE_BILL_ENTITY), new QFilter("finterid", "in", billIds)});
    }
}
