package kd.epm.eb.business.analyzeReport.execute;

import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.business.analyzeReport.context.DimGroupExecContext;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupResult;

/**
 * 维度组（指标）执行器
 */
public interface IDimGroupExecutor {

    /**
     * 登记取数需要的函数入参维度、界面参数维度
     */
    void select(DatasetSelContext selContext);

    /**
     * 按取到的数据计算维度组的值
     */
    DimGroupResult execute(DimGroupExecContext context);
}
