// Stand-in for the host platform's reading of value ranges of numeric fields.
package kd.bos.entity.property;

import java.math.BigDecimal;

/** Reads a value range such as "[0,100]", "(0,]" or "[,10)" and tests a number against it. */
final class Scopes {

    private Scopes() {
    }

    static boolean inScope(String scope, BigDecimal v) {
        if (scope == null || scope.trim().length() < 3) {
            return true;
        }
        String s = scope.trim();
        boolean lowInclusive = s.charAt(0) == '[';
        boolean highInclusive = s.charAt(s.length() - 1) == ']';
        String[] ends = s.substring(1, s.length() - 1).split(",", -1);
        if (ends.length != 2) {
            return true;
        }
        if (!ends[0].trim().isEmpty()) {
            int c = v.compareTo(new BigDecimal(ends[0].trim()));
            if (c < 0 || (c == 0 && !lowInclusive)) {
                return false;
            }
        }
        if (!ends[1].trim().isEmpty()) {
            int c = v.compareTo(new BigDecimal(ends[1].trim()));
            if (c > 0 || (c == 0 && !highInclusive)) {
                return false;
            }
        }
        return true;
    }
}
