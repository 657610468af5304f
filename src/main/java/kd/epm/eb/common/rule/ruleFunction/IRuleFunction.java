package kd.epm.eb.common.rule.ruleFunction;

import java.util.Map;

/**
 * A function of a business rule formula: its name and the values of its items.
 */
public interface IRuleFunction {

    String getFunctionName();

    /**
     * Items by key; values may be of any type.
     */
    Map<String, Object> getAllValues();
}
