/*
 * Holds one partition's crossed dimension entries and its metric members, which
 * EbSpreadManager.lines() expands into sheet lines.
 */
package kd.epm.eb.spread.template.partition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * One block of rows (or columns) of a data area: the dimensions crossed in it and the metric
 * members it shows.
 */
public class RowColPartition implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Entry order sets the order in which the dimensions are crossed, the first varying slowest.
     */
    private List<IRowColDimensionEntry> rowColDimensionEntries = new ArrayList<>(4);

    /**
     * Crossed after all entries as one more Metric dimension; while this list is empty, the
     * partition has no Metric dimension.
     */
    private List<IDimensionMember> metricDimMmebers = new ArrayList<>(4);

    public List<IRowColDimensionEntry> getRowColDimensionEntries() {
        return rowColDimensionEntries;
    }

    public void setRowColDimensionEntries(List<IRowColDimensionEntry> rowColDimensionEntries) {
        this.rowColDimensionEntries = rowColDimensionEntries;
    }

    public List<IDimensionMember> getMetricDimMmebers() {
        return metricDimMmebers;
    }

    public void setMetricDimMmebers(List<IDimensionMember> metricDimMmebers) {
        this.metricDimMmebers = metricDimMmebers;
    }
}
