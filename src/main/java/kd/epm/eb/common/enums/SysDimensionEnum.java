package kd.epm.eb.common.enums;

/**
 * The system (preset) dimensions of a model: number, short number (prefix of the preset members, e.g.
 * the "None" member is short number + "None"), the member-tree entity and its table.
 */
public enum SysDimensionEnum {

    /**
     * Declaration order fixes getDseq: Entity is 1, Metric is 12 and Project is 15, so inserting
     * or moving a constant renumbers every later one. hasView is true only for Entity, ChangeType,
     * InternalCompany and Project.
     */
    Entity("Entity", "E", "epm_entitymembertree", "t_eb_structofent", true, "组织"),
    Account("Account", "A", "epm_accountmembertree", "t_eb_structofaccount", false, "科目"),
    Year("Year", "FY", "epm_yearmembertree", "t_eb_structoffy", false, "财年"),
    Period("Period", "M", "epm_periodmembertree", "t_eb_structofperiod", false, "期间"),
    BudgetPeriod("BudgetPeriod", "BP", "epm_bperiodmembertree", "t_eb_structofbperiod", false, "预算期间"),
    Currency("Currency", "C", "epm_currencymembertree", "t_eb_structofcurrency", false, "币种"),
    Version("Version", "V", "epm_versionmembertree", "t_eb_structofversion", false, "版本"),
    DataType("DataType", "DT", "epm_datatypemembertree", "t_eb_structofdatetype", false, "数据类型"),
    ChangeType("ChangeType", "CT", "epm_changetypemembertree", "t_eb_structofchangetype", true, "变动类型"),
    AuditTrail("AuditTrail", "AT", "epm_audittrialmembertree", "t_eb_structofaudittrial", false, "审计线索"),
    InternalCompany("InternalCompany", "IC", "epm_icmembertree", "t_eb_structoficentity", true, "往来组织"),
    Metric("Metric", "MB", "epm_metricmembertree", "t_eb_structofmetric", false, "度量"),
    Scenario("Scenario", "S", "epm_scenemembertree", "t_eb_structofscene", false, "情景"),
    Process("Process", "PRO", "epm_processmembertree", "t_eb_structofprocess", false, "过程"),
    Project("Project", "PJ", "epm_userdefinedmembertree", "t_eb_structofdefined", true, "项目");

    private final String number;
    private final String shortNumber;
    private final String memberTreemodel;
    private final String memberTreetable;
    private final boolean hasView;
    private final String chineseName;

    SysDimensionEnum(String number, String shortNumber, String memberTreemodel, String memberTreetable,
            boolean hasView, String chineseName) {
        this.number = number;
        this.shortNumber = shortNumber;
        this.memberTreemodel = memberTreemodel;
        this.memberTreetable = memberTreetable;
        this.hasView = hasView;
        this.chineseName = chineseName;
    }

    public String getNumber() {
        return number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    public String getMemberTreetable() {
        return memberTreetable;
    }

    /** The dimension's sequence among the preset dimensions, from 1. */
    public int getDseq() {
        return ordinal() + 1;
    }

    public String getChineseName() {
        return chineseName;
    }

    public static SysDimensionEnum getEnumByNumber(String number) {
        if (number == null) {
            return null;
        }
        for (SysDimensionEnum e : values()) {
            // The match is case-sensitive, so "entity" gives null here. Use
            // getEnumByNumberIgnoreCase for such input.
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }

    public static SysDimensionEnum getEnumByNumberIgnoreCase(String number) {
        if (number == null) {
            return null;
        }
        for (SysDimensionEnum e : values()) {
            // Matches regardless of case, so "ENTITY" and "entity" both give Entity. Null gives
            // null.
            if (e.number.equalsIgnoreCase(number)) {
                return e;
            }
        }
        return null;
    }

    /** The dimension whose member-tree entity is the given form / entity number. */
    public static SysDimensionEnum getEnumByTreeNumber(String treeNumber) {
        if (treeNumber == null) {
            return null;
        }
        for (SysDimensionEnum e : values()) {
            // Project is skipped because its tree entity, epm_userdefinedmembertree, also serves
            // every user-defined dimension. That entity therefore maps to no single dimension and
            // gives null.
            if (e != Project && e.memberTreemodel.equals(treeNumber)) {
                return e;
            }
        }
        return null;
    }

    /** Member-tree entity of a dimension number; any other number is a user-defined dimension. */
    public static String getMemberTreemodelByNumber(String number) {
        SysDimensionEnum e = getEnumByNumber(number);
        // A null number also falls through to the user-defined tree.
        return e == null ? "epm_userdefinedmembertree" : e.memberTreemodel;
    }

    /** Member table of a dimension number; any other number is a user-defined dimension. */
    public static String getMemberTableByNumber(String number) {
        SysDimensionEnum e = getEnumByNumber(number);
        // As with the tree entity, null or any unlisted number gives the user-defined table.
        return e == null ? "t_eb_structofdefined" : e.memberTreetable;
    }

    /** Whether members of the dimension are organised in views: the view dimensions and every user-defined one. */
    public static boolean dimHasView(String number) {
        // Null gives false, yet any unlisted number gives true: "Account" is false, "Entity" is
        // true and an unknown "Dept" is true.
        if (number == null) {
            return false;
        }
        SysDimensionEnum e = getEnumByNumber(number);
        return e == null || e.hasView;
    }
}
