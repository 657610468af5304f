package kd.epm.eb.common.utils.base;

import kd.epm.eb.common.utils.cache.Cache;

/**
 * Values shared across sessions, kept in the module's shared cache.
 */
public final class DistributeSessionlessCacheUtils {

    private DistributeSessionlessCacheUtils() {
    }

    public static String get(String key) {
        return Cache.get().get(key);
    }

    public static void put(String key, String value) {
        // Stored without expiry; a null value removes the key.
        Cache.get().set(key, value);
    }

    public static void remove(String key) {
        Cache.get().remove(key);
    }
}
