package kd.epm.eb.common.applyTemplate.constants;

/**
 * How a dimension is used on an apply template, stored in "usetype".
 */
public enum DimUseTypeEnum {
    STATISTICS("1"),
    BUSINESS_PLAN("2");

    /**
     * Stored as "1" or "2"; compare codes with equals, not ordinals.
     */
    private final String value;

    DimUseTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
