package kd.epm.eb.common.ebcommon.common.enums;

/**
 * Member ranges by their stored code.
 */
public enum RangeEnum {
    /** all descendants */
    VALUE_40(40),
    /** the member and all its descendants */
    VALUE_50(50);

    private final int value;

    RangeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
