/*
 * Ties each direction code ("1", "2") to the name of the entity that stores schemes of that
 * direction.
 */
package kd.epm.eb.common.dataintegration;

/**
 * Direction of a data integration scheme and the entity that stores it.
 */
public enum DataIntegrationType {
    INPUT("1", "eb_integration"),
    OUTPUT("2", "eb_integration_out");

    private final String val;
    private final String entityName;

    DataIntegrationType(String val, String entityName) {
        this.val = val;
        this.entityName = entityName;
    }

    public String getVal() {
        return val;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * Compares the codes in declaration order, so "2" gives OUTPUT; an unknown code, or null,
     * matches nothing and gives null.
     */
    public static DataIntegrationType getTypeByVal(String value) {
        for (DataIntegrationType e : values()) {
            if (e.val.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
