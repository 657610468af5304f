/*
 * Fourteen system dimensions, each pairing a dimension number with the entity name of its member
 * tree. The number equals the constant's name in every case, so name() and getNumber() give the
 * same text.
 */
package kd.epm.eb.common.ebcommon.common.enums.dimension;

/**
 * The system dimensions of a model: number and member tree entity.
 */
public enum SysDimensionEnum {
    Entity("Entity", "epm_entitymembertree"),
    Account("Account", "epm_accountmembertree"),
    Period("Period", "epm_periodmembertree"),
    Year("Year", "epm_yearmembertree"),
    Version("Version", "epm_versionmembertree"),
    Currency("Currency", "epm_currencymembertree"),
    DataType("DataType", "epm_datatypemembertree"),
    AuditTrail("AuditTrail", "epm_audittrialmembertree"),
    ChangeType("ChangeType", "epm_changetypemembertree"),
    Metric("Metric", "epm_metricmembertree"),
    InternalCompany("InternalCompany", "epm_icmembertree"),
    BudgetPeriod("BudgetPeriod", "epm_bperiodmembertree"),
    Scenario("Scenario", "epm_scenemembertree"),
    Process("Process", "epm_processmembertree");

    private final String number;
    /**
     * A tree name cannot be built from the dimension number, as InternalCompany and BudgetPeriod
     * show, so always take it from this enum.
     */
    private final String memberTreemodel;

    SysDimensionEnum(String number, String memberTreemodel) {
        this.number = number;
        this.memberTreemodel = memberTreemodel;
    }

    public String getNumber() {
        return number;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }
}
