package kd.epm.eb.common.centralapproval;

/**
 * Status of a main approval bill's sub items (split bills), by the number stored in "itemstatus".
 */
public enum AppBillSubStatusEnum {
    /** not split into sub bills */
    NONE("A"),
    /** sub bills under approval */
    PROCESSING("B"),
    /** every sub bill approved */
    FINISHED("C");

    private final String number;

    AppBillSubStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** The status of that number; an empty or unknown number is NONE. */
    public static AppBillSubStatusEnum getStatusByNumber(String number) {
        // A null number also matches nothing, so callers always get a status and never null.
        for (AppBillSubStatusEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return NONE;
    }
}
