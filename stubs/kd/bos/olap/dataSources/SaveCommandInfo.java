// Stand-in for the host platform's type kd.bos.olap.dataSources.SaveCommandInfo.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.olap.common.CellSet;

/**
 * Writes cells: the dimensions and measures name the columns of each value row. With increment
 * set, a value is added to the cell's value instead of replacing it.
 */
public class SaveCommandInfo extends CommandInfo {
    private static final long serialVersionUID = 1L;

    private List<String> dimensions = new ArrayList<>();
    private List<String> measures = new ArrayList<>();
    private boolean increment;
    private CellSet cellSet;
    private final List<Object[]> rows = new ArrayList<>();

    public String[] getDimensions() {
        return dimensions.toArray(new String[0]);
    }

    public void setDimensions(String[] dimensions) {
        this.dimensions = dimensions == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(dimensions));
    }

    public void addDimensions(String... dimensions) {
        if (dimensions != null) {
            this.dimensions.addAll(Arrays.asList(dimensions));
        }
    }

    public String[] getMeasures() {
        return measures.toArray(new String[0]);
    }

    public void setMeasures(String[] measures) {
        this.measures = measures == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(measures));
    }

    public boolean isIncrement() {
        return increment;
    }

    public void setIncrement(boolean increment) {
        this.increment = increment;
    }

    public CellSet getCellSet() {
        return cellSet;
    }

    /** The cells to write; their own dimension and measure order is used. */
    public void setCellSet(CellSet cellSet) {
        this.cellSet = cellSet;
    }

    /** One value row: the dimension members in the order of getDimensions(), then one value per measure. */
    public void addValues(String[] members, Object... values) {
        if (members == null || members.length != dimensions.size()) {
            throw new IllegalArgumentException("a row needs one member for each of " + dimensions);
        }
        Object[] row = new Object[dimensions.size() + measures.size()];
        System.arraycopy(members, 0, row, 0, members.length);
        if (values != null) {
            System.arraycopy(values, 0, row, members.length, Math.min(values.length, measures.size()));
        }
        rows.add(row);
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public void clearValues() {
        rows.clear();
        cellSet = null;
    }

    @Override
    public String toString() {
        return "SaveCommandInfo{cube=" + getCube() + ", dimensions=" + dimensions + ", measures=" + measures
                + ", increment=" + increment + ", rows=" + rows.size() + "}";
    }
}
