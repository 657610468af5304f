/*
 * Null-tolerant collection helpers: emptiness checks treat null as empty, and the set and list
 * builders return new mutable copies. The include methods test a key-to-member assignment against
 * allowed member sets per key.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collection and map helpers.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> m) {
        return !isEmpty(m);
    }

    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }

    public static boolean isNotEmpty(Object[] a) {
        return !isEmpty(a);
    }

    @SafeVarargs
    public static <T> Set<T> asSet(T... values) {
        // A new LinkedHashSet drops duplicates and keeps first-seen order; e.g. (b, a, b) gives
        // [b, a].
        return new LinkedHashSet<>(Arrays.asList(values));
    }

    @SafeVarargs
    public static <T> List<T> asList(T... values) {
        // Copied into an ArrayList so that the result, unlike Arrays.asList, can grow.
        return new ArrayList<>(Arrays.asList(values));
    }

    public static <T> Set<T> asSet(Collection<T> values) {
        return values == null ? new LinkedHashSet<>() : new LinkedHashSet<>(values);
    }

    /** The elements of a that are also in b. */
    public static <T> List<T> intersection(Collection<T> a, Collection<T> b) {
        // Keeps a's order and duplicates; a null side gives an empty list.
        List<T> list = new ArrayList<>();
        if (a == null || b == null) {
            return list;
        }
        for (T t : a) {
            if (b.contains(t)) {
                list.add(t);
            }
        }
        return list;
    }

    /** Keeps in the first collection only the elements also in the second. */
    public static <T> Collection<T> retainAll(Collection<T> a, Collection<T> b) {
        // Changes a in place; a null side leaves a as it is and returns it.
        if (a != null && b != null) {
            a.retainAll(b);
        }
        return a;
    }

    public static boolean containsAny(Collection<?> a, Collection<?> b) {
        // True once any element of b is in a; an empty b gives false.
        if (a == null || b == null) {
            return false;
        }
        for (Object o : b) {
            if (a.contains(o)) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsAll(Collection<?> a, Collection<?> b) {
        // Null gives false; an empty b with a non-null a gives true.
        return a != null && b != null && a.containsAll(b);
    }

    /** Whether the members name, for every key that has allowed ones, a member among them (a key with none sets no limit). */
    public static boolean include(Map<Long, Set<Long>> allowed, Map<Long, Long> members) {
        // Null maps give false, but an empty allowed map gives true.
        if (members == null || allowed == null) {
            return false;
        }
        for (Map.Entry<Long, Set<Long>> e : allowed.entrySet()) {
            // A key the members lack reads null and fails unless its set holds null. E.g. allowed
            // {1:{10,11}, 2:{}} passes with members {1:10} and fails with {1:12}.
            if (isNotEmpty(e.getValue()) && !e.getValue().contains(members.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    /** As include, but keys the members do not name are not checked. */
    public static boolean includeByIgn(Map<Long, Set<Long>> allowed, Map<Long, Long> members) {
        if (members == null || allowed == null) {
            return false;
        }
        // Iterates the members instead, so keys present only in allowed are never checked. E.g.
        // allowed {1:{10}, 2:{20}} with members {1:10} passes here but fails include.
        for (Map.Entry<Long, Long> e : members.entrySet()) {
            Set<Long> set = allowed.get(e.getKey());
            if (isNotEmpty(set) && !set.contains(e.getValue())) {
                return false;
            }
        }
        return true;
    }

    /** Whether one of the texts starts with the prefix. */
    public static boolean includeByStarts(String prefix, Collection<String> texts) {
        if (texts == null || prefix == null) {
            return false;
        }
        for (String t : texts) {
            // Null texts in the collection are skipped.
            if (t != null && t.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
