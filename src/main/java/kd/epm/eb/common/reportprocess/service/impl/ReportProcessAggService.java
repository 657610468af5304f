package kd.epm.eb.common.reportprocess.service.impl;


public class ReportProcessAggService {

    private static final ReportProcessAggService INSTANCE = new ReportProcessAggService();

    private ReportProcessAggService() {
    }

    public static ReportProcessAggService getInstance() {
        return INSTANCE;
    }

}
