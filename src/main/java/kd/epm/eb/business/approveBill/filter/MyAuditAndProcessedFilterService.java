/*
 * Shows only bills where the current user recorded an approve or reject decision in workflow
 * history.
 */
package kd.epm.eb.business.approveBill.filter;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 *
 * @Description: 指定我审核的和我已处理对应的过滤类
 */
public class MyAuditAndProcessedFilterService extends AbstractApproveBillFilterService {

    @Override
    public QFilter getQFilter(Long modelId, List<String> billIds) {
        Set<Long> aIds = this.getBillIdsForMyAudit(billIds);
        return new QFilter("id", QCP.in, aIds);
    }

}
