package kd.epm.eb.business.expr.business;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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

/**
 * "Roll up these members": for each dimension, the members whose parents are summed from their
 * leaves within the members of the other dimensions. Computed, it runs the roll-up on the model
 * of the evaluator and gives the number of cells written.
 */
public class AggregateExpr extends AbstractExpr {

    /**
     * Insertion order is kept because the roll-up runs the dimensions in this order, and that
     * order decides which dimensions count as done while a later one is rolled up.
     */
    private final Map<String, Set<String>> members = new LinkedHashMap<>(16);

    /**
     * Adding a dimension again merges into its existing set, and duplicate members collapse. A
     * null set adds nothing, not even the dimension key.
     */
    public void addMembers(String dimNumber, Set<String> dimMembers) {
        if (dimMembers != null) {
            members.computeIfAbsent(dimNumber, k -> new LinkedHashSet<>(16)).addAll(dimMembers);
        }
    }

    public void addMembers(Map<String, Set<String>> dimMembers) {
        if (dimMembers != null) {
            dimMembers.forEach(this::addMembers);
        }
    }

    /**
     * Gives the live map, not a copy, so changes made through it change the roll-up.
     */
    public Map<String, Set<String>> getMembers() {
        return members;
    }

    @Override
    public Object calc(Evaluator evaluator) {
        // Computing this node writes to the cube every time it is computed. The value is the count
        // of cells written, not a cell value.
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
        // Prints with the map's own toString, e.g. "AGG({Account=[A1, A2]})".
        return "AGG(" + members + ")";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment environment) {
        return Collections.singletonList(new ExprPanel(ExprPanelTypeEnum.Operator, getShowString(null)));
    }
}
