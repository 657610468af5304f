/*
 * A BaseColumn kind holding two long ids, dimensionBussSchemeId and dimensionId, a
 * dimensionrelationidtype string and a boxed relationDimensionId.
 */
package kd.epm.eb.common.applytemplatecolumn;


public class RelationDimensionColumn extends BaseColumn {
    /**
     * Both this id and dimensionId are primitive longs, so an unset id reads 0 rather than null.
     */
    private long dimensionBussSchemeId;
    private long dimensionId;
    private String dimensionrelationidtype;
    /**
     * Boxed, unlike the other two ids, so it reads null until set.
     */
    private Long relationDimensionId;

    public long getDimensionBussSchemeId() {
        return dimensionBussSchemeId;
    }

    public void setDimensionBussSchemeId(long dimensionBussSchemeId) {
        this.dimensionBussSchemeId = dimensionBussSchemeId;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionrelationidtype() {
        return dimensionrelationidtype;
    }

    public void setDimensionrelationidtype(String dimensionrelationidtype) {
        this.dimensionrelationidtype = dimensionrelationidtype;
    }

    public Long getRelationDimensionId() {
        return relationDimensionId;
    }

    public void setRelationDimensionId(Long relationDimensionId) {
        this.relationDimensionId = relationDimensionId;
    }
}
