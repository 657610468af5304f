// Stand-in for the host platform's property bag of multidimensional commands and metadata items.
package kd.bos.olap.dataSources;

import java.util.LinkedHashMap;

/** Named settings attached to a command or a metadata item. */
public class OlapProperties extends LinkedHashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public void set(String key, String value) {
        put(key, value);
    }

    public String getString(String key) {
        return get(key);
    }
}
