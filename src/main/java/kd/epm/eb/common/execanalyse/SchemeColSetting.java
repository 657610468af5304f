/*
 * Holds one column setting: its kind as SchemeColType, number, show name, description, formula
 * text, analysis info, order, owning scheme id, visibility, a new flag and a modify time. Nothing
 * is validated, and setters store values as given.
 */
package kd.epm.eb.common.execanalyse;

import java.util.Date;

public class SchemeColSetting {
    private String analyseInfo;
    /**
     * Null until set. SchemeColType.getTypeByValue returns null for an unknown code, so a setting
     * built from that lookup may carry null here.
     */
    private SchemeColType colType;
    private String desc;
    private String formula;
    private long id;
    private Date modifyTime;
    /**
     * Read and written through getNew and setNew rather than an isNewValue or getNewValue pair.
     * The field is false until set.
     */
    private boolean newValue;
    private String number;
    /**
     * A plain int that reads 0 until set.
     */
    private int order;
    private long schemeId;
    /**
     * A boxed Boolean with three states: null when never set, true or false. Unboxing a null in a
     * condition throws NullPointerException.
     */
    private Boolean show;
    private String showName;

    public String getAnalyseInfo() {
        return analyseInfo;
    }

    public void setAnalyseInfo(String analyseInfo) {
        this.analyseInfo = analyseInfo;
    }

    public SchemeColType getColType() {
        return colType;
    }

    public void setColType(SchemeColType colType) {
        this.colType = colType;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public boolean getNew() {
        return newValue;
    }

    public void setNew(boolean newValue) {
        this.newValue = newValue;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }

    public Boolean getShow() {
        return show;
    }

    public void setShow(Boolean show) {
        this.show = show;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

}
