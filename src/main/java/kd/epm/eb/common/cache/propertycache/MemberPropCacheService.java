package kd.epm.eb.common.cache.propertycache;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;

/**
 * The member-property caches of the current thread, one per model, read on first use.
 */
public final class MemberPropCacheService {

    /**
     * Caches are per thread and never shared. A thread that is reused must call remove, or it
     * keeps the caches it read before.
     */
    private static final ThreadLocal<Map<Long, MemberPropCache>> CONTEXT = ThreadLocal.withInitial(HashMap::new);

    private MemberPropCacheService() {
    }

    public static MemberPropCache getOrCreate(Long modelId) {
        // The constructor reads all three tables, so the first call per model on a thread queries
        // the store.
        return CONTEXT.get().computeIfAbsent(modelId, MemberPropCache::new);
    }

    /** After the properties of a dimension changed: the model's cache is read again next time. */
    public static void updateVersion(Long modelId, Long dimensionId) {
        // The dimension id is not used: the whole model's cache is dropped, and only in this
        // thread's map.
        CONTEXT.get().remove(modelId);
    }

    public static void remove() {
        CONTEXT.remove();
    }
}
