package kd.epm.eb.common.approveBill.Entity;

public enum ApproveBillStatus {
    AUDIT,
    DISCARD,
    REJECT,
    SAVE,
    SUBMIT;
}
