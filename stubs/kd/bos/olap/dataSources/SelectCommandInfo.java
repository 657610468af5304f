// Stand-in for the host platform's type kd.bos.olap.dataSources.SelectCommandInfo.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A query: the dimensions returned per row, the measures returned per row and the member filters.
 * Each row the reader gives holds the measures first, then the dimension members in this order.
 */
public class SelectCommandInfo extends CommandInfo {
    private static final long serialVersionUID = 1L;

    private List<String> dimensions = new ArrayList<>();
    private List<String> measures = new ArrayList<>();
    private List<DimensionFilterItem> filter = new ArrayList<>();
    private Boolean excludeNull = Boolean.FALSE;

    public List<String> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<String> dimensions) {
        this.dimensions = dimensions == null ? new ArrayList<String>() : new ArrayList<>(dimensions);
    }

    public void setDimensions(String[] dimensions) {
        this.dimensions = dimensions == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(dimensions));
    }

    public void addDims(String... dims) {
        if (dims != null) {
            dimensions.addAll(Arrays.asList(dims));
        }
    }

    public void addDims(Collection<String> dims) {
        if (dims != null) {
            dimensions.addAll(dims);
        }
    }

    public List<String> getMeasures() {
        return measures;
    }

    public void setMeasures(List<String> measures) {
        this.measures = measures == null ? new ArrayList<String>() : new ArrayList<>(measures);
    }

    public void addMeasures(String... measures) {
        if (measures != null) {
            this.measures.addAll(Arrays.asList(measures));
        }
    }

    public List<DimensionFilterItem> getFilter() {
        return filter;
    }

    public void setFilter(List<DimensionFilterItem> filter) {
        this.filter = filter == null ? new ArrayList<DimensionFilterItem>() : filter;
    }

    /** Limits a dimension to the given members; a second call on the same dimension replaces the first. */
    public void addFilter(String dimension, String... members) {
        List<String> values = new ArrayList<>();
        if (members != null) {
            for (String m : members) {
                if (m != null) {
                    values.add(m);
                }
            }
        }
        addFilter(new DimensionFilterItem(dimension, values));
    }

    public void addFilter(String dimension, Collection<String> members) {
        addFilter(dimension, members == null ? new String[0] : members.toArray(new String[0]));
    }

    public void addFilter(DimensionFilterItem item) {
        for (int i = 0; i < filter.size(); i++) {
            if (filter.get(i).getName() != null && filter.get(i).getName().equalsIgnoreCase(item.getName())) {
                filter.set(i, item);
                return;
            }
        }
        filter.add(item);
    }

    public Boolean getExcludeNull() {
        return excludeNull;
    }

    public boolean isExcludeNull() {
        return Boolean.TRUE.equals(excludeNull);
    }

    public void setExcludeNull(Boolean excludeNull) {
        this.excludeNull = excludeNull;
    }

    @Override
    public String toString() {
        return "SelectCommandInfo{cube=" + getCube() + ", dimensions=" + dimensions + ", measures=" + measures
                + ", filter=" + filter + "}";
    }
}
