package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;

/**
 * A year and period of the consolidation system to read.
 */
public class BcmPYParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String periodNumber;
    private String yearNumber;

    public BcmPYParam() {
    }

    /**
     * Takes the period first and the year second, the reverse of how getEbPeriodStr joins them.
     */
    public BcmPYParam(String periodNumber, String yearNumber) {
        this.periodNumber = periodNumber;
        this.yearNumber = yearNumber;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public String getYearNumber() {
        return yearNumber;
    }

    public void setYearNumber(String yearNumber) {
        this.yearNumber = yearNumber;
    }

    /**
     * The budget period this year and period stand for: "FY2024" with "M_M03" gives "FY2024.M03".
     */
    public String getEbPeriodStr() {
        // A null period counts as empty, so "FY2024" gives "FY2024.". A null year becomes "null"
        // through string concatenation, e.g. "null.M03". Only one leading "M_" is removed, and
        // other period numbers stay unchanged ("Q1" gives "FY2024.Q1").
        String period = periodNumber == null ? "" : periodNumber;
        if (period.startsWith("M_")) {
            period = period.substring(2);
        }
        return yearNumber + "." + period;
    }
}
