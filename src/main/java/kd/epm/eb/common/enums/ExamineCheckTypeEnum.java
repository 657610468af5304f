/*
 * Maps the two comparison kinds of an examine check, absolute and relative, to codes "1" and "2"
 * with localised labels. The lookup method reverses that mapping.
 */
package kd.epm.eb.common.enums;

/**
 * How an examine check compares its two sides.
 */
public enum ExamineCheckTypeEnum {

    ABSOLUTE_VALUE("1", new MultiLangEnumBridge("绝对值", "ExamineCheckTypeEnum_0", "epm-eb-common")),
    RELATIVE_VALUE("2", new MultiLangEnumBridge("相对值", "ExamineCheckTypeEnum_1", "epm-eb-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    ExamineCheckTypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Compares codes with Objects.equals: "1" returns ABSOLUTE_VALUE, and null or any other text
     * returns null.
     */
    public static ExamineCheckTypeEnum getEnumsByValue(String value) {
        for (ExamineCheckTypeEnum e : values()) {
            if (java.util.Objects.equals(e.value, value)) {
                return e;
            }
        }
        return null;
    }
}
