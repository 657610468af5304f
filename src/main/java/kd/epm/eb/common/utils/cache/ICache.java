package kd.epm.eb.common.utils.cache;

import java.util.concurrent.TimeUnit;

/**
 * A shared cache of texts by key, with optional expiry.
 */
public interface ICache {

    String get(String key);

    void set(String key, String value);

    /**
     * The value expires timeout units after the call.
     */
    void set(String key, String value, long timeout, TimeUnit unit);

    void remove(String key);
}
