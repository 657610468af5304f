package kd.epm.eb.business.report.dto;

import java.io.Serializable;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.CentralBillFilterInfo;

/**
 * A request to submit reports for approval: how they are submitted ("report" from a report scheme, "task" from a task list, "excel" from an imported workbook), the model, and the reports and dimensions of the submission.
 */
public class ReportSubmitRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This is a plain string; nothing here checks it against "report", "task" or "excel".
     */
    private String submitType;
    private Long modelId;
    /**
     * The reports and dimensions of the submission travel in these two objects. Both are null
     * until set.
     */
    private ApproveBillSubMitInfo submitInfo;
    private CentralBillFilterInfo refBillFilterInfo;

    public String getSubmitType() {
        return submitType;
    }

    public void setSubmitType(String submitType) {
        this.submitType = submitType;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public ApproveBillSubMitInfo getSubmitInfo() {
        return submitInfo;
    }

    public void setSubmitInfo(ApproveBillSubMitInfo submitInfo) {
        this.submitInfo = submitInfo;
    }

    public CentralBillFilterInfo getRefBillFilterInfo() {
        return refBillFilterInfo;
    }

    public void setRefBillFilterInfo(CentralBillFilterInfo refBillFilterInfo) {
        this.refBillFilterInfo = refBillFilterInfo;
    }
}
