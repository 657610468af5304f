/*
 * Holds one table of a CommonShowDetail; CommonShowDetail.getEntry makes it with a key and title,
 * and callers then fill columns and rows through the live collections the getters return.
 */
package kd.epm.eb.common.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A table shown in a detail: its columns (key to title) and its rows.
 */
public class CommonShowDetailEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final String title;
    /**
     * Insertion-ordered, so columns show in the order added; adding an existing key again replaces
     * its title without moving the column.
     */
    private final Map<String, String> columns = new LinkedHashMap<>();
    private final List<Object[]> datas = new ArrayList<>();

    public CommonShowDetailEntry(String key, String title) {
        this.key = key;
        this.title = title;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public void addColumn(String key, String title) {
        columns.put(key, title);
    }

    public Map<String, String> getColumns() {
        return columns;
    }

    public List<Object[]> getDatas() {
        return datas;
    }
}
