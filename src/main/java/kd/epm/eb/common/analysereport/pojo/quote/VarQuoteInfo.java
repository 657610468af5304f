package kd.epm.eb.common.analysereport.pojo.quote;

import java.util.Set;
public class VarQuoteInfo {
    private Set<Long> refConditionIds;
    private Set<Long> refDimGroupIds;

    public Set<Long> getRefConditionIds() {
        return refConditionIds;
    }

    public void setRefConditionIds(Set<Long> refConditionIds) {
        this.refConditionIds = refConditionIds;
    }

    public Set<Long> getRefDimGroupIds() {
        return refDimGroupIds;
    }

    public void setRefDimGroupIds(Set<Long> refDimGroupIds) {
        this.refDimGroupIds = refDimGroupIds;
    }

}
