/*
 * Serializable holder for one changed row of a rejection log. It keeps three JSON strings and an
 * update flag, each null until set. Nothing here parses the JSON, relates the three versions, or
 * gives meaning to the flag.
 */
package kd.epm.eb.business.rejectbill.entity;

import java.io.Serializable;

/**
 * One changed row of a rejection log: the row data before, the new row data and the data after the change.
 */
public class RejectLogDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fmodifyrowdatajson;
    private String fmodifyrowdatajsonnew;
    private String faftermodifyrowdatajson;
    /**
     * A string flag, not a boolean; no value is checked or defaulted here, so null is possible.
     */
    private String isUpdate;

    public String getFmodifyrowdatajson() {
        return fmodifyrowdatajson;
    }

    public void setFmodifyrowdatajson(String fmodifyrowdatajson) {
        this.fmodifyrowdatajson = fmodifyrowdatajson;
    }

    public String getFmodifyrowdatajsonnew() {
        return fmodifyrowdatajsonnew;
    }

    public void setFmodifyrowdatajsonnew(String fmodifyrowdatajsonnew) {
        this.fmodifyrowdatajsonnew = fmodifyrowdatajsonnew;
    }

    public String getFaftermodifyrowdatajson() {
        return faftermodifyrowdatajson;
    }

    public void setFaftermodifyrowdatajson(String faftermodifyrowdatajson) {
        this.faftermodifyrowdatajson = faftermodifyrowdatajson;
    }

    public String getIsUpdate() {
        return isUpdate;
    }

    public void setIsUpdate(String isUpdate) {
        this.isUpdate = isUpdate;
    }
}
