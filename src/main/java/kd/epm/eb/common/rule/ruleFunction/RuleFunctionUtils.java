package kd.epm.eb.common.rule.ruleFunction;

public class RuleFunctionUtils {
}
