package kd.epm.eb.business.rejectbill.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * State of a rejection log entry: rejected (waiting to be handled) or handled.
 */
public enum RejectStatusEnum {
    /**
     * The code is the stored value, and getDesc supplies the localized label.
     */
    reject("1"),
    handled("2");

    private final String code;

    RejectStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        if (this == reject) {
            return ResManager.loadKDString("已驳回", "RejectStatusEnum_0", "epm-eb-business");
        }
        // Every constant other than reject gets the handled label.
        return ResManager.loadKDString("已处理", "RejectStatusEnum_1", "epm-eb-business");
    }
}
