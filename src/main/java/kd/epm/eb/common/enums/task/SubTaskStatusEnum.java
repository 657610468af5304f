/*
 * Two sub-task states with localized names, keyed "0" for ENABLE and "1" for UNABLE, plus a lookup
 * from a stored value to its constant.
 */
package kd.epm.eb.common.enums.task;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * Whether a sub task is open (isclosed values).
 */
public enum SubTaskStatusEnum {

    ENABLE("0", new MultiLangEnumBridge("启用", "SubTaskStatusEnum_0", "epm-eb-common")),
    UNABLE("1", new MultiLangEnumBridge("关闭", "SubTaskStatusEnum_1", "epm-eb-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    SubTaskStatusEnum(String value, MultiLangEnumBridge name) {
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
     * "0" maps to ENABLE and "1" to UNABLE. Unmatched values and null give null.
     */
    public static SubTaskStatusEnum getEnumByValue(String value) {
        for (SubTaskStatusEnum e : values()) {
            if (java.util.Objects.equals(e.value, value)) {
                return e;
            }
        }
        return null;
    }
}
