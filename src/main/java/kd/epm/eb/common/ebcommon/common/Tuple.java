/*
 * Equality and hashing cover all three fields through Objects.equals and Objects.hash. Tuples can
 * therefore serve as map keys, and a null field equals a null field.
 */
package kd.epm.eb.common.ebcommon.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * Three values kept together; the fields are read directly by the callers.
 */
public class Tuple<A, B, C> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Fields are public and mutable. Changing one after the tuple is placed in a HashMap or
     * HashSet changes its hash, so lookups can no longer find it.
     */
    public A p1;
    public B p2;
    public C p3;

    public Tuple(A p1, B p2, C p3) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }

    public static <A, B, C> Tuple<A, B, C> create(A p1, B p2, C p3) {
        return new Tuple<>(p1, p2, p3);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Generic types are erased at run time, so only the three field values decide equality.
        if (!(o instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?, ?> other = (Tuple<?, ?, ?>) o;
        return Objects.equals(p1, other.p1) && Objects.equals(p2, other.p2) && Objects.equals(p3, other.p3);
    }

    @Override
    public int hashCode() {
        return Objects.hash(p1, p2, p3);
    }

    @Override
    public String toString() {
        // For example, create(1, null, "a") prints as (1, null, a).
        return "(" + p1 + ", " + p2 + ", " + p3 + ")";
    }
}
