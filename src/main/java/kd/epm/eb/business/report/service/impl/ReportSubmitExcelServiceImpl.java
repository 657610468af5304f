/*
 * Supplies the first check that the shared submit in AbstractReportSubmitService runs: a missing
 * model, submit info or submit dimensions yields error text, which is added to the response before
 * any commit check runs.
 */
package kd.epm.eb.business.report.service.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.report.dto.ReportSubmitRequest;

/**
 * Submission of reports imported from a workbook (type "excel"): the import must say which dimensions it submits for.
 */
public class ReportSubmitExcelServiceImpl extends AbstractReportSubmitService {

    private static final ReportSubmitExcelServiceImpl INSTANCE = new ReportSubmitExcelServiceImpl();

    public static ReportSubmitExcelServiceImpl getInstance() {
        return INSTANCE;
    }

    private ReportSubmitExcelServiceImpl() {
    }

    @Override
    protected String checkRequest(ReportSubmitRequest request) {
        if (request.getModelId() == null || request.getSubmitInfo() == null) {
            return ResManager.loadKDString("提交参数不完整。", "ReportSubmitExcelServiceImpl_0", "epm-eb-business");
        }
        // Reached only when submit info is set, because the previous check returns first; only
        // null is rejected here.
        if (request.getSubmitInfo().getSubmitDims() == null) {
            return ResManager.loadKDString("导入的报表没有提交维度。", "ReportSubmitExcelServiceImpl_1", "epm-eb-business");
        }
        return null;
    }
}
