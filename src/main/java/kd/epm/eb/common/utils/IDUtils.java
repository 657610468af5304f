/*
 * Converts ids from numbers, text or stored objects to Long, and compares them, with null and 0
 * both meaning no id. Every isNull, isEmptyLong and negated check uses that same rule.
 * toLong(Object) turns text that does not parse into 0 instead of throwing, so a bad id counts as
 * empty. The collection conversions keep the input order.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Conversions and checks of ids: an id is empty when it is null or 0.
 */
public final class IDUtils {

    private IDUtils() {
    }

    public static boolean isNull(Long id) {
        // A Long of 0 counts as empty, the same as null.
        return id == null || id == 0L;
    }

    public static boolean isNull(long id) {
        return id == 0L;
    }

    public static boolean isNotNull(Long id) {
        return !isNull(id);
    }

    public static boolean isNotNull(long id) {
        return id != 0L;
    }

    public static boolean isEmptyLong(Long id) {
        return isNull(id);
    }

    public static boolean isEmptyLong(long id) {
        return id == 0L;
    }

    public static boolean isNotEmptyLong(Long id) {
        return !isNull(id);
    }

    public static boolean isNotEmptyLong(long id) {
        return id != 0L;
    }

    public static Long toLong(long id) {
        return id;
    }

    public static Long toLong(int id) {
        return (long) id;
    }

    /** The id held by a number, text or stored object (its primary key); 0 when there is none. */
    public static Long toLong(Object id) {
        if (id == null) {
            return 0L;
        }
        if (id instanceof Number) {
            // longValue drops any fraction, so 12.9 gives 12.
            return ((Number) id).longValue();
        }
        if (id instanceof DynamicObject) {
            // A stored object is resolved through its primary key, using the same rules.
            return toLong(((DynamicObject) id).getPkValue());
        }
        String s = id.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            // Text such as "abc" or "1.5" gives 0.
            return 0L;
        }
    }

    public static String toString(Object id) {
        // null gives "" and not "null".
        return id == null ? "" : String.valueOf(id);
    }

    public static boolean equals(Object a, Object b) {
        // Both sides are compared after conversion: "42" equals 42L, and null, "" and unparsable
        // text all equal 0.
        return Objects.equals(toLong(a), toLong(b));
    }

    public static Set<Long> toLongs(Set<?> ids) {
        Set<Long> set = new LinkedHashSet<>();
        if (ids != null) {
            for (Object id : ids) {
                // Values that become equal collapse into one entry, so "7" and 7 give one 7, kept
                // where it first appeared.
                set.add(toLong(id));
            }
        }
        return set;
    }

    public static List<Long> toLongs(Collection<?> ids) {
        // Keeps one entry per input, duplicates included; a null input gives an empty list.
        List<Long> list = new ArrayList<>(ids == null ? 0 : ids.size());
        if (ids != null) {
            for (Object id : ids) {
                list.add(toLong(id));
            }
        }
        return list;
    }

    public static Set<String> toStringCollection(Collection<Long> ids) {
        Set<String> set = new LinkedHashSet<>();
        if (ids != null) {
            for (Long id : ids) {
                set.add(String.valueOf(id));
            }
        }
        return set;
    }
}
