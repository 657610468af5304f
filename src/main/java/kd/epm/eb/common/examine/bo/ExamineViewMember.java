/*
 * Holds a member number and a view number as two plain string properties, both null until set.
 */
package kd.epm.eb.common.examine.bo;

public class ExamineViewMember {
    private String memberNum;
    private String viewNum;

    public String getMemberNum() {
        return memberNum;
    }

    public void setMemberNum(String memberNum) {
        this.memberNum = memberNum;
    }

    public String getViewNum() {
        return viewNum;
    }

    public void setViewNum(String viewNum) {
        this.viewNum = viewNum;
    }

}
