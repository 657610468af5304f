/*
 * Maps a stored code, "1", "2" or "3", to how members are displayed, and prop names the member
 * properties to show, comma-separated in the combined case.
 */
package kd.epm.eb.common.applybill;

/**
 * How members are shown: name, number or both.
 */
public enum MemberShowType {
    NAME("1", "名称", "name"),
    NUMBER("2", "编码", "number"),
    NAME_NUMBER("3", "编码和名称", "number,name");

    private final String value;
    private final String desc;
    private final String prop;

    MemberShowType(String value, String desc, String prop) {
        this.value = value;
        this.desc = desc;
        this.prop = prop;
    }

    /** The member properties a field shows. */
    public String getProp() {
        return prop;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Scans the three constants in order and returns null for an unknown or null code, so callers
     * must check the result; for example "3" gives NAME_NUMBER and "4" gives null.
     */
    public static MemberShowType getEnumByValue(String value) {
        for (MemberShowType e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
