package kd.epm.eb.common.approveBill.Entity;

/**
 * Kind of an approval bill in central splitting, by the number stored in "splitbilltype".
 */
public enum CentralBillType {
    Normal("0"),
    Main("1"),
    Child("2"),
    Reject("3");

    private final String number;

    CentralBillType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Returns null for a number that matches no type, null included; it never throws.
     */
    public static CentralBillType getTypeByNumber(String value) {
        for (CentralBillType e : values()) {
            if (e.number.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
