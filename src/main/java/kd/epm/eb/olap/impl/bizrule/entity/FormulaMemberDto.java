/*
 * A serializable bean for one entry of the JSON array in an operand row, which RuleService parses
 * with fastjson. RuleService reads its dimension number, member number and view id.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

/**
 * One member a rule formula names: its dimension, the member and the view it is read in (stored as JSON).
 */
public class FormulaMemberDto implements java.io.Serializable {

    private Long id;
    private String dimNumber;
    private String dimShortNumber;
    private String number;
    private String name;
    private String longNumber;
    /**
     * RuleService treats null or 0 as no view and does not record it.
     */
    private Long viewId;
    private String viewNumber;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimShortNumber() {
        return dimShortNumber;
    }

    public void setDimShortNumber(String dimShortNumber) {
        this.dimShortNumber = dimShortNumber;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    /**
     * Declared after the accessors, but it still defaults to false for each new instance.
     */
    private Boolean variable = Boolean.FALSE;

    /**
     * Null reads as false, so callers never get a null Boolean.
     */
    public Boolean getVariable() {
        return variable != null && variable;
    }

    public void setVariable(Boolean variable) {
        this.variable = variable;
    }

}
