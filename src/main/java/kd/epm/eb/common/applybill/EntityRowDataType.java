package kd.epm.eb.common.applybill;

/**
 * Kind of an apply bill entry row, stored in "fdatatype": new or edited, detail or summary row.
 */
public enum EntityRowDataType {
    NEW_DETAIL("1"),
    NEW_NOTDETAIL("2"),
    EDIT_DETAIL("3"),
    EDIT_NOTDETAIL("4");

    private final String number;

    EntityRowDataType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** Whether the row kind is a detail row. */
    public static boolean isDetailData(String number) {
        // Compares by stored code, so a null or unknown code returns false; only NEW_DETAIL ("1")
        // and EDIT_DETAIL ("3") count as detail rows.
        return NEW_DETAIL.number.equals(number) || EDIT_DETAIL.number.equals(number);
    }
}
