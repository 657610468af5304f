package kd.epm.eb.common.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.ModelCacheLoader;

/**
 * The model caches of the current thread: a model is read from the store the first time the thread
 * asks for it and kept until the thread's context is removed.
 */
public final class ModelCacheContext {

    private static final ThreadLocal<Map<Long, IModelCacheHelper>> CONTEXT = ThreadLocal.withInitial(HashMap::new);

    private ModelCacheContext() {
    }

    public static IModelCacheHelper getOrCreate(Long modelId) {
        return getOrCreate(modelId, false);
    }

    /** The cache of the model; read again from the store when refresh is asked. */
    public static IModelCacheHelper getOrCreate(Long modelId, boolean refresh) {
        if (modelId == null || modelId == 0L) {
            throw new KDBizException(ResManager.loadKDString("模型ID为空。", "ModelCacheContext_0", "epm-eb-common"));
        }
        Map<Long, IModelCacheHelper> map = CONTEXT.get();
        IModelCacheHelper helper = refresh ? null : map.get(modelId);
        if (helper == null) {
            Model model = ModelCacheLoader.loadModel(modelId);
            if (model == null) {
                throw new KDBizException(ResManager.loadKDString("模型不存在：%1", "ModelCacheContext_1", "epm-eb-common", modelId));
            }
            helper = new ModelCacheHelper(model);
            map.put(modelId, helper);
        }
        return helper;
    }

    /** Drops the model caches of the current thread. */
    public static void remove() {
        CONTEXT.remove();
    }

    public static void removeModel(Long modelId) {
        CONTEXT.get().remove(modelId);
    }

    public static void removeAllModel() {
        CONTEXT.get().clear();
    }
}
