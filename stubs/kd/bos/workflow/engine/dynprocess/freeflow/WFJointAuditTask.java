// Stand-in for the host platform's type kd.bos.workflow.engine.dynprocess.freeflow.WFJointAuditTask.
package kd.bos.workflow.engine.dynprocess.freeflow;

/** A joint-audit node: its participants approve together. */
public class WFJointAuditTask extends WFFlowElement {
    private static final long serialVersionUID = 1L;

    public WFJointAuditTask(String id, String name) {
        super(id, name, "JointAuditTask");
    }
}
