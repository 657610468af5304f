package kd.epm.eb.ebSpread.common.util;

/**
 * Null-safe string helpers of the spreadsheet layer.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Whether two texts are equal; two nulls are equal.
     */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(String s) {
        // Only null and "" count as empty; " " does not.
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
