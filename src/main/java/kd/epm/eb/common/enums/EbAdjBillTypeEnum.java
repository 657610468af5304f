/*
 * Maps the two kinds of budget adjustment bill to their stored codes "1" and "2" with localised
 * labels. getEnum reverses that mapping.
 */
package kd.epm.eb.common.enums;

/**
 * The kinds of budget adjustment bill (values of the bill's "billtype" field).
 */
public enum EbAdjBillTypeEnum {

    adjust("1", new MultiLangEnumBridge("预算调整单", "EbAdjBillTypeEnum_0", "epm-eb-common")),
    adjpst("2", new MultiLangEnumBridge("预算调剂单", "EbAdjBillTypeEnum_1", "epm-eb-common"));

    private final String number;
    private final MultiLangEnumBridge name;

    EbAdjBillTypeEnum(String number, MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Compares codes with Objects.equals, so null or any code other than "1" or "2" returns null
     * instead of throwing.
     */
    public static EbAdjBillTypeEnum getEnum(String value) {
        for (EbAdjBillTypeEnum e : values()) {
            if (java.util.Objects.equals(e.number, value)) {
                return e;
            }
        }
        return null;
    }
}
