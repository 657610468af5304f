package kd.epm.eb.common.olapdao;

import java.io.Serializable;

import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;

/**
 * Why a thread writes to the cube: the event its writes are audited under.
 */
public class SaveDataContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Fixed at construction. To audit under another event, a thread sets a new context through
     * OlapContext.
     */
    private final OlapDataAuditEventEnum event;

    public SaveDataContext(OlapDataAuditEventEnum event) {
        this.event = event;
    }

    public OlapDataAuditEventEnum getEvent() {
        return event;
    }
}
