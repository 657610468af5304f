package kd.epm.eb.common.reportprocess.entity.request;

public class UpdateRptProcessStatusRequest {
    private Long approveBillId;

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

}
