/*
 * One member taking part in a relation. It holds the key of the bill column it fills, the
 * dimension's id and number, the member's id and number, and whether it is a leaf.
 */
package kd.epm.eb.common.dimension.multidimrelation.dto;

public class MultiDimRelationMember {
    private String dimColumnKey;
    private Long dimId;
    private Long dimMemberId;
    private String dimMemberNumber;
    private String dimNumber;
    /**
     * Primitive boolean, so it reads false when unset. Its getter is getLeaf, not the isLeaf form
     * usual for a boolean.
     */
    private boolean leaf;

    public String getDimColumnKey() {
        return dimColumnKey;
    }

    public void setDimColumnKey(String dimColumnKey) {
        this.dimColumnKey = dimColumnKey;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public Long getDimMemberId() {
        return dimMemberId;
    }

    public void setDimMemberId(Long dimMemberId) {
        this.dimMemberId = dimMemberId;
    }

    public String getDimMemberNumber() {
        return dimMemberNumber;
    }

    public void setDimMemberNumber(String dimMemberNumber) {
        this.dimMemberNumber = dimMemberNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public boolean getLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

}
