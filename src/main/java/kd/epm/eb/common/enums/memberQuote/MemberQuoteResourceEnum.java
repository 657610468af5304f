package kd.epm.eb.common.enums.memberQuote;

/**
 * The kinds of object that refer to members (member quotes), by type index.
 */
public enum MemberQuoteResourceEnum {

    Template(1, "Template"),
    ApplyTemplate(2, "ApplyTemplate"),
    AnalysisCanvas(3, "AnalysisCanvas"),
    DimGroup(4, "DimGroup"),
    VersionCopy(5, "VersionCopy"),
    Examine(6, "Examine"),
    BGCONTROLRECORD(7, "BGCONTROLRECORD"),
    RPTSECTION(8, "RPTSECTION"),
    CentralRelScheme(9, "CentralRelScheme"),
    BizRule(10, "BizRule"),
    TaskList(11, "TaskList"),
    Scheme(12, "Scheme"),
    RptScheme(13, "RptScheme"),
    RollInit(14, "RollInit"),
    ApplyBill(15, "ApplyBill"),
    BusinessModel(16, "BusinessModel"),
    DimView(17, "DimView"),
    OffsetRule(18, "OffsetRule"),
    PermControlDim(19, "PermControlDim"),
    Report(20, "Report");

    private final int type;
    private final String name;

    MemberQuoteResourceEnum(int type, String name) {
        this.type = type;
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public static MemberQuoteResourceEnum getEnumByIndex(int value) {
        for (MemberQuoteResourceEnum e : values()) {
            if (e.type == value) {
                return e;
            }
        }
        return null;
    }
}
