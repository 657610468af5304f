/*
 * Shows bills created by the current user plus any bill they submitted, have pending, or approved
 * or rejected.
 */
package kd.epm.eb.business.approveBill.filter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.UserUtils;

/**
 *
 * @Description: 指定全部和全部审批的过滤器实现类
 */
public class UnlimitedAndAllFilterService extends AbstractApproveBillFilterService {

    @Override
    public QFilter getQFilter(Long modelId, List<String> billIds) {
        QFilter qFilter = new QFilter("createrid.id", QCP.equals, UserUtils.getUserId());
        // 我已提交的单据
        Set<Long> submitIds = this.getBillIdsForMySubmit(billIds);
        // 我待办单据
        Set<Long> pendingIds = getBillIdsForMyPending(modelId, billIds);
        // 我已审批的单据
        Set<Long> auditIds = this.getBillIdsForMyAudit(billIds);
        Set<Long> ids = new HashSet<>(16);
        ids.addAll(submitIds);
        ids.addAll(pendingIds);
        ids.addAll(auditIds);

        // The creator condition is or-ed with the id set, so a bill the user created appears even
        // when none of the three lookups returns it.
        return qFilter.or(new QFilter("id", QCP.in, ids));
    }

}
