/*
 * Holds the inputs that code shares while evaluating against dimension groups and OLAP values. It
 * bundles executors keyed by a Long id, OLAP values, page and function dimension members keyed by
 * String, and a model cache helper. It only has getters and setters, so every field is null until
 * a caller sets it. Returned maps are the stored references.
 */
package kd.epm.eb.business.analyzeReport.context;

import java.util.Map;

import kd.epm.eb.business.analyzeReport.execute.IDimGroupExecutor;
import kd.epm.eb.common.analysereport.pojo.MemberView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.MembersKey;

public class ConditionContext {
    private Map<Long, IDimGroupExecutor> memberGroupMap;
    /**
     * This is a two-level lookup: an outer Long id leads to a map from a member combination to its
     * value.
     */
    private Map<Long, Map<MembersKey, Object>> olapData;
    private Map<String, MemberView> pageDimMembers;
    private Map<String, MemberView> functionDimMembers;
    /**
     * Gives member lookups access to the model's cache without passing the model id.
     */
    private IModelCacheHelper modelCacheHelper;

    public Map<Long, IDimGroupExecutor> getMemberGroupMap() {
        return memberGroupMap;
    }

    public void setMemberGroupMap(Map<Long, IDimGroupExecutor> memberGroupMap) {
        this.memberGroupMap = memberGroupMap;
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

    public Map<String, MemberView> getFunctionDimMembers() {
        return functionDimMembers;
    }

    public void setFunctionDimMembers(Map<String, MemberView> functionDimMembers) {
        this.functionDimMembers = functionDimMembers;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }
}
