/*
 * Has one constant, DEFAULT, with code "0".
 */
package kd.epm.eb.common.dataintegration;

/**
 * Kind of a node of an integration execute scheme.
 */
public enum ExecuteSchemeNodeType {
    DEFAULT("0");

    private final String val;

    ExecuteSchemeNodeType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    /**
     * Gives DEFAULT only for "0"; any other string, and null, gives null.
     */
    public static ExecuteSchemeNodeType getTypeByVal(String value) {
        for (ExecuteSchemeNodeType e : values()) {
            if (e.val.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
