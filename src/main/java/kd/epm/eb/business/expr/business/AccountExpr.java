/*
 * Expression node holding formulas and the members to compute them for. calc hands the whole node
 * to ScriptCommand on an OLAP connection for the evaluator's model, while getShowString and
 * toPanel render the formulas as text.
 */
package kd.epm.eb.business.expr.business;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.examinev2.vo.ExprPanelTypeEnum;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.command.ScriptCommand;
import kd.epm.eb.business.expr.expr.AbstractExpr;
import kd.epm.eb.common.dao.formula.service.FelExpress;

/**
 * "Compute these account formulas for these members": the formulas of a report template, in
 * execution order, and the members they are computed for. Computed, it runs them on the model of
 * the evaluator and gives the number of cells written.
 */
public class AccountExpr extends AbstractExpr {

    private final Map<String, Set<String>> members = new LinkedHashMap<>(16);
    private LinkedList<FelExpress> formulas = new LinkedList<>();

    /**
     * Merges by union per dimension, keeping first-seen order; a null map adds nothing, while a
     * null member set for a dimension makes addAll throw.
     */
    public void addMembers(Map<String, Set<String>> dimMembers) {
        if (dimMembers != null) {
            dimMembers.forEach((dim, numbers) -> members.computeIfAbsent(dim, k -> new LinkedHashSet<>(16)).addAll(numbers));
        }
    }

    public Map<String, Set<String>> getMembers() {
        return members;
    }

    public LinkedList<FelExpress> getFormulas() {
        return formulas;
    }

    public void setFormulas(LinkedList<FelExpress> formulas) {
        this.formulas = formulas;
    }

    @Override
    public Object calc(Evaluator evaluator) {
        // Needs the evaluator's model cache: the model id goes to execute and the model number
        // picks the OLAP connection.
        Long modelId = evaluator.getModelCache().getModelobj().getId();
        return ScriptCommand.getIntance(ScriptCommand.getOlapConnection(evaluator.getModelCache().getModelobj().getNumber()))
                .execute(modelId, this);
    }

    @Override
    public Type getReturnType() {
        return Type.Number;
    }

    @Override
    public String getShowString(Evaluator evaluator) {
        // Joins the formulas as left=expression with ';', e.g. A=B+C;D=E; no formulas gives an
        // empty string, and the evaluator is not read.
        StringBuilder sb = new StringBuilder();
        for (FelExpress formula : formulas) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(formula.getExpressLeft()).append('=').append(formula.getExpression());
        }
        return sb.toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment environment) {
        // Passes null, which getShowString never reads, so the whole formula list becomes one
        // Operator piece whatever the environment.
        return Collections.singletonList(new ExprPanel(ExprPanelTypeEnum.Operator, getShowString(null)));
    }
}
