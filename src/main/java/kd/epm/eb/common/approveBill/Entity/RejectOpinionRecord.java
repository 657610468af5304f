package kd.epm.eb.common.approveBill.Entity;

import java.util.Date;

public class RejectOpinionRecord {
    private boolean rejectOnReport;
    private Date time;
    private Long userId;

    public boolean isRejectOnReport() {
        return rejectOnReport;
    }

    public void setRejectOnReport(boolean rejectOnReport) {
        this.rejectOnReport = rejectOnReport;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

}
