/*
 * One member entry of a multi-dimension relation. It holds the member's id and number, the
 * dimension number, the entry's own id and the id of the relation it belongs to. Every field is a
 * wrapper or a String, so each reads null until set.
 */
package kd.epm.eb.common.dimension.multidimrelation.dto;

public class MultiDimRelationColumn {
    private Long dimensionMemberId;
    private String dimensionMemberNumber;
    private String dimensionNumber;
    /**
     * Id of this entry itself, not to be confused with relationId below, which points to the
     * owning relation.
     */
    private Long id;
    private Long relationId;

    public Long getDimensionMemberId() {
        return dimensionMemberId;
    }

    public void setDimensionMemberId(Long dimensionMemberId) {
        this.dimensionMemberId = dimensionMemberId;
    }

    public String getDimensionMemberNumber() {
        return dimensionMemberNumber;
    }

    public void setDimensionMemberNumber(String dimensionMemberNumber) {
        this.dimensionMemberNumber = dimensionMemberNumber;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRelationId() {
        return relationId;
    }

    public void setRelationId(Long relationId) {
        this.relationId = relationId;
    }

}
