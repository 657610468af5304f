/*
 * Evaluates a judge condition during report variable execution. select walks each condition's left
 * and right group ids so the referenced dimension group executors can register the data they need.
 * getBoolean builds one DimGroupExecContext from the condition context, evaluates each group to a
 * number, compares the pairs, and folds the results left to right. getResult maps the outcome to
 * the true or false text, and turns a runtime failure into an unsuccessful result carrying the
 * message.
 */
package kd.epm.eb.business.analyzeReport.execute;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analyzeReport.context.ConditionContext;
import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.business.analyzeReport.context.DimGroupExecContext;
import kd.epm.eb.common.analysereport.pojo.condition.Condition;
import kd.epm.eb.common.analysereport.pojo.condition.ConditionResult;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupResult;

/**
 * 判断条件：每一项比较两个维度组（leftVal、rightVal 为维度组 id）的计算值，比较符为
 * &gt; &gt;= &lt; &lt;= = != ；各项按各自的逻辑连接符（and/or，第一项的忽略）从左到右合并。
 * 没有任何条件项时视为成立。显示结果为成立、不成立时各自的文本。
 */
public class ConditionExecutor implements IConditionExecutor {

    private static final Log log = LogFactory.getLog(ConditionExecutor.class);

    private final JudgeCondition judgeCondition;

    /**
     * Empty by default and never null, since the setter maps null to an empty string.
     */
    private String trueResult = "";

    private String falseResult = "";

    public ConditionExecutor(JudgeCondition judgeCondition) {
        this.judgeCondition = judgeCondition;
    }

    public JudgeCondition getJudgeCondition() {
        return judgeCondition;
    }

    public String getTrueResult() {
        return trueResult;
    }

    public void setTrueResult(String trueResult) {
        this.trueResult = trueResult == null ? "" : trueResult;
    }

    public String getFalseResult() {
        return falseResult;
    }

    public void setFalseResult(String falseResult) {
        this.falseResult = falseResult == null ? "" : falseResult;
    }

    private List<Condition> conditions() {
        if (judgeCondition == null || judgeCondition.getConditionList() == null) {
            // A missing judge condition or condition list counts as no conditions, which
            // getBoolean reads as true.
            return new ArrayList<>(0);
        }
        return judgeCondition.getConditionList();
    }

    @Override
    public void select(DatasetSelContext selContext) {
        for (Condition condition : conditions()) {
            selectGroup(condition.getLeftVal(), selContext);
            selectGroup(condition.getRightVal(), selContext);
        }
    }

    private void selectGroup(Long groupId, DatasetSelContext selContext) {
        if (groupId == null) {
            return;
        }
        // A group id with no executor in the map is skipped silently.
        IDimGroupExecutor executor = selContext.getDimGroupExecutorMap().get(groupId);
        if (executor != null) {
            executor.select(selContext);
        }
    }

    @Override
    public boolean getBoolean(ConditionContext context) {
        // One group context is shared by every group evaluated in this call.
        DimGroupExecContext groupContext = new DimGroupExecContext();
        groupContext.setOlapData(context.getOlapData());
        groupContext.setPageDimMembers(context.getPageDimMembers());
        groupContext.setFunctionDimMembs(context.getFunctionDimMembers());
        groupContext.setMemberGroupMap(context.getMemberGroupMap());
        // The model id is copied only when both the cache helper and its model object exist.
        if (context.getModelCacheHelper() != null && context.getModelCacheHelper().getModelobj() != null) {
            groupContext.setModelId(context.getModelCacheHelper().getModelobj().getId());
        }
        Boolean result = null;
        for (Condition condition : conditions()) {
            boolean item = compare(groupValue(condition.getLeftVal(), context, groupContext), condition.getOperator(),
                    groupValue(condition.getRightVal(), context, groupContext));
            // There is no precedence; items combine strictly left to right. For example, true,
            // then or false, then and false gives (true or false) and false, which is false.
            if (result == null) {
                result = item;
            } else if ("or".equalsIgnoreCase(condition.getLogic())) {
                result = result || item;
            } else {
                result = result && item;
            }
        }
        // An empty condition list leaves result null, and the method returns true.
        return result == null || result;
    }

    @Override
    public ConditionResult getResult(ConditionContext context) {
        ConditionResult result = new ConditionResult();
        try {
            result.setResult(getBoolean(context) ? trueResult : falseResult);
            result.setSucceed(true);
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
            result.setSucceed(false);
            result.setResult(e.getMessage());
        }
        return result;
    }

    private BigDecimal groupValue(Long groupId, ConditionContext context, DimGroupExecContext groupContext) {
        // A missing id, map or executor, or a group that yields no value, counts as zero, so a
        // condition on an absent group compares against 0.
        if (groupId == null || context.getMemberGroupMap() == null) {
            return BigDecimal.ZERO;
        }
        IDimGroupExecutor executor = context.getMemberGroupMap().get(groupId);
        if (executor == null) {
            return BigDecimal.ZERO;
        }
        DimGroupResult groupResult = executor.execute(groupContext);
        return groupResult == null || groupResult.getToCalculateResult() == null ? BigDecimal.ZERO
                : groupResult.getToCalculateResult();
    }

    private boolean compare(BigDecimal left, String operator, BigDecimal right) {
        int cmp = left.compareTo(right);
        // A null or unrecognised operator means equals, and <> is accepted as not-equals.
        // compareTo ignores scale, so 2.0 and 2.00 compare equal.
        String op = operator == null ? "=" : operator.trim();
        switch (op) {
            case ">":
                return cmp > 0;
            case ">=":
                return cmp >= 0;
            case "<":
                return cmp < 0;
            case "<=":
                return cmp <= 0;
            case "!=":
            case "<>":
                return cmp != 0;
            default:
                return cmp == 0;
        }
    }
}
