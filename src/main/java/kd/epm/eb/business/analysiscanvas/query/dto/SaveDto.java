/*
 * Carries the data for one save: model, dataset and view ids, a per-dimension view id map, and a
 * list of BGCell values. The four-argument constructor starts cells as an empty list; the
 * no-argument constructor leaves cells and viewMap null until their setters run.
 */
package kd.epm.eb.business.analysiscanvas.query.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.olapdao.BGCell;

public class SaveDto {
    /**模型、数据集、视图**/
    private Long modelId;
    private Long datasetId;
    private Long viewId;
    /**维度和视图的关系**/
    private Map<String, Long> viewMap;
    /**
     * getCells returns this same list rather than a copy, so callers add cells to it in place.
     */
    private List<BGCell> cells;

    public SaveDto(){
    }
    public SaveDto(Long modelId,Long datasetId,Long viewId,Map<String, Long> viewMap){
        this.modelId=modelId;
        this.datasetId=datasetId;
        this.viewId=viewId;
        this.viewMap=viewMap;
        cells=new ArrayList<>(16);
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public List<BGCell> getCells() {
        return cells;
    }

    public void setCells(List<BGCell> cells) {
        this.cells = cells;
    }
}
