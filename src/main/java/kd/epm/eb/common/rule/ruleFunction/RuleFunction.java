package kd.epm.eb.common.rule.ruleFunction;

import java.util.Map;

public class RuleFunction {
    private Map<String, Object> allValues;

    public Map<String, Object> getAllValues() {
        return allValues;
    }

    public void setAllValues(Map<String, Object> allValues) {
        this.allValues = allValues;
    }

}
