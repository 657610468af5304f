/*
 * One member of a range, given only by its member number.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

public class MemberInfo {
    private String membNum;

    public String getMembNum() {
        return membNum;
    }

    public void setMembNum(String membNum) {
        this.membNum = membNum;
    }

}
