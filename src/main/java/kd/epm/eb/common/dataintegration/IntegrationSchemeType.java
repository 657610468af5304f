/*
 * Maps the stored codes "1" to "4" to the four source kinds.
 */
package kd.epm.eb.common.dataintegration;

/**
 * Source system of an integration scheme, stored in "schemetype".
 */
public enum IntegrationSchemeType {
    GL("1"),
    BCM("2"),
    EB("3"),
    CUSTOM("4");

    private final String val;

    IntegrationSchemeType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    /**
     * Looks up by exact text, so "3" gives EB, while "5", " 3" or null give null.
     */
    public static IntegrationSchemeType getTypeByVal(String value) {
        for (IntegrationSchemeType e : values()) {
            if (e.val.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
