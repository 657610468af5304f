/*
 * Holds one OLAP query that canvas components share when they use the same model, dataset and view
 * map. Callers merge dimension members into queryDim. After the query runs, setQueryResult turns
 * the returned cells into a map keyed by member combination. The model and dataset ids must be set
 * before setQueryResult gets a non-empty list, because it reads the dataset's dimension order from
 * the model cache for that model.
 */
package kd.epm.eb.business.analysiscanvas.query.dto;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.CellConvertUtils;

/**
 * 一次 olap 查询：同一模型、数据集、视图的组件把要查的维度成员合并到这里，查询结果按成员键存放。
 */
public class QueryDto {

    private Long modelId;

    private Long datasetId;

    private Map<String, Long> viewMap;

    /**
     * Maps a dimension number to the member numbers to query. It must be a mutable map, because
     * QueryDtoHelper.mergeQueryDim adds entries to it in place with computeIfAbsent.
     */
    private Map<String, Set<String>> queryDim = new HashMap<>(16);

    /**
     * Starts as an empty immutable map. Null or empty input resets it to that empty map, so
     * readers get a map rather than null in those cases.
     */
    private Map<MembersKey, BGCell> queryResult = Collections.emptyMap();

    public QueryDto() {
    }

    public QueryDto(Long modelId, Long datasetId, Map<String, Long> viewMap) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.viewMap = viewMap;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public Map<String, Set<String>> getQueryDim() {
        return queryDim;
    }

    public void setQueryDim(Map<String, Set<String>> queryDim) {
        this.queryDim = queryDim;
    }

    public Map<MembersKey, BGCell> getQueryResult() {
        return queryResult;
    }

    /**
     * 查询得到的单元格按数据集维度顺序转成成员键，供组件按成员组合取值。
     */
    public void setQueryResult(List<BGCell> cells) {
        if (cells == null || cells.isEmpty()) {
            this.queryResult = Collections.emptyMap();
            return;
        }
        // The dataset's dimension numbers, in dataset order, give the key layout that
        // CellConvertUtils uses to build each MembersKey from a cell.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<String> sortedDimList = modelCache.getDimensionList(datasetId).stream()
                .map(BaseCache::getNumber).collect(Collectors.toList());
        this.queryResult = CellConvertUtils.convertToMap(cells, sortedDimList);
    }
}
