/*
 * Maps the code stored in templatetype to a kind of template and its number. The codes are 0, 1
 * and 3; no constant has code 2.
 */
package kd.epm.eb.common.templateperm;

/**
 * Kind of template a permission row is for, stored in "templatetype".
 */
public enum TemplateTypeEnum {
    BUDGET("0", "budget"),
    APPLY("1", "apply"),
    EBFIX("3", "ebfix");

    private final String code;
    private final String number;

    TemplateTypeEnum(String code, String number) {
        this.code = code;
        this.number = number;
    }

    public String getCode() {
        return code;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Returns null for an unknown code. A null value is also accepted and gives null, because
     * equals is called on the constant's code.
     */
    public static TemplateTypeEnum getTemplateTypeEnumByCode(String value) {
        for (TemplateTypeEnum e : values()) {
            if (e.code.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
