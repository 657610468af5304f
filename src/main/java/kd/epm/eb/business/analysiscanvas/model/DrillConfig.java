/*
 * Holds one drill step: a dimension and a member, each by name and number, plus leaf and agg
 * flags.
 */
package kd.epm.eb.business.analysiscanvas.model;

public class DrillConfig {

    /**
     * Fields have package access, so code in this package can read or write them without the
     * accessors.
     */
    String dimName;

    String dimNum;

    String memNum;

    String memName;

    /**
     * Boolean wrappers, so an unset flag is null and unboxing it throws.
     */
    Boolean leaf;

    Boolean agg;

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public String getMemNum() {
        return memNum;
    }

    public void setMemNum(String memNum) {
        this.memNum = memNum;
    }

    public String getMemName() {
        return memName;
    }

    public void setMemName(String memName) {
        this.memName = memName;
    }

    public Boolean getLeaf() {
        return leaf;
    }

    public void setLeaf(Boolean leaf) {
        this.leaf = leaf;
    }

    public Boolean getAgg() {
        return agg;
    }

    public void setAgg(Boolean agg) {
        this.agg = agg;
    }
}
