package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * Dimension views (eb_dimensionview: model, dimension, number, name, source, viewgroup, baseview).
 * A template keeps its views as dimension number to view id, a view of one area under
 * "dimension@area".
 */
public final class DimensionViewServiceHelper {

    private static final DimensionViewServiceHelper INSTANCE = new DimensionViewServiceHelper();

    private DimensionViewServiceHelper() {
    }

    public static DimensionViewServiceHelper getInstance() {
        return INSTANCE;
    }

    /** The base (preset, source "1") view of the dimension; null when it has none. */
    public Long queryBaseViewId(Long modelId, Long dimensionId) {
        // Only the view with source "1" counts as the base view.
        DynamicObject row = QueryServiceHelper.queryOne("eb_dimensionview", "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("dimension", "=", dimensionId), new QFilter("source", "=", "1")});
        return row == null ? null : row.getLong("id");
    }

    /** The view the dataset's business model uses for the dimension. */
    public static Long getViewId(Long datasetId, String dimNumber) {
        DynamicObject ds = DatasetServiceHelper.loadDatasets(datasetId);
        if (ds == null) {
            return null;
        }
        // The view is taken from the cache of the dataset's model.
        return ModelCacheContext.getOrCreate(IDUtils.toLong(ds.get("model"))).getViewByDataSetAndDimNumber(datasetId, dimNumber);
    }

    /** The view of the dimension in the area (when given and set for it), else the dimension's view. */
    public static Long getViewId(Map<String, Long> views, String dimNumber, String area) {
        if (views == null) {
            return null;
        }
        // The area key is tried first; an area with no view of its own falls back to the
        // dimension's view.
        if (area != null && !area.isEmpty()) {
            // Example: dimension "Entity" in area "A1" is looked up as "Entity@A1".
            Long v = views.get(dimNumber + "@" + area);
            if (v != null) {
                return v;
            }
        }
        return views.get(dimNumber);
    }

    /** As getViewId; with no view in the template, the view the dataset's business model uses. */
    public static Long getViewId(Map<String, Long> views, Long datasetId, String dimNumber, String area) {
        Long v = getViewId(views, dimNumber, area);
        // A view in the template wins over the one the business model uses.
        return v != null ? v : getViewId(datasetId, dimNumber);
    }

    /** The views of every dimension in the area: the area's own view where set, else the dimension's. */
    public static Map<String, Long> getViewIds(Map<String, Long> views, String area) {
        Map<String, Long> result = new HashMap<>();
        if (views == null) {
            return result;
        }
        for (Map.Entry<String, Long> e : views.entrySet()) {
            // Plain keys go in first; keys with "@" belong to one area and are never copied as
            // they stand.
            if (!e.getKey().contains("@")) {
                result.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        if (area != null && !area.isEmpty()) {
            String suffix = "@" + area;
            for (Map.Entry<String, Long> e : views.entrySet()) {
                if (e.getKey().endsWith(suffix)) {
                    // Area keys override the plain ones, so the second loop must run after the
                    // first. Example: "Entity@A1" is stored as "Entity" for area "A1".
                    result.put(e.getKey().substring(0, e.getKey().length() - suffix.length()), e.getValue());
                }
            }
        }
        return result;
    }

    /** The view and all views made from it (baseview), at any depth. */
    public static Set<Long> getViewsByViewId(Long viewId) {
        Set<Long> ids = new LinkedHashSet<>();
        ids.add(viewId);
        Set<Long> level = new LinkedHashSet<>(ids);
        while (!level.isEmpty()) {
            Set<Long> next = new LinkedHashSet<>();
            for (DynamicObject row : QueryServiceHelper.query("eb_dimensionview", "id", new QFilter[]{new QFilter("baseview", "in", level)})) {
                // Only ids not seen before go to the next level, so a cycle of baseview links
                // still ends.
                if (ids.add(row.getLong("id"))) {
                    next.add(row.getLong("id"));
                }
            }
            level = next;
        }
        return ids;
    }
}
