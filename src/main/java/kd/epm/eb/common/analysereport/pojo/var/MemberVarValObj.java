/*
 * Holds one variable value choice: the variable's id and number, the id of the chosen value and a
 * view id, all boxed and so null until set.
 */
package kd.epm.eb.common.analysereport.pojo.var;

public class MemberVarValObj {
    private Long varId;
    private String varNum;
    private Long varValId;
    private Long viewId;

    public MemberVarValObj() {
    }

    /**
     * Arguments follow field order: variable id, variable number, value id, view id. Three of
     * these are Long, so swapping them still compiles.
     */
    public MemberVarValObj(Long varId, String varNum, Long varValId, Long viewId) {
        this.varId = varId;
        this.varNum = varNum;
        this.varValId = varValId;
        this.viewId = viewId;
    }

    public Long getVarId() {
        return varId;
    }

    public void setVarId(Long varId) {
        this.varId = varId;
    }

    public String getVarNum() {
        return varNum;
    }

    public void setVarNum(String varNum) {
        this.varNum = varNum;
    }

    public Long getVarValId() {
        return varValId;
    }

    public void setVarValId(Long varValId) {
        this.varValId = varValId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

}
