/*
 * The column kind for type "DimensionData". Like CalculateColumn, it holds a formula, data map
 * dimensions, hcolumnkey and a summary flag, and it adds the flags openCalFormula, summaryDisplay
 * and viewPercentageSign, all false by default.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;

public class DimensionDataColumn extends BaseColumn {
    private List<DataMapDimension> dataMapDimensions;
    private String formula;
    private String hcolumnkey;
    private boolean openCalFormula;
    /**
     * issummary and summaryDisplay are separate flags; nothing in this class ties one to the
     * other.
     */
    private boolean issummary;
    private boolean summaryDisplay;
    private boolean viewPercentageSign;

    public List<DataMapDimension> getDataMapDimensions() {
        return dataMapDimensions;
    }

    public void setDataMapDimensions(List<DataMapDimension> dataMapDimensions) {
        this.dataMapDimensions = dataMapDimensions;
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

    /**
     * This boolean getter uses the get prefix, yet bean tools still see the property as
     * openCalFormula.
     */
    public boolean getOpenCalFormula() {
        return openCalFormula;
    }

    public void setOpenCalFormula(boolean openCalFormula) {
        this.openCalFormula = openCalFormula;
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

    public boolean isViewPercentageSign() {
        return viewPercentageSign;
    }

    public void setViewPercentageSign(boolean viewPercentageSign) {
        this.viewPercentageSign = viewPercentageSign;
    }

}
