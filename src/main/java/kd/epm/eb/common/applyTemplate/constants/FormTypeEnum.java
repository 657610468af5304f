package kd.epm.eb.common.applyTemplate.constants;

/**
 * The forms an apply template is shown on, stored in "formtype".
 */
public enum FormTypeEnum {
    APPLY("1"),
    COLLECT("2"),
    APPROVE("3"),
    SPLIT("4");

    /**
     * The code stored in "formtype", "1" to "4", is one above the ordinal.
     */
    private final String code;

    FormTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
