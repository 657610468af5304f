/*
 * Holds one chosen member as serializable text state. Id and view id are kept as strings, and
 * getViewIdLong turns the view id back into a number. The range is also kept as text, while
 * rangeLevel and the two flags are primitives.
 */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;

/**
 * A member chosen in a formula or range: number, range (a RangeEnum index as text) and view.
 */
public class MemberCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Kept as a String; the Long constructor converts to this form.
     */
    private String id;
    private String number;
    private String name;
    private String longnumber;
    private String range;
    private String viewId;
    private String viewNumber;
    private int rangeLevel;
    /**
     * Boxed Boolean, so it has three states: null when never set, true and false.
     */
    private Boolean removeBoolean;
    private boolean prop;
    private boolean variable;

    public MemberCondition() {
    }

    public MemberCondition(Long id) {
        // A null Long gives a null id, and any other value gives its decimal text, so 42L is
        // stored as "42".
        this.id = id == null ? null : id.toString();
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    public int getRangeLevel() {
        return rangeLevel;
    }

    public void setRangeLevel(int rangeLevel) {
        this.rangeLevel = rangeLevel;
    }

    public Boolean getRemoveBoolean() {
        return removeBoolean;
    }

    public void setRemoveBoolean(Boolean removeBoolean) {
        this.removeBoolean = removeBoolean;
    }

    public boolean isProp() {
        return prop;
    }

    public void setProp(boolean prop) {
        this.prop = prop;
    }

    public boolean isVariable() {
        return variable;
    }

    public void setVariable(boolean variable) {
        this.variable = variable;
    }

    /**
     * A null or blank view id gives 0. Otherwise the trimmed text is parsed, so " 15 " gives 15.
     * Text that is not a whole number makes Long.valueOf throw NumberFormatException.
     */
    public Long getViewIdLong() {
        return viewId == null || viewId.trim().isEmpty() ? 0L : Long.valueOf(viewId.trim());
    }
}
