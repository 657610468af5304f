/*
 * Each registered kind carries an int index, a string number and a translatable name. Indexes run
 * 0 to 12 without gaps in declaration order, and each number is spelled exactly as its constant,
 * so the index lookup below and valueOf(number) both reach the same constants.
 */
package kd.epm.eb.common.enums;

/**
 * The kinds of field and operation a bill registers for budget control. The number is the
 * category key the registered fields (eb_bgcontrolbizreg.type) are preset under.
 */
public enum BillFieldTypeEmum {

    /**
     * Indexes are stored explicitly, so inserting a constant mid-list does not shift them, but it
     * would break the match between ordinal and index that holds now.
     */
    CONTROLVALUE(0, "CONTROLVALUE", new MultiLangEnumBridge("控制字段", "BillFieldTypeEmum_0", "epm-eb-common")),
    TAKEOPERATION(1, "TAKEOPERATION", new MultiLangEnumBridge("占用操作", "BillFieldTypeEmum_1", "epm-eb-common")),
    RUNOPERATION(2, "RUNOPERATION", new MultiLangEnumBridge("执行操作", "BillFieldTypeEmum_2", "epm-eb-common")),
    RETURNOPERATION(3, "RETURNOPERATION", new MultiLangEnumBridge("返还操作", "BillFieldTypeEmum_3", "epm-eb-common")),
    CLEAROPERATION(4, "CLEAROPERATION", new MultiLangEnumBridge("清除操作", "BillFieldTypeEmum_4", "epm-eb-common")),
    WARNING(5, "WARNING", new MultiLangEnumBridge("预警", "BillFieldTypeEmum_5", "epm-eb-common")),
    REGSITFIELD(6, "REGSITFIELD", new MultiLangEnumBridge("登记字段", "BillFieldTypeEmum_6", "epm-eb-common")),
    WRITEOFFFIELD(7, "WRITEOFFFIELD", new MultiLangEnumBridge("核销字段", "BillFieldTypeEmum_7", "epm-eb-common")),
    ORG(8, "ORG", new MultiLangEnumBridge("组织", "BillFieldTypeEmum_8", "epm-eb-common")),
    ACCOUNT(9, "ACCOUNT", new MultiLangEnumBridge("科目", "BillFieldTypeEmum_9", "epm-eb-common")),
    PERIOD(10, "PERIOD", new MultiLangEnumBridge("期间", "BillFieldTypeEmum_10", "epm-eb-common")),
    CURRENCY(11, "CURRENCY", new MultiLangEnumBridge("币种", "BillFieldTypeEmum_11", "epm-eb-common")),
    ASSIST(12, "ASSIST", new MultiLangEnumBridge("辅助维度", "BillFieldTypeEmum_12", "epm-eb-common"));

    private final int index;
    private final String number;
    private final MultiLangEnumBridge name;

    BillFieldTypeEmum(int index, String number, MultiLangEnumBridge name) {
        this.index = index;
        this.number = number;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Scans every constant and returns the first whose index equals the value: 9 gives ACCOUNT,
     * while -1, 13 or any index not listed gives null, so callers must check for null.
     */
    public static BillFieldTypeEmum getBillFieldTypeEmumByIndex(int value) {
        for (BillFieldTypeEmum e : values()) {
            if (e.index == value) {
                return e;
            }
        }
        return null;
    }
}
