package kd.epm.eb.common.cache.impl;

/**
 * A view member read or made while old models are upgraded to views: it knows the base member it
 * stands for and whether it is new.
 */
public class ViewUpMember extends Member {

    private static final long serialVersionUID = 1L;

    private Long memberId = 0L;
    private boolean newMember;

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        // Null is stored as 0, so the getter never returns null.
        this.memberId = memberId == null ? 0L : memberId;
    }

    public boolean isNewMember() {
        return newMember;
    }

    public void setNewMember(boolean newMember) {
        this.newMember = newMember;
    }
}
