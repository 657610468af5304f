package kd.epm.eb.common.decompose.entity;

/**
 * Kind of a decomposition scheme: decomposing adjustments or targets.
 */
public enum DecomposeSchemeType {
    ADJUST("1"),
    TARGET("2");

    /**
     * A string code, so compare with equals, not ==.
     */
    private final String value;

    DecomposeSchemeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
