package kd.epm.eb.algo.olap;

/**
 * Which cells a business rule writes: only leaf cells, only non-leaf cells, or both.
 */
public enum LeafFeature {

    LEAF("1"),

    NOTLEAF("2"),

    ALL("0");

    private final String value;

    LeafFeature(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The feature stored as value or name; ALL when empty or unknown.
     */
    public static LeafFeature of(String value) {
        if (value != null) {
            for (LeafFeature f : values()) {
                // Accepts the stored code ("1") or the name in any case ("leaf"). Null or an
                // unknown value falls through to ALL.
                if (f.value.equals(value) || f.name().equalsIgnoreCase(value)) {
                    return f;
                }
            }
        }
        return ALL;
    }

    /**
     * Whether a cell that is a leaf (or not) is written under this feature.
     */
    public boolean accept(boolean leafCell) {
        // ALL accepts every cell. For NOTLEAF, (this == LEAF) is false, so it accepts only
        // non-leaf cells.
        return this == ALL || (this == LEAF) == leafCell;
    }
}
