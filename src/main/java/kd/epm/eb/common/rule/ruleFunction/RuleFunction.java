package kd.epm.eb.common.rule.ruleFunction;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A function of a business rule formula as stored: its name and its items by key.
 */
public class RuleFunction implements IRuleFunction {
    private String functionName;
    /**
     * Starts empty, not null, and keeps insertion order. The setter replaces it with the given map
     * as is, which may be null.
     */
    private Map<String, Object> allValues = new LinkedHashMap<>(16);

    @Override
    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    @Override
    public Map<String, Object> getAllValues() {
        return allValues;
    }

    public void setAllValues(Map<String, Object> allValues) {
        this.allValues = allValues;
    }
}
