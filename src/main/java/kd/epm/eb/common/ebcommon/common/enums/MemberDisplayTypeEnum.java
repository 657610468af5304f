/*
 * Eight display modes with indexes 0 to 7. Each index equals the constant's declaration position,
 * so reordering the constants breaks that match.
 */
package kd.epm.eb.common.ebcommon.common.enums;

/**
 * How a dimension member is shown.
 */
public enum MemberDisplayTypeEnum {
    NAME(0),
    NUMBER(1),
    NAMEANDNUMBER(2),
    SIMNAMENUMBER(3),
    SIMPLENAME(4),
    LONGNAME(5),
    LONGNUMBER(6),
    LONGNAMENUMBER(7);

    private final int index;

    MemberDisplayTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
