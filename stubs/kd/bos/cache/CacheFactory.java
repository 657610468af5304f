// Stand-in for the host platform's type kd.bos.cache.CacheFactory: hands out the in-process caches.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();
    private final Map<String, DistributeSessionlessCache> sessionlessCaches = new ConcurrentHashMap<>();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo info) {
        return localCaches.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache(info));
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return sessionlessCaches.computeIfAbsent(region, k -> new DistributeSessionlessCache());
    }

    /**
     * The HA policy argument is ignored in this stub, so the region gets the same in-process cache
     * with no failover or retry, unlike the platform, which applies the given policy to its shared
     * cache.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return getDistributeSessionlessCache(region);
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
