/*
 * Serializable holder for one upgrade run's id, status and start and end times. It stores values
 * only and does not change the status itself.
 */
package kd.epm.eb.business.ebupgrades.pojo;

import java.io.Serializable;
import java.util.Date;
import kd.epm.eb.business.ebupgrades.constants.UpgradeStatus;

/**
 * The main record of a model upgrade run: its status and when it started and ended.
 */
public class MainRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    /**
     * Stored as the enum; UpgradeStatus.getValue gives the one-character code.
     */
    private UpgradeStatus status;
    /**
     * The Date objects are kept by reference, so changing a passed Date later changes the stored
     * time.
     */
    private Date beginTime;
    private Date endTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public UpgradeStatus getStatus() {
        return status;
    }

    public void setStatus(UpgradeStatus status) {
        this.status = status;
    }

    public Date getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(Date beginTime) {
        this.beginTime = beginTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
