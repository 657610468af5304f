/*
 * Codes whether an offset entry was entered by hand ("0") or generated by the system ("1"), each
 * with a localised label. There is no reverse lookup.
 */
package kd.epm.eb.common.enums;

/**
 * Where an offset entry comes from.
 */
public enum OffsetEntryStatusEnum {

    INPUT("0", new MultiLangEnumBridge("手工录入", "OffsetEntryStatusEnum_0", "epm-eb-common")),
    SYSGEN("1", new MultiLangEnumBridge("系统生成", "OffsetEntryStatusEnum_1", "epm-eb-common"));

    private final String index;
    private final MultiLangEnumBridge name;

    OffsetEntryStatusEnum(String index, MultiLangEnumBridge name) {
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
