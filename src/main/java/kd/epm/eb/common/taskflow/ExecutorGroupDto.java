/*
 * Mutable holder of three boxed ids (entity, task pack and temp), filled through setters. It has
 * no logic, and each field stays null until it is set.
 */
package kd.epm.eb.common.taskflow;

public class ExecutorGroupDto {
    private Long entityId;
    private Long taskPackId;
    private Long tempId;

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Long getTaskPackId() {
        return taskPackId;
    }

    public void setTaskPackId(Long taskPackId) {
        this.taskPackId = taskPackId;
    }

    public Long getTempId() {
        return tempId;
    }

    public void setTempId(Long tempId) {
        this.tempId = tempId;
    }

}
