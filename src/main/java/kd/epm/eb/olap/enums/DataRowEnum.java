package kd.epm.eb.olap.enums;

/**
 * The kinds of row an analysis expression works on: rows read from the cube and custom rows
 * worked out by an expression.
 */
public enum DataRowEnum {

    /**
     * The indexes are what getByIndex matches, so keep each constant's index when adding or
     * reordering constants.
     */
    DATA(0),

    CUSTOM(1);

    private final int index;

    DataRowEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public static DataRowEnum getByIndex(int index) {
        for (DataRowEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        // An unknown index gives null rather than an exception, so callers must check.
        return null;
    }
}
