/*
 * Picks a submit service for a report submit request from its submit type, runs it against a new
 * response, and turns what the service recorded into a final status. The "report", "task" and
 * "excel" types each map to a singleton implementation. The chosen service writes its results,
 * errors and warnings into the same response object this method returns. Exceptions from the
 * service never reach the caller: they are logged and turned into error entries instead. The class
 * keeps only its logger and its singleton, so calls share no other state.
 */
package kd.epm.eb.business.report.service;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.report.dto.ReportSubmitRequest;
import kd.epm.eb.business.report.dto.ReportSubmitResponse;
import kd.epm.eb.business.report.service.impl.ReportSubmitExcelServiceImpl;
import kd.epm.eb.business.report.service.impl.ReportSubmitSchemeServiceImpl;
import kd.epm.eb.business.report.service.impl.ReportSubmitTaskServiceImpl;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportSubmitAggService {
    private final static Log log = LogFactory.getLog(ReportSubmitAggService.class);
    private static final ReportSubmitAggService instance = new ReportSubmitAggService();

    private ReportSubmitAggService(){}

    public static ReportSubmitAggService getInstance(){
        return instance;
    }

    /**
     * A null request returns null, not a response, so callers must handle both a null result and
     * an ERROR response.
     */
    public ReportSubmitResponse submit(ReportSubmitRequest reportSubmitRequest){
        log.info("begin submit.");
        if (reportSubmitRequest == null){
            return null;
        }

        ReportSubmitResponse reportSubmitResponse = new ReportSubmitResponse();
        IReportSubmitService reportSubmitService = null;
        // The submit type must not be null, since a Java switch on a null String throws
        // NullPointerException before any service is chosen; matching is exact and case-sensitive,
        // so "Report" falls through to default.
        switch (reportSubmitRequest.getSubmitType()){
            case "report":
                reportSubmitService = ReportSubmitSchemeServiceImpl.getInstance();
                break;
            case "task":
                reportSubmitService = ReportSubmitTaskServiceImpl.getInstance();
                break;
            case "excel":
                reportSubmitService = ReportSubmitExcelServiceImpl.getInstance();
                break;
                default:
        }

        // An unknown type returns at once with one error entry and skips the status step below, so
        // this method sets no status on that response.
        if (reportSubmitService == null){
            reportSubmitResponse.addErrorInfo(ResManager.loadResFormat("参数%1不正确。", "ReportSubmitAggService_001", "epm-eb-business", "submitType"));
            return reportSubmitResponse;
        }

        try {
            // The service fills the response passed in, so any errors or warnings it added before
            // throwing stay there alongside the error added by the catch block.
            reportSubmitService.submit(reportSubmitRequest,reportSubmitResponse);
        }catch (Exception e){
            log.error("submit error:");
            log.error(e);

            // A business exception's own message goes to the caller when it is not blank. Any other
            // exception, or a blank message, gets a generic message carrying the request trace ID, so
            // the details stay in the log.
            if (e instanceof KDBizException && StringUtils.isNotBlank(e.getMessage())){
                reportSubmitResponse.addErrorInfo(e.getMessage());
            } else {
                reportSubmitResponse.addErrorInfo(ResManager.loadResFormat("提交发生异常，请联系管理员查询日志。Trace ID：%1。","ReportSubmitAggService_002","epm-eb-business",RequestContext.get().getTraceId()));
            }
        }

        // Errors outrank warnings: a response holding both ends as ERROR. A caught exception always
        // leaves an error, so it ends as ERROR.
        if (CollectionUtils.isNotEmpty(reportSubmitResponse.getErrorInfoList())){
            reportSubmitResponse.setStatus(ReportSubmitResponse.SubmitStatusEnum.ERROR);
        } else if (CollectionUtils.isNotEmpty(reportSubmitResponse.getWarningInfoList())){
            reportSubmitResponse.setStatus(ReportSubmitResponse.SubmitStatusEnum.WARN);
        } else{
            reportSubmitResponse.setStatus(ReportSubmitResponse.SubmitStatusEnum.SUCCESS);
        }

        return reportSubmitResponse;
    }
}
