package kd.epm.eb.business.qinganalysis.model;

import java.io.Serializable;
import java.util.List;

/**
 * A value column of a light-analysis data source: its name and the members of the value dimensions it reads.
 */
public class ValueFieldConfigDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private List<DimensionDto> dims;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<DimensionDto> getDims() {
        return dims;
    }

    public void setDims(List<DimensionDto> dims) {
        this.dims = dims;
    }
}
