package kd.epm.eb.common.permission.enums;

/**
 * The kinds of member permission; a higher one includes the lower.
 */
public enum DimMembPermType {

    /**
     * The index ranks the kinds: a larger index includes every kind with a smaller one.
     */
    READ(1),
    WRITE(2),
    MANAGER(3);

    private final int index;

    DimMembPermType(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
