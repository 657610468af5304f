package kd.epm.eb.business.report.service.impl;

import kd.bos.entity.operate.result.OperationResult;
import kd.epm.eb.business.approveBill.ApproveBillAutoCreate;
import kd.epm.eb.business.approveBill.CommitCheck;
import kd.epm.eb.business.approveBill.CommitExaminCheck;
import kd.epm.eb.business.report.dto.ReportSubmitRequest;
import kd.epm.eb.business.report.dto.ReportSubmitResponse;
import kd.epm.eb.business.report.service.IReportSubmitService;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.examine.enums.ExamineExecTypeEnum;

/**
 * The submission all ways share: the reports must be fit to submit, their cross-check rules must
 * pass (a failing rule that only warns lets the submission go on), then the approval bills are
 * made. Each way says what it requires of the request first.
 */
public abstract class AbstractReportSubmitService implements IReportSubmitService {

    /**
     * Checks what this way of submitting requires; gives the error text, or null when it is met.
     */
    protected abstract String checkRequest(ReportSubmitRequest request);

    @Override
    public void submit(ReportSubmitRequest request, ReportSubmitResponse response) {
        // Each way's own check runs first; an error here stops before any report is checked or any
        // bill is made.
        String error = checkRequest(request);
        if (error != null) {
            response.addErrorInfo(error);
            return;
        }
        ApproveBillSubMitInfo submitInfo = request.getSubmitInfo();
        OperationResult result = new OperationResult();
        // True means the reports are not fit to submit; the message shown is taken from result.
        if (new CommitCheck().checkCommitRptTempNotValiad(submitInfo, null, result)) {
            response.addErrorInfo(result.getMessage());
            return;
        }
        // This step writes its own messages into response; false stops the submission here with no
        // further error added.
        boolean passed = new CommitExaminCheck().batchCheckExamine(ExamineExecTypeEnum.Commit, request.getRefBillFilterInfo(),
                submitInfo, request, response);
        if (!passed) {
            return;
        }
        // Bills are made only after every check has passed.
        Object[] billIds = new ApproveBillAutoCreate().createApproveBillAuto(submitInfo);
        // A null result adds no ids and raises no error.
        if (billIds != null) {
            for (Object billId : billIds) {
                response.getBillIds().add(billId);
            }
        }
    }
}
