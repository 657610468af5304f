// Stand-in for the host platform's type kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement.
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A node of a process: its id, name, type ("UserTask", "WaitTask"...) and participants. */
public class WFFlowElement implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String type;
    private final List<Long> participants = new ArrayList<>();


    public WFFlowElement(String id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** The ids of the users who handle this node's task (none for nodes without a task). */
    public List<Long> getParticipants() {
        return participants;
    }
}
