/*
 * Evaluates a parsed formula for a dimension group. select forwards data-range collection to each
 * referenced group executor except this one. execute evaluates the node chain and wraps the value
 * with the group's format, flagging a unit when the format's unit exceeds 1. evalChain collects
 * values and operators along nextNode links. evalNode resolves numbers, referenced groups,
 * bracketed sub-chains and functions, and evalFunction applies ABS, ROUND, MAX or MIN to the
 * values of argument chains. A null value anywhere in a chain makes the whole chain null.
 */
package kd.epm.eb.business.analyzeReport.execute;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.business.analyzeReport.context.DimGroupExecContext;
import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;
import kd.epm.eb.common.analysereport.constants.LogicOperationEnum;
import kd.epm.eb.common.analysereport.pojo.formula.CalculateFormulaNode;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupDataFormat;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupFormulaNode;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupResult;
import kd.epm.eb.common.analysereport.pojo.formula.FormulaNode;
import kd.epm.eb.common.analysereport.pojo.formula.FunFormulaNode;
import kd.epm.eb.common.analysereport.pojo.formula.NumberFormulaNode;

/**
 * 公式维度组：按 AnalyseReportUtil.parseToFormulaNode 解析出的节点链计算。节点的 logicOperation 是它与 nextNode
 * 之间的运算符；括号与乘除组成 CalculateFormulaNode（其值为 innerNode 链的值）；函数节点的每个参数是一条节点链。
 * 一条链按先乘除后加减计算。引用的维度组取其计算值，没有值按 0 计；除数为 0 时结果为空。
 */
public class DimGroupFormulaExecutor implements IDimGroupExecutor {

    /**
     * Decimal places kept by each division, rounded half up.
     */
    private static final int SCALE = 10;

    private String formulaName;

    private FormulaNode formulaNode;

    private List<Long> refDimGroupIds = new ArrayList<>(0);

    private DimGroupDataFormat dimGroupDataFormat;

    @Override
    public void select(DatasetSelContext selContext) {
        for (Long refId : refDimGroupIds) {
            IDimGroupExecutor executor = selContext.getDimGroupExecutorMap().get(refId);
            // Skipping itself stops a formula that lists its own id from recursing into itself
            // here.
            if (executor != null && executor != this) {
                executor.select(selContext);
            }
        }
    }

    @Override
    public DimGroupResult execute(DimGroupExecContext context) {
        BigDecimal value = evalChain(formulaNode, context);
        boolean hasUnit = dimGroupDataFormat != null && dimGroupDataFormat.getUnit() > 1;
        return new DimGroupResult(value, hasUnit, DimGroupTypeEnum.FORMULA, dimGroupDataFormat);
    }

    /**
     * 计算从 node 开始的一条链：先算各节点的值，再按先乘除后加减合并
     */
    private BigDecimal evalChain(FormulaNode node, DimGroupExecContext context) {
        if (node == null) {
            return null;
        }
        List<BigDecimal> values = new ArrayList<>(8);
        List<LogicOperationEnum> ops = new ArrayList<>(8);
        FormulaNode current = node;
        while (current != null) {
            values.add(evalNode(current, context));
            LogicOperationEnum op = current.getLogicOperation();
            // The chain stops at the last node, at a missing operator, or at an operator that
            // isCalculateOperation rejects. Any nodes after that point are ignored.
            if (current.getNextNode() == null || op == null || !LogicOperationEnum.isCalculateOperation(op)) {
                break;
            }
            ops.add(op);
            current = current.getNextNode();
        }
        // multiplication and division first
        List<BigDecimal> terms = new ArrayList<>(values.size());
        List<LogicOperationEnum> addOps = new ArrayList<>(ops.size());
        // For example, 2 + 3 * 4 - 6 / 2: the first pass folds 3 * 4 into 12 and 6 / 2 into 3,
        // leaving terms 2, 12 and 3 with operators + and -. The second pass gives 2 + 12 - 3 = 11.
        BigDecimal term = values.get(0);
        for (int i = 0; i < ops.size(); i++) {
            LogicOperationEnum op = ops.get(i);
            BigDecimal next = values.get(i + 1);
            if (op == LogicOperationEnum.MULTIPLY) {
                term = term == null || next == null ? null : term.multiply(next);
            } else if (op == LogicOperationEnum.DIVIDE) {
                // A zero or missing divisor makes the term null, which then makes the whole chain
                // null.
                term = term == null || next == null || next.signum() == 0 ? null : term.divide(next, SCALE, RoundingMode.HALF_UP);
            } else {
                terms.add(term);
                addOps.add(op);
                term = next;
            }
        }
        terms.add(term);
        BigDecimal result = terms.get(0);
        for (int i = 0; i < addOps.size(); i++) {
            BigDecimal next = terms.get(i + 1);
            if (result == null || next == null) {
                return null;
            }
            result = addOps.get(i) == LogicOperationEnum.SUBTRACT ? result.subtract(next) : result.add(next);
        }
        return result;
    }

