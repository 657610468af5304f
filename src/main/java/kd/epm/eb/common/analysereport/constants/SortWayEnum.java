package kd.epm.eb.common.analysereport.constants;

/**
 * How the members of a ranking function are ordered: by the combination value or with members meeting the condition first or last.
 */
public enum SortWayEnum {
    /**
     * NULL is a constant, not Java null; it stands for "0" and is what unknown values map to.
     */
    NULL("0"),
    GROUPUP("1"),
    GROUPDOWN("2"),
    CONDITIONUP("3"),
    CONDITIONDOWN("4");

    private final String val;

    SortWayEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    /**
     * Never returns null: an unknown or null value gives NULL.
     */
    public static SortWayEnum getSortWayByVal(String value) {
        for (SortWayEnum e : values()) {
            if (e.val.equals(value)) {
                return e;
            }
        }
        return NULL;
    }
}
