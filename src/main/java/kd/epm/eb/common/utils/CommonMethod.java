package kd.epm.eb.common.utils;

import kd.epm.eb.common.utils.cache.Cache;

/**
 * What member-selecting plugins share: the view chosen for each member field is remembered.
 */
public interface CommonMethod {

    /** Remembers the view chosen in the member field (keyed by the plugin and the field). */
    default void cacheDimViewId(Long viewId, String f7Key) {
        String key = getClass().getName() + "@" + System.identityHashCode(this) + "#" + f7Key;
        if (viewId == null) {
            Cache.get().remove(key);
        } else {
            Cache.get().set(key, viewId.toString());
        }
    }
}
