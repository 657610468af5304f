/*
 * Wraps fastjson parsing and writing, and gzip compression of UTF-8 text. Both parse methods
 * return null for null or empty text without calling the parser.
 */
package kd.epm.eb.common.ebcommon.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

/**
 * JSON parsing and compression helpers.
 */
public class ObjectSerialUtil {

    private ObjectSerialUtil() {
    }

    public static <T> T parseObject(String text, Class<T> clazz) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        return JSON.parseObject(text, clazz);
    }

    /**
     * The type reference keeps generic arguments, such as a map of String to List, which a plain
     * Class loses to erasure. The features are passed through to the parser unchanged.
     */
    public static <T> T parseObject(String text, TypeReference<T> type, Feature... features) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        return JSON.parseObject(text, type, features);
    }

    public static String toJSONString(Object obj) {
        return JSON.toJSONString(obj);
    }

    /** The text, UTF-8 encoded and gzip-compressed. */
    public static byte[] compress4GZipByte(String text) {
        if (text == null) {
            // Null text gives an empty array, not a gzip stream that holds no bytes.
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the gzip stream at the end of this try block writes its trailer before out is
        // read below. Reading out inside the block would give truncated data.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so callers need not declare or catch it.
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
