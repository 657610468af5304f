// Stand-in for the host platform's type kd.bos.form.IPageCache.
package kd.bos.form;

import java.util.Map;

/** String values kept for one open page. */
public interface IPageCache {
    String getPageId();

    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();

    void clear();
}
