/*
 * A formula node that wraps a sub-formula in innerNode and records whether a left parenthesis
 * opens it; a closing one is flagged through FormulaNode's hasRightParentheses.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

public class CalculateFormulaNode extends FormulaNode {
    private FormulaNode innerNode;
    private boolean hasLeftParentheses;

    public FormulaNode getInnerNode() {
        return innerNode;
    }

    public void setInnerNode(FormulaNode innerNode) {
        this.innerNode = innerNode;
    }

    public boolean isHasLeftParentheses() {
        return hasLeftParentheses;
    }

    public void setHasLeftParentheses(boolean hasLeftParentheses) {
        this.hasLeftParentheses = hasLeftParentheses;
    }

}
