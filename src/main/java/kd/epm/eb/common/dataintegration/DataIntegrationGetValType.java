package kd.epm.eb.common.dataintegration;

/**
 * Where the values of an integration come from: a condition or a scheme.
 */
public enum DataIntegrationGetValType {
    /**
     * The value is the stored code.
     */
    CONDITION("1"),
    SCHEME("2");

    private final String val;

    DataIntegrationGetValType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    /**
     * An unknown or null code gives null.
     */
    public static DataIntegrationGetValType getTypeByVal(String value) {
        for (DataIntegrationGetValType e : values()) {
            if (e.val.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
