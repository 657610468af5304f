/*
 * Two pre-task states keyed "1" and "2" with localized names, plus a lookup from a stored value to
 * its constant.
 */
package kd.epm.eb.common.enums.task;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * The pre-task state a task waits for.
 */
public enum PreTaskStatusEnum {

    SUBMITTED("1", new MultiLangEnumBridge("已提交", "PreTaskStatusEnum_0", "epm-eb-common")),
    COMPLETED("2", new MultiLangEnumBridge("已完成", "PreTaskStatusEnum_1", "epm-eb-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    PreTaskStatusEnum(String value, MultiLangEnumBridge name) {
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
     * Returns SUBMITTED for "1" and COMPLETED for "2", else null. The match is exact, so " 1" with
     * a leading space is not found.
     */
    public static PreTaskStatusEnum getEnumByValue(String value) {
        for (PreTaskStatusEnum e : values()) {
            if (java.util.Objects.equals(e.value, value)) {
                return e;
            }
        }
        return null;
    }
}
