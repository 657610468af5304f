/*
 * Base of the nodes a formula is parsed into. The nodes form a singly linked chain through
 * nextNode, and a null nextNode ends it. Each node holds a logic operation and a flag for whether
 * a right parenthesis follows it.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

import kd.epm.eb.common.analysereport.constants.LogicOperationEnum;

public class FormulaNode {
    private LogicOperationEnum logicOperation;
    private FormulaNode nextNode;
    private boolean hasRightParentheses;

    public LogicOperationEnum getLogicOperation() {
        return logicOperation;
    }

    public void setLogicOperation(LogicOperationEnum logicOperation) {
        this.logicOperation = logicOperation;
    }

    public FormulaNode getNextNode() {
        return nextNode;
    }

    public void setNextNode(FormulaNode nextNode) {
        this.nextNode = nextNode;
    }

    public boolean isHasRightParentheses() {
        return hasRightParentheses;
    }

    public void setHasRightParentheses(boolean hasRightParentheses) {
        this.hasRightParentheses = hasRightParentheses;
    }

}
