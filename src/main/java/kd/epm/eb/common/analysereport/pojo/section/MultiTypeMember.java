/*
 * A dimension member that can be given by id or by number, tagged with a member type and the view
 * it is read in. RptSection fills it from JSON, so any field missing from that JSON stays null.
 */
package kd.epm.eb.common.analysereport.pojo.section;

import kd.epm.eb.common.analysereport.constants.DimMemberTypeEnum;

public class MultiTypeMember {
    private Long memberId;
    private String memberNumber;
    private DimMemberTypeEnum type;
    private Long viewId;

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

    public DimMemberTypeEnum getType() {
        return type;
    }

    public void setType(DimMemberTypeEnum type) {
        this.type = type;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

}
