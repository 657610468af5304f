package kd.epm.eb.common.execanalyse;

/**
 * Kind of a column of an analysis scheme, stored in "coltype": preset or formula.
 */
public enum SchemeColType {
    PRESET("1"),
    FORMULA("2");

    private final String value;

    SchemeColType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null for an unknown value and for null, since equals on the stored text never
     * matches null.
     */
    public static SchemeColType getTypeByValue(String value) {
        for (SchemeColType e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
