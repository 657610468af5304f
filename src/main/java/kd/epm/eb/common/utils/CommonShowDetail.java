package kd.epm.eb.common.utils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A detail to show: a title and its tables by key.
 */
public class CommonShowDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String title;
    private final Map<String, CommonShowDetailEntry> entries = new LinkedHashMap<>();

    public CommonShowDetail(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /** The table with the key, made (with the title) when it is not there yet. */
    public CommonShowDetailEntry getEntry(String key, String title) {
        // The title is used only when the table is made. A later call with the same key keeps the
        // first title.
        return entries.computeIfAbsent(key, k -> new CommonShowDetailEntry(k, title));
    }

    public Map<String, CommonShowDetailEntry> getEntries() {
        // This is the live map in insertion order, so changes made through it change the detail.
        return entries;
    }
}
