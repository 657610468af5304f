package kd.epm.eb.common.applytemplatecolumn;

/**
 * Kind of a number column's values.
 */
public enum NumberType {
    /** a plain number */
    number(0),
    /** an amount in the row's currency */
    currency(1);

    /**
     * The codes are given explicitly, so reordering constants leaves getValue() unchanged.
     */
    private final int value;

    NumberType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
