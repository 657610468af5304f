/*
 * Holds one member reference of a formula as plain mutable fields, each with a getter and a
 * setter. Nothing is checked or derived, so every string starts null and the variable flag starts
 * false until set. FormulaPojo keeps a list of these for its members other than the main one.
 */
package kd.epm.eb.common.rule.edit;

public class FormulaMembPojo {
    private String dimNumber;
    private String nameString;
    private String numberString;
    private String showNumberString;
    private String viewIdString;
    private String viewNameString;
    private String viewNumberString;
    /**
     * Primitive, so a member whose setVariable is never called reads false, never null, and
     * callers cannot tell an unset flag from a false one.
     */
    private boolean variable;
    /**
     * Kept apart from numberString and showNumberString, so the id, number and shown number of one
     * member are set on their own and nothing here keeps them in agreement.
     */
    private String memberIdString;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getNameString() {
        return nameString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public String getShowNumberString() {
        return showNumberString;
    }

    public void setShowNumberString(String showNumberString) {
        this.showNumberString = showNumberString;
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

    public boolean isVariable() {
        return variable;
    }

    public void setVariable(boolean variable) {
        this.variable = variable;
    }

    public String getMemberIdString() {
        return memberIdString;
    }

    public void setMemberIdString(String memberIdString) {
        this.memberIdString = memberIdString;
    }
}
