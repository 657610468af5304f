/*
 * Marks a bill-tree node as either a group or a bill, each with a lower-case number and a
 * translatable name. With no lookup method, callers compare getNumber, such as "group", directly.
 */
package kd.epm.eb.common.enums;

/**
 * The node kinds of the bill tree.
 */
public enum BgBillTreeTypeEnum {

    GROUP("group", new MultiLangEnumBridge("分组", "BgBillTreeTypeEnum_0", "epm-eb-common")),
    BILL("bill", new MultiLangEnumBridge("单据", "BgBillTreeTypeEnum_1", "epm-eb-common"));

    private final String number;
    private final MultiLangEnumBridge name;

    BgBillTreeTypeEnum(String number, MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.loadKDString();
    }
}
