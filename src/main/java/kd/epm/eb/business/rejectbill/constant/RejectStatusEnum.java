package kd.epm.eb.business.rejectbill.constant;

public enum RejectStatusEnum {
    reject, handled;
}
