// Stand-in for the host platform's type kd.bos.olap.common.CellSet.
package kd.bos.olap.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A set of cells: each cell is one member per dimension (in the order given at construction) and
 * one value per measure.
 */
public class CellSet implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String[] dimensions;
    private final String[] measures;
    private final Map<List<String>, Object[]> cells = new LinkedHashMap<>();
    private boolean fromQuery = true;

    public CellSet(String[] dimensions, String[] measures) {
        this.dimensions = dimensions == null ? new String[0] : dimensions.clone();
        this.measures = measures == null ? new String[0] : measures.clone();
    }

    public String[] getDimensions() {
        return dimensions.clone();
    }

    public String[] getMeasures() {
        return measures.clone();
    }

    public boolean isFromQuery() {
        return fromQuery;
    }

    public void setFromQuery(boolean fromQuery) {
        this.fromQuery = fromQuery;
    }

    private int measureIndex(String measure) {
        for (int i = 0; i < measures.length; i++) {
            if (measures[i].equalsIgnoreCase(measure)) {
                return i;
            }
        }
        throw new IllegalArgumentException("measure not in cell set: " + measure);
    }

    private List<String> key(String[] members) {
        if (members == null || members.length != dimensions.length) {
            throw new IllegalArgumentException("a cell needs one member for each of " + Arrays.toString(dimensions)
                    + ", got " + Arrays.toString(members));
        }
        return new ArrayList<>(Arrays.asList(members));
    }

    /** Sets the value of one measure of the cell; a second set on the same cell replaces it. */
    public void set(String[] members, String measure, Object value) {
        Object[] values = cells.get(key(members));
        if (values == null) {
            values = new Object[measures.length];
            cells.put(key(members), values);
        }
        values[measureIndex(measure)] = value;
    }

    public void set(String[] members, Object[] values) {
        Object[] copy = new Object[measures.length];
        System.arraycopy(values, 0, copy, 0, Math.min(values.length, copy.length));
        cells.put(key(members), copy);
    }

    public Object get(String[] members, String measure) {
        Object[] values = cells.get(key(members));
        return values == null ? null : values[measureIndex(measure)];
    }

    public int getCount() {
        return cells.size();
    }

    public boolean isEmpty() {
        return cells.isEmpty();
    }

    /** Members of every cell, in insertion order. */
    public List<String[]> getMembers() {
        List<String[]> out = new ArrayList<>(cells.size());
        for (List<String> k : cells.keySet()) {
            out.add(k.toArray(new String[0]));
        }
        return out;
    }

    /** Values of the cell with these members, one per measure, or null when there is no such cell. */
    public Object[] getValues(String[] members) {
        Object[] values = cells.get(key(members));
        return values == null ? null : values.clone();
    }

    public void clear() {
        cells.clear();
    }

    @Override
    public String toString() {
        return "CellSet{dimensions=" + Arrays.toString(dimensions) + ", measures=" + Arrays.toString(measures)
                + ", count=" + cells.size() + "}";
    }
}
