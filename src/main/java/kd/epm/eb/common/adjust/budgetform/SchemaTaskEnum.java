package kd.epm.eb.common.adjust.budgetform;

/**
 * Where a budget form chosen for adjustment comes from: a report scheme or a task; the code is stored in
 * "sourcetype".
 */
public enum SchemaTaskEnum {
    /**
     * The codes are what is stored in "sourcetype"; changing one leaves stored rows that no longer
     * match any constant.
     */
    SCHEMA("schema"),
    TASK("task");

    private final String code;

    SchemaTaskEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
