/*
 * A mutable holder of five string values (org number, period number, period text, type and year
 * text), each with a getter and setter that store and return it unchanged; every field starts as
 * null and nothing is checked.
 */
package kd.epm.eb.common.formula;

public class FormulaParam {
    private String orgNum;
    private String periodNum;
    private String periodStr;
    private String type;
    private String yearStr;

    public String getOrgNum() {
        return orgNum;
    }

    public void setOrgNum(String orgNum) {
        this.orgNum = orgNum;
    }

    public String getPeriodNum() {
        return periodNum;
    }

    public void setPeriodNum(String periodNum) {
        this.periodNum = periodNum;
    }

    public String getPeriodStr() {
        return periodStr;
    }

    public void setPeriodStr(String periodStr) {
        this.periodStr = periodStr;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getYearStr() {
        return yearStr;
    }

    public void setYearStr(String yearStr) {
        this.yearStr = yearStr;
    }

}
