package kd.epm.eb.business.report.service.impl;

public class ReportSubmitSchemeServiceImpl implements kd.epm.eb.business.report.service.IReportSubmitService {

    private static final ReportSubmitSchemeServiceImpl INSTANCE = new ReportSubmitSchemeServiceImpl();

    public static ReportSubmitSchemeServiceImpl getInstance() {
        return INSTANCE;
    }
}
