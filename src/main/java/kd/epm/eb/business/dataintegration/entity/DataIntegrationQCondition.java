/*
 * A serializable run condition read from a stored eb_integration_query object: number, model,
 * business model, dataset, three flags and the member choices for each dimension. of fills every
 * field except the query list from the object by field key. The caller therefore has to build the
 * DataIntegrationQuery list and pass it to setQueryList afterwards; until then getQueryList
 * returns null.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * A stored run condition of integration (eb_integration_query): which members to run for, and whether old data is deleted first.
 */
public class DataIntegrationQCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private Long modelId;
    private Long bizModelId;
    private Long datasetId;
    /**
     * The flags are primitive and read false when never set, for example in a condition built
     * without of.
     */
    private boolean delOldData;
    private boolean scheduleStatus;
    private boolean defaultShowStatus;
    /**
     * Null until setQueryList is called, because of does not fill it.
     */
    private List<DataIntegrationQuery> queryList;

    /**
     * The key names must match the stored object's fields. isdeletedata is the one key whose name
     * differs from its field, delOldData.
     */
    public static DataIntegrationQCondition of(DynamicObject obj) {
        DataIntegrationQCondition condition = new DataIntegrationQCondition();
        condition.setNumber(obj.getString("number"));
        condition.setModelId(obj.getLong("modelid"));
        condition.setBizModelId(obj.getLong("bizmodelid"));
        condition.setDatasetId(obj.getLong("datasetid"));
        condition.setDelOldData(obj.getBoolean("isdeletedata"));
        condition.setScheduleStatus(obj.getBoolean("schedulestatus"));
        condition.setDefaultShowStatus(obj.getBoolean("defaultshowstatus"));
        return condition;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public boolean isDelOldData() {
        return delOldData;
    }

    public void setDelOldData(boolean delOldData) {
        this.delOldData = delOldData;
    }

    public boolean isScheduleStatus() {
        return scheduleStatus;
    }

    public void setScheduleStatus(boolean scheduleStatus) {
        this.scheduleStatus = scheduleStatus;
    }

    public boolean isDefaultShowStatus() {
        return defaultShowStatus;
    }

    public void setDefaultShowStatus(boolean defaultShowStatus) {
        this.defaultShowStatus = defaultShowStatus;
    }

    public List<DataIntegrationQuery> getQueryList() {
        return queryList;
    }

    public void setQueryList(List<DataIntegrationQuery> queryList) {
        this.queryList = queryList;
    }
}
