/*
 * Lists four view-member sources keyed by string indexes "1" to "4", each with a localized name
 * that getName loads on each call.
 */
package kd.epm.eb.common.enums.dimensionEnums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * Where a view member comes from.
 */
public enum ViewMemberSourceEnum {

    ADD("1", new MultiLangEnumBridge("新增", "ViewMemberSourceEnum_0", "epm-eb-common")),
    INNER_REF("2", new MultiLangEnumBridge("内部引用", "ViewMemberSourceEnum_1", "epm-eb-common")),
    PRESET("3", new MultiLangEnumBridge("预置", "ViewMemberSourceEnum_2", "epm-eb-common")),
    OUTER_REF("4", new MultiLangEnumBridge("外部引用", "ViewMemberSourceEnum_3", "epm-eb-common"));

    private final String index;
    private final MultiLangEnumBridge name;

    ViewMemberSourceEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    /**
     * This enum has no lookup from an index back to a constant.
     */
    public String getName() {
        return name.loadKDString();
    }
}
