/*
 * Settings for a map chart. One dimension drives the regions, each given as a MapValue that wraps
 * a MemberModel, and dims covers the remaining dimensions.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

/**
 * 地图图表的设置：地图维度 mapDim、区域成员 mapValues、其余维度 dims。
 */
public class MapModel {

    /**
     * The dimension whose members the regions in mapValues belong to.
     */
    private String mapDim;

    private List<MapValue> mapValues;

    private List<DimensionModel> dims;

    public String getMapDim() {
        return mapDim;
    }

    public void setMapDim(String mapDim) {
        this.mapDim = mapDim;
    }

    public List<MapValue> getMapValues() {
        return mapValues;
    }

    public void setMapValues(List<MapValue> mapValues) {
        this.mapValues = mapValues;
    }

    public List<DimensionModel> getDims() {
        return dims;
    }

    public void setDims(List<DimensionModel> dims) {
        this.dims = dims;
    }
}
