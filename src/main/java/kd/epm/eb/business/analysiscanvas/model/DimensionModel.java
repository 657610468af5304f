/*
 * One dimension entry of a component's configuration. s and mems together describe the chosen
 * members, and because s is a Boolean it can be null as well as true or false.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

/**
 * 组件配置中的一个维度：维度编码 dim，是否选了固定成员 s，成员范围 mems。
 */
public class DimensionModel {

    private String dim;

    private Boolean s;

    private List<MemberModel> mems;

    public String getDim() {
        return dim;
    }

    public void setDim(String dim) {
        this.dim = dim;
    }

    public Boolean getS() {
        return s;
    }

    public void setS(Boolean s) {
        this.s = s;
    }

    public List<MemberModel> getMems() {
        return mems;
    }

    public void setMems(List<MemberModel> mems) {
        this.mems = mems;
    }
}
