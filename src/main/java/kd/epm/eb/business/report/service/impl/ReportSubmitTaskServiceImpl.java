/*
 * Supplies the first check of the shared submit in AbstractReportSubmitService for task
 * submissions, with the same tests as the scheme check but a task-specific message for an empty
 * report list.
 */
package kd.epm.eb.business.report.service.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.report.dto.ReportSubmitRequest;

/**
 * Submission of the reports of a task list (type "task"): the task must hold reports to submit.
 */
public class ReportSubmitTaskServiceImpl extends AbstractReportSubmitService {

    /**
     * Shared instance; the class has no fields, so no state passes between calls.
     */
    private static final ReportSubmitTaskServiceImpl INSTANCE = new ReportSubmitTaskServiceImpl();

    public static ReportSubmitTaskServiceImpl getInstance() {
        return INSTANCE;
    }

    private ReportSubmitTaskServiceImpl() {
    }

    @Override
    protected String checkRequest(ReportSubmitRequest request) {
        // The short-circuit on null submit info keeps the next test from dereferencing it.
        if (request.getModelId() == null || request.getSubmitInfo() == null) {
            return ResManager.loadKDString("提交参数不完整。", "ReportSubmitTaskServiceImpl_0", "epm-eb-business");
        }
        if (request.getSubmitInfo().getRptTemps() == null || request.getSubmitInfo().getRptTemps().isEmpty()) {
            return ResManager.loadKDString("任务下没有要提交的报表。", "ReportSubmitTaskServiceImpl_1", "epm-eb-business");
        }
        return null;
    }
}
