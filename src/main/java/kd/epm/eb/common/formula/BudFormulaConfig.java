package kd.epm.eb.common.formula;

import java.util.Map;
import kd.epm.eb.common.pojo.DimViewMember;

public class BudFormulaConfig {
    private DimViewMember dataset;
    private Object datasetNum;
    private Map<String, DimViewMember> dimMembers;
    private DimViewMember model;
    private Object modelNum;

    public DimViewMember getDataset() {
        return dataset;
    }

    public void setDataset(DimViewMember dataset) {
        this.dataset = dataset;
    }

    public Object getDatasetNum() {
        return datasetNum;
    }

    public void setDatasetNum(Object datasetNum) {
        this.datasetNum = datasetNum;
    }

    public Map<String, DimViewMember> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(Map<String, DimViewMember> dimMembers) {
        this.dimMembers = dimMembers;
    }

    public DimViewMember getModel() {
        return model;
    }

    public void setModel(DimViewMember model) {
        this.model = model;
    }

    public Object getModelNum() {
        return modelNum;
    }

    public void setModelNum(Object modelNum) {
        this.modelNum = modelNum;
    }

}
