package kd.epm.eb.common.pojo.examine;

import java.io.Serializable;

/**
 * The shown text and selected dimensions of an examine formula on a template.
 */
public class ExamineFormulaExtend implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long templateId;
    private String formulaShowName;
    private String selectDim;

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
}
