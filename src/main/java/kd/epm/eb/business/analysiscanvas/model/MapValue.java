/*
 * Wraps a single MemberModel for one map region; null until set.
 */
package kd.epm.eb.business.analysiscanvas.model;

/**
 * 地图组件的一个区域值：对应的成员。
 */
public class MapValue {

    private MemberModel member;

    public MemberModel getMember() {
        return member;
    }

    public void setMember(MemberModel member) {
        this.member = member;
    }
}
