package kd.epm.eb.common.reportprocess.service.impl;

public class ReportProcessServiceImpl {

    private static final ReportProcessServiceImpl INSTANCE = new ReportProcessServiceImpl();

    private ReportProcessServiceImpl() {
    }

    public static ReportProcessServiceImpl getInstance() {
        return INSTANCE;
    }

}
