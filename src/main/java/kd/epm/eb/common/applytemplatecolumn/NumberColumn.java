/*
 * A BaseColumn kind for numeric values: a decimal digit count, a formula string, an hcolumnkey, a
 * numberType code, and percentage and summary flags, all plain mutable fields that are never
 * checked against each other.
 */
package kd.epm.eb.common.applytemplatecolumn;

public class NumberColumn extends BaseColumn {
    /**
     * Boxed, so null means no digit count was given, unlike the int and boolean fields, which read
     * 0 and false when unset.
     */
    private Integer decimaldigit;
    private String formula;
    private String hcolumnkey;
    /**
     * Kept as a raw int; NumberType.getValue gives 0 for number and 1 for currency, but nothing
     * here checks a stored value against that enum.
     */
    private int numberType;
    private boolean ispercentage;
    private boolean issummary;
    private boolean summaryDisplay;

    public Integer getDecimaldigit() {
        return decimaldigit;
    }

    public void setDecimaldigit(Integer decimaldigit) {
        this.decimaldigit = decimaldigit;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getHcolumnkey() {
        return hcolumnkey;
    }

    public void setHcolumnkey(String hcolumnkey) {
        this.hcolumnkey = hcolumnkey;
    }

    public int getNumberType() {
        return numberType;
    }

    public void setNumberType(int numberType) {
        this.numberType = numberType;
    }

    public boolean isIspercentage() {
        return ispercentage;
    }

    public void setIspercentage(boolean ispercentage) {
        this.ispercentage = ispercentage;
    }

    public boolean isIssummary() {
        return issummary;
    }

    public void setIssummary(boolean issummary) {
        this.issummary = issummary;
    }

    public boolean isSummaryDisplay() {
        return summaryDisplay;
    }

    public void setSummaryDisplay(boolean summaryDisplay) {
        this.summaryDisplay = summaryDisplay;
    }

}
