package kd.epm.eb.common.dataintegration;

public class ExecuteSchemeNodeType {
    private String val;

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }

}
