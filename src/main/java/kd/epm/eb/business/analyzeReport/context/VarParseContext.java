/*
 * Carries the result of parsing one variable: the model cache, the function, condition and
 * dimension group executors keyed by id, and the members each dataset must fetch. The executor
 * maps are fixed and filled through their getters. dimMemberNums can be replaced, and null resets
 * it to an empty map, so the getter returns a map.
 */
package kd.epm.eb.business.analyzeReport.context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.analyzeReport.execute.IConditionExecutor;
import kd.epm.eb.business.analyzeReport.execute.IDimGroupExecutor;
import kd.epm.eb.business.analyzeReport.execute.IFunctionExecutor;
import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * 一次变量执行的解析结果：体系缓存，解析出的函数、判断条件、维度组执行器，
 * 以及各数据集需要取数的维度成员（数据集 id -> 维度编码 -> 成员编码）。
 */
public class VarParseContext {

    /**
     * Has no default and stays null until setModelCacheHelper is called.
     */
    private IModelCacheHelper modelCacheHelper;

    private final Map<Long, IFunctionExecutor> functionMap = new HashMap<>(16);

    private final Map<Long, IConditionExecutor> conditionMap = new HashMap<>(16);

    private final Map<Long, IDimGroupExecutor> dimMemberGroup = new HashMap<>(16);

    private Map<Long, Map<String, Set<String>>> dimMemberNums = new HashMap<>(16);

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    public Map<Long, IFunctionExecutor> getFunctionMap() {
        return functionMap;
    }

    public Map<Long, IConditionExecutor> getConditionMap() {
        return conditionMap;
    }

    public Map<Long, IDimGroupExecutor> getDimMemberGroup() {
        return dimMemberGroup;
    }

    public Map<Long, Map<String, Set<String>>> getDimMemberNums() {
        return dimMemberNums;
    }

    public void setDimMemberNums(Map<Long, Map<String, Set<String>>> dimMemberNums) {
        this.dimMemberNums = dimMemberNums == null ? new HashMap<>(16) : dimMemberNums;
    }
}
