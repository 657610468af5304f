package kd.epm.eb.common.utils;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Helpers for maps of dimension to member sets.
 */
public final class MapUtils {

    /**
     * Not instantiable; all members are static.
     */
    private MapUtils() {
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }

    /** How many member combinations the map spans: the product of its set sizes (0 when empty). */
    public static BigInteger calcDescartes(Map<String, ? extends Set<String>> map) {
        if (map == null || map.isEmpty()) {
            return BigInteger.ZERO;
        }
        BigInteger sum = BigInteger.ONE;
        for (Set<String> members : map.values()) {
            // A null member set counts as 0, so the whole product becomes 0. For example, sets of
            // 3, 4 and 2 members give 24. BigInteger keeps large products from overflowing.
            sum = sum.multiply(BigInteger.valueOf(members == null ? 0 : members.size()));
        }
        return sum;
    }

    /** Adds the members of each dimension of the source to the target. */
    public static void mergeMap(Map<String, Set<String>> source, Map<String, Set<String>> target) {
        for (Map.Entry<String, Set<String>> e : source.entrySet()) {
            // The target gets its own set per dimension on first use. A null source set makes
            // addAll throw NullPointerException.
            target.computeIfAbsent(e.getKey(), k -> new HashSet<>()).addAll(e.getValue());
        }
    }
}
