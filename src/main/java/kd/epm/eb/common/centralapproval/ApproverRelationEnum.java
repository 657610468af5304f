package kd.epm.eb.common.centralapproval;

/**
 * Relation between a bill's user and the approver, by the value stored in "relation".
 */
public enum ApproverRelationEnum {
    DIRECT_SUPERIOR(1),
    SECOND_SUPERIOR(2),
    DEPARTMENT_HEAD(3);

    private final int value;

    ApproverRelationEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null when no constant has the value, so a stored relation outside 1 to 3 yields
     * null.
     */
    public static ApproverRelationEnum getByValue(int value) {
        for (ApproverRelationEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }
}
