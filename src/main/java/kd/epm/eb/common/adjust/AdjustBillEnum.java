package kd.epm.eb.common.adjust;

/**
 * Kinds of budget adjustment bill.
 */
public enum AdjustBillEnum {
    /** expense (detail) adjustment */
    EXPENSE,
    /** overall adjustment */
    OVERALL;
}
