/*
 * Maps what a failed examine check does (forbid, hint or annotate) to codes "1" to "3" with
 * localised labels. The lookup method reverses that mapping.
 */
package kd.epm.eb.common.enums;

/**
 * What a failed examine check does.
 */
public enum ExamineBehaviorEnum {

    FORBID("1", new MultiLangEnumBridge("禁止", "ExamineBehaviorEnum_0", "epm-eb-common")),
    HINT("2", new MultiLangEnumBridge("提示", "ExamineBehaviorEnum_1", "epm-eb-common")),
    POSTIL("3", new MultiLangEnumBridge("批注", "ExamineBehaviorEnum_2", "epm-eb-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    ExamineBehaviorEnum(String value, MultiLangEnumBridge name) {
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
     * Exact string match: "2" returns HINT. null, an empty string or " 2" returns null, so callers
     * must handle the no-match case.
     */
    public static ExamineBehaviorEnum getEnumsByValue(String value) {
        for (ExamineBehaviorEnum e : values()) {
            if (java.util.Objects.equals(e.value, value)) {
                return e;
            }
        }
        return null;
    }
}
