/*
 * The outcome of checking a formula: the parsed chain of nodes, the ids of the dimension
 * combinations it refers to, and a success flag that is false until set. The ids are kept in a
 * plain list, so the same id can appear more than once.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

import java.util.ArrayList;
import java.util.List;

public class FormulaCheckResult {
    private FormulaNode formulaNode;
    /** the indicator groups (dimension combinations) the formula refers to, collected while it is parsed */
    private List<Long> relateDimGroups = new ArrayList<>();
    private boolean success;

    public FormulaNode getFormulaNode() {
        return formulaNode;
    }

    public void setFormulaNode(FormulaNode formulaNode) {
        this.formulaNode = formulaNode;
    }

    public List<Long> getRelateDimGroups() {
        return relateDimGroups;
    }

    public void setRelateDimGroups(List<Long> relateDimGroups) {
        this.relateDimGroups = relateDimGroups;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

}
