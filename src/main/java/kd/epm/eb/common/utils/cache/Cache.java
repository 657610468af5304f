/*
 * Holds text values in a process-wide singleton map, with an optional expiry time per key in a
 * second map; expired keys are purged only when they are read.
 */
package kd.epm.eb.common.utils.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The module's shared cache: texts by key, each optionally expiring.
 */
public final class Cache implements ICache {

    private static final Cache INSTANCE = new Cache();

    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    private Cache() {
    }

    public static ICache get() {
        return INSTANCE;
    }

    @Override
    public String get(String key) {
        Long expiry = expiries.get(key);
        if (expiry != null && expiry < System.currentTimeMillis()) {
            remove(key);
            return null;
        }
        return values.get(key);
    }

    @Override
    public void set(String key, String value) {
        // Clearing the expiry first makes a plain set live until it is removed; a null value
        // removes the key because ConcurrentHashMap rejects null values.
        expiries.remove(key);
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void set(String key, String value, long timeout, TimeUnit unit) {
        set(key, value);
        // The expiry is written after set so that set's clearing step keeps it; a timeout of 5
        // MINUTES stores now plus 300000 ms.
        expiries.put(key, System.currentTimeMillis() + unit.toMillis(timeout));
    }

    @Override
    public void remove(String key) {
        values.remove(key);
        expiries.remove(key);
    }
}
