// Stand-in for the host platform's type kd.bos.workflow.api.BizProcessStatus.
package kd.bos.workflow.api;

import java.io.Serializable;

/** Where a bill's process stands: status ("1" waiting at a task), current node and participant. */
public class BizProcessStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    private String processStatus;
    private String currentNodeName;
    private String participantName;
    private Long participantId;

    public String getProcessStatus() {
        return processStatus;
    }

    public void setProcessStatus(String processStatus) {
        this.processStatus = processStatus;
    }

    public String getCurrentNodeName() {
        return currentNodeName;
    }

    public void setCurrentNodeName(String currentNodeName) {
        this.currentNodeName = currentNodeName;
    }

    public String getParticipantName() {
        return participantName;
    }

    public void setParticipantName(String participantName) {
        this.participantName = participantName;
    }

    public Long getParticipantId() {
        return participantId;
    }

    public void setParticipantId(Long participantId) {
        this.participantId = participantId;
    }
}
