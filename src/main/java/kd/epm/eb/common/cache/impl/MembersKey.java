package kd.epm.eb.common.cache.impl;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Key of one cell: its members in a fixed dimension order (slot 0 is left for the model). Equal when
 * all slots are equal; optionally carries the cell's key, metric number and detail flag.
 */
public class MembersKey implements Serializable {

    /**
     * Only the key slots take part in equality and the hash; key, metric and detail ride along and
     * never affect lookups.
     */
    private static final long serialVersionUID = 1L;

    private final Object[] keys;
    private Object key;
    private String[] metric;
    private boolean detail;
    /**
     * Hash is computed once, at construction. Changing slots of the array in place leaves it stale
     * until initHashCode runs, and a key already in a hash map is then not found.
     */
    private int hash;

    public MembersKey(Object[] keys) {
        // The array is kept as passed, so the caller's later writes to it change this key.
        this.keys = keys;
        initHashCode();
    }

    public MembersKey(Object[] keys, String key, String[] metric, boolean detail) {
        this(keys);
        this.key = key;
        this.metric = metric;
        this.detail = detail;
    }

    public Object[] getKeys() {
        return keys;
    }

    public Object getKey() {
        return key;
    }

    public String[] getMetric() {
        return metric;
    }

    public boolean getDetail() {
        return detail;
    }

    /** Recomputes the hash after the slots of the key array were changed in place. */
    public void initHashCode() {
        hash = Arrays.hashCode(keys);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MembersKey)) {
            return false;
        }
        // Two keys with the same slots but a different metric, key or detail are equal.
        return Arrays.equals(keys, ((MembersKey) obj).keys);
    }

    @Override
    public String toString() {
        return Arrays.toString(keys);
    }
}
