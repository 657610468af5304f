// Stand-in for the host platform's command that clears the cells of a member area.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Clears every cell whose members lie in all the filters. */
public class DeleteCommandInfo extends CommandInfo {
    private static final long serialVersionUID = 1L;

    private List<DimensionFilterItem> filter = new ArrayList<>();

    public List<DimensionFilterItem> getFilter() {
        return filter;
    }

    public void setFilter(List<DimensionFilterItem> filter) {
        this.filter = filter == null ? new ArrayList<DimensionFilterItem>() : filter;
    }

    public void addFilter(String dimension, String... members) {
        filter.add(new DimensionFilterItem(dimension, members == null ? new ArrayList<String>()
                : new ArrayList<>(Arrays.asList(members))));
    }
}
