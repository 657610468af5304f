/*
 * Shows local submit-status bills the current user created, plus bills whose workflow history
 * holds the user's submit, approve or reject record.
 */
package kd.epm.eb.business.approveBill.filter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 *
 * @Description: 指定全部和我已处理对应的过滤类
 */
public class UnlimitedAndProcessedFilterService extends AbstractApproveBillFilterService {

    @Override
    public QFilter getQFilter(Long modelId, List<String> billIds) {
        Set<Long> localIds = this.getBillIdsForLocalSubmit(billIds);
        Set<Long> processedIds = this.getBillIdsForMyProcessed(billIds);

        Set<Long> ids = new HashSet<>(16);
        ids.addAll(localIds);
        ids.addAll(processedIds);
        // A bill found by both lookups appears once in the id set.
        return new QFilter("id", QCP.in, ids);
    }

}
