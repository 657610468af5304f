// Stand-in for the host platform's type kd.bos.workflow.engine.task.TaskInfo.
package kd.bos.workflow.engine.task;

/** A workflow task waiting for a user. */
public interface TaskInfo {
    Long getId();

    String getName();

    String getBusinessKey();

    String getTaskDefinitionKey();

    Long getAssigneeId();

    Long getProcessInstanceId();

    /** The form the user handles the task in. */
    String getProcessingPage();
}
