package kd.epm.eb.common.applytemplatecolumn;


public class DimensionColumn extends BaseColumn {
    private String dimNumber;
    private long dimensionId;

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

}
