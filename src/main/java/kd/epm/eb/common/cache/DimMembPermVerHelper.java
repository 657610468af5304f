package kd.epm.eb.common.cache;

import java.util.List;

import kd.epm.eb.common.utils.cache.Cache;

/**
 * Versions of the member permissions of dimensions: raised when their members change, so cached
 * permissions are worked out again.
 */
public final class DimMembPermVerHelper {

    private DimMembPermVerHelper() {
    }

    /** Raises the permission version of each dimension (and of the whole model when asked). */
    public static void updateVer4BatDimension(List<Long> dimIds, Long modelId, boolean model) {
        for (Long dimId : dimIds) {
            raise("eb_dimperm_version_" + modelId + "_" + dimId);
        }
        if (model) {
            raise("eb_dimperm_version_" + modelId);
        }
    }

    private static void raise(String key) {
        // A key not yet set counts as 0, so the first raise stores "1", and a stored "4" becomes
        // "5".
        String v = Cache.get().get(key);
        Cache.get().set(key, String.valueOf(v == null ? 1L : Long.parseLong(v) + 1L));
    }
}
