package kd.epm.eb.common.applybill;

/**
 * How members are shown: name, number or both.
 */
public enum MemberShowType {
    NAME("1", "名称"),
    NUMBER("2", "编码"),
    NAME_NUMBER("3", "编码和名称");

    private final String value;
    private final String desc;

    MemberShowType(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    public static MemberShowType getEnumByValue(String value) {
        for (MemberShowType e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
