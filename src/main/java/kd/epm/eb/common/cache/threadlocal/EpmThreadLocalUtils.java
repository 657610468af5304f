package kd.epm.eb.common.cache.threadlocal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.ModelServiceHelper;

/**
 * Values the current thread reads more than once, kept until the thread's context is removed:
 * the user's model list, member ranges, and the model whose dimension version is not checked.
 */
public final class EpmThreadLocalUtils {

    /**
     * Each thread gets its own map, created empty on first use; on a pooled thread the entries
     * stay until remove() is called.
     */
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private EpmThreadLocalUtils() {
    }

    @SuppressWarnings("unchecked")
    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application, long userId) {
        // A null application leaves the name part empty, so user 42 keys as "models__42", apart
        // from every named application.
        String key = "models_" + (application == null ? "" : application.name()) + "_" + userId;
        // If the loader returns null, HashMap stores nothing, so the lookup runs again on the next
        // call.
        return (Set<Long>) VALUES.get().computeIfAbsent(key, k -> ModelServiceHelper.getLimitedModelListByUser(application, userId));
    }

    /** The members in the range (a RangeEnum index) around the member in the view. */
    @SuppressWarnings("unchecked")
    public static List<Member> getMemberRange(long modelId, String dimNumber, Long viewId, String memberNumber, int range) {
        String key = "range_" + modelId + "_" + dimNumber + "_" + viewId + "_" + memberNumber + "_" + range;
        return (List<Member>) VALUES.get().computeIfAbsent(key,
                k -> ModelCacheContext.getOrCreate(modelId).getMember(dimNumber, viewId, memberNumber, range));
    }

    /** Marks that the thread reads the model's dimensions without checking their version. */
    public static void setDimNoCheckVersion(Long modelId) {
        VALUES.get().put("dimNoCheckVersion", modelId);
    }

    public static void remove() {
        VALUES.remove();
    }
}
