/*
 * Gives the two sides of an offset entry as int indexes 1 and 2, unlike the string codes used by
 * the other enums, each with a localised label. There is no reverse lookup.
 */
package kd.epm.eb.common.enums;

/**
 * The side of an offset entry.
 */
public enum OffsetSourceEnum {

    SENDER(1, new MultiLangEnumBridge("本方", "OffsetSourceEnum_0", "epm-eb-common")),
    RECEIVER(2, new MultiLangEnumBridge("对方", "OffsetSourceEnum_1", "epm-eb-common"));

    private final int index;
    private final MultiLangEnumBridge name;

    OffsetSourceEnum(int index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name.loadKDString();
    }
}
