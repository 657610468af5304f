/*
 * init prepares the condition and the first node of each branch list only. calc computes the
 * condition on the evaluator returned by push(), then computes just the chosen branch on the
 * caller's evaluator, so the other branch is never computed. The return type is predicted from the
 * then-branch, or from the else-branch when the then-branch is missing. Display text and panels
 * list the three parts separated by commas, leaving a part empty when it is missing.
 */
package kd.epm.eb.business.expr.expr;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.examinev2.vo.ExprPanelTypeEnum;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.face.IExpress;

/**
 * IF(condition, a, b): a when the condition holds, else b (the first expression of each branch;
 * a missing branch gives null).
 */
public class ConditionExpr extends AbstractExpr {

    private IExpress condition;
    /**
     * The lists may hold several nodes, but this class reads only the first of each.
     */
    private List<IExpress> lefts = new ArrayList<>(1);
    private List<IExpress> rights = new ArrayList<>(1);

    public IExpress getCondition() {
        return condition;
    }

    public void setCondition(IExpress condition) {
        this.condition = condition;
    }

    public List<IExpress> getLefts() {
        return lefts;
    }

    public void setLefts(List<IExpress> lefts) {
        this.lefts = lefts;
    }

    public List<IExpress> getRights() {
        return rights;
    }

    public void setRights(List<IExpress> rights) {
        this.rights = rights;
    }

    private static IExpress first(List<IExpress> exprs) {
        return exprs == null || exprs.isEmpty() ? null : exprs.get(0);
    }

    @Override
    public void init(Evaluator evaluator) {
        super.init(evaluator);
        if (condition != null) {
            condition.init(evaluator);
        }
        if (first(lefts) != null) {
            first(lefts).init(evaluator);
        }
        if (first(rights) != null) {
            first(rights).init(evaluator);
        }
    }

    @Override
    public Object calc(Evaluator evaluator) {
        // A missing condition counts as not holding, so the else branch is taken.
        Object test = condition == null ? null : condition.calc(evaluator.push());
        // Only Boolean.TRUE selects the then branch; false, null and any non-Boolean result, such
        // as the number 1, select the else branch.
        IExpress branch = Boolean.TRUE.equals(test) ? first(lefts) : first(rights);
        return branch == null ? null : branch.calc(evaluator);
    }

    @Override
    public Type getReturnType() {
        // The type comes from the then-branch even when calc takes the else branch, so it can
        // differ from the type of the value actually returned.
        IExpress branch = first(lefts) != null ? first(lefts) : first(rights);
        return branch == null ? Type.All : branch.getReturnType();
    }

    @Override
    public String getShowString(Evaluator evaluator) {
        return "IF(" + (condition == null ? "" : condition.getShowString(evaluator)) + ","
                + (first(lefts) == null ? "" : first(lefts).getShowString(evaluator)) + ","
                + (first(rights) == null ? "" : first(rights).getShowString(evaluator)) + ")";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment environment) {
        List<ExprPanel> panels = new ArrayList<>(12);
        panels.add(new ExprPanel(ExprPanelTypeEnum.Operator, "IF"));
        panels.add(new ExprPanel(ExprPanelTypeEnum.Bracket, "("));
        if (condition != null) {
            panels.addAll(condition.toPanel(environment));
        }
        // The separating commas are Operator panels, so a missing part still leaves both commas in
        // place.
        panels.add(new ExprPanel(ExprPanelTypeEnum.Operator, ","));
        if (first(lefts) != null) {
            panels.addAll(first(lefts).toPanel(environment));
        }
        panels.add(new ExprPanel(ExprPanelTypeEnum.Operator, ","));
        if (first(rights) != null) {
            panels.addAll(first(rights).toPanel(environment));
        }
        panels.add(new ExprPanel(ExprPanelTypeEnum.Bracket, ")"));
        return panels;
    }
}
