// Stand-in for the host platform's type kd.bos.olap.dataSources.DimensionFilterItem.
package kd.bos.olap.dataSources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The members a command is limited to on one dimension. */
public class DimensionFilterItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private List<String> values;

    public DimensionFilterItem() {
        this.values = new ArrayList<>();
    }

    public DimensionFilterItem(String name, List<String> values) {
        this.name = name;
        this.values = values == null ? new ArrayList<String>() : values;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        return name + values;
    }
}
