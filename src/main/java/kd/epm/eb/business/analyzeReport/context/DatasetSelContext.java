/*
 * Shared state passed to each executor's select call while the data range is collected. Executors
 * look up the dimension groups they reference by id in dimGroupExecutorMap. The two per-dataset
 * maps gather referenced dimension numbers. The executor maps can be replaced, with null becoming
 * an empty map, while the two reference maps are created once and are filled only through their
 * getters.
 */
package kd.epm.eb.business.analyzeReport.context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.analyzeReport.execute.IConditionExecutor;
import kd.epm.eb.business.analyzeReport.execute.IDimGroupExecutor;

/**
 * 收集取数范围时的上下文：已解析的维度组、判断条件执行器，以及各数据集上被引用的
 * 函数入参维度（refFunctionDimOnDataset）与界面参数维度（refParamDimOnDataset）。
 */
public class DatasetSelContext {

    private Map<Long, IDimGroupExecutor> dimGroupExecutorMap = new HashMap<>(16);

    private Map<Long, IConditionExecutor> conditionExecutorMap = new HashMap<>(16);

    private final Map<Long, Set<String>> refFunctionDimOnDataset = new HashMap<>(16);

    private final Map<Long, Set<String>> refParamDimOnDataset = new HashMap<>(16);

    public Map<Long, IDimGroupExecutor> getDimGroupExecutorMap() {
        return dimGroupExecutorMap;
    }

    public void setDimGroupExecutorMap(Map<Long, IDimGroupExecutor> dimGroupExecutorMap) {
        // Null becomes an empty map, so lookups such as ConditionExecutor.selectGroup need no null
        // check on the map.
        this.dimGroupExecutorMap = dimGroupExecutorMap == null ? new HashMap<>(0) : dimGroupExecutorMap;
    }

    public Map<Long, IConditionExecutor> getConditionExecutorMap() {
        return conditionExecutorMap;
    }

    public void setConditionExecutorMap(Map<Long, IConditionExecutor> conditionExecutorMap) {
        this.conditionExecutorMap = conditionExecutorMap == null ? new HashMap<>(0) : conditionExecutorMap;
    }

    public Map<Long, Set<String>> getRefFunctionDimOnDataset() {
        return refFunctionDimOnDataset;
    }

    public Map<Long, Set<String>> getRefParamDimOnDataset() {
        return refParamDimOnDataset;
    }
}
