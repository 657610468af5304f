// Stand-in support for the host platform's caches: an in-process map whose entries may expire.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

final class ExpiringMap {
    private static final class Entry {
        final Object value;
        final long expireAt;

        Entry(Object value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }

    private final Map<String, Entry> map = new LinkedHashMap<>();
    private final int maxSize;

    ExpiringMap(int maxSize) {
        this.maxSize = maxSize;
    }

    synchronized Object get(String key) {
        Entry e = map.get(key);
        if (e == null) {
            return null;
        }
        if (e.expireAt > 0 && e.expireAt < System.currentTimeMillis()) {
            map.remove(key);
            return null;
        }
        return e.value;
    }

    synchronized void put(String key, Object value, int timeoutSeconds) {
        long expireAt = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : 0L;
        map.remove(key);
        map.put(key, new Entry(value, expireAt));
        if (maxSize > 0) {
            while (map.size() > maxSize) {
                String eldest = map.keySet().iterator().next();
                map.remove(eldest);
            }
        }
    }

    synchronized boolean contains(String key) {
        return get(key) != null;
    }

    synchronized void remove(String key) {
        map.remove(key);
    }

    synchronized void clear() {
        map.clear();
    }
}
