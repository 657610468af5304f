/*
 * Four template formula types keyed by lower-case numbers, with a lookup by number.
 */
package kd.epm.eb.common.enums.template;

/**
 * The kinds of template formula.
 */
public enum FormulaTypeEnum {

    BUDGET("budget", "预算"),
    UNIT("unit", "单位"),
    ENTITY("entity", "组织"),
    ENTITY_PAGEVIEW("entity_pageview", "组织页面维");

    private final String number;
    /**
     * This is plain text, not a multi-language bridge, so getDesc returns it unchanged whatever
     * the language.
     */
    private final String desc;

    FormulaTypeEnum(String number, String desc) {
        this.number = number;
        this.desc = desc;
    }

    public String getNumber() {
        return number;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * An exact match. For example, "entity_pageview" gives ENTITY_PAGEVIEW, while unknown values
     * and null give null.
     */
    public static FormulaTypeEnum getTypeByNumber(String value) {
        for (FormulaTypeEnum e : values()) {
            if (java.util.Objects.equals(e.number, value)) {
                return e;
            }
        }
        return null;
    }
}
