package kd.epm.eb.common.templateperm;

/**
 * How the org of a template permission row is given, stored in "entitytype": an org member or a custom property value.
 */
public enum EntityTypeEnum {
    ENTITY("1"),
    DEFINED_PROPERTY("2");

    private final String code;

    EntityTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Exact match only: a null, blank or padded code such as " 1" gives null.
     */
    public static EntityTypeEnum getEnumByCode(String value) {
        for (EntityTypeEnum e : values()) {
            if (e.code.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
