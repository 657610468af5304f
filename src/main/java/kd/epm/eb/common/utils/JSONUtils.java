package kd.epm.eb.common.utils;

import com.alibaba.fastjson.JSON;

/**
 * JSON text to objects (fastjson).
 */
public final class JSONUtils {

    private JSONUtils() {
    }

    public static <T> T parse(String json, Class<T> clazz) {
        // Blank text gives null instead of a parse error.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, clazz);
    }

    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }

    /** The JSON text, cut to the length when it is longer (a length of 0 or less: not cut). */
    public static String toString(Object value, Integer maxLength) {
        String json = toString(value);
        // Cut by characters: a 10-character text with maxLength 4 keeps its first 4.
        return maxLength == null || maxLength <= 0 || json.length() <= maxLength ? json : json.substring(0, maxLength);
    }
}
