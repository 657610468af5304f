package kd.epm.eb.common.analysereport.constants;

/**
 * How the value of a dimension combination is formatted.
 */
public enum DataFormatTypeEnum {
    NUMBER("1"),
    PERCENTAGE("2");

    private final String index;

    DataFormatTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    /**
     * Matches on the stored index and falls back to NUMBER for any unknown value, e.g. "3" gives
     * NUMBER; a null value matches no entry, so it also gives NUMBER and never null.
     */
    public static DataFormatTypeEnum getDataFormatTypeEnumByIndex(String value) {
        for (DataFormatTypeEnum e : values()) {
            if (e.index.equals(value)) {
                return e;
            }
        }
        return NUMBER;
    }
}
