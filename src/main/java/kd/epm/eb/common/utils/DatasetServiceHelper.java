/*
 * Looks up datasets and links them to their models, business models, dimensions and templates.
 * Plain lookups query eb_dataset directly, while which dimensions a dataset holds is read from the
 * model's cache via ModelCacheContext.getOrCreate, so those answers follow whatever that cache
 * holds. getDataSet prefers the cached Dataset and builds one from the loaded row only when the
 * cache has none. The singleton holds no state, so its instance methods behave like the static
 * ones.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;

/**
 * Datasets of models (eb_dataset: model, number, name, businessmodel) and what hangs on them.
 */
public final class DatasetServiceHelper {

    private static final DatasetServiceHelper INSTANCE = new DatasetServiceHelper();

    private DatasetServiceHelper() {
    }

    public static DatasetServiceHelper getInstance() {
        return INSTANCE;
    }

    /** The dataset (from its model's cache); null when it does not exist. */
    public Dataset getDataSet(Long datasetId) {
        // The row is loaded first so that its model id is known; a null id or a missing row ends
        // here with null.
        DynamicObject obj = loadDatasets(datasetId);
        if (obj == null) {
            return null;
        }
        Long modelId = IDUtils.toLong(obj.get("model"));
        // The cache is only asked when the row has a usable model id; without one, or on a cache
        // miss, the Dataset is built from the loaded row.
        Dataset ds = IDUtils.isNotNull(modelId) ? ModelCacheContext.getOrCreate(modelId).getDataset(datasetId) : null;
        return ds != null ? ds : Dataset.of(obj);
    }

    public static DynamicObject loadDatasets(Long datasetId) {
        // A null id skips the load and gives null.
        return datasetId == null ? null : BusinessDataServiceHelper.loadSingle(datasetId, "eb_dataset");
    }

    /**
     * datasetIds must not be null, since Arrays.asList is called on it directly.
     */
    public static DynamicObjectCollection loadDatasets(Long[] datasetIds) {
        return QueryServiceHelper.query("eb_dataset", "id,number,name,model,businessmodel",
                new QFilter[]{new QFilter("id", "in", Arrays.asList(datasetIds))});
    }

