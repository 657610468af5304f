/*
 * Carries the shared inputs for dimension-group executors. These are OLAP values, page and
 * function dimension members, a model id, and executors keyed by a Long id. Fields are set and
 * read through plain accessors, with no defaults, so each is null until assigned.
 */
package kd.epm.eb.business.analyzeReport.context;

import java.util.Map;

import kd.epm.eb.business.analyzeReport.execute.IDimGroupExecutor;
import kd.epm.eb.common.analysereport.pojo.MemberView;
import kd.epm.eb.common.cache.impl.MembersKey;

/**
 * @className: DimGroupExecContext
 * @description: 上下文
 */
public class DimGroupExecContext {
    /**
     * The outer Long key selects a set of values, each keyed by a member combination.
     */
    private Map<Long, Map<MembersKey, Object>> olapData;
    private Map<String, MemberView> pageDimMembers;
    private Map<String, MemberView> functionDimMembs;
    /**
     * This is boxed, so callers unboxing it before setModelId has run would throw.
     */
    private Long modelId;
    private Map<Long, IDimGroupExecutor> memberGroupMap;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Map<Long, Map<MembersKey, Object>> getOlapData() {
        return olapData;
    }

    public void setOlapData(Map<Long, Map<MembersKey, Object>> olapData) {
        this.olapData = olapData;
    }

    public Map<String, MemberView> getPageDimMembers() {
        return pageDimMembers;
    }

    public void setPageDimMembers(Map<String, MemberView> pageDimMembers) {
        this.pageDimMembers = pageDimMembers;
    }

    public Map<String, MemberView> getFunctionDimMembs() {
        return functionDimMembs;
    }

    public void setFunctionDimMembs(Map<String, MemberView> functionDimMembs) {
        this.functionDimMembs = functionDimMembs;
    }

    public Map<Long, IDimGroupExecutor> getMemberGroupMap() {
        return memberGroupMap;
    }

    public void setMemberGroupMap(Map<Long, IDimGroupExecutor> memberGroupMap) {
        this.memberGroupMap = memberGroupMap;
    }
}
