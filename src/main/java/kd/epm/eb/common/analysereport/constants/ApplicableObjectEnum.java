package kd.epm.eb.common.analysereport.constants;

/**
 * What a number dimension combination is applied as: the value itself or a comparison over periods; the index is stored in "suitobject".
 */
public enum ApplicableObjectEnum {
    Self("1"),
    YearOnYear("2"),
    YoyGrowth("3"),
    Ring("4"),
    RingGrowth("5"),
    BudgetExeGrowth("6");

    private final String index;

    ApplicableObjectEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    /**
     * Returns null for an unknown or null index, unlike DataFormatTypeEnum, which falls back;
     * callers must check the result.
     */
    public static ApplicableObjectEnum getEnumByIndex(String value) {
        for (ApplicableObjectEnum e : values()) {
            if (e.index.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
