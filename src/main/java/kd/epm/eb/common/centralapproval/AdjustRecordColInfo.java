package kd.epm.eb.common.centralapproval;

import java.util.List;

public class AdjustRecordColInfo {
    private Object adjust;
    private String afterAdjust;
    private List<String> dimMembers;
    private String key;
    private int memberHashCode;
    private long pkId;
    private String preAdjust;
    private AppRecordColType type;

    public Object getAdjust() {
        return adjust;
    }

    public void setAdjust(Object adjust) {
        this.adjust = adjust;
    }

    public String getAfterAdjust() {
        return afterAdjust;
    }

    public void setAfterAdjust(String afterAdjust) {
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

    public long getPkId() {
        return pkId;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

    public String getPreAdjust() {
        return preAdjust;
    }

    public void setPreAdjust(String preAdjust) {
        this.preAdjust = preAdjust;
    }

    public AppRecordColType getType() {
        return type;
    }

    public void setType(AppRecordColType type) {
        this.type = type;
    }

}
