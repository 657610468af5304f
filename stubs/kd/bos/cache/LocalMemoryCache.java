// Stand-in for the host platform's type kd.bos.cache.LocalMemoryCache: an in-process cache of objects.
package kd.bos.cache;

public class LocalMemoryCache {
    private final ExpiringMap map;
    private final int timeout;

    public LocalMemoryCache(CacheConfigInfo info) {
        this.map = new ExpiringMap(info == null ? 0 : info.getMaxMemSize());
        this.timeout = info == null ? 0 : info.getTimeout();
    }

    public Object get(String key) {
        return map.get(key);
    }

    public void put(String key, Object value) {
        map.put(key, value, timeout);
    }

    public void remove(String key) {
        map.remove(key);
    }

    public void clear() {
        map.clear();
    }
}
