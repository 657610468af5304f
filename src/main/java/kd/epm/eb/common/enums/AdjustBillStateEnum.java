/*
 * Maps each bill state to a one-letter code and a translatable name; getName asks the
 * MultiLangEnumBridge for the text on every call.
 */
package kd.epm.eb.common.enums;

/**
 * The states of an adjustment bill (bill status values).
 */
public enum AdjustBillStateEnum {

    SAVE("A", new MultiLangEnumBridge("暂存", "AdjustBillStateEnum_0", "epm-eb-common")),
    SUBMIT("B", new MultiLangEnumBridge("已提交", "AdjustBillStateEnum_1", "epm-eb-common")),
    /**
     * Codes do not follow declaration order: AUDITING is D while AUDIT is C, so compare states by
     * getShortNumber, never by ordinal.
     */
    AUDITING("D", new MultiLangEnumBridge("审核中", "AdjustBillStateEnum_2", "epm-eb-common")),
    AUDIT("C", new MultiLangEnumBridge("已审核", "AdjustBillStateEnum_3", "epm-eb-common")),
    NOPASS("E", new MultiLangEnumBridge("审核不通过", "AdjustBillStateEnum_4", "epm-eb-common"));

    private final String shortNumber;
    private final MultiLangEnumBridge name;

    AdjustBillStateEnum(String shortNumber, MultiLangEnumBridge name) {
        this.shortNumber = shortNumber;
        this.name = name;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public String getName() {
        return name.loadKDString();
    }
}
