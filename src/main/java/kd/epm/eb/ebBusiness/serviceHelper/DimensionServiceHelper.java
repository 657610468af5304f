package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;

/**
 * Dimension look-ups of a model.
 */
public class DimensionServiceHelper {

    /**
     * The numbers of all dimensions of a model, in the model's order.
     */
    public static List<String> getAllDim(Long modelId) {
        List<String> numbers = new ArrayList<>(16);
        // A null model gives an empty list, and no model cache is created.
        if (modelId == null) {
            return numbers;
        }
        // The model cache is created when absent, so the first call for a model may build it.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (Dimension dimension : modelCache.getDimensionList()) {
            numbers.add(dimension.getNumber());
        }
        return numbers;
    }
}
