/*
 * Gives the four kinds of local approval record (submit, audit, reject, withdraw) with codes "1"
 * to "4" and localised labels. getTypeByIndex turns a stored code back into a kind.
 */
package kd.epm.eb.common.enums;

/**
 * The kinds of local (non-workflow) approval record.
 */
public enum LocalRecordTypeEnum {

    SUBMIT("1", new MultiLangEnumBridge("提交", "LocalRecordTypeEnum_0", "epm-eb-common")),
    AUDIT("2", new MultiLangEnumBridge("审核", "LocalRecordTypeEnum_1", "epm-eb-common")),
    REJECT("3", new MultiLangEnumBridge("驳回", "LocalRecordTypeEnum_2", "epm-eb-common")),
    UNSUBMIT("4", new MultiLangEnumBridge("撤回", "LocalRecordTypeEnum_3", "epm-eb-common"));

    private final String index;
    private final MultiLangEnumBridge name;

    LocalRecordTypeEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Compares codes with Objects.equals: "3" returns REJECT, while null, "0" or "5" returns null.
     */
    public static LocalRecordTypeEnum getTypeByIndex(String value) {
        for (LocalRecordTypeEnum e : values()) {
            if (java.util.Objects.equals(e.index, value)) {
                return e;
            }
        }
        return null;
    }
}
