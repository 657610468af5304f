/*
 * Loads a model row from epm_model by id and builds a BizModel from it. The BizModel carries the
 * model's cache and one Dimension for each dimension that cache lists. getBizModel(DynamicObject)
 * reads the row's id and goes through getBizModel(Long), which calls getModel. A null model or id
 * gives null at each step.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;

/**
 * Models (epm_model) and the budget-control view of them.
 */
public final class ModelUtils {

    private ModelUtils() {
    }

    public static DynamicObject getModel(Long modelId) {
        return modelId == null ? null : BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
    }

    /** The model with all its dimensions, for budget control. */
    public static BizModel getBizModel(Long modelId) {
        DynamicObject obj = getModel(modelId);
        if (obj == null) {
            return null;
        }
        BizModel bizModel = new BizModel(obj);
        bizModel.setId(modelId);
        // The dimensions are read from the model's cache, not from the loaded row, and that same
        // cache object is kept on the BizModel.
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        bizModel.setModelCache(cache);
        List<Dimension> dims = new ArrayList<>();
        for (kd.epm.eb.common.cache.impl.Dimension d : cache.getDimensionList()) {
            // Each cache dimension is converted to the model type and given the model id, in the
            // order the cache returns them.
            Dimension dim = Dimension.loadFormCache(d);
            dim.setModelId(modelId);
            dims.add(dim);
        }
        bizModel.setDimension(dims);
        return bizModel;
    }

    public static BizModel getBizModel(DynamicObject model) {
        return model == null ? null : getBizModel(IDUtils.toLong(model.get("id")));
    }
}
