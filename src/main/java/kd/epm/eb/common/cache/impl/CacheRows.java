/*
 * Converts raw stored field values into ids, ints, booleans and strings, with 0, false or null
 * standing for a missing or unreadable value. Dataset and Member read their rows through these.
 */
package kd.epm.eb.common.cache.impl;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Reads the plain values of stored rows: a reference field may hold the referenced object or its id.
 */
final class CacheRows {

    private CacheRows() {
    }

    static Long toId(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof DynamicObject) {
            // A referenced object yields its primary key, read by the same rules.
            return toId(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            // Decimal numbers are truncated, e.g. 12.9 gives 12.
            return ((Number) v).longValue();
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        // Text that is not a whole number, e.g. "A1", gives 0, just like a missing id.
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    static int toInt(Object v) {
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v == null) {
            return 0;
        }
        try {
            return Integer.parseInt(v.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean toBool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        if (v == null) {
            return false;
        }
        String s = v.toString().trim();
        // Only "1" and "true" (in any case) count as true; "yes" or "0" give false.
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            // A referenced object gives its key as text, not its name.
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return v.toString();
    }
}
