/*
 * The column kind for type "Dimension", which names a dimension by number and id and adds a list
 * of member ranges.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;

public class DimensionColumn extends BaseColumn {
    private String dimNumber;
    /**
     * dimensionId is a primitive long, so an unset id reads as 0 rather than null, unlike the Long
     * ids in other classes.
     */
    private long dimensionId;
    private List<DimensionMemberRange> dimensionMemberRanges;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public List<DimensionMemberRange> getDimensionMemberRanges() {
        return dimensionMemberRanges;
    }

    public void setDimensionMemberRanges(List<DimensionMemberRange> dimensionMemberRanges) {
        this.dimensionMemberRanges = dimensionMemberRanges;
    }
}
