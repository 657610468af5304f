package kd.epm.eb.common.applyTemplate.constants;

/**
 * Preset fields of a business plan entry: field key and column key in the range table.
 */
public enum BussPlanEntryPresetFieldsEnum {
    STATUS("status", "status"),
    MODIFIER("modifier", "modifier"),
    MODIFY_DATE("modifydate", "modifydate"),
    MAINBUDGETINFO("mainbudgetinfo", "mainbudgetinfo"),
    BUSINESSPLANSHEET("businessplansheet", "businessplansheet");

    private final String key;
    private final String colKey;

    /**
     * Key and column key are equal for every constant here; give both when adding one, since
     * callers may read either.
     */
    BussPlanEntryPresetFieldsEnum(String key, String colKey) {
        this.key = key;
        this.colKey = colKey;
    }

    public String getKey() {
        return key;
    }

    public String getColKey() {
        return colKey;
    }
}
