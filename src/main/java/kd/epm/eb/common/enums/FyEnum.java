/*
 * Codes whether a fiscal year starts in the current calendar year ("0") or the previous one ("1"),
 * each with a localised label. There is no lookup method, so callers compare getIndex themselves.
 */
package kd.epm.eb.common.enums;

/**
 * Which calendar year a fiscal year starts in.
 */
public enum FyEnum {

    CURRENT("0", new MultiLangEnumBridge("本年", "FyEnum_0", "epm-eb-common")),
    PRE("1", new MultiLangEnumBridge("上年", "FyEnum_1", "epm-eb-common"));

    private final String index;
    private final MultiLangEnumBridge name;

    FyEnum(String index, MultiLangEnumBridge name) {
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
