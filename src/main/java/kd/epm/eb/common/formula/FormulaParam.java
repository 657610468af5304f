package kd.epm.eb.common.formula;

public class FormulaParam {
    private Object orgNum;
    private String periodNum;
    private Object periodStr;
    private Object type;
    private Object yearStr;

    public Object getOrgNum() {
        return orgNum;
    }

    public void setOrgNum(Object orgNum) {
        this.orgNum = orgNum;
    }

    public String getPeriodNum() {
        return periodNum;
    }

    public void setPeriodNum(String periodNum) {
        this.periodNum = periodNum;
    }

    public Object getPeriodStr() {
        return periodStr;
    }

    public void setPeriodStr(Object periodStr) {
        this.periodStr = periodStr;
    }

    public Object getType() {
        return type;
    }

    public void setType(Object type) {
        this.type = type;
    }

    public Object getYearStr() {
        return yearStr;
    }

    public void setYearStr(Object yearStr) {
        this.yearStr = yearStr;
    }

}
