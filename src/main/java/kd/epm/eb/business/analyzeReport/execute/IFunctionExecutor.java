package kd.epm.eb.business.analyzeReport.execute;

import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.business.analyzeReport.context.FunctionExecContext;
import kd.epm.eb.business.analyzeReport.context.VarParseContext;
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
     * 没有数据时的结果（只有表头）
     */
    FunctionResult executeNoData(FunctionExecContext execContext);

    /**
     * 执行函数
     */
    FunctionResult execute(FunctionExecContext execContext);
}
