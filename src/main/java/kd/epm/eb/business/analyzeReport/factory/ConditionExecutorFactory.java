/*
 * Builds condition executors from stored judge conditions, from conditions embedded in functions,
 * and from lists of condition items that must all hold. Creating an executor and registering the
 * dimension groups it compares are separate steps. selectParams only adds ids to VarParams, and
 * parserAndSelParam calls it when parameters are given.
 */
package kd.epm.eb.business.analyzeReport.factory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.analyzeReport.context.ConditionContext;
import kd.epm.eb.business.analyzeReport.execute.ConditionExecutor;
import kd.epm.eb.business.analyzeReport.execute.IConditionExecutor;
import kd.epm.eb.common.analysereport.pojo.VarParams;
import kd.epm.eb.common.analysereport.pojo.condition.Condition;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;

import org.apache.commons.lang3.StringUtils;

/**
 * 判断条件执行器的创建。判断条件 eb_judgecondition 的条件项以 JSON 存于 condition_tag，
 * 成立、不成立时的显示文本存于 trueresult、falseresult。
 */
public class ConditionExecutorFactory {

    private ConditionExecutorFactory() {
    }

    /**
     * 按判断条件对象创建执行器，并把条件引用的维度组加入参数，使之随后一并解析
     */
    public static IConditionExecutor parserAndSelParam(DynamicObject obj, VarParams varParams) {
        String conditionJson = obj.getString("condition_tag");
        // An empty or missing condition_tag yields an empty JudgeCondition rather than null, so
        // the executor and selectParams always receive an object.
        JudgeCondition judgeCondition = StringUtils.isEmpty(conditionJson) ? new JudgeCondition()
                : JSON.parseObject(conditionJson, JudgeCondition.class);
        ConditionExecutor executor = new ConditionExecutor(judgeCondition);
        executor.setTrueResult(obj.getString("trueresult"));
        executor.setFalseResult(obj.getString("falseresult"));
        // With null varParams the executor is built without registering any referenced dimension
        // groups.
        if (varParams != null) {
            selectParams(varParams, judgeCondition);
        }
        return executor;
    }

    /**
     * 函数中内嵌的判断条件（筛选、排序条件）的执行器
     */
    public static IConditionExecutor getExecutor(JudgeCondition judgeCondition) {
        return new ConditionExecutor(judgeCondition);
    }

    /**
     * 由一组条件项创建执行器：每一项由 parser 转成各自的执行器（转不出的项略过），
     * 全部成立时才成立；没有可用的项时返回 null。
     */
    public static ConditionExecutor getExecutor(List<?> conditions, Function<Object, ? extends ConditionExecutor> parser) {
        if (conditions == null || conditions.isEmpty()) {
            return null;
        }
        List<ConditionExecutor> executors = new ArrayList<>(conditions.size());
        for (Object condition : conditions) {
            ConditionExecutor executor = parser.apply(condition);
            if (executor != null) {
                executors.add(executor);
            }
        }
        if (executors.isEmpty()) {
            return null;
        }
        // A single usable item is returned as it is; two or more are wrapped, so items that parse
        // to A, null and B give an AllConditionExecutor over A and B.
        return executors.size() == 1 ? executors.get(0) : new AllConditionExecutor(executors);
    }

    /**
     * 各项执行器全部成立时成立
     */
    private static final class AllConditionExecutor extends ConditionExecutor {

        private final List<ConditionExecutor> executors;

        AllConditionExecutor(List<ConditionExecutor> executors) {
            super(null);
            this.executors = executors;
        }

        @Override
        public boolean getBoolean(ConditionContext context) {
            // Evaluation stops at the first executor that fails, so later ones are not evaluated.
            // An empty list would count as true, but getExecutor only builds this class with two
            // or more executors.
            for (ConditionExecutor executor : executors) {
                if (!executor.getBoolean(context)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * 把判断条件引用的维度组加入参数
     */
    public static void selectParams(VarParams varParams, JudgeCondition judgeCondition) {
        if (judgeCondition == null || judgeCondition.getConditionList() == null) {
            return;
        }
        // Both sides of each item are registered; a null side is skipped.
        for (Condition condition : judgeCondition.getConditionList()) {
            if (condition.getLeftVal() != null) {
                varParams.getDimMemberGroupIds().add(condition.getLeftVal());
            }
            if (condition.getRightVal() != null) {
                varParams.getDimMemberGroupIds().add(condition.getRightVal());
            }
        }
    }
}
