/*
 * Plain holder for one view row; ViewGroupManager fills id, number, name, model, dimension and
 * view group from eb_dimensionview and groups the views by dimensionId. All fields are boxed and
 * null until set.
 */
package kd.epm.eb.olap.service.view.bean;

/**
 * A dimension view: a named arrangement of a dimension's members (entity eb_dimensionview).
 */
public class DimensionView implements java.io.Serializable {

    private Long id;
    private String number;
    private String name;
    private Long modelId;
    private Long dimensionId;
    /**
     * ViewGroupManager reads the group, and that group's parent, straight from the view row to
     * collect the views that share a group.
     */
    private Long viewGroupId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Long getViewGroupId() {
        return viewGroupId;
    }

    public void setViewGroupId(Long viewGroupId) {
        this.viewGroupId = viewGroupId;
    }

}
