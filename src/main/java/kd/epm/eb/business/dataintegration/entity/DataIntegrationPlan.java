/*
 * Serializable record of the source object id, target object id, trigger id and table name made on
 * the integration platform for an output scheme. It is built whole through the four-argument
 * constructor or filled by setters after the empty one.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;

/**
 * The integration-platform objects made for an output scheme: source and target schema, trigger and temporary table.
 */
public class DataIntegrationPlan implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These ids are boxed and null until set, unlike the matching primitive fields of
     * DataIntegration, which read 0 when unset.
     */
    private Long srcObjId;
    private Long targetObjId;
    private Long triggerId;
    private String tableName;

    public DataIntegrationPlan() {
    }

    /**
     * Arguments follow field order: source object, target object, trigger, then table name.
     */
    public DataIntegrationPlan(Long srcObjId, Long targetObjId, Long triggerId, String tableName) {
        this.srcObjId = srcObjId;
        this.targetObjId = targetObjId;
        this.triggerId = triggerId;
        this.tableName = tableName;
    }

    public Long getSrcObjId() {
        return srcObjId;
    }

    public void setSrcObjId(Long srcObjId) {
        this.srcObjId = srcObjId;
    }

    public Long getTargetObjId() {
        return targetObjId;
    }

    public void setTargetObjId(Long targetObjId) {
        this.targetObjId = targetObjId;
    }

    public Long getTriggerId() {
        return triggerId;
    }

    public void setTriggerId(Long triggerId) {
        this.triggerId = triggerId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
