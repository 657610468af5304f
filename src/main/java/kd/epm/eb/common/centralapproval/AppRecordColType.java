package kd.epm.eb.common.centralapproval;

/**
 * Kind of a column recorded in an approval adjust record, by the value stored in "coltype".
 */
public enum AppRecordColType {
    DIMENSION("1"),
    MEASURE("2");

    private final String value;

    AppRecordColType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * A null or unknown value gives null, so check the result before using it.
     */
    public static AppRecordColType getTypeByValue(String value) {
        for (AppRecordColType e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
