/*
 * Lists the condition ids and dimension combination ids that something refers to. Each list is an
 * insertion-ordered set, so a repeated id is kept only once.
 */
package kd.epm.eb.common.analysereport.pojo.quote;

import java.util.LinkedHashSet;
import java.util.Set;
public class VarQuoteInfo {
    private Set<Long> refConditionIds = new LinkedHashSet<>();
    private Set<Long> refDimGroupIds = new LinkedHashSet<>();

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
