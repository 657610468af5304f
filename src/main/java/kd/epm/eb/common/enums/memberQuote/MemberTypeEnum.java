/*
 * Numbers fifteen kinds of quoted target from 0 to 14, each with a lower-case name, and maps a
 * number back to its constant.
 */
package kd.epm.eb.common.enums.memberQuote;

/**
 * The kinds of thing a member quote refers to.
 */
public enum MemberTypeEnum {

    MEMBER(0, "member"),
    DIMENSION(1, "dimension"),
    VARIABLE(2, "variable"),
    DATASET(3, "dataset"),
    VIEW(4, "view"),
    DIMGROUP(5, "dimgroup"),
    DIMENSIONPARAM(6, "dimensionparam"),
    ATTRIBUTE(7, "attribute"),
    ATTRIBUTEVALUE(8, "attributevalue"),
    JUDGECONDITION(9, "judgecondition"),
    RPTSECTION(10, "rptsection"),
    RPTFUNCTION(11, "rptfunction"),
    BUSINESS_MODEL(12, "business_model"),
    FUNCTION(13, "function"),
    PARAM(14, "param");

    private final int type;
    /**
     * Always the constant name in lower case; for example, BUSINESS_MODEL has "business_model".
     */
    private final String name;

    MemberTypeEnum(int type, String name) {
        this.type = type;
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the constant whose type equals value; for example, 4 gives VIEW. Any value outside 0
     * to 14 gives null.
     */
    public static MemberTypeEnum getDimMemberTypeEnumByIndex(int value) {
        for (MemberTypeEnum e : values()) {
            if (e.type == value) {
                return e;
            }
        }
        return null;
    }
}
