package kd.epm.eb.common.templateperm;

/**
 * Whether a permission row is given to a user or a user group, stored in "usertype".
 */
public enum UserTypeEnum {
    USER("1"),
    USER_GROUP("2");

    private final String code;

    UserTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns null for null or an unknown code; the match is exact.
     */
    public static UserTypeEnum getUserTypeByCode(String value) {
        for (UserTypeEnum e : values()) {
            if (e.code.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
