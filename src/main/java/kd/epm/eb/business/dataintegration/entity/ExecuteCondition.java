/*
 * Carries the options for one integration run: replacement members keyed by string, whether to
 * clear old data, whether to check member permissions, query filters, target scheme ids, model,
 * business-model and action ids, and an export flag. getFilters and getReplaceMembers create empty
 * containers on first access, so callers can add to them without null checks. targetSchemeIds gets
 * no such default. replaceMembers is left out of JSON by Jackson, so it does not survive a JSON
 * round trip.
 */
package kd.epm.eb.business.dataintegration.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Member;

/**
 * Jackson ignores "replaceMembers" in both directions. A copy rebuilt from JSON therefore has it
 * null, and its getter then hands back a new empty map.
 */
@JsonIgnoreProperties(value = {"replaceMembers"})
public class ExecuteCondition {
    //替换成员
    private Map<String, List<Member>> replaceMembers;
    //数据清空
    private boolean delOldData;
    //校验成员权限
    private boolean filterMemberPerm;
    //过滤
    private List<DataIntegrationQuery> filters;
    //目标方案
    private Set<Long> targetSchemeIds;
    private Long bizModelId;
    private Long modelId;
    private Long actionId;
    //是否是导出标志
    private boolean isOut;

    public boolean isDelOldData() {
        return delOldData;
    }

    public void setDelOldData(boolean delOldData) {
        this.delOldData = delOldData;
    }

    // Creates and keeps an empty list (initial capacity 16) on first call. Adding to the returned
    // list changes this condition directly. After setFilters(null), the next call makes a fresh
    // list.
    public List<DataIntegrationQuery> getFilters() {
        if(filters==null){
            filters=new ArrayList<>(16);
        }
        return filters;
    }

    public void setFilters(List<DataIntegrationQuery> filters) {
        this.filters = filters;
    }

    // Unlike filters and replaceMembers, this can return null when no set was given.
    public Set<Long> getTargetSchemeIds() {
        return targetSchemeIds;
    }

    public void setTargetSchemeIds(Set<Long> targetSchemeIds) {
        this.targetSchemeIds = targetSchemeIds;
    }

    public boolean isFilterMemberPerm() {
        return filterMemberPerm;
    }

    public void setFilterMemberPerm(boolean filterMemberPerm) {
        this.filterMemberPerm = filterMemberPerm;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getActionId() {
        return actionId;
    }

    public void setActionId(Long actionId) {
        this.actionId = actionId;
    }

    public boolean isOut() {
        return isOut;
    }

    public void setOut(boolean out) {
        isOut = out;
    }

    public void setReplaceMembers(Map<String, List<Member>> replaceMembers) {
        this.replaceMembers = replaceMembers;
    }

    // Creates and keeps an empty HashMap on first call, so the returned map is never null. Entries
    // put into it are stored on this condition.
    public Map<String, List<Member>> getReplaceMembers() {
        if(replaceMembers==null){
            replaceMembers=new HashMap<>(16);
        }
        return replaceMembers;
    }
}
