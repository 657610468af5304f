package kd.epm.eb.common.analysereport.constants;

/**
 * Kind of a dimension combination, stored in "dimgrouptype": a set of members or a formula over combinations.
 */
public enum DimGroupTypeEnum {
    /**
     * The indices are the stored values in "dimgrouptype"; changing one breaks reading stored
     * combinations.
     */
    NUMBER("1"),
    FORMULA("2");

    private final String index;

    DimGroupTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    /**
     * Null for an unknown or null index.
     */
    public static DimGroupTypeEnum getDimGroupEnumByIndex(String value) {
        for (DimGroupTypeEnum e : values()) {
            if (e.index.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
