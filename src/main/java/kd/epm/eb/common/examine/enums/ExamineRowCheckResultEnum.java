/*
 * Lists the three results of a single check row, each with an index equal to its ordinal.
 */
package kd.epm.eb.common.examine.enums;

/**
 * Result of one examine check row.
 */
public enum ExamineRowCheckResultEnum {
    Pass(0),
    NoPass(1),
    Annotation(2);

    private final int index;

    ExamineRowCheckResultEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
