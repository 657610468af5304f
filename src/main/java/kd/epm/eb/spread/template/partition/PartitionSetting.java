/*
 * Default holder of a partition setting: the row and column partition lists and the start
 * position, each replaceable through its setter.
 */
package kd.epm.eb.spread.template.partition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PartitionSetting implements IPartitionSetting, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list, so a fresh setting lays out no rows. The setter stores the given
     * list itself rather than a copy.
     */
    private List<RowColPartition> rowPartition = new ArrayList<>(2);

    private List<RowColPartition> colPartition = new ArrayList<>(2);

    /**
     * A default PartitionInfo with no start position until one is set.
     */
    private PartitionInfo partitionInfo = new PartitionInfo();

    @Override
    public List<RowColPartition> getRowPartition() {
        return rowPartition;
    }

    public void setRowPartition(List<RowColPartition> rowPartition) {
        this.rowPartition = rowPartition;
    }

    @Override
    public List<RowColPartition> getColPartition() {
        return colPartition;
    }

    public void setColPartition(List<RowColPartition> colPartition) {
        this.colPartition = colPartition;
    }

    @Override
    public PartitionInfo getPartitionInfo() {
        return partitionInfo;
    }

    public void setPartitionInfo(PartitionInfo partitionInfo) {
        this.partitionInfo = partitionInfo;
    }
}
