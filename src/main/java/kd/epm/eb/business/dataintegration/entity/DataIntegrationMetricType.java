package kd.epm.eb.business.dataintegration.entity;

/**
 * How a custom scheme's source rows carry their values: one value column for a single metric, or a
 * column per metric mapped through the scheme's metric map.
 */
public enum DataIntegrationMetricType {
    SINGLE("1"),
    MULTI("2");

    /**
     * The text code, not the ordinal: SINGLE is "1" while its ordinal is 0.
     */
    private final String code;

    DataIntegrationMetricType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
