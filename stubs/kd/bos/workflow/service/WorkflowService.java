// Stand-in for the host platform's type kd.bos.workflow.service.WorkflowService.
package kd.bos.workflow.service;

import kd.bos.workflow.engine.task.TaskInfo;

/** The workflow service: tasks of bills' processes. */
public interface WorkflowService {

    /** The id of the task of the bill waiting for the user, or null when there is none. */
    Long getTaskIdByBusinessKeyAndUserId(String businessKey, Long userId);

    TaskInfo findTaskById(Long taskId);
}
