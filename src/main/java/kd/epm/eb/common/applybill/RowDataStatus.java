/*
 * Records a row index and whether that row is a detail row; a new instance has index 0 and detail
 * false.
 */
package kd.epm.eb.common.applybill;

public class RowDataStatus {
    private int rowIndex;
    private boolean detail;

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public boolean isDetail() {
        return detail;
    }

    public void setDetail(boolean detail) {
        this.detail = detail;
    }

}
