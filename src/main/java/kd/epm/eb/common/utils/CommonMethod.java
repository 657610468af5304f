package kd.epm.eb.common.utils;

import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * What form helpers share: reading the form's fields and keeping values in the page cache (as JSON).
 */
public interface CommonMethod {

    IFormView getView();

    IDataModel getModel();

    IPageCache getPageCache();

    /** A property of the base-data field's object (null when the field is empty). */
    default Object getValue(String field, String property) {
        Object v = getModel().getValue(field);
        // A field holding anything but a base-data object also gives null.
        return v instanceof DynamicObject ? ((DynamicObject) v).get(property) : null;
    }

    /** A value kept in the page cache; null when there is none. */
    default <T> T getCache(String key, Class<T> clazz) {
        String json = getPageCache().get(key);
        // fastjson binds only to the class given, so with a List class the elements come back as
        // fastjson objects.
        return json == null ? null : JSON.parseObject(json, clazz);
    }

    /** A value kept in the page cache; the default when there is none. */
    default <T> T getCache(String key, Class<T> clazz, Supplier<T> def) {
        T v = getCache(key, clazz);
        // The default is made on each miss and is not written back to the cache.
        return v != null ? v : def.get();
    }

    /** Keeps the value in the page cache (a null value removes it). */
    default void putCache(String key, Object value) {
        if (value == null) {
            getPageCache().remove(key);
        } else {
            getPageCache().put(key, JSON.toJSONString(value));
        }
    }

    /** Remembers the view chosen in the member field. */
    default void cacheDimViewId(Long viewId, String f7Key) {
        // Example key: f7Key "org" gives "dimViewId_org". A null id clears it.
        putCache("dimViewId_" + f7Key, viewId);
    }
}
