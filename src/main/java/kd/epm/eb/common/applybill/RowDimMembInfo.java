/*
 * Pairs a row index with an array of dimension member numbers; the array is kept by reference, so
 * later changes to the caller's array or to the one returned by getDimMembNums show up here.
 */
package kd.epm.eb.common.applybill;

public class RowDimMembInfo {
    private String[] dimMembNums;
    private int rowIndex;

    public RowDimMembInfo() {
    }

    public RowDimMembInfo(int rowIndex, String[] dimMembNums) {
        this.rowIndex = rowIndex;
        this.dimMembNums = dimMembNums;
    }

    public String[] getDimMembNums() {
        return dimMembNums;
    }

    public void setDimMembNums(String[] dimMembNums) {
        this.dimMembNums = dimMembNums;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

}
