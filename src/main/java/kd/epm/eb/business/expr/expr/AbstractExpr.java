package kd.epm.eb.business.expr.expr;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.examinev2.vo.ExprPanelTypeEnum;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.face.IExpress;

/**
 * What all formula nodes share: whether the node is the top of its formula, and the panels of
 * child nodes (wrapped in brackets when the child is a nested operation).
 */
public abstract class AbstractExpr implements IExpress {

    /**
     * Defaults to false and is changed only by setTop.
     */
    private boolean top;
    /** Number of the rule the node was prepared for, used in error messages. */
    private String ruleNumber;

    @Override
    public void setTop(boolean top) {
        this.top = top;
    }

    @Override
    public boolean isTop() {
        return top;
    }

    /**
     * Remembers the rule being computed; nodes with children also prepare them.
     */
    @Override
    public void init(Evaluator evaluator) {
        // A null evaluator clears the rule number, so error messages then carry no rule.
        this.ruleNumber = evaluator == null ? null : evaluator.getNumber();
    }

    public String getRuleNumber() {
        return ruleNumber;
    }

    protected static List<ExprPanel> childPanels(IExpress child, PanelEnvironment environment) {
        List<ExprPanel> panels = new ArrayList<>(8);
        if (child == null) {
            return panels;
        }
        // Only binary operations are bracketed, so "a-(b+c)" keeps its grouping while calls and
        // members print as they are.
        boolean bracket = child instanceof BinaryExpr;
        if (bracket) {
            panels.add(new ExprPanel(ExprPanelTypeEnum.Bracket, "("));
        }
        panels.addAll(child.toPanel(environment));
        if (bracket) {
            panels.add(new ExprPanel(ExprPanelTypeEnum.Bracket, ")"));
        }
        return panels;
    }

    protected static String childShow(IExpress child, Evaluator evaluator) {
        if (child == null) {
            // A missing child prints as nothing, e.g. "a+" for a null right operand.
            return "";
        }
        String show = child.getShowString(evaluator);
        return child instanceof BinaryExpr ? "(" + show + ")" : show;
    }

    @Override
    public String toString() {
        // Passes a null evaluator, so every getShowString must accept null.
        return getShowString(null);
    }
}
