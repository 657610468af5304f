/*
 * Gathers one examine formula of a template: the template id, the shown formula text, the selected
 * dimensions as a single string, and a collection of member details. Because the class is
 * serializable, a whole instance serializes only when the collection it holds is serializable too;
 * otherwise Java throws at runtime.
 */
package kd.epm.eb.common.pojo.examine;

import java.io.Serializable;

/**
 * An examine formula of a template: its shown text, selected dimensions and member details.
 */
public class ExamineFormulaInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A numeric template id, while the extend holder keeps its linked template id as a String.
     */
    private Long templateId;
    private String formulaShowName;
    private String selectDim;
    private kd.epm.eb.common.model.DynamicInfoCollection dynamicInfoCollection;

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getFormulaShowName() {
        return formulaShowName;
    }

    public void setFormulaShowName(String formulaShowName) {
        this.formulaShowName = formulaShowName;
    }

    public String getSelectDim() {
        return selectDim;
    }

    public void setSelectDim(String selectDim) {
        this.selectDim = selectDim;
    }

    public kd.epm.eb.common.model.DynamicInfoCollection getDynamicInfoCollection() {
        return dynamicInfoCollection;
    }

    public void setDynamicInfoCollection(kd.epm.eb.common.model.DynamicInfoCollection dynamicInfoCollection) {
        this.dynamicInfoCollection = dynamicInfoCollection;
    }
}
