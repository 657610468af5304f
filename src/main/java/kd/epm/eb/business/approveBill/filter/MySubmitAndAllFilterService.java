/*
 * Shows every bill the current user submitted, either through workflow or as a local submit-status
 * bill they created.
 */
package kd.epm.eb.business.approveBill.filter;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 *
 * @Description: 指定我提交的和全部审批对应的过滤类
 */
public class MySubmitAndAllFilterService extends AbstractApproveBillFilterService {

    @Override
    public QFilter getQFilter(Long modelId, List<String> billIds) {
        Set<Long> ids = this.getBillIdsForMySubmit(billIds);

        return new QFilter("id", QCP.in, ids);
    }

}
