package kd.epm.eb.business.dataintegration.entity;

/**
 * Run state of one integration scheme as stored in the "status" field of its log.
 */
public enum IntegrationExecStatus {
    WAIT("0"),
    ING("1"),
    SUSS("2"),
    FAIL("3");

    private final String val;

    IntegrationExecStatus(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    /**
     * An unknown or null value gives null, not an exception, so callers must check the result.
     */
    public static IntegrationExecStatus getByVal(String val) {
        for (IntegrationExecStatus status : values()) {
            if (status.val.equals(val)) {
                return status;
            }
        }
        return null;
    }
}
