package kd.epm.eb.business.approveBill.filter;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 *
 * @Description: 审批单过滤器服务接口类
 */
public interface ApproveBillFilterService {

    /**
     * 获取过滤条件
     *
     * @param modelId         模型id
     * @param originalBillIds 原单据集合
     * @return 过滤条件
     */
    QFilter getQFilter(Long modelId, List<String> originalBillIds);
}
