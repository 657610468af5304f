package kd.epm.eb.common.params;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads a model's parameters (entity {@value #ENTITY}: model, number, value). A parameter the model has not
 * set takes the global value (model 0), else the parameter's default.
 */
public class ParamQueryServiceHelper {

    public static final String ENTITY = "eb_modelparameter";

    private ParamQueryServiceHelper() {
    }

    public static String getString(Long modelId, ParamEnum param) {
        String value = queryValue(modelId, param);
        // Falls back to the global row (model 0) only for a real model; a null or 0 id has already
        // read model 0.
        if (value == null && modelId != null && modelId.longValue() != 0L) {
            value = queryValue(0L, param);
        }
        // The default is used only when no row gives a value; a stored empty value is returned as
        // is.
        return value == null ? param.getDefaultValue() : value;
    }

    public static boolean getBoolean(Long modelId, ParamEnum param) {
        String value = getString(modelId, param);
        // Only "true" in any case, or "1", is true; anything else, empty included, is false.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    public static int getInt(Long modelId, ParamEnum param) {
        String value = getString(modelId, param);
        try {
            // A blank value gives 0, not the default. For example, a stored "abc" for P007 gives
            // the default 12.
            return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return Integer.parseInt(param.getDefaultValue());
        }
    }

    /** The parameter's value parsed as a JSON object; null when it is empty. */
    public static JSONObject getJSON(Long modelId, ParamEnum param) {
        String value = getString(modelId, param);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        // Invalid JSON makes fastjson throw, and nothing here catches it.
        return JSON.parseObject(value);
    }

    /** The long value under the given key of the parameter's JSON value; null when absent. */
    public static Long getChildLong(Long modelId, ParamEnum param, String key) {
        JSONObject json = getJSON(modelId, param);
        return json == null ? null : json.getLong(key);
    }

    private static String queryValue(Long modelId, ParamEnum param) {
        // A null model id is queried as the global model 0.
        QFilter filter = new QFilter("model", "=", modelId == null ? 0L : modelId)
                .and(new QFilter("number", "=", param.getNumber()));
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "value", new QFilter[]{filter});
        return row == null ? null : row.getString("value");
    }
}
