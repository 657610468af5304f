/*
 * Codes whether a model is in normal mode ("0") or administrator mode ("1"), each with a localised
 * label that getName resolves on every call.
 */
package kd.epm.eb.common.enums.adminmode;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * The modes a model can be in.
 */
public enum CurrentModeEnum {

    NORMAL("0", new MultiLangEnumBridge("普通模式", "CurrentModeEnum_0", "epm-eb-common")),
    ADMIN("1", new MultiLangEnumBridge("管理员模式", "CurrentModeEnum_1", "epm-eb-common"));

    private final String index;
    private final MultiLangEnumBridge name;

    CurrentModeEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name.loadKDString();
    }
}
