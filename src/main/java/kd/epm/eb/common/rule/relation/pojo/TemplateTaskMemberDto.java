/*
 * Pairs a member number with a view id. The no-argument constructor leaves both null.
 */
package kd.epm.eb.common.rule.relation.pojo;

public class TemplateTaskMemberDto {
    private String memberNumber;
    private Long viewId;

    public TemplateTaskMemberDto() {
    }

    /**
     * Takes the view id first and the member number second, the reverse of the field order.
     */
    public TemplateTaskMemberDto(Long viewId, String memberNumber) {
        this.viewId = viewId;
        this.memberNumber = memberNumber;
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
