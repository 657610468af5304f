/*
 * Names the two ways approve bills are audited, local or workflow, and finds one from its stored
 * type code.
 */
package kd.epm.eb.common.enums;

/**
 * How approve bills are audited.
 */
public enum AuditTypeEnum {

    LOCAL("0", new MultiLangEnumBridge("本地审批", "AuditTypeEnum_0", "epm-eb-common")),
    WORKFLOW("1", new MultiLangEnumBridge("工作流审批", "AuditTypeEnum_1", "epm-eb-common"));

    private final String type;
    private final MultiLangEnumBridge name;

    AuditTypeEnum(String type, MultiLangEnumBridge name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Exact string match: "1" gives WORKFLOW and "0" gives LOCAL, while null, " 1" or any other
     * value gives null.
     */
    public static AuditTypeEnum getAuditType(String value) {
        for (AuditTypeEnum e : values()) {
            if (java.util.Objects.equals(e.type, value)) {
                return e;
            }
        }
        return null;
    }
}
