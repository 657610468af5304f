/*
 * Describes a row dimension column on top of BaseColumn: the dimension it uses through dimNumber
 * and dimensionId, the member ranges and relation schema ids that apply, hide, readonly and
 * double-title flags, a business model id, and how members are shown through ShowOptionEnum. Each
 * field is a plain mutable value set independently; no code here ties enableDimensionRelation to
 * the schema list or dimNumber to dimensionId, so callers must keep them consistent.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;

public class RowDimensionColumn extends BaseColumn {
    private String dimNumber;
    private long dimensionId;
    /**
     * Stored by reference as passed, not copied; null until set.
     */
    private List<DimensionMemberRange> dimensionMemberRanges;
    /**
     * Relation schema ids, kept as the caller's list; an empty or null list and the
     * enableDimensionRelation flag are stored separately and never reconciled here.
     */
    private List<Long> dimensionRelationSchemas;
    private boolean enableDimensionRelation;
    private boolean hide;
    private boolean readonly;
    /**
     * Boxed, so it reads null until set, whereas dimensionId is a primitive and reads 0 when
     * unset.
     */
    private Long bussinessModelId;
    private boolean isdoubletitle;
    /**
     * ShowOptionEnum has one constant, Name; this field reads null until a setter call stores it.
     */
    private ShowOptionEnum showOptionEnum;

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

    public List<Long> getDimensionRelationSchemas() {
        return dimensionRelationSchemas;
    }

    public void setDimensionRelationSchemas(List<Long> dimensionRelationSchemas) {
        this.dimensionRelationSchemas = dimensionRelationSchemas;
    }

    public boolean getEnableDimensionRelation() {
        return enableDimensionRelation;
    }

    public void setEnableDimensionRelation(boolean enableDimensionRelation) {
        this.enableDimensionRelation = enableDimensionRelation;
    }

    public boolean getHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public boolean getReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public Long getBussinessModelId() {
        return bussinessModelId;
    }

    public void setBussinessModelId(Long bussinessModelId) {
        this.bussinessModelId = bussinessModelId;
    }

    public boolean isIsdoubletitle() {
        return isdoubletitle;
    }

    public void setIsdoubletitle(boolean isdoubletitle) {
        this.isdoubletitle = isdoubletitle;
    }

    public ShowOptionEnum getShowOptionEnum() {
        return showOptionEnum;
    }

    public void setShowOptionEnum(ShowOptionEnum showOptionEnum) {
        this.showOptionEnum = showOptionEnum;
    }

}
