// Stand-in for the host platform's type kd.bos.dataentity.ThreeTuple: three values kept together.
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.Objects;

public class ThreeTuple<A, B, C> implements Serializable {
    private static final long serialVersionUID = 1L;
    public final A item1;
    public final B item2;
    public final C item3;

    public ThreeTuple(A item1, B item2, C item3) {
        this.item1 = item1;
        this.item2 = item2;
        this.item3 = item3;
    }

    public A getItem1() {
        return item1;
    }

    public B getItem2() {
        return item2;
    }

    public C getItem3() {
        return item3;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ThreeTuple)) {
            return false;
        }
        ThreeTuple<?, ?, ?> t = (ThreeTuple<?, ?, ?>) o;
        return Objects.equals(item1, t.item1) && Objects.equals(item2, t.item2) && Objects.equals(item3, t.item3);
    }

    @Override
    public int hashCode() {
        return Objects.hash(item1, item2, item3);
    }
}
