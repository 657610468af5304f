/*
 * Describes one dimension mapping held in the lists of calculated and dimension data columns: the
 * dimension's number and id, a second id in dimensionRememberId, a member number and a var flag.
 */
package kd.epm.eb.common.applytemplatecolumn;

public class DataMapDimension {
    private String dimNum;
    /**
     * Both ids are Long and may be null; dimNum and dimensionId are stored separately, so nothing
     * here keeps them consistent.
     */
    private Long dimensionId;
    private Long dimensionRememberId;
    private String membNum;
    private boolean var;

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Long getDimensionRememberId() {
        return dimensionRememberId;
    }

    public void setDimensionRememberId(Long dimensionRememberId) {
        this.dimensionRememberId = dimensionRememberId;
    }

    public String getMembNum() {
        return membNum;
    }

    public void setMembNum(String membNum) {
        this.membNum = membNum;
    }

    public boolean isVar() {
        return var;
    }

    public void setVar(boolean var) {
        this.var = var;
    }

}
