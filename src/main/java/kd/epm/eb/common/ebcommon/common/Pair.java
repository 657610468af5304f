package kd.epm.eb.common.ebcommon.common;

/**
 * Two values kept together (the module's pair, under the name these callers import).
 */
public class Pair<A, B> extends kd.epm.eb.common.Pair<A, B> {
    private static final long serialVersionUID = 1L;

    public Pair() {
        super();
    }

    public Pair(A p1, B p2) {
        super(p1, p2);
    }

    /**
     * Returns this subtype, so callers typed on this package's Pair need no cast.
     */
    public static <A, B> Pair<A, B> onePair(A p1, B p2) {
        return new Pair<>(p1, p2);
    }
}
