package kd.epm.eb.business.dataintegration.entity;

/**
 * The business fields of a general-ledger balance that a scheme can map: each has the number used
 * in filters, the field key used in system settings and the base-data form its values come from.
 */
public enum GlBizFieldType {
    ORG("org", "bizorg", "bos_org"),
    ACCOUNT("account", "bizaccount", "bd_accountview"),
    PERIOD("period", "bizperiod", "bd_period"),
    DIMENSION("dimension", "bizdimension", "bd_asstacttype");

    private final String number;
    private final String fieldKey;
    private final String fieldFormKey;

    GlBizFieldType(String number, String fieldKey, String fieldFormKey) {
        this.number = number;
        this.fieldKey = fieldKey;
        this.fieldFormKey = fieldFormKey;
    }

    public String getNumber() {
        return number;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getFieldFormKey() {
        return fieldFormKey;
    }

    /**
     * Linear search over the constants. A null or unknown number returns null, so callers must
     * check the result. Each number appears once, so the first match is the only one.
     */
    public static GlBizFieldType getTypeByNumber(String number) {
        for (GlBizFieldType type : values()) {
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Same contract as getTypeByNumber, but matched on the field key. A null or unknown key gives
     * null.
     */
    public static GlBizFieldType getTypeByFieldKey(String fieldKey) {
        for (GlBizFieldType type : values()) {
            if (type.fieldKey.equals(fieldKey)) {
                return type;
            }
        }
        return null;
    }
}
