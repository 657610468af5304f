/*
 * Value object for one slot of a laid-out row or column line: a member number, the tag of the
 * partition it came from and a flag for property members.
 */
package kd.epm.eb.spread.template.spreadmanager;

/**
 * The member a row or column of a laid-out report stands for in one dimension, with the partition it belongs to.
 */
public class CellDimMember implements java.io.Serializable {

    private String dimMemberNumber;
    /**
     * Tag of the producing partition, the axis letter plus its index, such as "r0" or "c1".
     */
    private String partition;
    /**
     * Property members are left out of getAlldimensionWithMembers.
     */
    private boolean property;

    public String getDimMemberNumber() {
        return dimMemberNumber;
    }

    public void setDimMemberNumber(String dimMemberNumber) {
        this.dimMemberNumber = dimMemberNumber;
    }

    public String getPartition() {
        return partition;
    }

    public void setPartition(String partition) {
        this.partition = partition;
    }

    public boolean isProperty() {
        return property;
    }

    public void setProperty(boolean property) {
        this.property = property;
    }

    public CellDimMember() {
    }

    public CellDimMember(String dimMemberNumber) {
        this.dimMemberNumber = dimMemberNumber;
    }

    /**
     * Equality and hash use only the number and partition, so the same member in two partitions
     * differs while the property flag is ignored; MetricCellDimMember compares the same way.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CellDimMember)) {
            return false;
        }
        CellDimMember m = (CellDimMember) o;
        return java.util.Objects.equals(dimMemberNumber, m.dimMemberNumber) && java.util.Objects.equals(partition, m.partition);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(dimMemberNumber, partition);
    }

    @Override
    public String toString() {
        // Only the number, null when unset.
        return dimMemberNumber;
    }

}
