package kd.epm.eb.common.enums.status;

/**
 * How a business rule was made (the generate values).
 */
public enum BizRuleStatusEnum {

    ACCOUNT_RULE_FORMULA("1"),
    RULE_FORMULA("0");

    /**
     * A public final field that callers read directly. There is no getter and no lookup by code.
     */
    public final String index;

    BizRuleStatusEnum(String index) {
        this.index = index;
    }
}
