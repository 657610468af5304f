package kd.epm.eb.olap.api.metadata;

import kd.epm.eb.olap.api.base.IKDValue;

/**
 * One cube cell: its members and its value.
 */
public interface IKDCell {

    /**
     * The members that place the cell in the cube.
     */
    IKDCellMeta getMeta();

    IKDValue getValue();

    void setValue(IKDValue value);

    String getKey();

    /**
     * Whether the cell is a detail (leaf) cell rather than a total.
     */
    boolean getDetail();

    void setDetail(boolean detail);
}
