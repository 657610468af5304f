/*
 * Shows bills pending for the current user, from local submit-status bills in readable orgs and
 * from workflow approver lists.
 */
package kd.epm.eb.business.approveBill.filter;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 *
 * @Description: 指定全部和待办的过滤器实现类
 *
 */
public class UnlimitedAndPendingFilterService extends AbstractApproveBillFilterService {

    @Override
    public QFilter getQFilter(Long modelId, List<String> billIds) {
        Set<Long> pendingIds = this.getBillIdsForMyPending(modelId, billIds);
        return new QFilter("id", QCP.in, pendingIds);
    }

}
