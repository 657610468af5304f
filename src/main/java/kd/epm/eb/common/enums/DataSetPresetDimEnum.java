package kd.epm.eb.common.enums;

/**
 * The dimensions preset in every dataset (and business model).
 */
public enum DataSetPresetDimEnum {

    /**
     * Each number equals the number of the SysDimensionEnum constant with the same name. Scenario,
     * Process and Project are not preset here.
     */
    ENTITY("Entity"),
    ACCOUNT("Account"),
    YEAR("Year"),
    PERIOD("Period"),
    BUDGETPERIOD("BudgetPeriod"),
    CURRENCY("Currency"),
    VERSION("Version"),
    DATATYPE("DataType"),
    CHANGETYPE("ChangeType"),
    AUDITTRAIL("AuditTrail"),
    INTERNALCOMPANY("InternalCompany"),
    METRIC("Metric");

    private final String number;

    DataSetPresetDimEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** The numbers of the dimensions every dataset has. */
    public static java.util.List<String> getAllNumber() {
        // A new list is built on each call, in declaration order, so callers may change it without
        // touching the enum.
        java.util.List<String> list = new java.util.ArrayList<>();
        for (DataSetPresetDimEnum e : values()) {
            list.add(e.number);
        }
        return list;
    }
}
