package kd.epm.eb.common.dataintegration;

/**
 * How an amount is taken from the general ledger balance, stored in "getdatatype": a formula over balance fields ("att" is the account direction).
 */
public enum DataIntegrationGetDataType {
    /**
     * The first value is the stored code, and getEnum maps it back. An unknown or null code gives
     * null.
     */
    BEGIN("1", "beginlocal"),
    DEBIT("2", "debitlocal"),
    CREDIT("3", "creditlocal"),
    OCCUR("4", "(debitlocal-creditlocal)*att"),
    END("5", "endlocal"),
    YEAR_OCCUR("6", "(yeardebitlocal-yearcreditlocal)*att"),
    /**
     * Same formula as OCCUR; the two differ only in which periods count.
     */
    ADJUST_OCCUR("7", "(debitlocal-creditlocal)*att");

    private final String val;
    private final String formula;

    DataIntegrationGetDataType(String val, String formula) {
        this.val = val;
        this.formula = formula;
    }

    public String getVal() {
        return val;
    }

    public String getFormula() {
        return formula;
    }

    public static DataIntegrationGetDataType getEnum(String value) {
        for (DataIntegrationGetDataType e : values()) {
            if (e.val.equals(value)) {
                return e;
            }
        }
        return null;
    }

    /** Whether only the amounts of the period itself count (no adjusting periods). */
    public boolean onlyCurrentPeriod() {
        // BEGIN, END and YEAR_OCCUR are neither only-current nor only-adjust.
        return this == DEBIT || this == CREDIT || this == OCCUR;
    }

    /** Whether only the amounts of the adjusting periods count. */
    public boolean onlyAdjustPeriod() {
        return this == ADJUST_OCCUR;
    }
}
