/*
 * Serializable view of one rule's outcome for a report cell: the rule's id, number and name, its
 * ExamineCheckResultEnum, and the ReportShowExamineRow to display.
 */
package kd.epm.eb.business.examinev2.vo;

import java.io.Serializable;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;

/**
 * A rule shown for a report cell: the rule, its result and the row to show.
 */
public class ReportShowExamineVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long examineId;
    private String number;
    private String name;
    /**
     * This rule's own result, unlike ExamineMSServiceImpl's report result, which is the worst over
     * all schemes.
     */
    private ExamineCheckResultEnum checkResult;
    /**
     * Null when built by either constructor; set it before showing the rule's failed row.
     */
    private ReportShowExamineRow reportShowExamineRow;

    public ReportShowExamineVo() {
    }

    /**
     * Copies id, number and name out of the ExamineDto, which must not be null; the row stays null
     * until setReportShowExamineRow is called.
     */
    public ReportShowExamineVo(ExamineDto examineDto, ExamineCheckResultEnum checkResult) {
        this.examineId = examineDto.getId();
        this.number = examineDto.getNumber();
        this.name = examineDto.getName();
        this.checkResult = checkResult;
    }

    public Long getExamineId() {
        return examineId;
    }

    public void setExamineId(Long examineId) {
        this.examineId = examineId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ExamineCheckResultEnum getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(ExamineCheckResultEnum checkResult) {
        this.checkResult = checkResult;
    }

    public ReportShowExamineRow getReportShowExamineRow() {
        return reportShowExamineRow;
    }

    public void setReportShowExamineRow(ReportShowExamineRow reportShowExamineRow) {
        this.reportShowExamineRow = reportShowExamineRow;
    }
}
