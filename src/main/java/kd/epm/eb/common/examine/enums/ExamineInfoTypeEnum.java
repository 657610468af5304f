package kd.epm.eb.common.examine.enums;

/**
 * Kinds of values recorded for an examine check row.
 */
public enum ExamineInfoTypeEnum {
    /**
     * Indexes start at 1 and follow declaration order, from LEFT_VALUE 1 to RIGHT_DIVISOR 4.
     */
    LEFT_VALUE(1),
    RIGHT_VALUE(2),
    LEFT_DIVISOR(3),
    RIGHT_DIVISOR(4);

    private final int index;

    ExamineInfoTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
