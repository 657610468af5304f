/*
 * Converts objects to JSON text and back with one shared Jackson mapper, and wraps Jackson's
 * checked processing errors in KDBizException so callers need no try block. The readValue
 * overloads differ only in how the target type is given, and the fastjson TypeReference overload
 * parses with fastjson instead of the mapper.
 */
package kd.epm.eb.common.utils.base;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.exception.KDBizException;

/**
 * Objects to and from JSON text.
 */
public final class JsonUtils {

    /**
     * Unknown properties are skipped, so JSON carrying a field the class lacks still reads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonUtils() {
    }

    public static String getJsonString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static <T> T readValue(String json, Class<T> clazz) {
        // Null or empty text gives null rather than a parse error; whitespace-only text is not
        // empty and goes to the parser.
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static <T> T readValue(String json, com.fasterxml.jackson.core.type.TypeReference<T> type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static <T> T readValue(String json, com.alibaba.fastjson.TypeReference<T> type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        // Parsed by fastjson, so the mapper's setting does not apply and any fastjson error
        // propagates unwrapped.
        return JSON.parseObject(json, type);
    }
}
