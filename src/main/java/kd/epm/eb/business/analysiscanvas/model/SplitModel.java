/*
 * Settings for fetching one split value: a member of dim plus the other dimensions, on top of the
 * ids and views inherited from BaseModel.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

/**
 * 图表序值（标线、仪表分段）取数的设置：维度 dim 的成员 member、其余维度 dims，以及取到的成员名称。
 */
public class SplitModel extends BaseModel {

    private String dim;

    /**
     * The single member of dim to read; its scope is MemberModel's int, which defaults to 0.
     */
    private MemberModel member;

    private List<DimensionModel> dims;

    private String memName;

    public String getDim() {
        return dim;
    }

    public void setDim(String dim) {
        this.dim = dim;
    }

    public MemberModel getMember() {
        return member;
    }

    public void setMember(MemberModel member) {
        this.member = member;
    }

    public List<DimensionModel> getDims() {
        return dims;
    }

    public void setDims(List<DimensionModel> dims) {
        this.dims = dims;
    }

    public String getMemName() {
        return memName;
    }

    public void setMemName(String memName) {
        this.memName = memName;
    }
}
