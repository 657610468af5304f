package kd.epm.eb.common.rule.execute;

/**
 * Whether the data of a rule execution was written.
 */
public enum RulePushStatusEnum {
    /**
     * There is no code "0": a push is recorded only as success or failure.
     */
    SUCCESS("1"),
    FAIL("2");

    private final String code;

    RulePushStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
