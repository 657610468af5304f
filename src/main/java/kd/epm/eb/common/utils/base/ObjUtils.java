/*
 * Thin wrappers that turn values into Long, String or Object[] and test ids, delegating to Convert
 * and IDUtils.
 */
package kd.epm.eb.common.utils.base;

import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.convert.Convert;

/**
 * Small helpers for plain values.
 */
public final class ObjUtils {

    private ObjUtils() {
    }

    /**
     * Never null: null, blank or unparsable input gives 0L through Convert.toLong.
     */
    public static Long getLong(Object v) {
        return Convert.toLong(v);
    }

    public static String getString(Object v) {
        return v == null ? null : v.toString();
    }

    public static String getString(Long v) {
        return v == null ? null : v.toString();
    }

    public static String getString(int v) {
        return String.valueOf(v);
    }

    /** Whether the id is set (not null and not 0). */
    public static boolean notNullOrZero(Long id) {
        return IDUtils.isNotNull(id);
    }

    public static Object[] getObjectArray(Object... values) {
        // Returns the varargs array itself, so an array passed in comes back as the same instance,
        // not a copy.
        return values;
    }

    public static Object[] getObjectArray(long value) {
        return new Object[]{value};
    }
}
