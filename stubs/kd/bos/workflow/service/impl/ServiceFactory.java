// Stand-in for the host platform's type kd.bos.workflow.service.impl.ServiceFactory.
package kd.bos.workflow.service.impl;

import kd.bos.workflow.service.WorkflowService;

/** Gives the workflow services by their interface. */
public class ServiceFactory {

    public static Object getService(Class<?> type) {
        if (type == WorkflowService.class || type == WorkflowEngine.class) {
            return WorkflowEngine.INSTANCE;
        }
        throw new IllegalArgumentException("no workflow service " + type.getName());
    }
}
