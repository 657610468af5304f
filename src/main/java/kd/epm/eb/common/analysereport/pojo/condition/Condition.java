package kd.epm.eb.common.analysereport.pojo.condition;

public class Condition {
    private String leftVal;
    private String rightVal;
    private String operator;
    private String logic;

    public String getLeftVal() {
        return leftVal;
    }

    public void setLeftVal(String leftVal) {
        this.leftVal = leftVal;
    }

    public String getRightVal() {
        return rightVal;
    }

    public void setRightVal(String rightVal) {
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
