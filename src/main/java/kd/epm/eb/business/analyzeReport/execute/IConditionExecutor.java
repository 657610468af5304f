package kd.epm.eb.business.analyzeReport.execute;

import kd.epm.eb.business.analyzeReport.context.ConditionContext;
import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.common.analysereport.pojo.condition.ConditionResult;

/**
 * 判断条件执行器
 */
public interface IConditionExecutor {

    /**
     * 登记条件引用的维度组的取数
     */
    void select(DatasetSelContext selContext);

    /**
     * 条件是否成立
     */
    boolean getBoolean(ConditionContext context);

    /**
     * 条件的显示结果：成立、不成立时各自的文本；执行出错时 succeed 为 false
     */
    ConditionResult getResult(ConditionContext context);
}
