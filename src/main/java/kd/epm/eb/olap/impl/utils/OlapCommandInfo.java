/*
 * A serializable bean for one query. of() sets the dataset and the select. The dimensions and the
 * dimension map are set later through setters. datasetId has no setter, so only of() fills it.
 * KDOlapRequestUtils puts the request's view map into dimensionMap only when it is still null, so
 * a map set here beforehand is kept.
 */
package kd.epm.eb.olap.impl.utils;

import java.io.Serializable;
import java.util.Map;

import kd.bos.olap.dataSources.SelectCommandInfo;

/**
 * One query of a cube request: the select, the dataset it reads (the request's when null) and the
 * dimensions the cube is read in.
 */
public class OlapCommandInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long datasetId;

    private SelectCommandInfo selectCommandInfo;

    private String[] useDimension;

    /**
     * The value type is a wildcard. The request builders in this document put a map of dimension
     * number to view id here.
     */
    private Map<String, ?> dimensionMap;

    /**
     * Leaves every field null. Used by of() and possibly by serialization frameworks.
     */
    public OlapCommandInfo() {
    }

    public static OlapCommandInfo of(Long datasetId, SelectCommandInfo selectCommandInfo) {
        OlapCommandInfo info = new OlapCommandInfo();
        info.datasetId = datasetId;
        info.selectCommandInfo = selectCommandInfo;
        return info;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public SelectCommandInfo getSelectCommandInfo() {
        return selectCommandInfo;
    }

    public void setSelectCommandInfo(SelectCommandInfo selectCommandInfo) {
        this.selectCommandInfo = selectCommandInfo;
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
