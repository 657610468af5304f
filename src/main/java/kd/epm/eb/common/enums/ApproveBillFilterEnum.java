/*
 * Lists the nine filters of the approve-bill list, each with a string code and a translatable
 * name. Each code joins a scope (submit, audit or unlimited) to a state (all, pending or
 * processed) with an underscore.
 */
package kd.epm.eb.common.enums;

/**
 * The filters of the approve-bill list.
 */
public enum ApproveBillFilterEnum {

    /**
     * Each scope comes with the same three states in the same order, so SUBMIT occupies ordinals 0
     * to 2, AUDIT 3 to 5 and UNLIMITED 6 to 8.
     */
    SUBMIT_ALL("submit_all", new MultiLangEnumBridge("我提交的-全部", "ApproveBillFilterEnum_0", "epm-eb-common")),
    SUBMIT_PENDING("submit_pending", new MultiLangEnumBridge("我提交的-待处理", "ApproveBillFilterEnum_1", "epm-eb-common")),
    SUBMIT_PROCESSED("submit_processed", new MultiLangEnumBridge("我提交的-已处理", "ApproveBillFilterEnum_2", "epm-eb-common")),
    AUDIT_ALL("audit_all", new MultiLangEnumBridge("我审批的-全部", "ApproveBillFilterEnum_3", "epm-eb-common")),
    AUDIT_PENDING("audit_pending", new MultiLangEnumBridge("我审批的-待处理", "ApproveBillFilterEnum_4", "epm-eb-common")),
    AUDIT_PROCESSED("audit_processed", new MultiLangEnumBridge("我审批的-已处理", "ApproveBillFilterEnum_5", "epm-eb-common")),
    UNLIMITED_ALL("unlimited_all", new MultiLangEnumBridge("不限-全部", "ApproveBillFilterEnum_6", "epm-eb-common")),
    UNLIMITED_PENDING("unlimited_pending", new MultiLangEnumBridge("不限-待处理", "ApproveBillFilterEnum_7", "epm-eb-common")),
    UNLIMITED_PROCESSED("unlimited_processed", new MultiLangEnumBridge("不限-已处理", "ApproveBillFilterEnum_8", "epm-eb-common"));

    private final String code;
    private final MultiLangEnumBridge name;

    ApproveBillFilterEnum(String code, MultiLangEnumBridge name) {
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
