/*
 * Plain holder for one member of a view. ViewMemberManager turns each into an eb_viewmember row,
 * and UpgradeDimensionViewMember extends it with member attributes and tree links. All fields are
 * boxed and null until set.
 */
package kd.epm.eb.olap.service.view.bean;

/**
 * A member as placed in a dimension view (entity eb_viewmember).
 */
public class DimensionViewMember implements java.io.Serializable {

    /**
     * When set and not 0 it becomes the saved row's id; otherwise no id is put on the row.
     */
    private Long id;
    /**
     * Written back after the save from the row's id, so after insertViewMemberToRawView2 it holds
     * the stored id whether or not id was given.
     */
    private Long viewMemberId;
    private Long memberId;
    /**
     * model, dimension and view are not read when saving; the save method's own model id,
     * dimension and view arguments go into the row.
     */
    private Long model;
    private Long dimension;
    private Long view;
    private String number;
    private String name;
    /**
     * Saved as shownumber, falling back to number when null.
     */
    private String showNumber;
    private String longNumber;
    /**
     * UpgradeDimensionViewMember.addChild sets this to the parent's viewMemberId.
     */
    private Long parentId;
    private Integer level;
    private Integer dseq;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getViewMemberId() {
        return viewMemberId;
    }

    public void setViewMemberId(Long viewMemberId) {
        this.viewMemberId = viewMemberId;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getDimension() {
        return dimension;
    }

    public void setDimension(Long dimension) {
        this.dimension = dimension;
    }

    public Long getView() {
        return view;
    }

    public void setView(Long view) {
        this.view = view;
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

    public String getShowNumber() {
        return showNumber;
    }

    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Integer getDseq() {
        return dseq;
    }

    public void setDseq(Integer dseq) {
        this.dseq = dseq;
    }

}
