package kd.epm.eb.common.analysereport.pojo.condition;

public class Condition {
    private String leftVal;
    private String rightVal;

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

}
