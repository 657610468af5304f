/*
 * One comparison in a condition: two Long operands, an operator string between them, and a logic
 * string attached to it. Both strings are free text here, and no set of allowed values is checked.
 */
package kd.epm.eb.common.analysereport.pojo.condition;

public class Condition {
    private Long leftVal;
    private Long rightVal;
    private String operator;
    private String logic;

    public Long getLeftVal() {
        return leftVal;
    }

    public void setLeftVal(Long leftVal) {
        this.leftVal = leftVal;
    }

    public Long getRightVal() {
        return rightVal;
    }

    public void setRightVal(Long rightVal) {
        this.rightVal = rightVal;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
