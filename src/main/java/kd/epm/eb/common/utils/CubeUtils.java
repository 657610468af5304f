package kd.epm.eb.common.utils;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.cache.Cache;

/**
 * Versions of a model's cube and dimensions: raised when members change, so caches built on the
 * old members are read again.
 */
public final class CubeUtils {

    private static final CubeUtils INSTANCE = new CubeUtils();

    private CubeUtils() {
    }

    public static CubeUtils get() {
        return INSTANCE;
    }

    private static void raise(String key) {
        String v = Cache.get().get(key);
        // A missing version starts at 1. A stored value must parse as a long.
        long next = v == null ? 1L : Long.parseLong(v) + 1L;
        Cache.get().set(key, String.valueOf(next));
    }

    public static void updateCubeVersion(Long modelId) {
        raise("eb_cube_version_" + modelId);
        // The model is dropped after the raise so the next read builds it on the new version.
        ModelCacheContext.removeModel(modelId);
    }

    public static void updateDimensionVersion(Long modelId, Long dimensionId) {
        raise("eb_dim_version_" + modelId + "_" + dimensionId);
        ModelCacheContext.removeModel(modelId);
    }

    /** After members of the dimensions changed: their versions are raised. */
    public void checkDimension(Long modelId, Long... dimensionIds) {
        // No ids raises nothing, and each id drops the model again.
        for (Long id : dimensionIds) {
            updateDimensionVersion(modelId, id);
        }
    }
}
