package kd.epm.eb.business.examinev2.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.examinev2.check.ExamineCheckAction;
import kd.epm.eb.business.examinev2.domain.ExamineBo;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultForExamine;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.request.ReportCheckRange;

/**
 * The module's micro-service "ExamineMSService" (cloud epm, app eb or the app set by parameter
 * BCS_SERVICE_APPID) that {@link ExamineCheckServiceImpl} calls to run the bound examine schemes on one
 * report's check range: it sets up an {@link ExamineCheckAction} from the arguments and runs it. The host
 * registers it under that name.
 */
public class ExamineMSServiceImpl {

    /**
     * @param modelId          the model
     * @param triggerEvent     number of the {@link TriggerEventEnum} that asks for the check
     * @param processType      index of the {@link ProcessTypeEnum} (preparing or applying)
     * @param executorId       the user the check runs for
     * @param range            the report's check range (template, dataset, report process, member ranges)
     * @param examineBos       the schemes to run, with their business model and variable values
     * @param pageSize         largest number of member combinations read in one page
     */
    public ExamineCheckReport check(Long modelId, String triggerEvent, Integer processType, Long executorId,
                                    ReportCheckRange range, List<ExamineBo> examineBos, Integer pageSize) {
        // A fresh action per call, so calls do not share state.
        ExamineCheckAction action = new ExamineCheckAction();
        action.setModelId(modelId);
        action.setDatasetId(range.getDatasetId());
        // An unknown trigger number gives a null event, not an error.
        action.setTargetEvent(triggerEventOf(triggerEvent));
        action.setProcessTypeEnum(ProcessTypeEnum.getProcessTypeByIndex(processType));
        action.setExecutorId(executorId);
        action.setTemplateId(range.getTemplateId());
        action.setReportProcessId(range.getReportProcessId());
        action.setApproveBillId(range.getApproveBillId());
        action.setCheckRangeList(range.getCheckRangeList());
        action.setExamineBoList(examineBos);
        action.setBizModelId(range.getBizModelId());
        action.setCurrPeriodId(range.getCurrPeriodId());
        action.setDimRelMap(range.getDimRelMap());
        action.setDimRelList(range.getDimRelList());
        // A null cartesian flag leaves the action's own setting unchanged.
        if (range.getCartesian() != null) {
            action.setCartesian(range.getCartesian());
        }
        // A null, zero or negative page size keeps the action's own page size.
        if (pageSize != null && pageSize > 0) {
            action.setPageSize(pageSize);
        }
        // Only the range's own template is mapped. The map is empty when the template id is null
        // or 0, or no template row is found.
        action.setTemplateIdToNumMap(templateNumbers(range));
        ExamineCheckReport report = action.doExamineCheck();
        // This has to run after the check, because it reads the per-scheme results the check fills
        // in.
        summarize(report);
        return report;
    }

    /**
     * The report's overall result is the worst result of its schemes; with no scheme result it stays
     * "no examine".
     */
    private static void summarize(ExamineCheckReport report) {
        List<ExamineCheckResultForExamine> results = report.getExamineCheckResultForExamineList();
        if (results == null || results.isEmpty()) {
            return;
        }
        // Null means no result seen yet, so the first scheme result is always compared against
        // nothing.
        ExamineCheckResultEnum overall = null;
        for (ExamineCheckResultForExamine result : results) {
            // ExamineCheckResultEnum.worse decides the ranking. This loop only keeps whichever
            // result it ranks higher.
            if (ExamineCheckResultEnum.worse(overall, result.getExamineCheckResultEnum())) {
                overall = result.getExamineCheckResultEnum();
            }
        }
        // If every scheme result is null, the report's own result stays as the action set it.
        if (overall != null) {
            report.setExamineCheckResultEnum(overall);
        }
    }

    private static TriggerEventEnum triggerEventOf(String number) {
        for (TriggerEventEnum event : TriggerEventEnum.values()) {
            if (event.getNumber().equals(number)) {
                return event;
            }
        }
        // Returns null for a null or unmatched number.
        return null;
    }

    /** The number of the report's template, by its id. */
    private static Map<Long, String> templateNumbers(ReportCheckRange range) {
        Map<Long, String> numbers = new HashMap<>(1);
        Long templateId = range.getTemplateId();
        if (templateId != null && templateId != 0L) {
            DynamicObject row = QueryServiceHelper.queryOne("eb_templateentity", "id,number",
                    new QFilter[]{new QFilter("id", "=", templateId)});
            if (row != null) {
                numbers.put(templateId, row.getString("number"));
            }
        }
        return numbers;
    }
}
