package kd.epm.eb.business.rpa.model;

import java.io.Serializable;
import java.util.List;

/**
 * A run of mapped cells of one area of a sheet: plain cells (key g_area) or the cells of one floating range (key f_area_float).
 */
public class CellAreaMapping implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private List<CellMapping> cells;

    /**
     * Leaves key and cells null.
     */
    public CellAreaMapping() {
    }

    /**
     * Keeps the given list itself, not a copy.
     */
    public CellAreaMapping(String key, List<CellMapping> cells) {
        this.key = key;
        this.cells = cells;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Returns the held list, null until set, so changes by the caller show here.
     */
    public List<CellMapping> getCells() {
        return cells;
    }

    public void setCells(List<CellMapping> cells) {
        this.cells = cells;
    }
}
