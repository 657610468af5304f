package kd.epm.eb.common.rule.execute;

public enum RulePushStatusEnum {
    FAIL,
    SUCCESS;
}
