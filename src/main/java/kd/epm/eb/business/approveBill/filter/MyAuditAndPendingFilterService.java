/*
 * Shows bills pending for the current user, leaving out any whose bill status is reject.
 */
package kd.epm.eb.business.approveBill.filter;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;

/**
 *
 * @Description: 指定我审核的和待办对应的过滤类实现
 */
public class MyAuditAndPendingFilterService extends AbstractApproveBillFilterService {

    @Override
    public QFilter getQFilter(Long modelId, List<String> billIds) {
        Set<Long> pendingIds = this.getBillIdsForMyPending(modelId, billIds);
        QFilter qFilter = new QFilter("id", QCP.in, pendingIds);
        // The status check is added to the returned filter, so it is applied by whatever query
        // uses that filter, with no extra lookup here.
        qFilter.and(new QFilter("billstatus", QCP.not_equals, ApproveBillStatus.REJECT.getNumber()));

        return qFilter;
    }

}
