/*
 * Holds one cell's row, column and value, and a lazily created map of string-keyed tags;
 * EbSpreadManager writes header cells through setValue and setUserObject.
 */
package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A sheet cell: position, value and the tags a template puts on it (e.g. "dimnumber", "number").
 */
public class ECell implements Serializable {

    private static final long serialVersionUID = 1L;

    private int row;

    private int col;

    private Object value;

    /**
     * Stays null until the first setUserObject, so untagged cells carry no map.
     */
    private Map<String, Object> userObject;

    public ECell() {
    }

    public ECell(int row, int col) {
        this.row = row;
        this.col = col;
    }

    /**
     * Sheet files a cell under the position it was created with, so this changes only what getRow
     * and getCol report.
     */
    public void setRowAndCol(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean hasUserObject() {
        return userObject != null && !userObject.isEmpty();
    }

    /**
     * The cast is unchecked: the caller's target type decides, and a mismatch shows up as
     * ClassCastException where the result is assigned. Null for an absent key or no map.
     */
    @SuppressWarnings("unchecked")
    public <T> T getUserObject(String key) {
        return userObject == null ? null : (T) userObject.get(key);
    }

    public void setUserObject(String key, Object value) {
        if (userObject == null) {
            userObject = new HashMap<>(4);
        }
        userObject.put(key, value);
    }

    /**
     * The live map, or null before any tag is set.
     */
    public Map<String, Object> getUserObject() {
        return userObject;
    }

    @Override
    public String toString() {
        return "(" + row + "," + col + ")=" + value;
    }
}