    private BigDecimal evalNode(FormulaNode node, DimGroupExecContext context) {
        if (node instanceof NumberFormulaNode) {
            return ((NumberFormulaNode) node).getNumericalValue();
        }
        if (node instanceof DimGroupFormulaNode) {
            long groupId = ((DimGroupFormulaNode) node).getDimCombinationId();
            IDimGroupExecutor executor = context.getMemberGroupMap() == null ? null : context.getMemberGroupMap().get(groupId);
            // A missing group, or a reference to this executor itself, counts as 0 rather than
            // recursing.
            if (executor == null || executor == this) {
                return BigDecimal.ZERO;
            }
            DimGroupResult result = executor.execute(context);
            // A referenced group with no computed value also counts as 0, unlike a null value
            // inside the chain.
            return result == null || result.getToCalculateResult() == null ? BigDecimal.ZERO : result.getToCalculateResult();
        }
        if (node instanceof CalculateFormulaNode) {
            return evalChain(((CalculateFormulaNode) node).getInnerNode(), context);
        }
        if (node instanceof FunFormulaNode) {
            return evalFunction((FunFormulaNode) node, context);
        }
        // An unrecognised node type yields null, which makes the chain null.
        return null;
    }

    private BigDecimal evalFunction(FunFormulaNode node, DimGroupExecContext context) {
        List<FormulaNode> argNodes = node.getFunArgs() == null ? Collections.emptyList() : node.getFunArgs();
        List<BigDecimal> args = new ArrayList<>(argNodes.size());
        for (FormulaNode argNode : argNodes) {
            args.add(evalChain(argNode, context));
        }
        // No operation, no arguments, or a null first argument gives null.
        if (node.getFunOperation() == null || args.isEmpty() || args.get(0) == null) {
            return null;
        }
        BigDecimal first = args.get(0);
        BigDecimal second = args.size() > 1 ? args.get(1) : null;
        switch (node.getFunOperation()) {
            case ABS:
                return first.abs();
            case ROUND:
                // ROUND takes the second argument, truncated to an int, as the number of decimals,
                // or 0 if it is absent. For example, ROUND(2.345, 2) gives 2.35 with half-up
                // rounding.
                return first.setScale(second == null ? 0 : second.intValue(), RoundingMode.HALF_UP);
            case MAX:
                // With one argument, MAX and MIN return it unchanged. Arguments beyond the second
                // are ignored.
                return second == null ? first : first.max(second);
            case MIN:
                return second == null ? first : first.min(second);
            default:
                return null;
        }
    }

    public String getFormulaName() {
        return formulaName;
    }

    public void setFormulaName(String formulaName) {
        this.formulaName = formulaName;
    }

    public FormulaNode getFormulaNode() {
        return formulaNode;
    }

    public void setFormulaNode(FormulaNode formulaNode) {
        this.formulaNode = formulaNode;
    }

    public List<Long> getRefDimGroupIds() {
        return refDimGroupIds;
    }

    public void setRefDimGroupIds(List<Long> refDimGroupIds) {
        this.refDimGroupIds = refDimGroupIds == null ? new ArrayList<>(0) : refDimGroupIds;
    }

    public DimGroupDataFormat getDimGroupDataFormat() {
        return dimGroupDataFormat;
    }

    public void setDimGroupDataFormat(DimGroupDataFormat dimGroupDataFormat) {
        this.dimGroupDataFormat = dimGroupDataFormat;
    }
}
