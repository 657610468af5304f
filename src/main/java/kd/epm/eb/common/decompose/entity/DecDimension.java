package kd.epm.eb.common.decompose.entity;

public class DecDimension {
    private String dimNumber;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

}
