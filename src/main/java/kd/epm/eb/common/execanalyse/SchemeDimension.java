package kd.epm.eb.common.execanalyse;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.model.Dimension;

public class SchemeDimension {
    private Object colDimensions;
    private List<String> dimColOrder;
    private Map<String, List<PropertyObj>> dimProperties;
    private Object pageDimensions;
    private List<Dimension> rowDimensions;

    public Object getColDimensions() {
        return colDimensions;
    }

    public void setColDimensions(Object colDimensions) {
        this.colDimensions = colDimensions;
    }

    public List<String> getDimColOrder() {
        return dimColOrder;
    }

    public void setDimColOrder(List<String> dimColOrder) {
        this.dimColOrder = dimColOrder;
    }

    public Map<String, List<PropertyObj>> getDimProperties() {
        return dimProperties;
    }

    public void setDimProperties(Map<String, List<PropertyObj>> dimProperties) {
        this.dimProperties = dimProperties;
    }

    public Object getPageDimensions() {
        return pageDimensions;
    }

    public void setPageDimensions(Object pageDimensions) {
        this.pageDimensions = pageDimensions;
    }

    public List<Dimension> getRowDimensions() {
        return rowDimensions;
    }

    public void setRowDimensions(List<Dimension> rowDimensions) {
        this.rowDimensions = rowDimensions;
    }

}
