/*
 * Carries extra data for one examine formula: the text shown for it, its selected dimensions, and
 * the id of a linked template.
 */
package kd.epm.eb.common.pojo.examine;

import java.io.Serializable;

/**
 * The shown text and selected dimensions of an examine formula, and the template it links to.
 */
public class ExamineFormulaExtend implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The linked template id is a String, unlike the Long template id in the formula info holder,
     * so callers convert it themselves.
     */
    private String linkTemplateId;
    private String formulaShowName;
    /**
     * All selected dimensions sit in one string; nothing here packs or splits them.
     */
    private String selectDim;

    public String getLinkTemplateId() {
        return linkTemplateId;
    }

    public void setLinkTemplateId(String linkTemplateId) {
        this.linkTemplateId = linkTemplateId;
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
}
