/*
 * Numbers each kind of object that can quote members from 1 to 20 and pairs it with the entity
 * number where that kind is stored. getEnumByIndex maps a type number back to its constant. The
 * first constant with a given type wins, so two constants sharing a type would leave the later one
 * unreachable by lookup.
 */
package kd.epm.eb.common.enums.memberQuote;

/**
 * The kinds of object that refer to members (member quotes): type index and the entity they are stored in.
 */
public enum MemberQuoteResourceEnum {

    Template(1, "Template", "eb_templateentity"),
    ApplyTemplate(2, "ApplyTemplate", "eb_applytemplate"),
    AnalysisCanvas(3, "AnalysisCanvas", "eb_analysiscanvas"),
    DimGroup(4, "DimGroup", "eb_analysedimgroup"),
    VersionCopy(5, "VersionCopy", "eb_versioncopy"),
    Examine(6, "Examine", "eb_examine"),
    BGCONTROLRECORD(7, "BGCONTROLRECORD", "eb_bgcontrolrecord"),
    RPTSECTION(8, "RPTSECTION", "eb_rptsection"),
    CentralRelScheme(9, "CentralRelScheme", "eb_centralrelscheme"),
    BizRule(10, "BizRule", "eb_bizruleset"),
    TaskList(11, "TaskList", "eb_tasklist"),
    Scheme(12, "Scheme", "eb_centralscheme"),
    RptScheme(13, "RptScheme", "eb_rptscheme"),
    RollInit(14, "RollInit", "eb_rollinit"),
    ApplyBill(15, "ApplyBill", "eb_bgapplybill"),
    BusinessModel(16, "BusinessModel", "eb_businessmodel"),
    DimView(17, "DimView", "eb_dimensionview"),
    OffsetRule(18, "OffsetRule", "eb_offsetrule"),
    PermControlDim(19, "PermControlDim", "eb_permcontroldim"),
    Report(20, "Report", "eb_reportprocess");

    /**
     * This is an int, not a String as in most enums of this package, and the lookup compares it
     * with ==.
     */
    private final int type;
    /**
     * Equals the constant's own name for every constant here, so getName() and name() agree.
     */
    private final String name;
    private final String entityNumber;

    MemberQuoteResourceEnum(int type, String name, String entityNumber) {
        this.type = type;
        this.name = name;
        this.entityNumber = entityNumber;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /**
     * Does a linear scan in declaration order. For example, 17 returns DimView with entity
     * "eb_dimensionview", while 0 or 21 returns null.
     */
    public static MemberQuoteResourceEnum getEnumByIndex(int value) {
        for (MemberQuoteResourceEnum e : values()) {
            if (e.type == value) {
                return e;
            }
        }
        return null;
    }
}
