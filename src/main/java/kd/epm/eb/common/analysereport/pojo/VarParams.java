/*
 * Gathers what is needed to compute the variables of an analysis report: the model and business
 * model, the ids of each kind of variable to evaluate, string-keyed member and view pairs, and a
 * field URL. Every collection starts empty and keeps insertion order. copy() gives a duplicate
 * whose sets and maps can be changed without touching this object's.
 */
package kd.epm.eb.common.analysereport.pojo;

import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class VarParams {
    private Long bizModelId;
    private Set<Long> conditionIds = new LinkedHashSet<>();
    private Set<Long> dimMemberGroupIds = new LinkedHashSet<>();
    private Set<Long> functionIds = new LinkedHashSet<>();
    private Map<String,MemberView> memberVarInfoMap = new LinkedHashMap<>();
    private Long modelId;
    private Map<String,MemberView> pageDimMembers = new LinkedHashMap<>();
    private Set<Long> paramIds = new LinkedHashSet<>();
    private Set<Long> rptSectionIds = new LinkedHashSet<>();
    private String wordFieldUrl;

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Set<Long> getConditionIds() {
        return conditionIds;
    }

    public void setConditionIds(Set<Long> conditionIds) {
        this.conditionIds = conditionIds;
    }

    public Set<Long> getDimMemberGroupIds() {
        return dimMemberGroupIds;
    }

    public void setDimMemberGroupIds(Set<Long> dimMemberGroupIds) {
        this.dimMemberGroupIds = dimMemberGroupIds;
    }

    public Set<Long> getFunctionIds() {
        return functionIds;
    }

    public void setFunctionIds(Set<Long> functionIds) {
        this.functionIds = functionIds;
    }

    public Map<String,MemberView> getMemberVarInfoMap() {
        return memberVarInfoMap;
    }

    public void setMemberVarInfoMap(Map<String,MemberView> memberVarInfoMap) {
        this.memberVarInfoMap = memberVarInfoMap;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Map<String,MemberView> getPageDimMembers() {
        return pageDimMembers;
    }

    public void setPageDimMembers(Map<String,MemberView> pageDimMembers) {
        this.pageDimMembers = pageDimMembers;
    }

    public Set<Long> getParamIds() {
        return paramIds;
    }

    public void setParamIds(Set<Long> paramIds) {
        this.paramIds = paramIds;
    }

    public Set<Long> getRptSectionIds() {
        return rptSectionIds;
    }

    public void setRptSectionIds(Set<Long> rptSectionIds) {
        this.rptSectionIds = rptSectionIds;
    }

    public String getWordFieldUrl() {
        return wordFieldUrl;
    }

    public void setWordFieldUrl(String wordFieldUrl) {
        this.wordFieldUrl = wordFieldUrl;
    }


    /** A copy whose collections can be changed without touching this one. */
    public VarParams copy() {
        // The ids and the URL are immutable Long and String values, so they are shared as they
        // are; only the containers are rebuilt.
        VarParams c = new VarParams();
        c.bizModelId = bizModelId;
        c.modelId = modelId;
        c.wordFieldUrl = wordFieldUrl;
        // Each set is rebuilt as a HashSet, so the copy does not keep the insertion order that the
        // LinkedHashSet fields keep. A null collection stays null rather than becoming empty.
        c.conditionIds = conditionIds == null ? null : new java.util.HashSet<>(conditionIds);
        c.dimMemberGroupIds = dimMemberGroupIds == null ? null : new java.util.HashSet<>(dimMemberGroupIds);
        c.functionIds = functionIds == null ? null : new java.util.HashSet<>(functionIds);
        c.paramIds = paramIds == null ? null : new java.util.HashSet<>(paramIds);
        c.rptSectionIds = rptSectionIds == null ? null : new java.util.HashSet<>(rptSectionIds);
        // The maps are copied shallowly: the copy gets new maps but the same MemberView objects.
        // Calling a setter on a MemberView reached through the copy therefore also changes it in
        // this object.
        c.memberVarInfoMap = memberVarInfoMap == null ? null : new java.util.HashMap<>(memberVarInfoMap);
        c.pageDimMembers = pageDimMembers == null ? null : new java.util.HashMap<>(pageDimMembers);
        return c;
    }
}
