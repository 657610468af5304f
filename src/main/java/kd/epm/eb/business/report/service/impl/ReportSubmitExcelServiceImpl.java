package kd.epm.eb.business.report.service.impl;

public class ReportSubmitExcelServiceImpl implements kd.epm.eb.business.report.service.IReportSubmitService {

    private static final ReportSubmitExcelServiceImpl INSTANCE = new ReportSubmitExcelServiceImpl();

    public static ReportSubmitExcelServiceImpl getInstance() {
        return INSTANCE;
    }
}
