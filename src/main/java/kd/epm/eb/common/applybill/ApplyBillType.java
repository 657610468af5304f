package kd.epm.eb.common.applybill;

/**
 * Kinds of apply bill pages, by the number stored in "billtype".
 */
public enum ApplyBillType {
    APPLY("1"),
    COLLECY("2"),
    AUDIT("3"),
    APPLYAUDIT("4"),
    COLLECYAUDIT("5"),
    REJECT("6"),
    APPLYREJECT("7"),
    COLLECTREJECT("8"),
    SPLIT("9"),
    APPLYSTATISTICS("10"),
    COLLECTSTATISTICS("11"),
    AUDITSTATISTICS("12"),
    COLLECTAUDITSTATISTICS("13"),
    COLLECYVIEW("14"),
    COLLECTVIEWSTATISTICS("15"),
    OLDAPPLYAUDIT("16"),
    OLDCOLLECYAUDIT("17");

    private final String number;

    ApplyBillType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Exact match on the stored number; null for null or an unknown number such as "18".
     */
    public static ApplyBillType getBillTypeByNumber(String value) {
        for (ApplyBillType e : values()) {
            if (e.number.equals(value)) {
                return e;
            }
        }
        return null;
    }

    /** Whether the number is that of an apply (report or collect) bill itself. */
    public static boolean isApplyBill(String number) {
        // Only "1" and "2" count; audit, reject, statistics and view types such as "14" do not.
        return APPLY.number.equals(number) || COLLECY.number.equals(number);
    }
}
