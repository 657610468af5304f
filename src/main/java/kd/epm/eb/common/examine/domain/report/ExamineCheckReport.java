/*
 * Collects the outcome of a check run: the ids it ran against, the overall result, the check
 * ranges and one result entry per examine. The static of method rebuilds a report from a stored
 * DynamicObject, reading reference fields through ReportRefs and two JSON text fields through
 * fastjson. addExamineCheckResultForExamine fills the per-examine list, both inside of and for
 * callers that build a report themselves.
 */
package kd.epm.eb.common.examine.domain.report;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObject;
import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.request.CheckRange;

public class ExamineCheckReport {
    private Long approveBillId;
    private Long datasetId;
    private ExamineCheckResultEnum examineCheckResultEnum;
    /**
     * Starts as an empty list with capacity 16. The setter may replace it, even with null.
     */
    private List<ExamineCheckResultForExamine> examineCheckResultForExamineList = new ArrayList<>(16);
    private Long executorId;
    private Long modelId;
    private ProcessTypeEnum processTypeEnum;
    private Long reportProcessId;
    private TriggerEventEnum targetEvent;
    private Long templateId;
    /**
     * Has no initializer, so it stays null unless set; in of, that is the case when the stored
     * text is blank.
     */
    private List<CheckRange> checkRangeList;

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public ExamineCheckResultEnum getExamineCheckResultEnum() {
        return examineCheckResultEnum;
    }

    public void setExamineCheckResultEnum(ExamineCheckResultEnum examineCheckResultEnum) {
        this.examineCheckResultEnum = examineCheckResultEnum;
    }

    public List<ExamineCheckResultForExamine> getExamineCheckResultForExamineList() {
        return examineCheckResultForExamineList;
    }

    public void setExamineCheckResultForExamineList(List<ExamineCheckResultForExamine> examineCheckResultForExamineList) {
        this.examineCheckResultForExamineList = examineCheckResultForExamineList;
    }

    public Long getExecutorId() {
        return executorId;
    }

    public void setExecutorId(Long executorId) {
        this.executorId = executorId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public ProcessTypeEnum getProcessTypeEnum() {
        return processTypeEnum;
    }

    public void setProcessTypeEnum(ProcessTypeEnum processTypeEnum) {
        this.processTypeEnum = processTypeEnum;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public TriggerEventEnum getTargetEvent() {
        return targetEvent;
    }

    public void setTargetEvent(TriggerEventEnum targetEvent) {
        this.targetEvent = targetEvent;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public List<CheckRange> getCheckRangeList() {
        return checkRangeList;
    }

    public void setCheckRangeList(List<CheckRange> checkRangeList) {
        this.checkRangeList = checkRangeList;
    }


    public void addExamineCheckResultForExamine(ExamineCheckResultForExamine result) {
        // Recreates the list if a setter has left it null, so adding never fails on a null list.
        if (examineCheckResultForExamineList == null) {
            examineCheckResultForExamineList = new ArrayList<>(16);
        }
        examineCheckResultForExamineList.add(result);
    }

    /**
     * A check report from its stored object (eb_examine_report): model, dataset, template, report process,
     * result, executor, check ranges (JSON) and one entry per examine (its result detail as JSON).
     */
    public static ExamineCheckReport of(DynamicObject obj) {
        ExamineCheckReport report = new ExamineCheckReport();
        // Each id comes from ReportRefs.id applied to a reference property. approveBillId,
        // processTypeEnum and targetEvent are never read here and stay null.
        report.setModelId(ReportRefs.id(obj.get("model")));
        report.setDatasetId(ReportRefs.id(obj.get("dataset")));
        report.setTemplateId(ReportRefs.id(obj.get("template")));
        report.setReportProcessId(ReportRefs.id(obj.get("reportprocess")));
        // The executor id is taken from the creater property.
        report.setExecutorId(ReportRefs.id(obj.get("creater")));
        report.setExamineCheckResultEnum(ReportRefs.result(obj.getString("checkresult")));
        String ranges = obj.getString("checkrange");
        // Blank or whitespace-only text is skipped rather than parsed; for example, "  " leaves
        // checkRangeList null.
        if (ranges != null && !ranges.trim().isEmpty()) {
            // Parses the JSON array text into a list of CheckRange objects.
            report.setCheckRangeList(JSON.parseArray(ranges, CheckRange.class));
        }
        DynamicObjectCollection entries = obj.getDynamicObjectCollection("checkreportforexamine");
        // A missing entry collection leaves the result list empty rather than null.
        if (entries != null) {
            for (DynamicObject entry : entries) {
                String detail = entry.getString("checkresutdetail");
                // A blank detail yields a fresh empty result instead of a parse, so every entry
                // still adds exactly one item.
                ExamineCheckResultForExamine result = detail == null || detail.trim().isEmpty()
                        ? new ExamineCheckResultForExamine() : JSON.parseObject(detail, ExamineCheckResultForExamine.class);
                // Set after parsing, so the entry's examine reference overrides any examineId
                // carried inside the JSON detail.
                result.setExamineId(ReportRefs.id(entry.get("examine")));
                report.addExamineCheckResultForExamine(result);
            }
        }
        return report;
    }
}
