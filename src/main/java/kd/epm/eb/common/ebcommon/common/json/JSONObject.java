/*
 * Thin static wrappers over fastjson's JSON class. The class only shares its name with fastjson's
 * JSONObject, and its private constructor blocks instances.
 */
package kd.epm.eb.common.ebcommon.common.json;

import com.alibaba.fastjson.JSON;

/**
 * JSON conversion of plain objects.
 */
public class JSONObject {

    private JSONObject() {
    }

    public static String toJSONString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T parseObject(String text, Class<T> clazz) {
        return JSON.parseObject(text, clazz);
    }
}
