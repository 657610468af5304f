package kd.epm.eb.common.centralrelation;

import java.util.Map;
import kd.epm.eb.common.dao.formula.MemberCondition;

public class CentralRelation {
    private Map<String, MemberCondition> centralDimMemberInfo;
    private long entityId;
    private Long schemeId;
    private int seq;

    public Map<String, MemberCondition> getCentralDimMemberInfo() {
        return centralDimMemberInfo;
    }

    public void setCentralDimMemberInfo(Map<String, MemberCondition> centralDimMemberInfo) {
        this.centralDimMemberInfo = centralDimMemberInfo;
    }

    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

}
