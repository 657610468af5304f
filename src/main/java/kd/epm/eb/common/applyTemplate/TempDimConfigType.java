package kd.epm.eb.common.applyTemplate;

/**
 * Where a dimension of an apply template sits, stored in "panel".
 */
public enum TempDimConfigType {
    HIDEDIM("hidedim"),
    /**
     * Only this value makes DimFlexInfo file a setting as a column dimension.
     */
    COLDIM("coldim");

    private final String value;

    TempDimConfigType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
