package kd.epm.eb.common.examine.domain.report;

import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import java.util.List;

public class ExamineCheckReportV1 {
    private List<ExamineCheckReportDetail> examineCheckReportDetailList;
    private ExamineCheckResultEnum examineCheckResultEnum;
    private Long examineId;

    public List<ExamineCheckReportDetail> getExamineCheckReportDetailList() {
        return examineCheckReportDetailList;
    }

    public void setExamineCheckReportDetailList(List<ExamineCheckReportDetail> examineCheckReportDetailList) {
        this.examineCheckReportDetailList = examineCheckReportDetailList;
    }

    public ExamineCheckResultEnum getExamineCheckResultEnum() {
        return examineCheckResultEnum;
    }

    public void setExamineCheckResultEnum(ExamineCheckResultEnum examineCheckResultEnum) {
        this.examineCheckResultEnum = examineCheckResultEnum;
    }

    public Long getExamineId() {
        return examineId;
    }

    public void setExamineId(Long examineId) {
        this.examineId = examineId;
    }

}
