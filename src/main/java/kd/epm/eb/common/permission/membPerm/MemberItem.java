/*
 * Describes one member to test against permission rows. DimMemberPermChecker matches by memberNum
 * when numberFirst is set or memberId is null, and otherwise by memberId, so the field it uses
 * must be filled for a match. The two- and three-argument constructors set member explicitly.
 * viewId is carried along but the checker does not read it.
 */
package kd.epm.eb.common.permission.membPerm;

import java.io.Serializable;

/**
 * A member to check a permission on: by id, or (number first) by number in a view; "member" is
 * false for a property value.
 */
public class MemberItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts true, so an item built with no arguments counts as a member until set otherwise.
     */
    private boolean member = true;
    private Long memberId;
    private String memberNum;
    private Long viewId;
    /**
     * When true, matching uses memberNum even if memberId is set.
     */
    private boolean numberFirst;

    public MemberItem() {
    }

    public MemberItem(boolean member, Long memberId) {
        this.member = member;
        this.memberId = memberId;
    }

    public MemberItem(boolean member, Long memberId, String memberNum) {
        this(member, memberId);
        this.memberNum = memberNum;
    }

    public boolean isMember() {
        return member;
    }

    public void setMember(boolean member) {
        this.member = member;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public String getMemberNum() {
        return memberNum;
    }

    public void setMemberNum(String memberNum) {
        this.memberNum = memberNum;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public boolean isNumberFirst() {
        return numberFirst;
    }

    public void setNumberFirst(boolean numberFirst) {
        this.numberFirst = numberFirst;
    }
}