    /**
     * Ordered by id, so the dimension searches below walk datasets in id order.
     */
    public static List<Dataset> getAllDatasets(Long modelId) {
        List<Dataset> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_dataset", "id,number,name,model,businessmodel",
                new QFilter[]{new QFilter("model", "=", modelId)}, "id")) {
            list.add(Dataset.of(row));
        }
        return list;
    }

    public static Long getBusModelIdByDataset(Long datasetId) {
        DynamicObject obj = loadDatasets(datasetId);
        // A missing dataset gives 0 rather than null.
        return obj == null ? 0L : IDUtils.toLong(obj.get("businessmodel"));
    }

    public Long getBizModelIdByDataSetId(Long datasetId) {
        return getBusModelIdByDataset(datasetId);
    }

    /**
     * Ordered by id; a business model with no datasets gives an empty list.
     */
    public List<Long> getDataSetIdByBizModelId(Long bizModelId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_dataset", "id",
                new QFilter[]{new QFilter("businessmodel", "=", bizModelId)}, "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    public static Set<Long> getDataSetIdByBusModelIds(Collection<Long> busModelIds) {
        Set<Long> ids = new LinkedHashSet<>();
        // Null or empty input returns an empty set without querying; the linked set drops
        // duplicate ids and keeps query order.
        if (busModelIds == null || busModelIds.isEmpty()) {
            return ids;
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_dataset", "id",
                new QFilter[]{new QFilter("businessmodel", "in", busModelIds)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The datasets of the model that hold the dimension. */
    public static List<Dataset> getDatasets(DynamicObject model, String dimNumber) {
        Long modelId = IDUtils.toLong(model.get("id"));
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        List<Dataset> list = new ArrayList<>();
        for (Dataset ds : getAllDatasets(modelId)) {
            // The break after the first matching dimension adds each dataset at most once; numbers
            // compare with equals, so case must match.
            for (Dimension d : cache.getDimensionList(ds.getId())) {
                if (d.getNumber().equals(dimNumber)) {
                    list.add(ds);
                    break;
                }
            }
        }
        return list;
    }

    /** The datasets of the model that hold the dimension of the view. */
    public static List<Dataset> getDatasets(DynamicObject model, Long viewId) {
        Long modelId = IDUtils.toLong(model.get("id"));
        // Finds the first dimension that owns the view and reuses the number-based search; when no
        // dimension has the view the result is an empty list.
        for (Dimension d : ModelCacheContext.getOrCreate(modelId).getDimensionList()) {
            View view = d.getView(viewId);
            if (view != null) {
                return getDatasets(model, d.getNumber());
            }
        }
        return new ArrayList<>();
    }

    /** The datasets of the model that hold the dimension. */
    public static List<Long> queryDatasetIds(Long modelId, Long dimensionId) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        List<Long> ids = new ArrayList<>();
        for (Dataset ds : getAllDatasets(modelId)) {
            for (Dimension d : cache.getDimensionList(ds.getId())) {
                // Same walk as the number-based getDatasets, but matching the dimension id and
                // collecting dataset ids.
                if (d.getId().equals(dimensionId)) {
                    ids.add(ds.getId());
                    break;
                }
            }
        }
        return ids;
    }

    public static List<Long> queryDatasetIds(Long modelId) {
        List<Long> ids = new ArrayList<>();
        for (Dataset ds : getAllDatasets(modelId)) {
            ids.add(ds.getId());
        }
        return ids;
    }

    /** Dataset id to the ids of its dimensions, for the datasets of a business model. */
    public static Map<Long, Set<Long>> getDataSettDimMap(Long bizModelId) {
        Map<Long, Set<Long>> map = new LinkedHashMap<>();
        for (Long datasetId : getInstance().getDataSetIdByBizModelId(bizModelId)) {
            DynamicObject obj = loadDatasets(datasetId);
            // The model id is read per dataset from its own row rather than taken from the
            // business model.
            Long modelId = IDUtils.toLong(obj.get("model"));
            Set<Long> dims = new LinkedHashSet<>();
            for (Dimension d : ModelCacheContext.getOrCreate(modelId).getDimensionList(datasetId)) {
                dims.add(d.getId());
            }
            map.put(datasetId, dims);
        }
        return map;
    }

    /** The dimensions of a business model, as the budget control knows them. */
    public static List<kd.epm.eb.common.model.Dimension> listDimensionBybizmodelId(Long bizModelId) {
        List<kd.epm.eb.common.model.Dimension> list = new ArrayList<>();
        DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(bizModelId, "eb_businessmodel");
        // A missing business model gives an empty list rather than null.
        if (bizModel == null) {
            return list;
        }
        Long modelId = IDUtils.toLong(bizModel.get("model"));
        for (Dimension d : ModelCacheContext.getOrCreate(modelId).getDimensionListByBusModel(bizModelId)) {
            kd.epm.eb.common.model.Dimension dim = kd.epm.eb.common.model.Dimension.loadFormCache(d);
            // Each converted dimension gets the business model's model id set on it.
            dim.setModelId(modelId);
            list.add(dim);
        }
        return list;
    }

    /** The templates (eb_templateentity) of the datasets. */
    public List<DynamicObject> getTemplate(Collection<Long> datasetIds) {
        // Copies the query result into a plain list; the dataset.id and model.id columns let
        // callers group templates by dataset.
        return new ArrayList<>(QueryServiceHelper.query("eb_templateentity", "id,number,name,model.id,dataset.id",
                new QFilter[]{new QFilter("dataset", "in", datasetIds)}));
    }

    public List<DynamicObject> getTemplateByIds(Collection<Long> templateIds) {
        // Same columns as getTemplate, chosen by template id instead of dataset id.
        return new ArrayList<>(QueryServiceHelper.query("eb_templateentity", "id,number,name,model.id,dataset.id",
                new QFilter[]{new QFilter("id", "in", templateIds)}));
    }
}
