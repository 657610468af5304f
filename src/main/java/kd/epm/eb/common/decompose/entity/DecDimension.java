/*
 * Value bean for one decomposition dimension. It is filled either field by field after the empty
 * constructor, or all at once by the three-argument one. It defines no equals or hashCode, so two
 * instances with equal fields still count as different keys in a map or set.
 */
package kd.epm.eb.common.decompose.entity;

/**
 * A dimension along which a cell is decomposed: the dimension, the member decomposed from, the view.
 */
public class DecDimension {
    private String dimNumber;
    private String memberNumber;
    /**
     * A Long wrapper, so it may be null.
     */
    private Long viewId;

    public DecDimension() {
    }

    public DecDimension(String dimNumber, String memberNumber, Long viewId) {
        this.dimNumber = dimNumber;
        this.memberNumber = memberNumber;
        this.viewId = viewId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }
}
