package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;

/**
 * Business models (eb_businessmodel: model, number, name, entry viewentry with dimension, view, viewgroup).
 */
public final class BusinessModelServiceHelper {

    /**
     * Most members are static; the instance methods are reached through getInstance.
     */
    private static final BusinessModelServiceHelper INSTANCE = new BusinessModelServiceHelper();

    private BusinessModelServiceHelper() {
    }

    public static BusinessModelServiceHelper getInstance() {
        return INSTANCE;
    }

    private static Long modelOf(Long busModelId) {
        DynamicObject row = QueryServiceHelper.queryOne("eb_businessmodel", "model", new QFilter[]{new QFilter("id", "=", busModelId)});
        // Gives 0L when no business model has this id.
        return row == null ? 0L : IDUtils.toLong(row.get("model"));
    }

    /** Dimension number to the view the business model uses; with base, every view dimension (default view where none is set). */
    public static Map<String, Long> getViewIds(Long busModelId, boolean includeBase) {
        Long modelId = modelOf(busModelId);
        // With no model id, returns an empty map without touching the cache.
        if (IDUtils.isNull(modelId)) {
            return new HashMap<>();
        }
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        return includeBase ? cache.getViewsByBusModelIncludeBase(busModelId) : cache.getViewsByBusModel(busModelId);
    }

    /** The view the business model uses for the dimension; null when none. */
    public Long getViewId(Long busModelId, String dimNumber, Long modelId) {
        // Uses the given model id without looking up the business model; null when the business
        // model sets no view.
        return ModelCacheContext.getOrCreate(modelId).getViewByBusModelAndDimNumber(busModelId, dimNumber);
    }

    /** As getViewId; with base, the dimension's default view when the business model sets none. */
    public Long getViewId(Long busModelId, String dimNumber, Long modelId, boolean includeBase) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        Map<String, Long> views = includeBase ? cache.getViewsByBusModelIncludeBase(busModelId) : cache.getViewsByBusModel(busModelId);
        // Null when the dimension is not in the map.
        return views.get(dimNumber);
    }

    /** The business models of the model. */
    public List<Long> getBusModelIdsByModelId(Long modelId) {
        List<Long> ids = new ArrayList<>();
        // Ordered by id.
        for (DynamicObject row : QueryServiceHelper.query("eb_businessmodel", "id", new QFilter[]{new QFilter("model", "=", modelId)}, "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The business models of the model that use one of the view groups for a dimension. */
    public List<Long> getBusModelIdsByViewGroupId(Long modelId, java.util.Set<Long> viewGroupIds) {
        List<Long> ids = new ArrayList<>();
        for (Long busModelId : getBusModelIdsByModelId(modelId)) {
            // Each business model is loaded in full, one load per model of the model.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(busModelId, "eb_businessmodel");
            if (obj == null) {
                continue;
            }
            for (DynamicObject row : obj.getDynamicObjectCollection("viewentry")) {
                if (viewGroupIds.contains(IDUtils.toLong(row.get("viewgroup")))) {
                    ids.add(busModelId);
                    // Stops at the first match, so each business model is listed at most once.
                    break;
                }
            }
        }
        return ids;
    }

    /** The datasets of the business model. */
    public List<Long> queryDataSetIds(Long busModelId) {
        return DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(busModelId);
    }

    /** Whether the business model holds the dimension. */
    public static boolean checkExistDim(IModelCacheHelper cache, Long busModelId, String dimNumber) {
        for (Dimension d : cache.getDimensionListByBusModel(busModelId)) {
            if (d.getNumber().equals(dimNumber)) {
                return true;
            }
        }
        return false;
    }

    /** Of a business model: dimension number to the views of the group it uses, by view number. */
    public static Map<String, Map<String, Long>> getViewGroupViewNumIdsByBusinessModel(DynamicObject bizModel) {
        Map<String, Map<String, Long>> result = new LinkedHashMap<>();
        // Reloads by primary key, so only the pk of the given object is used; an unknown pk gives
        // an empty map.
        DynamicObject full = BusinessDataServiceHelper.loadSingle(bizModel.getPkValue(), "eb_businessmodel");
        if (full == null) {
            return result;
        }
        Long modelId = IDUtils.toLong(full.get("model"));
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        for (Map.Entry<String, List<Long>> e : cache.getViewGroupViewsByBusModel(IDUtils.toLong(full.getPkValue())).entrySet()) {
            // An unknown dimension still gets its key, mapped to an empty view map.
            Dimension dim = cache.getDimension(e.getKey());
            Map<String, Long> views = new LinkedHashMap<>();
            for (Long viewId : e.getValue()) {
                kd.epm.eb.common.cache.impl.View view = dim == null ? null : dim.getView(viewId);
                // Views the dimension does not hold are dropped. Views sharing a number keep only
                // the last id.
                if (view != null) {
                    views.put(view.getNumber(), viewId);
                }
            }
            result.put(e.getKey(), views);
        }
        return result;
    }
}
