/*
 * A BaseColumn kind carrying a list of DataMapDimension objects, an hcolumnkey string and two
 * summary flags, issummary and summaryDisplay, exposed through plain getters and setters that
 * check nothing.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;

public class MeasureColumn extends BaseColumn {
    /**
     * The list is stored and returned as the caller's own object, not a copy, so changes made
     * through either side show up here; null until set.
     */
    private List<DataMapDimension> dataMapDimensions;
    private String hcolumnkey;
    private boolean issummary;
    private boolean summaryDisplay;

    public List<DataMapDimension> getDataMapDimensions() {
        return dataMapDimensions;
    }

    public void setDataMapDimensions(List<DataMapDimension> dataMapDimensions) {
        this.dataMapDimensions = dataMapDimensions;
    }

    public String getHcolumnkey() {
        return hcolumnkey;
    }

    public void setHcolumnkey(String hcolumnkey) {
        this.hcolumnkey = hcolumnkey;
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
