/*
 * Lists bills pending for the current user together with bills the user approved or rejected in
 * workflow, as an id filter.
 */
package kd.epm.eb.business.approveBill.filter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;

/**
 *
 * @Description: 指定我审核的和全部审批对应的过滤类
 */
public class MyAuditAndAllFilterService extends AbstractApproveBillFilterService {

    @Override
    public QFilter getQFilter(Long modelId, List<String> billIds) {
        Set<Long> pendingIds = this.getBillIdsForMyPending(modelId, billIds);
        Set<Long> auditIds = this.getBillIdsForMyAudit(billIds);

        // exIds are the pending bills the user has not yet approved or rejected.
        Set<Long> exIds = pendingIds.stream().filter(id -> !auditIds.contains(id)).collect(Collectors.toSet());
        if (!exIds.isEmpty()) {
            Set<Long> rejectIds = new HashSet<>(16);

            QFilter qFilter = new QFilter("id", QCP.in, exIds);
            // Their current statuses are read from eb_approvebill to pick out those in reject
            // status.
            DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", "id,billstatus", qFilter.toArray());

            for (DynamicObject approveBill : approveBills) {
                String billStatus = approveBill.getString("billstatus");
                if (ApproveBillStatus.REJECT.getNumber().equals(billStatus)) {
                    rejectIds.add(approveBill.getLong("id"));
                }
            }
            if (!rejectIds.isEmpty()) {
                auditIds.removeAll(rejectIds);
            }
        }

        // The result is a union in which pending bills are kept whatever their status; pending
        // {1,2} and audited {2,3} give {1,2,3}.
        Set<Long> ids = new HashSet<>(16);
        ids.addAll(pendingIds);
        ids.addAll(auditIds);

        return new QFilter("id", QCP.in, ids);
    }

}
