/*
 * Lists two monitored operations keyed "1" and "2", each with a localized name, and maps a stored
 * value back to its constant.
 */
package kd.epm.eb.common.enums.task;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * What a task monitors on its pre-task.
 */
public enum MonitorOperationEnum {

    SUBMIT("1", new MultiLangEnumBridge("提交", "MonitorOperationEnum_0", "epm-eb-common")),
    EDIT_AND_SUBMIT("2", new MultiLangEnumBridge("编辑并提交", "MonitorOperationEnum_1", "epm-eb-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    MonitorOperationEnum(String value, MultiLangEnumBridge name) {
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
     * An exact string match. "1" gives SUBMIT, "2" gives EDIT_AND_SUBMIT, and anything else, null
     * included, gives null.
     */
    public static MonitorOperationEnum getEnumByValue(String value) {
        for (MonitorOperationEnum e : values()) {
            if (java.util.Objects.equals(e.value, value)) {
                return e;
            }
        }
        return null;
    }
}
