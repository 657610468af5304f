/*
 * Defines the two phases of a custom function. selectParam and select register which dimension
 * groups and conditions must be read, and execute or executeNoData then build the result. The
 * default select overloads resolve a condition item's left and right dimension-group ids to
 * executors in the selection context's map, and each executor registers its own reads.
 */
package kd.epm.eb.business.analyzeReport.execute;

import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.business.analyzeReport.context.FunctionExecContext;
import kd.epm.eb.business.analyzeReport.context.VarParseContext;
import kd.epm.eb.common.analysereport.pojo.condition.Condition;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionResult;

/**
 * 自定义函数执行器
 */
public interface IFunctionExecutor {

    /**
     * 登记函数引用的维度组、条件，并把函数筛选出的成员并入取数范围
     */
    void selectParam(VarParseContext parseContext, DatasetSelContext selContext);

    /**
     * 登记函数引用的维度组、条件的取数
     */
    void select(DatasetSelContext selContext);

    /**
     * 登记一个条件项两侧维度组（leftVal、rightVal 为维度组 id）的取数
     */
    default void select(Condition condition, DatasetSelContext selContext) {
        // A null condition or a null id registers nothing.
        if (condition == null) {
            return;
        }
        select(condition.getLeftVal(), selContext);
        select(condition.getRightVal(), selContext);
    }

    /**
     * 登记一个维度组的取数；未登记执行器的维度组跳过
     */
    default void select(Long dimGroupId, DatasetSelContext selContext) {
        if (dimGroupId == null) {
            return;
        }
        IDimGroupExecutor executor = selContext.getDimGroupExecutorMap().get(dimGroupId);
        if (executor != null) {
            executor.select(selContext);
        }
    }

    /**
     * 没有数据时的结果（只有表头）
     */
    FunctionResult executeNoData(FunctionExecContext execContext);

    /**
     * 执行函数
     */
    FunctionResult execute(FunctionExecContext execContext);
}
