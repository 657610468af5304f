package kd.epm.eb.common.analysereport.constants;

/**
 * Kind of a field of a ranking function.
 */
public enum FieldTypeEnum {
    DIMMENSION("dimension"),
    DIMGROUP("dimgroup"),
    CONDITION("condition");

    /**
     * The lower-case value is the string used for the field kind, not the constant name.
     */
    private final String value;

    FieldTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
