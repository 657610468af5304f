/*
 * Each reason carries a lookup key that mirrors the constant's name, so a key stored as text
 * resolves back through getEnumByKey.
 */
package kd.epm.eb.common.applybill;

/**
 * Why a report bill cannot be revoked from central approval: key and message.
 */
public enum RevokeReportBillTipEnum {
    noApproveBill("noApproveBill", "未找到对应的审批单。"),
    multiApproveBill("multiApproveBill", "匹配到多个审批单。"),
    multiCentralOrg("multiCentralOrg", "审批单对应多个归口组织的单据。"),
    inApprove("inApprove", "审批单已有审批记录。");

    private final String key;
    private final String message;

    RevokeReportBillTipEnum(String key, String message) {
        this.key = key;
        this.message = message;
    }

    public String getKey() {
        return key;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Unlike valueOf, this returns null instead of throwing when the key is unknown or null; for
     * example "inApprove" gives inApprove and "x" gives null.
     */
    public static RevokeReportBillTipEnum getEnumByKey(String value) {
        for (RevokeReportBillTipEnum e : values()) {
            if (e.key.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
