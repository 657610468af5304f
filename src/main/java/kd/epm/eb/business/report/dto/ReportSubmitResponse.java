/*
 * Collects the outcome of a report submission. add* calls append messages to three lists that
 * exist from construction, and the caller sets the status and the cross-check reports separately.
 * Nothing here works out the status from the messages, so an ERROR status and an empty error list
 * can coexist unless the caller keeps them in step.
 */
package kd.epm.eb.business.report.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;

/**
 * The outcome of a submission: its status, the messages by kind, and the cross-check reports made on the way.
 */
public class ReportSubmitResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until setStatus is called.
     */
    private SubmitStatusEnum status;
    /**
     * The message lists start empty, not null, so the add methods work at once. A list replaced
     * with null through its setter makes the matching add method throw NullPointerException.
     */
    private List<String> errorInfoList = new ArrayList<>(4);
    private List<String> warningInfoList = new ArrayList<>(4);
    private List<String> successInfoList = new ArrayList<>(4);
    /**
     * Unlike the lists above, this starts null until setExamineCheckReports is called.
     */
    private List<ExamineCheckReport> examineCheckReports;
    /**
     * Holds ids of any type; nothing here fills it.
     */
    private List<Object> billIds = new ArrayList<>(4);

    /**
     * How a submission ended: with errors, with warnings only, or cleanly.
     */
    public enum SubmitStatusEnum {
        SUCCESS,
        WARN,
        ERROR
    }

    public void addErrorInfo(String info) {
        errorInfoList.add(info);
    }

    public void addWarningInfo(String info) {
        warningInfoList.add(info);
    }

    public void addSuccessInfo(String info) {
        successInfoList.add(info);
    }

    public SubmitStatusEnum getStatus() {
        return status;
    }

    public void setStatus(SubmitStatusEnum status) {
        this.status = status;
    }

    public List<String> getErrorInfoList() {
        return errorInfoList;
    }

    public void setErrorInfoList(List<String> errorInfoList) {
        this.errorInfoList = errorInfoList;
    }

    public List<String> getWarningInfoList() {
        return warningInfoList;
    }

    public void setWarningInfoList(List<String> warningInfoList) {
        this.warningInfoList = warningInfoList;
    }

    public List<String> getSuccessInfoList() {
        return successInfoList;
    }

    public void setSuccessInfoList(List<String> successInfoList) {
        this.successInfoList = successInfoList;
    }

    public List<ExamineCheckReport> getExamineCheckReports() {
        return examineCheckReports;
    }

    public void setExamineCheckReports(List<ExamineCheckReport> examineCheckReports) {
        this.examineCheckReports = examineCheckReports;
    }

    public List<Object> getBillIds() {
        return billIds;
    }

    public void setBillIds(List<Object> billIds) {
        this.billIds = billIds;
    }
}
