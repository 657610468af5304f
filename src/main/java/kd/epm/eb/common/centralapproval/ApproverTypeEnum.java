package kd.epm.eb.common.centralapproval;

/**
 * Kind of an approver row of an approval plan, by the value stored in "auditortype".
 */
public enum ApproverTypeEnum {
    /** a named user */
    PERSON("1"),
    /** a user related to the bill (its creator's superior, ...) */
    RELATE("2"),
    /** the users of a workflow role */
    WORKFLOW_ROLE("3");

    private final String value;

    ApproverTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The stored string is never null, so a null or unknown argument returns null instead of
     * throwing.
     */
    public static ApproverTypeEnum getApproverEnumByValue(String value) {
        for (ApproverTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
