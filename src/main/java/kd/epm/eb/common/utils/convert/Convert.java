/*
 * Converts loosely typed values to int, Long, BigDecimal, boolean and String, and falls back to a
 * default or zero instead of throwing on null, blank or unparsable input. Text is trimmed and
 * parsed through BigDecimal, so decimal and exponent forms are accepted.
 */
package kd.epm.eb.common.utils.convert;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Lenient conversions of values read from stores and parameters.
 */
public final class Convert {

    private Convert() {
    }

    public static String toStr(Object v) {
        return v == null ? null : v.toString();
    }

    public static String toStr(int v) {
        return String.valueOf(v);
    }

    public static int toInt(Object v) {
        return toInt(v, 0);
    }

    public static int toInt(Object v, int def) {
        if (v instanceof Number) {
            // Truncates toward zero, and a long beyond int range wraps.
            return ((Number) v).intValue();
        }
        if (v == null) {
            return def;
        }
        try {
            // "12.7" gives 12 and "1e3" gives 1000, while "abc" gives def.
            return new BigDecimal(v.toString().trim()).intValue();
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int toInt(String v) {
        return toInt((Object) v, 0);
    }

    public static int toInt(String v, int def) {
        return toInt((Object) v, def);
    }

    public static Long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        // Null, blank and unparsable text all give 0L, so the result is never null and cannot be
        // told apart from a real zero.
        if (v == null || v.toString().trim().isEmpty()) {
            return 0L;
        }
        try {
            return new BigDecimal(v.toString().trim()).longValue();
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            // Built from toString, so a Double 0.1 becomes exactly 0.1 rather than its binary
            // expansion.
            return new BigDecimal(v.toString());
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    public static boolean toBool(Object v) {
        return toBool(v, false);
    }

    public static boolean toBool(Object v, boolean def) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            // Decimal numbers go through intValue, so 0.5 gives false.
            return ((Number) v).intValue() != 0;
        }
        if (v == null) {
            return def;
        }
        String s = v.toString().trim();
        if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
            return true;
        }
        if ("0".equals(s) || "false".equalsIgnoreCase(s)) {
            return false;
        }
        // Any other text, such as "yes", gives the default.
        return def;
    }

    public static boolean toBool(String v, boolean def) {
        return toBool((Object) v, def);
    }

    public static Date toDate(long millis) {
        return new Date(millis);
    }
}
