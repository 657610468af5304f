/*
 * Supplies the first check of the shared submit in AbstractReportSubmitService for scheme
 * submissions; returning null lets the commit checks, the cross-check rules and bill creation run.
 */
package kd.epm.eb.business.report.service.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.report.dto.ReportSubmitRequest;

/**
 * Submission of the reports of a report scheme (type "report"): there must be reports to submit.
 */
public class ReportSubmitSchemeServiceImpl extends AbstractReportSubmitService {

    private static final ReportSubmitSchemeServiceImpl INSTANCE = new ReportSubmitSchemeServiceImpl();

    public static ReportSubmitSchemeServiceImpl getInstance() {
        return INSTANCE;
    }

    private ReportSubmitSchemeServiceImpl() {
    }

    @Override
    protected String checkRequest(ReportSubmitRequest request) {
        if (request.getModelId() == null || request.getSubmitInfo() == null) {
            return ResManager.loadKDString("提交参数不完整。", "ReportSubmitSchemeServiceImpl_0", "epm-eb-business");
        }
        // Null and empty both fail: a submit info whose report list is empty returns the
        // no-reports text, and nothing is submitted.
        if (request.getSubmitInfo().getRptTemps() == null || request.getSubmitInfo().getRptTemps().isEmpty()) {
            return ResManager.loadKDString("没有要提交的报表。", "ReportSubmitSchemeServiceImpl_1", "epm-eb-business");
        }
        return null;
    }
}
