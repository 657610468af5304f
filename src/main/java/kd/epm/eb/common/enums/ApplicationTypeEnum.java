package kd.epm.eb.common.enums;

import kd.bos.form.IFormView;

/**
 * The applications a model can belong to: report type index and app number.
 */
public enum ApplicationTypeEnum {

    /**
     * Only BG, EB, BGMD and BGM have a report type index; the other three have null.
     */
    BG("0", "bg", new MultiLangEnumBridge("预算管理", "ApplicationTypeEnum_0", "epm-eb-common")),
    EB("1", "eb", new MultiLangEnumBridge("企业预算", "ApplicationTypeEnum_1", "epm-eb-common")),
    BGMD("2", "bgmd", new MultiLangEnumBridge("预算编制", "ApplicationTypeEnum_2", "epm-eb-common")),
    BGM("3", "bgm", new MultiLangEnumBridge("预算业务", "ApplicationTypeEnum_3", "epm-eb-common")),
    BGC(null, "bgc", new MultiLangEnumBridge("预算控制", "ApplicationTypeEnum_4", "epm-eb-common")),
    BGBD(null, "bgbd", new MultiLangEnumBridge("预算基础数据", "ApplicationTypeEnum_5", "epm-eb-common")),
    BGRP(null, "bgrp", new MultiLangEnumBridge("预算报表", "ApplicationTypeEnum_6", "epm-eb-common"));

    private final String index;
    private final String appnum;
    private final MultiLangEnumBridge name;

    ApplicationTypeEnum(String index, String appnum, MultiLangEnumBridge name) {
        this.index = index;
        this.appnum = appnum;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getAppnum() {
        return appnum;
    }

    public String getName() {
        return name.loadKDString();
    }

    /** Whether the report type is the budget-preparation (BGMD) application's. */
    public static boolean isBGMD(String reportType) {
        // Called on BGMD's non-null index, so a null report type gives false rather than an
        // exception.
        return BGMD.index.equals(reportType);
    }

    /** The application of an app number (case ignored); the budgeting application when the number is unknown. */
    public static ApplicationTypeEnum getEnumByNumber(String appnum, IFormView view) {
        // Every constant has an appnum, so the call on e.appnum never meets null. E.g. "BGMD"
        // matches BGMD, while null skips the loop and gives EB.
        if (appnum != null) {
            for (ApplicationTypeEnum e : values()) {
                if (e.appnum.equalsIgnoreCase(appnum)) {
                    return e;
                }
            }
        }
        return EB;
    }
}
