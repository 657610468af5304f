/*
 * Two report operations keyed "1" and "2", each with a localized name.
 */
package kd.epm.eb.common.enums.task;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * The operations on a report.
 */
public enum ReportOperationEnum {

    SAVE("1", new MultiLangEnumBridge("保存", "ReportOperationEnum_0", "epm-eb-common")),
    SUBMIT("2", new MultiLangEnumBridge("提交", "ReportOperationEnum_1", "epm-eb-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    ReportOperationEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** The operation's name (multi-language). */
    public MultiLangEnumBridge getName() {
        // Hands back the bridge itself rather than loaded text, so the caller must call
        // loadKDString to get a string.
        return name;
    }
}
