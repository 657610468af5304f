// Stand-in for the host platform's type kd.bos.dataentity.utils.StringUtils: string checks and joins.
package kd.bos.dataentity.utils;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    /** A value is empty when it is null or its text is empty. */
    public static boolean isEmpty(Object o) {
        return o == null || o.toString().isEmpty();
    }


    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean startsWithAny(String s, String... prefixes) {
        if (s == null || prefixes == null) {
            return false;
        }
        for (String p : prefixes) {
            if (p != null && s.startsWith(p)) {
                return true;
            }
        }
        return false;
    }

    /** Joins the items with the separator; null items give empty text. */
    public static String join(Object[] items, String separator) {
        if (items == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0 && separator != null) {
                sb.append(separator);
            }
            if (items[i] != null) {
                sb.append(items[i]);
            }
        }
        return sb.toString();
    }

    /** Concatenates the parts; null parts give empty text. */
    public static String join(Object... parts) {
        return join(parts, "");
    }
}
