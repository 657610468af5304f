package kd.epm.eb.olap.api.metadata;

/**
 * The member numbers of a cell, one a dimension, in the dataset's dimension order.
 */
public interface IKDCellMeta {

    /**
     * One member number per dimension, so index i belongs to the dataset's i-th dimension.
     */
    String[] getNumber();

    String getKey();
}
