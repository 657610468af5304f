/*
 * Holds one cell of a permission row as read from or written to eb_dimmembpermentry.
 * MembPermRecordUtil places it in its row's array at index seq, and on save writes the array index
 * as seq, so the slot position is what is stored. entryId is the stored entry id;
 * DimMembPermRecord.cloneObj clears it on the copies it makes.
 */
package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;

/**
 * One member of a permission row: its position in the row (seq, the dimension order of the record), the member (or property value) and its view and range.
 */
public class DimMembPermDetailRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long entryId;
    private int row;
    private int seq;
    private Long memberId;
    private Long viewId;
    /**
     * Read as true when the stored ismember is null.
     */
    private boolean member;
    private int range;

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public boolean isMember() {
        return member;
    }

    public void setMember(boolean member) {
        this.member = member;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    /**
     * A field-by-field copy, which is complete because every field is a primitive or a Long.
     */
    public DimMembPermDetailRecord cloneObj() {
        DimMembPermDetailRecord c = new DimMembPermDetailRecord();
        c.entryId = entryId;
        c.row = row;
        c.seq = seq;
        c.memberId = memberId;
        c.viewId = viewId;
        c.member = member;
        c.range = range;
        return c;
    }
}
