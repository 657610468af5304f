/*
 * Gathers the parameters for running report sections. Its collections start empty and have getters
 * but no setters, so callers fill the returned live maps and set in place. The ids and the cache
 * helper come through setters. needWorkbook defaults to false.
 */
package kd.epm.eb.business.analyzeReport.context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.analysereport.pojo.MemberView;
import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * <p>报表段落执行上下文
 */
public class RptSectionExecContext {
    /** 参数维度和值的map */
    private Map<String, MemberView> paramDimValues = new HashMap<>(16);
    /** 用于页面上维度变量的维度和值的map,键值为变量id*/
    private Map<String, MemberView> dimVarValues = new HashMap<>(16);
    /** 待执行的段落id*/
    private Set<Long> rptSectionIds = new HashSet<>(16);
    /** 参数维度和视图的map */
    private Map<String, Long> paramDimViewMap = new HashMap<>(16);
    /** 是否需要在返回中加入报告对应的workbook相关信息 */
    private boolean needWorkbook;

    /**
     * The model and business-model ids are boxed and stay null until set.
     */
    private Long modelId;
    private Long bizModelId;

    /**
     * Null until setModelCacheHelper is called, since nothing here derives it from modelId.
     */
    private IModelCacheHelper modelCacheHelper;

    public Map<String, MemberView> getParamDimValues() {
        return paramDimValues;
    }

    public Map<String, MemberView> getDimVarValues() {
        return dimVarValues;
    }

    public Set<Long> getRptSectionIds() {
        return rptSectionIds;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Map<String, Long> getParamDimViewMap() {
        return paramDimViewMap;
    }

    public boolean isNeedWorkbook() {
        return needWorkbook;
    }

    public void setNeedWorkbook(boolean needWorkbook) {
        this.needWorkbook = needWorkbook;
    }
}
