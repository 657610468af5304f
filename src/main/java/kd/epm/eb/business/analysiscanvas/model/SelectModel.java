/*
 * Filter component model: one dimension with its member range, the ids of the linked components,
 * the selected value as text, and the option list.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

/**
 * 过滤器组件的模型：过滤的维度与成员范围 dim，关联的组件 id relationId，当前值 value，选项 members。
 */
public class SelectModel extends BaseModel {

    private String name;

    /**
     * A single DimensionModel, not a list, so a filter covers exactly one dimension.
     */
    private DimensionModel dim;

    /**
     * Holds component id texts; null until set.
     */
    private List<String> relationId;

    private String value;

    private List<SelectOption> members;

    /**
     * Boxed flag, so null is possible besides true and false.
     */
    private Boolean add;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DimensionModel getDim() {
        return dim;
    }

    public void setDim(DimensionModel dim) {
        this.dim = dim;
    }

    public List<String> getRelationId() {
        return relationId;
    }

    public void setRelationId(List<String> relationId) {
        this.relationId = relationId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<SelectOption> getMembers() {
        return members;
    }

    public void setMembers(List<SelectOption> members) {
        this.members = members;
    }

    public Boolean getAdd() {
        return add;
    }

    public void setAdd(Boolean add) {
        this.add = add;
    }
}
