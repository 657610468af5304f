/*
 * Lists five member sources, each a one-character string index from "1" to "5" paired with a
 * localized name.
 */
package kd.epm.eb.common.enums.dimensionEnums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * Where a member comes from (member source values).
 */
public enum MemberSourceEnum {

    ADD("1", new MultiLangEnumBridge("新增", "MemberSourceEnum_0", "epm-eb-common")),
    FILE_IMPORT("2", new MultiLangEnumBridge("文件导入", "MemberSourceEnum_1", "epm-eb-common")),
    PRESET("3", new MultiLangEnumBridge("预置", "MemberSourceEnum_2", "epm-eb-common")),
    COSMIC_INVISIBLE("4", new MultiLangEnumBridge("平台隐藏", "MemberSourceEnum_3", "epm-eb-common")),
    ANALYZE_VIEW("5", new MultiLangEnumBridge("分析视图", "MemberSourceEnum_4", "epm-eb-common"));

    private final String index;
    private final MultiLangEnumBridge name;

    MemberSourceEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    /**
     * Loads the text through loadKDString on every call; nothing is cached in the constant, and no
     * lookup from index back to a constant exists here.
     */
    public String getName() {
        return name.loadKDString();
    }
}
