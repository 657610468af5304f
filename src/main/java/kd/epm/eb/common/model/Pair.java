/*
 * A mutable, serializable holder for one key and one value, compared and hashed by both.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A key and its value.
 */
public class Pair<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    private K key;
    private V value;

    public Pair() {
    }

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> p = (Pair<?, ?>) o;
        // Both key and value must match, with null equal to null; generic types are erased, so
        // pairs with different type arguments holding equal objects are equal.
        return Objects.equals(key, p.key) && Objects.equals(value, p.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }

    @Override
    public String toString() {
        // Prints key=value, with a null part shown as "null".
        return key + "=" + value;
    }
}
