/*
 * Serializable holder for one light-analysis data source: identity (id, number, localized name),
 * the model and business model it belongs to, its dataset, publishing status, layout and audit
 * fields. Every setter stores its argument as given; nothing here validates values or keeps
 * related fields consistent with each other.
 */
package kd.epm.eb.business.qinganalysis.entity;

import java.io.Serializable;
import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.eb.business.qinganalysis.model.DsDataModel;

/**
 * A light-analysis data source of a model (eb_qinganalysisds): what it reads and how it is laid out.
 */
public class QingAnalysisDS implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Ids are primitive longs, so they read 0 until set, while strings and dates stay null.
     */
    private long id;
    private String number;
    private ILocaleString name;
    private long modelId;
    private long bizModelId;
    private long dataset;
    /**
     * Holds a QingAnalysisDSConstants.Status value as text: "0" while saved, "1" once published.
     */
    private String status;
    /**
     * textField and valueField are plain text kept beside dataModel; nothing in this class keeps
     * them in step with it.
     */
    private String textField;
    private String valueField;
    private String data;
    /**
     * Primitive boolean, so false until set; its getter is getFilterEmpty, not isFilterEmpty.
     */
    private boolean filterEmpty;
    private String bpFieldType;
    /**
     * Creator, modifier and their times are separate audit fields with no defaults filled here.
     */
    private long creatorId;
    private Date createTime;
    private long modifierId;
    private Date modifyTime;
    /**
     * Not transient, so it is serialized with the data source; DsDataModel implements Serializable
     * for that reason.
     */
    private DsDataModel dataModel;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public long getDataset() {
        return dataset;
    }

    public void setDataset(long dataset) {
        this.dataset = dataset;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTextField() {
        return textField;
    }

    public void setTextField(String textField) {
        this.textField = textField;
    }

    public String getValueField() {
        return valueField;
    }

    public void setValueField(String valueField) {
        this.valueField = valueField;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean getFilterEmpty() {
        return filterEmpty;
    }

    public void setFilterEmpty(boolean filterEmpty) {
        this.filterEmpty = filterEmpty;
    }

    public String getBpFieldType() {
        return bpFieldType;
    }

    public void setBpFieldType(String bpFieldType) {
        this.bpFieldType = bpFieldType;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public long getModifierId() {
        return modifierId;
    }

    public void setModifierId(long modifierId) {
        this.modifierId = modifierId;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public DsDataModel getDataModel() {
        return dataModel;
    }

    public void setDataModel(DsDataModel dataModel) {
        this.dataModel = dataModel;
    }
}
