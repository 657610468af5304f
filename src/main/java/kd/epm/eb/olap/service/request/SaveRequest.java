/*
 * Carries one write: model and dataset ids, the cells, views keyed by string and a permission
 * flag. Among the fields, the constructors guard only the cell list against null. SaveBizTemplate
 * passes the request whole to the save service.
 */
package kd.epm.eb.olap.service.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.olapdao.BGCell;

/**
 * Cells to write into one dataset, with the views their members are read in and whether write permission is checked.
 */
public class SaveRequest implements java.io.Serializable {

    private Long modelId;
    private Long datasetId;
    private List<BGCell> datas = new ArrayList<>(8);
    private Map<String, Long> viewMap = new HashMap<>(8);
    /**
     * False unless set; no constructor takes it.
     */
    private boolean validPerm;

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

    public List<BGCell> getDatas() {
        return datas;
    }

    public void setDatas(List<BGCell> datas) {
        this.datas = datas;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public boolean getValidPerm() {
        return validPerm;
    }

    public void setValidPerm(boolean validPerm) {
        this.validPerm = validPerm;
    }

    public SaveRequest() {
    }

    public SaveRequest(Long modelId, Long datasetId, List<BGCell> datas) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        // Null cells become an empty list, so getDatas is non-null after any constructor, though
        // setDatas may still store null.
        this.datas = datas == null ? new ArrayList<BGCell>(0) : datas;
    }

    public SaveRequest(Long modelId, Long datasetId, List<BGCell> datas, Map<String, Long> viewMap) {
        this(modelId, datasetId, datas);
        // viewMap replaces the empty default, a null argument included.
        this.viewMap = viewMap;
    }

    @Override
    public String toString() {
        // Prints the cell count, not the cells; a null list prints 0.
        return "SaveRequest{modelId=" + modelId + ", datasetId=" + datasetId + ", size=" + (datas == null ? 0 : datas.size()) + "}";
    }

}
