package kd.epm.eb.common.centralapproval;

/**
 * Status of a centralized approval bill, by the number stored in "billstatus".
 */
public enum AppBillStatusEnum {
    STORAGE("A"),
    SUBMITTED("B"),
    AUDITING("C"),
    AUDITED("D"),
    CANCEL("F");

    private final String number;

    AppBillStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * A null or unknown number matches no constant and gives null, not an exception.
     */
    public static AppBillStatusEnum getStatusByNumber(String number) {
        for (AppBillStatusEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }

    /** The stored number, so that the status can stand as a filter value. */
    @Override
    public String toString() {
        return number;
    }
}
