package kd.epm.eb.business.report.service.impl;

public class ReportSubmitTaskServiceImpl implements kd.epm.eb.business.report.service.IReportSubmitService {

    private static final ReportSubmitTaskServiceImpl INSTANCE = new ReportSubmitTaskServiceImpl();

    public static ReportSubmitTaskServiceImpl getInstance() {
        return INSTANCE;
    }
}
