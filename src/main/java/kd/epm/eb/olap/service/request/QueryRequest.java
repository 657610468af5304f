/*
 * Describes one read of one dataset: model and dataset ids, a member scope and views keyed by
 * string, optional run options and the dimensions to return. QueryBizTemplate builds it with the
 * three-argument constructor and then sets views and options. Getters return the stored
 * collections, and setters replace them by reference.
 */
package kd.epm.eb.olap.service.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A cube query of one dataset: the members to read by dimension (a dimension left out is not limited), the views, and the dimensions to give back (all of the dataset's when empty).
 */
public class QueryRequest implements java.io.Serializable {

    private Long modelId;
    private Long datasetId;
    private Map<String, Set<String>> memberInfo = new HashMap<>(8);
    private Map<String, Long> viewMap = new HashMap<>(8);
    /**
     * Null by default; no constructor sets it.
     */
    private Options options;
    /**
     * Starts empty, and the three-argument constructor leaves it so.
     */
    private List<String> selectDims = new ArrayList<>(8);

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

    public Map<String, Set<String>> getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(Map<String, Set<String>> memberInfo) {
        this.memberInfo = memberInfo;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public Options getOptions() {
        return options;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    public List<String> getSelectDims() {
        return selectDims;
    }

    public void setSelectDims(List<String> selectDims) {
        this.selectDims = selectDims;
    }

    public QueryRequest() {
    }

    public QueryRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        // memberInfo is kept as given, null included, replacing the empty default.
        this.memberInfo = memberInfo;
    }

    @Override
    public String toString() {
        // Prints all six fields, with options shown through its own toString.
        return "QueryRequest{modelId=" + modelId + ", datasetId=" + datasetId + ", memberInfo=" + memberInfo
                + ", viewMap=" + viewMap + ", selectDims=" + selectDims + ", options=" + options + "}";
    }

}
