package kd.epm.eb.common.ebcommon.common.enums;

/**
 * Member ranges by their stored code (the same codes as the member range of a selection).
 */
public enum RangeEnum {
    /** the direct children, without the member */
    VALUE_40(40),
    /** the member and its direct children */
    VALUE_50(50);

    /**
     * The stored code. Only 40 and 50 are defined, and nothing here maps other codes.
     */
    private final int value;

    RangeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
