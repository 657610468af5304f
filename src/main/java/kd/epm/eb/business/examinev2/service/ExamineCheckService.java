/*
 * Declares the examine check entry points. singleCheck returns one ExamineCheckReport per request,
 * multiCheck and checkAllChild return lists of reports, and getReportCheckRange lists report check
 * ranges.
 */
package kd.epm.eb.business.examinev2.service;

import java.util.List;

import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.request.ExamineCheckAllChildRequest;
import kd.epm.eb.common.examine.request.MultiExamineCheckRequest;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRangeRequest;
import kd.epm.eb.common.examine.request.SingleExamineCheckRequest;

/**
 * Runs the cross-check rules (examines) of reports.
 */
public interface ExamineCheckService {

    ExamineCheckReport singleCheck(SingleExamineCheckRequest request);

    List<ExamineCheckReport> multiCheck(MultiExamineCheckRequest request);

    /**
     * Its ReportCheckRange values are the type ExamineMSServiceImpl.check takes as its range
     * argument.
     */
    List<ReportCheckRange> getReportCheckRange(ReportCheckRangeRequest args);

    List<ExamineCheckReport> checkAllChild(ExamineCheckAllChildRequest request);
}
