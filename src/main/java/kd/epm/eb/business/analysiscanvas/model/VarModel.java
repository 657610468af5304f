/*
 * Slider component model: one dimension, varDim, whose members are listed as VarRange entries,
 * plus the remaining dimensions and sandbox change records.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;
import java.util.Map;

/**
 * 滑块组件的模型：滑动的维度 varDim 及其各成员取值 vars、其余维度、沙盘变更成员。
 */
public class VarModel extends BaseModel {

    private String varDim;

    /**
     * Each VarRange carries a member number of varDim together with its value and edit state.
     */
    private List<VarRange> vars;

    private List<DimensionModel> dims;

    private List<Map<String, Object>> changeMembers;

    public String getVarDim() {
        return varDim;
    }

    public void setVarDim(String varDim) {
        this.varDim = varDim;
    }

    public List<VarRange> getVars() {
        return vars;
    }

    public void setVars(List<VarRange> vars) {
        this.vars = vars;
    }

    public List<DimensionModel> getDims() {
        return dims;
    }

    public void setDims(List<DimensionModel> dims) {
        this.dims = dims;
    }

    public List<Map<String, Object>> getChangeMembers() {
        return changeMembers;
    }

    public void setChangeMembers(List<Map<String, Object>> changeMembers) {
        this.changeMembers = changeMembers;
    }
}
