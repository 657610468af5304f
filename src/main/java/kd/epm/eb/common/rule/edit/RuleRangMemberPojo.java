/*
 * Holds one member of a rule range as mutable strings plus one flag. It keeps the member's id,
 * number, name and shown number; its view as id, name and number; a scope string; and a range enum
 * as both name and number. RuleRangePojo keeps these in two lists, and this class only stores what
 * it is given.
 */
package kd.epm.eb.common.rule.edit;

public class RuleRangMemberPojo {
    private String numberString;
    private String viewIdString;
    private String viewNameString;
    private String viewNumberString;
    /**
     * Primitive, so a member for which setHasAggBoolean is never called reads false, never null.
     */
    private boolean hasAggBoolean;
    private String nameString;
    /**
     * The name and number of the range enum are two free strings. Nothing ties them together, so
     * setting one leaves the other as it was.
     */
    private String rangEnumNameString;
    private String rangEnumNumberString;
    private String scopeString;
    private String showNumberString;
    private String idString;

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public String getViewIdString() {
        return viewIdString;
    }

    public void setViewIdString(String viewIdString) {
        this.viewIdString = viewIdString;
    }

    public String getViewNameString() {
        return viewNameString;
    }

    public void setViewNameString(String viewNameString) {
        this.viewNameString = viewNameString;
    }

    public String getViewNumberString() {
        return viewNumberString;
    }

    public void setViewNumberString(String viewNumberString) {
        this.viewNumberString = viewNumberString;
    }

    public boolean isHasAggBoolean() {
        return hasAggBoolean;
    }

    public void setHasAggBoolean(boolean hasAggBoolean) {
        this.hasAggBoolean = hasAggBoolean;
    }

    public String getNameString() {
        return nameString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public String getRangEnumNameString() {
        return rangEnumNameString;
    }

    public void setRangEnumNameString(String rangEnumNameString) {
        this.rangEnumNameString = rangEnumNameString;
    }

    public String getRangEnumNumberString() {
        return rangEnumNumberString;
    }

    public void setRangEnumNumberString(String rangEnumNumberString) {
        this.rangEnumNumberString = rangEnumNumberString;
    }

    public String getScopeString() {
        return scopeString;
    }

    public void setScopeString(String scopeString) {
        this.scopeString = scopeString;
    }

    public String getShowNumberString() {
        return showNumberString;
    }

    public void setShowNumberString(String showNumberString) {
        this.showNumberString = showNumberString;
    }

    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }
}
