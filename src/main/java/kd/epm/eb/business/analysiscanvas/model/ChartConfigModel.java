/*
 * Holds one chart configuration entry as a plain bean with getters, setters and no logic;
 * ChartModel keeps a list of these. Each entry carries its own dataset, type, dims and
 * dimensionViews, so one chart can list several entries that point at different datasets.
 */
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class ChartConfigModel {
    private String dataset;

    private String type;

    private String serDim;

    private List<MemberModel> serMems;

    private List<ChartValueModel> serRange;

    private List<DimensionModel> dims;

    /**
     * Kept as a raw fastjson JSONObject rather than a typed model, so its keys are only checked
     * where it is read.
     */
    private JSONObject dimensionViews;

    public String getDataset() {
        return dataset;
    }

    public void setDataset(String dataset) {
        this.dataset = dataset;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSerDim() {
        return serDim;
    }

    public void setSerDim(String serDim) {
        this.serDim = serDim;
    }

    public List<MemberModel> getSerMems() {
        return serMems;
    }

    public void setSerMems(List<MemberModel> serMems) {
        this.serMems = serMems;
    }

    public List<ChartValueModel> getSerRange() {
        return serRange;
    }

    public void setSerRange(List<ChartValueModel> serRange) {
        this.serRange = serRange;
    }

    public List<DimensionModel> getDims() {
        return dims;
    }

    public void setDims(List<DimensionModel> dims) {
        this.dims = dims;
    }

    public JSONObject getDimensionViews() {
        return dimensionViews;
    }

    public void setDimensionViews(JSONObject dimensionViews) {
        this.dimensionViews = dimensionViews;
    }
}
