/*
 * Holds one column of an approval adjust record: the value before the adjustment, the adjustment
 * itself and the value after it, plus the dimension members the column belongs to and its kind.
 * Each setter stores the reference it is given and each getter returns it, with no checks, so a
 * list passed to setDimMembers stays shared with the caller.
 */
package kd.epm.eb.common.centralapproval;

import java.util.List;

public class AdjustRecordColInfo {
    private Object adjust;
    private Object afterAdjust;
    private List<String> dimMembers;
    private String key;
    private int memberHashCode;
    private Long pkId;
    private Object preAdjust;
    /**
     * Holds one of AppRecordColType's two kinds. When it is filled from a stored "coltype" through
     * getTypeByValue, "1" gives DIMENSION, "2" gives MEASURE, and any other value leaves it null.
     */
    private AppRecordColType type;

    public Object getAdjust() {
        return adjust;
    }

    public void setAdjust(Object adjust) {
        this.adjust = adjust;
    }

    public Object getAfterAdjust() {
        return afterAdjust;
    }

    public void setAfterAdjust(Object afterAdjust) {
        this.afterAdjust = afterAdjust;
    }

    public List<String> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(List<String> dimMembers) {
        this.dimMembers = dimMembers;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getMemberHashCode() {
        return memberHashCode;
    }

    public void setMemberHashCode(int memberHashCode) {
        this.memberHashCode = memberHashCode;
    }

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public Object getPreAdjust() {
        return preAdjust;
    }

    public void setPreAdjust(Object preAdjust) {
        this.preAdjust = preAdjust;
    }

    public AppRecordColType getType() {
        return type;
    }

    public void setType(AppRecordColType type) {
        this.type = type;
    }

}
