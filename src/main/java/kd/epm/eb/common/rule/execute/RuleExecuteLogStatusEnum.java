/*
 * Gives each log state a fixed string code, "0" to "2" in declaration order, read through getCode.
 */
package kd.epm.eb.common.rule.execute;

/**
 * Status of a rule execution log.
 */
public enum RuleExecuteLogStatusEnum {
    EXECUTING("0"),
    SUCCESS("1"),
    FAIL("2");

    private final String code;

    RuleExecuteLogStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
