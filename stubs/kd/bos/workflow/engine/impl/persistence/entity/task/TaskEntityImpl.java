// Stand-in for the host platform's type kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl.
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.workflow.engine.task.TaskInfo;

/** A task kept as a data object with id, name, businesskey, taskdefinitionkey, assigneeid, processinstanceid, processingpage. */
public class TaskEntityImpl implements TaskInfo {

    public static final String ENTITY = "wf_task";

    private final DynamicObject dynamicObject;

    public TaskEntityImpl(Long id, Long processInstanceId, String businessKey, String taskDefinitionKey, String name,
                          Long assigneeId, String processingPage) {
        dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
        dynamicObject.set("id", id);
        dynamicObject.set("processinstanceid", processInstanceId);
        dynamicObject.set("businesskey", businessKey);
        dynamicObject.set("taskdefinitionkey", taskDefinitionKey);
        dynamicObject.set("name", name);
        dynamicObject.set("assigneeid", assigneeId);
        dynamicObject.set("processingpage", processingPage);
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    @Override
    public Long getId() {
        return (Long) dynamicObject.get("id");
    }

    @Override
    public String getName() {
        return dynamicObject.getString("name");
    }

    @Override
    public String getBusinessKey() {
        return dynamicObject.getString("businesskey");
    }

    @Override
    public String getTaskDefinitionKey() {
        return dynamicObject.getString("taskdefinitionkey");
    }

    @Override
    public Long getAssigneeId() {
        return (Long) dynamicObject.get("assigneeid");
    }

    @Override
    public Long getProcessInstanceId() {
        return (Long) dynamicObject.get("processinstanceid");
    }

    @Override
    public String getProcessingPage() {
        return dynamicObject.getString("processingpage");
    }
}
