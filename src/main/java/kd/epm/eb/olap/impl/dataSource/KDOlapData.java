/*
 * Holds the cells a cube request writes, together with the dimension numbers and dimension map
 * they are given in. KDOlapRequest owns one instance and hands it out through getOlapData.
 */
package kd.epm.eb.olap.impl.dataSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * The cells a cube request writes and the dimensions their members are given in.
 */
public class KDOlapData implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<IKDCell> cells = new ArrayList<>(16);

    private String[] useDimension;

    /**
     * The wildcard value type means readers can treat the values only as Object.
     */
    private Map<String, ?> dimensionMap;

    public List<IKDCell> getCells() {
        return cells;
    }

    public void setCells(List<IKDCell> cells) {
        // Null becomes an empty list, so getCells and KDOlapRequest.toString, which calls size on
        // it, never see null here.
        this.cells = cells == null ? new ArrayList<IKDCell>(0) : cells;
    }

    public String[] getUseDimension() {
        return useDimension;
    }

    public void setUseDimension(String[] useDimension) {
        this.useDimension = useDimension;
    }

    public Map<String, ?> getDimensionMap() {
        return dimensionMap;
    }

    public void setDimensionMap(Map<String, ?> dimensionMap) {
        this.dimensionMap = dimensionMap;
    }
}
