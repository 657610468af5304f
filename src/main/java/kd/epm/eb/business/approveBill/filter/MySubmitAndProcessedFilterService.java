/*
 * Builds the submitted-by-me id filter, combining the current user's local submit-status bills
 * with their workflow submit records.
 */
package kd.epm.eb.business.approveBill.filter;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 *
 * @Description: 指定我提交的和我已处理对应的过滤类
 */
public class MySubmitAndProcessedFilterService extends AbstractApproveBillFilterService {

    @Override
    public QFilter getQFilter(Long modelId, List<String> billIds) {
        Set<Long> ids = this.getBillIdsForMySubmit(billIds);

        return new QFilter("id", QCP.in, ids);
    }

}
