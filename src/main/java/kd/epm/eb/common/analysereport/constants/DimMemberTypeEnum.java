package kd.epm.eb.common.analysereport.constants;

/**
 * How a dimension of a combination is given, stored in "dimmembertype": a member, a parameter or a function.
 */
public enum DimMemberTypeEnum {
    /**
     * The indices are the stored values in "dimmembertype"; changing one breaks reading stored
     * dimensions.
     */
    MEMBER("1"),
    PARAM("2"),
    FUNCTION("3");

    private final String index;

    DimMemberTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    /**
     * Null for an unknown or null index.
     */
    public static DimMemberTypeEnum getDimMemberTypeEnumByIndex(String value) {
        for (DimMemberTypeEnum e : values()) {
            if (e.index.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
