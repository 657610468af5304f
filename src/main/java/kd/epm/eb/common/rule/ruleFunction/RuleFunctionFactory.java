package kd.epm.eb.common.rule.ruleFunction;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Reads stored rule functions: a JSON object with "functionName" and "allValues" (a flat object of items is
 * read as the items themselves).
 */
public class RuleFunctionFactory {

    private RuleFunctionFactory() {
    }

    public static RuleFunction fromJsonString(String json) {
        RuleFunction function = new RuleFunction();
        // Null or blank text gives an empty function with no name.
        if (json == null || json.trim().isEmpty()) {
            return function;
        }
        // Non-blank text that is not a JSON object makes the parser throw.
        JSONObject obj = JSON.parseObject(json);
        function.setFunctionName(obj.getString("functionName"));
        JSONObject values = obj.getJSONObject("allValues");
        Map<String, Object> items = new LinkedHashMap<>(16);
        if (values != null) {
            items.putAll(values);
        } else {
            items.putAll(obj);
            items.remove("functionName");
        }
        function.setAllValues(items);
        return function;
    }
}
