/*
 * Holds a scheme's dimensions in separate page, row and column lists, a string list for the order
 * of dimension columns, and dimension properties keyed by string. Every field is null until its
 * setter runs, and setters keep the caller's collections by reference.
 */
package kd.epm.eb.common.execanalyse;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.model.Dimension;

public class SchemeDimension {
    private List<Dimension> colDimensions;
    private List<String> dimColOrder;
    /**
     * Same key-to-property-list shape as FillRowValueParameter.dimProperties, so one map can be
     * passed between the two without conversion.
     */
    private Map<String, List<PropertyObj>> dimProperties;
    private List<Dimension> pageDimensions;
    private List<Dimension> rowDimensions;

    public List<Dimension> getColDimensions() {
        return colDimensions;
    }

    public void setColDimensions(List<Dimension> colDimensions) {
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

    public List<Dimension> getPageDimensions() {
        return pageDimensions;
    }

    public void setPageDimensions(List<Dimension> pageDimensions) {
        this.pageDimensions = pageDimensions;
    }

    public List<Dimension> getRowDimensions() {
        return rowDimensions;
    }

    public void setRowDimensions(List<Dimension> rowDimensions) {
        this.rowDimensions = rowDimensions;
    }

}
