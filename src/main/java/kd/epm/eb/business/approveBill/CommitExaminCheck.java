/*
 * Runs the examine (cross-check) rules tied to the templates of a report submission before the
 * submission proceeds. It turns the results into warnings, success notes or a thrown error.
 * batchCheckExamine resolves the task list and variable values, then loads and parses each
 * template that has rules in the model's examine cache. doCheckExamine builds one range request
 * per template, asks the check service for ranges and runs a multi-check. It writes the findings
 * into the ReportSubmitResponse and the approval note of the submit info. Every return path of
 * both methods returns true, and blocking failures end in EpmReportSubmitErrorException.
 */
package kd.epm.eb.business.approveBill;

import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.examinev2.cache.ExamineCache;
import kd.epm.eb.business.examinev2.service.ExamineCheckServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.report.dto.ReportSubmitRequest;
import kd.epm.eb.business.report.dto.ReportSubmitResponse;
import kd.epm.eb.business.report.exception.EpmReportSubmitErrorException;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.CentralBillFilterInfo;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.enums.ExamineExecTypeEnum;
import kd.epm.eb.common.examine.request.MultiExamineCheckRequest;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRangeRequest;
import kd.epm.eb.common.examine.request.SchemeOrTaskReqeust;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class CommitExaminCheck {

    private static final Log log = LogFactory.getLog(CommitExaminCheck.class);
    /**
     * Prefix on the timing log lines written by doCheckExamine.
     */
    private static final String LOG_PREFIX ="EB-EXAMINE";

    /**
     * modelId comes from the request and is passed to doCheckExamine, while the cache, variable
     * and task-list lookups below use the model id from the submit dimensions.
     */
    public boolean batchCheckExamine(ExamineExecTypeEnum execTypeEnum, CentralBillFilterInfo refBillFilterInfo, ApproveBillSubMitInfo rptInfo,ReportSubmitRequest reportSubmitRequest,
                                     ReportSubmitResponse reportSubmitResponse) {
        Long modelId = reportSubmitRequest.getModelId();

        Collection<ApproveBillRptTemp> rptTemps = rptInfo.getRptTemps();
        // With no report/template entries there is nothing to check, so the submission passes.
        if (rptTemps == null || rptTemps.size() == 0) {
            return true;
        }

        // Called only for its effect; the returned context is discarded.
        ModelCacheContext.getOrCreate(rptInfo.getSubmitDims().getModelId());
        Set<Long> tempids = ApproveBillCommon.getTempIds(rptTemps);
        // For the REPORT process type, the task list is resolved through querySchemeAssign from
        // the submit dimensions and the first entry's task list id. Otherwise that first entry's
        // task list id is used as is. Only the first entry is read either way.
        Long taskListId = ProcessTypeEnum.REPORT.getIndex() == rptInfo.getRptProcessType() ?//非归并场景
                ReportVarUtil.querySchemeAssign(rptInfo.getSubmitDims().getModelId(),rptInfo.getSubmitDims().getDataTypeId(),rptInfo.getSubmitDims().getVersionId(),
                        rptInfo.getSubmitDims().getYearPeriodId(),rptInfo.getRptTemps().iterator().next().getTaskListId())
                : rptInfo.getRptTemps().iterator().next().getTaskListId();

        //获取所有变量值
        Map<String, Map<String, String>> varValues =
                ReportVarUtil.getVarValues(rptInfo.getRptProcessType(),
                        rptInfo.getSubmitDims().getModelId(),
                        taskListId);
        //列表检查和提交，先获取所有模板 templateModels
        List<ITemplateModel> templateModels = new ArrayList<>(tempids.size());
        // Rules come from the model's local examine cache, so a template without rules is skipped
        // before its record is ever loaded.
        ExamineCache examineCache = ExamineServiceImpl.getInstance().listExamineFromLocalCache(rptInfo.getSubmitDims().getModelId()).getExamineCache();
        for (Long temp : tempids) {
            Set<ExamineDto> examineDtos = examineCache.getExamineByTempId(temp);
            if (CollectionUtils.isEmpty(examineDtos))
                continue;

            // The template record's data field holds the template JSON; a record with empty data
            // is skipped.
            DynamicObject dyna = BusinessDataServiceHelper.loadSingle(temp, "eb_templateentity");
            String data = (String) dyna.get("data");
            if (StringUtils.isEmpty(data))
                continue;
            ITemplateModel templateModel;
            if (StringUtils.isNotEmpty(data)) {
                templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
            } else {
                templateModel = TemplateFactory.buildTemplateModel();
            }
            // Parsing may yield null, in which case the template is left out of the check.
            if (templateModel == null)
                continue;
            // The base info carries the template id that doCheckExamine uses to match reports to
            // this template.
            templateModel.setTemplateBaseInfo(getTemplateBaseInfo(dyna));

            templateModels.add(templateModel);
        }

        // No template had both rules and data. A list check reports that no linked relation was
        // checked, while a commit passes silently.
        if (CollectionUtils.isEmpty(templateModels)) {
            if(ExamineExecTypeEnum.CheckInList == execTypeEnum){
                reportSubmitResponse.addWarningInfo(ResManager.loadKDString("未检测关联的勾稽关系。",
                        "BgExamineCheckCommand_8", "epm-eb-formplugin"));
            }
            return true;
        }

        boolean doCheckExamine = doCheckExamine(execTypeEnum, modelId, templateModels, rptInfo, varValues, reportSubmitResponse,taskListId);

        return doCheckExamine;
    }

    @NotNull
    protected BgTemplate getTemplateBaseInfo(DynamicObject dyna) {
        BgTemplate templateBaseInfo = new BgTemplate();
        templateBaseInfo.setId(dyna.getLong("id"));
        templateBaseInfo.setName(dyna.getString("name"));
        templateBaseInfo.setNumber(dyna.getString("number"));
        templateBaseInfo.setDataunit(dyna.getString("dataunit"));
        templateBaseInfo.setModelID(dyna.getLong("model.id"));
        templateBaseInfo.setCatalog(dyna.getLong("templateCatalog.id"));
        templateBaseInfo.setBizModel(dyna.getLong("dataset.businessmodel.id"));
        Object dataset = dyna.get("dataset");
        // The dataset field may hold a bare id or a referenced object, so both shapes are read
        // here.
        if (dataset instanceof Long) {
            templateBaseInfo.setDatasetID(dyna.getLong("dataset"));
        } else {
            templateBaseInfo.setDatasetID(dyna.getDynamicObject("dataset").getLong("id"));
        }

        templateBaseInfo.setVarBase(dyna.getString("varbaseforeb"));
        templateBaseInfo.setIsReadOnly(dyna.getBoolean("isreadonly") ? "1" : "0");
        templateBaseInfo.setIsDimRelation(dyna.getBoolean("isrelation") ? "1" : "0");
        templateBaseInfo.setFloatcalculate(dyna.getBoolean("floatcalculate") ? "1" : "0");
        return templateBaseInfo;
    }

    /**
     * Builds the check request, asks the service which ranges apply, runs the check and classifies
     * the results. Returns true or throws.
     */
    protected boolean doCheckExamine(ExamineExecTypeEnum execTypeEnum, Long modelId, List<ITemplateModel> templateModels, ApproveBillSubMitInfo rptInfo,
                                     Map<String, Map<String, String>> varValues,ReportSubmitResponse reportSubmitResponse,long taskListId) {
        Stopwatch stopwatch = Stopwatch.createStarted();

        MultiExamineCheckRequest multiExamineCheckRequest = new MultiExamineCheckRequest();
        multiExamineCheckRequest.setExecutorId(UserUtils.getUserId());
        multiExamineCheckRequest.setModelId(modelId);

        multiExamineCheckRequest.setTriggerEvent(TriggerEventEnum.BUDGET_TABLE_SUBMIT);
        List<ReportCheckRange> reportCheckRanges = new ArrayList<>(templateModels.size());
        // This list is set on the request while still empty and is filled from the service's range
        // result before multiCheck runs.
        multiExamineCheckRequest.setReportCheckRangeList(reportCheckRanges);

        multiExamineCheckRequest.setProcessTypeEnum(ProcessTypeEnum.REPORT);
        multiExamineCheckRequest.setVarValues(varValues);

        // In list mode the entries are grouped by template id once, so each template's reports are
        // a single map lookup. In other modes the map stays empty and ApproveBillCommon.getRptIds
        // is used instead.
        Map<Long, List<ApproveBillRptTemp>> reportProcessMap = Collections.emptyMap();
        if (execTypeEnum == ExamineExecTypeEnum.CheckInList) {
            reportProcessMap = rptInfo.getRptTemps().stream().collect(Collectors.groupingBy(ApproveBillRptTemp::getTempId));
        }
        List<SchemeOrTaskReqeust> reportList = new ArrayList<>(16);
        for (ITemplateModel templateModel : templateModels) {//循环所有模板
            List<Long> reportIds = new ArrayList<>(16);
            if (execTypeEnum == ExamineExecTypeEnum.CheckInList) {
                //获取当前模板下的所有报告
                List<ApproveBillRptTemp> approveBillRptTemps = reportProcessMap.get(templateModel.getTemplateBaseInfo().getId());
                // A template with no matching entries keeps an empty report id list.
                if(approveBillRptTemps != null){
                    reportIds = approveBillRptTemps.stream().map(x -> x.getRptId()).collect(Collectors.toList());
                }
            }else{
                reportIds = ApproveBillCommon.getRptIds(rptInfo.getRptTemps(), templateModel.getTemplateBaseInfo().getId()).stream().collect(Collectors.toList());
            }
            // One entry per template, each sharing the same process type and task list id.
            SchemeOrTaskReqeust schemeOrTaskReqeust = new SchemeOrTaskReqeust();
            schemeOrTaskReqeust.setReportProcessId(reportIds);
            schemeOrTaskReqeust.setReportProcessType(rptInfo.getRptProcessType());//流程类型
            schemeOrTaskReqeust.setTaskProcessId(taskListId);//任务id
            reportList.add(schemeOrTaskReqeust);
        }

        ReportCheckRangeRequest reportCheckRangeRequest = new ReportCheckRangeRequest();
        reportCheckRangeRequest.setModel(modelId);
        reportCheckRangeRequest.setReportList(reportList);

        log.info("{} createRequest cost:{}ms,params:{}", LOG_PREFIX, stopwatch.elapsed(TimeUnit.MILLISECONDS),
                JsonUtils.getJsonString(reportCheckRangeRequest));
        stopwatch.reset();

        List<ReportCheckRange> reportCheckRange = ExamineCheckServiceImpl.getInstance().getReportCheckRange(reportCheckRangeRequest);
        log.info("{} getReportCheckRange cost:{}ms,response:{}", LOG_PREFIX, stopwatch.elapsed(TimeUnit.MILLISECONDS), JsonUtils.getJsonString(reportCheckRange));
        stopwatch.reset();
        reportCheckRanges.addAll(reportCheckRange);
        // An empty range means none of the templates falls inside any examine relation, so the
        // check passes without running multiCheck.
        if (CollectionUtils.isEmpty(reportCheckRanges)) {
            //模板不在勾稽关系内
            return true;
        }

        List<ExamineCheckReport> examineCheckReports = ExamineCheckServiceImpl.getInstance().multiCheck(multiExamineCheckRequest);

        // A single failing report blocks the submission. The reports are put on the response
        // before the throw so the caller can show them. NoPass takes priority over
        // NoPassCanAnnotation, and any other failure gets the OverRange message. For example,
        // results [NoPassCanAnnotation, NoPass] throw the plain "not passed" message.
        boolean result = examineCheckReports.stream().anyMatch(e -> !e.getExamineCheckResultEnum().isPass());
        if (result) {
            reportSubmitResponse.setExamineCheckReports(examineCheckReports);
            boolean hasNoPass = examineCheckReports.stream().
                    anyMatch(e -> e.getExamineCheckResultEnum()==ExamineCheckResultEnum.NoPass);
            boolean hasNoPassCanAnnotation = examineCheckReports.stream().
                    anyMatch(e -> e.getExamineCheckResultEnum()==ExamineCheckResultEnum.NoPassCanAnnotation);
            if (hasNoPass) {
                throw new EpmReportSubmitErrorException(ResManager.loadKDString("勾稽检查未通过。",
                        "BgExamineCheckCommand_3", "epm-eb-formplugin"));
            }
             else if (hasNoPassCanAnnotation) {
                 throw new EpmReportSubmitErrorException(ResManager.loadKDString("勾稽检查未通过，但可填写批注，请对未通过的报告填写批注说明。",
                         "BgExamineCheckCommand_7", "epm-eb-formplugin"));
            }
            throw new EpmReportSubmitErrorException(ExamineCheckResultEnum.OverRange.getDescription().loadKDString());
        }

        // From here on every report passed per isPass. A NoPassIgnore result still attaches the
        // reports and adds a warning that the failure does not block submitting.
        boolean hasNoPassIgnore = examineCheckReports.stream()
                .anyMatch(e -> e.getExamineCheckResultEnum()==ExamineCheckResultEnum.NoPassIgnore);
        boolean allNoExamine = examineCheckReports.stream()
                .allMatch(e -> e.getExamineCheckResultEnum()==ExamineCheckResultEnum.NoExamine);
        if (hasNoPassIgnore) {
            reportSubmitResponse.setExamineCheckReports(examineCheckReports);
            reportSubmitResponse.addWarningInfo(ResManager.loadKDString("勾稽检查未通过(不影响提交)。",
                    "BgExamineCheckCommand_6", "epm-eb-formplugin"));
        } else {
            // When every result is NoExamine, no message is added in either mode. allMatch is true
            // on an empty result list, so an empty result also gets no success message.
            if (allNoExamine) {
                if (execTypeEnum == ExamineExecTypeEnum.Commit) {//提交时没有勾稽，不显示报告
                }
            } else {
                reportSubmitResponse.addSuccessInfo(ResManager.loadKDString("勾稽检查已通过。",
                        "BgExamineCheckCommand_2", "epm-eb-formplugin"));
            }
        }

        // An annotated difference appends the notice to any existing approval note on a new CRLF
        // line, or becomes the whole note when none exists. It is also shown as a warning along
        // with the reports.
        boolean hasAnnotation = examineCheckReports.stream()
                .anyMatch(e -> ExamineCheckResultEnum.Annotation == e.getExamineCheckResultEnum());
        if (hasAnnotation) {
            String msg = ResManager.loadKDString("当前待审批表存在勾稽差异，已添加批注说明，请关注。",
                    "CommitExaminCheck_0", "epm-eb-formplugin");
            if (StringUtils.isNotEmpty(rptInfo.getApproveNote())) {
                rptInfo.setApproveNote(rptInfo.getApproveNote() + "\r\n" + msg);
            } else {
                rptInfo.setApproveNote(msg);
            }
            reportSubmitResponse.setExamineCheckReports(examineCheckReports);
            reportSubmitResponse.addWarningInfo(msg);
        }
        // Reaching this point means nothing blocked the submission.
        return true;
    }

}
