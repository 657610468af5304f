/*
 * Gives the two sources of a member F7 range, "default" and "customize", with localised labels.
 * numberOf turns a stored value back into a constant.
 */
package kd.epm.eb.common.enums;

/**
 * Where a member F7 takes its range from.
 */
public enum F7RangeTypeEnum {

    DEFAULT("default", new MultiLangEnumBridge("默认", "F7RangeTypeEnum_0", "epm-eb-common")),
    CUSTOMIZE("customize", new MultiLangEnumBridge("自定义", "F7RangeTypeEnum_1", "epm-eb-common"));

    private final String number;
    private final MultiLangEnumBridge name;

    F7RangeTypeEnum(String number, MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Matching is case-sensitive: "default" returns DEFAULT, but "Default" or null returns null.
     */
    public static F7RangeTypeEnum numberOf(String value) {
        for (F7RangeTypeEnum e : values()) {
            if (java.util.Objects.equals(e.number, value)) {
                return e;
            }
        }
        return null;
    }
}
