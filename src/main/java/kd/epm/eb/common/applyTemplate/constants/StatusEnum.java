package kd.epm.eb.common.applyTemplate.constants;

/**
 * Status of a row of a template dimension range table: stored code and the value shown.
 */
public enum StatusEnum {
    /**
     * Enable is stored as "1" and disable as "0", the reverse of their ordinals.
     */
    ENABLE("1", "enable"),
    DISABLE("0", "disable");

    private final String code;
    private final String value;

    StatusEnum(String code, String value) {
        this.code = code;
        this.value = value;
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }
}
