/*
 * Two-field holder for a dataset dimension; the name is stored in the field getDimensionName and
 * exposed through getGetDimensionName and setGetDimensionName.
 */
package kd.epm.eb.business.apiservice.entity;

/**
 * 数据集维度信息：维度编码与名称。
 */
public class DimensionResponse {

    private String dimensionNumber;

    private String getDimensionName;

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getGetDimensionName() {
        return getDimensionName;
    }

    public void setGetDimensionName(String getDimensionName) {
        this.getDimensionName = getDimensionName;
    }
}
