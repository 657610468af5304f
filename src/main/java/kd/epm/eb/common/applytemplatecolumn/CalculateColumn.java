/*
 * The column kind read for type "Cal". On top of BaseColumn's shared fields it carries a formula
 * string, a list of data map dimensions, a column key in hcolumnkey and a summary flag.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;

public class CalculateColumn extends BaseColumn {
    /**
     * Each DataMapDimension names a dimension by number and id, plus a member number and a var
     * flag.
     */
    private List<DataMapDimension> dataMapDimensions;
    private String formula;
    private String hcolumnkey;
    private boolean issummary;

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

    public boolean isIssummary() {
        return issummary;
    }

    public void setIssummary(boolean issummary) {
        this.issummary = issummary;
    }

}
