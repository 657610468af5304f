/*
 * Links one member id to one custom property value id; both are Long and stay null until set.
 */
package kd.epm.eb.common.entity.property;

public class CustomPropRelation {
    private Long memberId;
    private Long propValueId;

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public Long getPropValueId() {
        return propValueId;
    }

    public void setPropValueId(Long propValueId) {
        this.propValueId = propValueId;
    }

}
