package kd.epm.eb.common.rule.execute;

public enum RuleExecuteTypeEnum {
    ADJUST,
    ANALYSIS,
    DECOMPOSE_ADJUST,
    FORECAST;
}
