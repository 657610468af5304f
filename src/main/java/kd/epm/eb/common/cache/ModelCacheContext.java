package kd.epm.eb.common.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.ModelCacheLoader;

/**
 * The model caches of the current thread: a model is read from the store the first time the thread
 * asks for it and kept until a context is removed. Removing (at a request's end or after a model
 * changed) also outdates the copies other threads keep, so pooled threads, which never remove their
 * own, read the model again instead of handing a stale one on.
 */
public final class ModelCacheContext {

    /**
     * One map per thread, touched only by that thread, so a plain HashMap is enough.
     */
    private static final ThreadLocal<Map<Long, IModelCacheHelper>> CONTEXT = ThreadLocal.withInitial(HashMap::new);
    /** Raised by every removal; a thread's caches made under an older value are outdated. */
    private static final AtomicLong VERSION = new AtomicLong();
    private static final Map<Long, Long> MODEL_VERSION = new ConcurrentHashMap<>();
    /**
     * A one-element array so the seen version can be updated in place. It starts at the current
     * version, so a new thread's empty map counts as current.
     */
    private static final ThreadLocal<long[]> SEEN = ThreadLocal.withInitial(() -> new long[]{VERSION.get()});
    private static final ThreadLocal<Map<Long, Long>> SEEN_MODEL = ThreadLocal.withInitial(HashMap::new);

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
        long version = VERSION.get();
        // Any removal since this thread last looked clears all of its models at once.
        if (SEEN.get()[0] != version) {
            map.clear();
            SEEN.get()[0] = version;
        }
        Long modelVersion = MODEL_VERSION.getOrDefault(modelId, 0L);
        // A model that was never removed counts as 0 on both sides, so it stays cached.
        if (!modelVersion.equals(SEEN_MODEL.get().getOrDefault(modelId, 0L))) {
            map.remove(modelId);
        }
        // Refresh loads the model again and replaces the cached copy.
        IModelCacheHelper helper = refresh ? null : map.get(modelId);
        if (helper == null) {
            Model model = ModelCacheLoader.loadModel(modelId);
            if (model == null) {
                throw new KDBizException(ResManager.loadKDString("模型不存在：%1", "ModelCacheContext_1", "epm-eb-common", modelId));
            }
            helper = new ModelCacheHelper(model);
            map.put(modelId, helper);
            // Records the version read before the load. A removeModel during the load leaves this
            // copy outdated, so it is read again on the next call.
            SEEN_MODEL.get().put(modelId, modelVersion);
        }
        return helper;
    }

    /** Drops the model caches of the current thread and outdates those the other threads keep. */
    public static void remove() {
        // Raised before the thread's own state is dropped, so other threads see the change on
        // their next call.
        VERSION.incrementAndGet();
        CONTEXT.remove();
        SEEN.remove();
        SEEN_MODEL.remove();
    }

    public static void removeModel(Long modelId) {
        if (modelId != null) {
            // The first removal stores 1; each later one adds 1.
            MODEL_VERSION.merge(modelId, 1L, Long::sum);
        }
        // The current thread's copy goes at once; other threads drop theirs on their next
        // getOrCreate.
        CONTEXT.get().remove(modelId);
    }

    public static void removeAllModel() {
        // Other threads clear their whole map on their next call.
        VERSION.incrementAndGet();
        CONTEXT.get().clear();
    }
}
