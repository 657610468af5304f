/*
 * Holds one formula node as mutable fields. The main member is known only by its id and main
 * dimension number, and the other members are a list of FormulaMembPojo. Nested formulas sit
 * either in the single childFormulaPojo or in subFormulaPojoList, so one formula forms a tree of
 * FormulaPojo objects. The class only stores what it is given and hands back the same references.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;

public class FormulaPojo {
    /**
     * Starts null, as the sub list does. Code walking the tree has to treat a null child, a null
     * sub list and an empty sub list as the end of a branch.
     */
    private FormulaPojo childFormulaPojo;
    private String idString;
    /**
     * Only the id of the main member is stored here, and its dimension sits in mainDimNumber. The
     * other members each carry their own FormulaMembPojo with id, number and view.
     */
    private String mainMemberIdString;
    private List<FormulaMembPojo> notMainMemberList;
    private String numberString;
    private List<FormulaPojo> subFormulaPojoList;
    private String toolEnumKeyString;
    private String typeString;
    private String valueString;
    private String viewIdString;
    private String viewNumberString;
    private String mainDimNumber;
    private String showNumberString;

    public FormulaPojo getChildFormulaPojo() {
        return childFormulaPojo;
    }

    public void setChildFormulaPojo(FormulaPojo childFormulaPojo) {
        this.childFormulaPojo = childFormulaPojo;
    }

    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public String getMainMemberIdString() {
        return mainMemberIdString;
    }

    public void setMainMemberIdString(String mainMemberIdString) {
        this.mainMemberIdString = mainMemberIdString;
    }

    public List<FormulaMembPojo> getNotMainMemberList() {
        return notMainMemberList;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show through this
     * object and the getter hands out that same list.
     */
    public void setNotMainMemberList(List<FormulaMembPojo> notMainMemberList) {
        this.notMainMemberList = notMainMemberList;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public List<FormulaPojo> getSubFormulaPojoList() {
        return subFormulaPojoList;
    }

    public void setSubFormulaPojoList(List<FormulaPojo> subFormulaPojoList) {
        this.subFormulaPojoList = subFormulaPojoList;
    }

    public String getToolEnumKeyString() {
        return toolEnumKeyString;
    }

    public void setToolEnumKeyString(String toolEnumKeyString) {
        this.toolEnumKeyString = toolEnumKeyString;
    }

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }

    public String getViewIdString() {
        return viewIdString;
    }

    public void setViewIdString(String viewIdString) {
        this.viewIdString = viewIdString;
    }

    public String getViewNumberString() {
        return viewNumberString;
    }

    public void setViewNumberString(String viewNumberString) {
        this.viewNumberString = viewNumberString;
    }

    public String getMainDimNumber() {
        return mainDimNumber;
    }

    public void setMainDimNumber(String mainDimNumber) {
        this.mainDimNumber = mainDimNumber;
    }

    public String getShowNumberString() {
        return showNumberString;
    }

    public void setShowNumberString(String showNumberString) {
        this.showNumberString = showNumberString;
    }

}
