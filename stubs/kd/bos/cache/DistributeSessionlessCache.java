// Stand-in for the host platform's type kd.bos.cache.DistributeSessionlessCache: a shared string cache, here in-process.
package kd.bos.cache;

public class DistributeSessionlessCache {
    private final ExpiringMap map = new ExpiringMap(0);

    public void put(String key, String value) {
        map.put(key, value, 0);
    }

    public void put(String key, String value, int timeoutSeconds) {
        map.put(key, value, timeoutSeconds);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) map.get(key);
    }

    public boolean contains(String key) {
        return map.contains(key);
    }

    public void remove(String key) {
        map.remove(key);
    }
}
