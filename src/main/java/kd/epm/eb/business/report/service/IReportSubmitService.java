package kd.epm.eb.business.report.service;

import kd.epm.eb.business.report.dto.ReportSubmitRequest;
import kd.epm.eb.business.report.dto.ReportSubmitResponse;

/**
 * Submits reports for approval in one way; messages go to the response.
 */
public interface IReportSubmitService {

    /**
     * Nothing is returned: errors and any created bill ids are added to the response.
     */
    void submit(ReportSubmitRequest request, ReportSubmitResponse response);
}
