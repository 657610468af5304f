/*
 * Holds a dimension member together with the view it is read in. The member is named either by its
 * id or by its number, and each of the two filling constructors sets only one of them and leaves
 * the other null.
 */
package kd.epm.eb.common.analysereport.pojo;

public class MemberView {
    private Long memberId;
    private String memberNumber;
    private Long viewId;

    public MemberView() {
    }

    public MemberView(Long memberId, Long viewId) {
        this.memberId = memberId;
        this.viewId = viewId;
    }

    public MemberView(String memberNumber, Long viewId) {
        this.memberNumber = memberNumber;
        this.viewId = viewId;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

}
