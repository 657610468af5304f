package kd.epm.eb.common.reportprocess.service.impl;

public class ReportProcessQuoteService {

    private static final ReportProcessQuoteService INSTANCE = new ReportProcessQuoteService();

    private ReportProcessQuoteService() {
    }

    public static ReportProcessQuoteService getInstance() {
        return INSTANCE;
    }

}
