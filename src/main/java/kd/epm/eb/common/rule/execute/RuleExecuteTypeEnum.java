package kd.epm.eb.common.rule.execute;

/**
 * What started a business rule run, stored in "exetype" ("1": saving a report).
 */
public enum RuleExecuteTypeEnum {
    REPORT("1"),
    ADJUST("2"),
    ANALYSIS("3"),
    DECOMPOSE_ADJUST("4"),
    FORECAST("5");

    private final String type;

    RuleExecuteTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Null or an unknown value yields REPORT, so the result is never null.
     */
    public static RuleExecuteTypeEnum getByType(String value) {
        for (RuleExecuteTypeEnum e : values()) {
            if (e.type.equals(value)) {
                return e;
            }
        }
        return REPORT;
    }
}
