/*
 * Gives each use of an audit-trail member a string code and a translatable name.
 */
package kd.epm.eb.common.enums;

/**
 * What an audit-trail member is used for.
 */
public enum AuditTrailUseEnum {

    /**
     * Codes are the strings "1" to "4", one above the ordinal; no lookup by code is offered, so
     * callers compare getCode.
     */
    ADJUST_LEAF("1", new MultiLangEnumBridge("调整明细", "AuditTrailUseEnum_0", "epm-eb-common")),
    ADJUST_NON_LEAF("2", new MultiLangEnumBridge("调整非明细", "AuditTrailUseEnum_1", "epm-eb-common")),
    DECOMPOSE("3", new MultiLangEnumBridge("分解", "AuditTrailUseEnum_2", "epm-eb-common")),
    SPLIT_PROPORTION("4", new MultiLangEnumBridge("按比例拆分", "AuditTrailUseEnum_3", "epm-eb-common"));

    private final String code;
    private final MultiLangEnumBridge name;

    AuditTrailUseEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }
}
