/*
 * Bundles what is needed to address data for one cell or area: the model, dataset and template
 * ids, a view id for each dimension, and either one member combination (memberInfo) or several
 * (memberInfoList). It also holds the row dimensions, the data unit and the unit settings. All
 * fields are plain references that stay null until set, so readers must expect a missing map or
 * list.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 组件某个单元格（或区域）的维度信息：体系、数据集、模板、视图、成员组合及数据单位。
 */
public class DimInfoDto {

    private Long modelId;

    private Long datasetId;

    private Long templateId;

    /**
     * Keyed by dimension, giving the view id used for that dimension.
     */
    private Map<String, Long> viewMap;

    private Map<String, String> memberInfo;

    /**
     * Used when one combination is not enough; each map has the same type as memberInfo and is a
     * separate combination.
     */
    private List<Map<String, String>> memberInfoList;

    private Set<String> rowDimSet;

    private String dataUnit;

    /**
     * Each value pairs a Boolean with a String, read through Pair's getLeft and getRight.
     */
    private Map<String, Pair<Boolean, String>> unitSetting;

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

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public Map<String, String> getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(Map<String, String> memberInfo) {
        this.memberInfo = memberInfo;
    }

    public List<Map<String, String>> getMemberInfoList() {
        return memberInfoList;
    }

    public void setMemberInfoList(List<Map<String, String>> memberInfoList) {
        this.memberInfoList = memberInfoList;
    }

    public Set<String> getRowDimSet() {
        return rowDimSet;
    }

    public void setRowDimSet(Set<String> rowDimSet) {
        this.rowDimSet = rowDimSet;
    }

    public String getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(String dataUnit) {
        this.dataUnit = dataUnit;
    }

    public Map<String, Pair<Boolean, String>> getUnitSetting() {
        return unitSetting;
    }

    public void setUnitSetting(Map<String, Pair<Boolean, String>> unitSetting) {
        this.unitSetting = unitSetting;
    }
}
