/*
 * Shows bills the current user submitted that are also pending for them, locally or as a workflow
 * approver.
 */
package kd.epm.eb.business.approveBill.filter;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 *
 * @Description: 指定我提交的和待办对应的过滤类
 */
public class MySubmitAndPendingFilterService extends AbstractApproveBillFilterService {

    @Override
    public QFilter getQFilter(Long modelId, List<String> billIds) {
        // 我已提交的单据
        Set<Long> ids = this.getBillIdsForMySubmit(billIds);
        Set<Long> wIds = this.getBillIdsForMyPending(modelId, billIds);
        // The intersection is kept; submitted {1,2,3} and pending {2,4} give {2}.
        ids.retainAll(wIds);

        return new QFilter("id", QCP.in, ids);
    }

}
