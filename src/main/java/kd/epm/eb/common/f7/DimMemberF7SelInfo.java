/*
 * Holds a string key, a view id, a dimension number, a member id and a row index.
 */
package kd.epm.eb.common.f7;

public class DimMemberF7SelInfo {
    private String f7Key;
    private Long viewId;
    private String dimNumber;
    /**
     * viewId and memberId are boxed and may be null. rowIndex is a primitive that reads 0 when
     * never set, which cannot be told apart from row 0.
     */
    private Long memberId;
    private int rowIndex;

    public String getF7Key() {
        return f7Key;
    }

    public void setF7Key(String f7Key) {
        this.f7Key = f7Key;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

}
