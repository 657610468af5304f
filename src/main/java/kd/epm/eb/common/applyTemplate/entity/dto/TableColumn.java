/*
 * Pairs a column key with a field key; both are plain strings, null until set.
 */
package kd.epm.eb.common.applyTemplate.entity.dto;

public class TableColumn {
    private String colKey;
    private String key;

    public String getColKey() {
        return colKey;
    }

    public void setColKey(String colKey) {
        this.colKey = colKey;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

}
