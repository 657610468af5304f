/*
 * Two monitoring modes keyed "1" and "2" with localized names, plus a lookup from a stored value
 * to its constant.
 */
package kd.epm.eb.common.enums.task;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * How a pre-task is monitored.
 */
public enum PreTaskMonitorLogic {

    BY_ORG("1", new MultiLangEnumBridge("按组织", "PreTaskMonitorLogic_0", "epm-eb-common")),
    ALL("2", new MultiLangEnumBridge("全部", "PreTaskMonitorLogic_1", "epm-eb-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    PreTaskMonitorLogic(String value, MultiLangEnumBridge name) {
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
     * Returns BY_ORG for "1" and ALL for "2"; any other value, null included, returns null.
     */
    public static PreTaskMonitorLogic getEnumByValue(String value) {
        for (PreTaskMonitorLogic e : values()) {
            if (java.util.Objects.equals(e.value, value)) {
                return e;
            }
        }
        return null;
    }
}
