package kd.epm.eb.common.ebcommon.common.enums;

/**
 * Applications that share the budgeting module, by application number.
 */
public enum ApplicationTypeEnum {
    EB("eb"),
    BGM("bgm");

    /**
     * The application number as stored, lowercase, not the constant name.
     */
    private final String appnum;

    ApplicationTypeEnum(String appnum) {
        this.appnum = appnum;
    }

    public String getAppnum() {
        return appnum;
    }
}
