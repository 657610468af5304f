package kd.epm.eb.common.analysereport.constants;

/**
 * Display units of amounts.
 */
public enum UnitEnum {
    ONE(1),
    THOUSAND(1000),
    TEN_THOUSAND(10000),
    MILLION(1000000),
    HUNDRED_MILLION(100000000);

    /**
     * The largest factor, 100000000, still fits in an int.
     */
    private final int unit;

    UnitEnum(int unit) {
        this.unit = unit;
    }

    public int getUnit() {
        return unit;
    }

    /**
     * Needs an exact factor match and falls back to ONE for anything else, e.g. 500 gives ONE
     * rather than null.
     */
    public static UnitEnum getUnitEnumByUnit(int value) {
        for (UnitEnum e : values()) {
            if (e.unit == value) {
                return e;
            }
        }
        return ONE;
    }
}
