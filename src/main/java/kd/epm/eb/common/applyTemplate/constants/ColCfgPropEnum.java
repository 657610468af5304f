package kd.epm.eb.common.applyTemplate.constants;

/**
 * Column settings of an apply template per form: how the column is edited, whether it is summed, whether the sum is shown.
 */
public enum ColCfgPropEnum {
    WRITE("1"),
    READONLY("2"),
    HIDE("3"),
    AGGREGATE("4"),
    SUMMARYDISPLAY("5");

    private final String value;

    ColCfgPropEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Exact, case-sensitive match on the stored code; null for null, an unknown code, or one with
     * spaces such as " 1".
     */
    public static ColCfgPropEnum getEnumByValue(String value) {
        for (ColCfgPropEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
