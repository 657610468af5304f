/*
 * One detail row of a TaskTransRelation: a named mapping from a set of input org ids to a set of
 * output org ids, with a remark and a row position. Both sets are null until set and are stored as
 * given, not copied. row defaults to 0.
 */
package kd.epm.eb.common.taskflow;

import java.util.Set;

public class TaskTransRelationDetail {
    private Set<Long> inputOrgIds;
    private String name;
    private Set<Long> outputOrgIds;
    private String remark;
    private int row;

    public Set<Long> getInputOrgIds() {
        return inputOrgIds;
    }

    public void setInputOrgIds(Set<Long> inputOrgIds) {
        this.inputOrgIds = inputOrgIds;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<Long> getOutputOrgIds() {
        return outputOrgIds;
    }

    public void setOutputOrgIds(Set<Long> outputOrgIds) {
        this.outputOrgIds = outputOrgIds;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

}
