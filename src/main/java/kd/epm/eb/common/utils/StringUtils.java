package kd.epm.eb.common.utils;

/**
 * Text helpers: those of commons-lang3 plus a few of the module's own.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /** Whether the text is null or holds only whitespace (an empty reference is stored as " "). */
    public static boolean isEmpty(String value) {
        // Unlike commons-lang3's isEmpty, whitespace-only text counts as empty. String arguments
        // pick this overload.
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /** The text of the value; a null value gives "". */
    public static String toNoEmptyString(Object value) {
        // Any non-null value gives its toString().
        return value == null ? "" : value.toString();
    }

    public static boolean isEmptyArray(String[] values) {
        return values == null || values.length == 0;
    }
}
