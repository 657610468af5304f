/*
 * Runs examine checks on budget reports. For each report range it finds the examine schemes bound
 * to the report template in the model's local examine cache and wraps each scheme with the
 * business model and the variable values. It then sends each range to the remote ExamineMSService
 * "check" call, overlays saved annotations on the returned result, and stores the report.
 * singleCheck handles one range; multiCheck groups many ranges by template; checkAllChild widens a
 * request to more report processes and then hands off to multiCheck. When a template has no bound
 * scheme, the stored results for its reports are deleted instead of checked.
 */
package kd.epm.eb.business.examinev2.service;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.examinev2.cache.ExamineCache;
import kd.epm.eb.business.examinev2.domain.ExamineBo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultForExamine;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultItem;
import kd.epm.eb.common.examine.domain.report.ExamineReportUnique;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.enums.ExamineRowCheckResultEnum;
import kd.epm.eb.common.examine.request.ExamineCheckAllChildRequest;
import kd.epm.eb.common.examine.request.MultiExamineCheckRequest;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRangeRequest;
import kd.epm.eb.common.examine.request.SchemeOrTaskReqeust;
import kd.epm.eb.common.examine.request.SingleExamineCheckRequest;
import kd.epm.eb.common.log.Stats;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.params.ParamServiceHelper;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 执行审核服务
 * 1. 批量 单体校验 全部下级校验都是转到这里执行校验.
 * 1. 根据模板获取绑定的审核方案 执行校验.
 */
public class ExamineCheckServiceImpl implements ExamineCheckService {

    /**
     * Shared logger for every entry point; the stats summaries are written through it with logTag
     * as the prefix.
     */
    public static final Log log = LogFactory.getLog(ExamineCheckServiceImpl.class);

    /**
     * Single shared instance returned by getInstance; the private constructor below blocks other
     * instances, and the class keeps no mutable instance fields, so calls share no per-request
     * state.
     */
    private static final ExamineCheckService INSTANCE = new ExamineCheckServiceImpl();
    /**
     * Prefix passed to Stats.toString so the timing lines of singleCheck and multiCheck can be
     * found together in the log.
     */
    public static final String logTag = "budget-examine-check:";

    /**
     * Prefix used only by the Stopwatch timing logs in checkAllChild.
     */
    private static final String LOG_PREFIX = "EB_INTER_EXAMINE";

    private ExamineCheckServiceImpl() {
    }

    public static ExamineCheckService getInstance() {
        return INSTANCE;
    }

    /**
     * Checks one report range; returns null when the template has no bound scheme, after deleting
     * its stored result, otherwise returns the remote report after annotation handling and saving.
     */
    @Override
    public ExamineCheckReport singleCheck(SingleExamineCheckRequest request) {
        //输入参数校验以及设置
        log.info(logTag,request.toString());
        // Must run before any lookup: it throws when the model id is empty or the range has no
        // check ranges, and fills the executor id and trigger event that are later sent to the
        // remote check.
        this.checkRequestAndSetDefaultValue(request);
        //性能统计工具，统计单体校验节点
        Stats stats = new Stats("singleCheck");
        stats.appendMessage("reportProcessId is" + request.getReportCheckRange().getReportProcessId());
        //查询模板绑定的多个审核方案
        Stats.StatItem queryBindExamine = stats.createLinearStatItem("queryBindExamine");
        //获取校验方案缓存实例
        ExamineCache examineCache = ExamineServiceImpl.getInstance().listExamineFromLocalCache(request.getModelId()).getExamineCache();
        // An apply process type reads the apply-template binding, and every other type reads the
        // preparation binding; both are keyed by the range's template id.
        Set<ExamineDto> examineDtos;//校验方案对象
        //申报情况
        if (ProcessTypeEnum.APPLY.getNumber().equals(request.getProcessTypeEnum().getNumber())){
            //获取绑定校验方案关系缓存结果
            examineDtos = examineCache.getExamineByApplyTempId(request.getReportCheckRange().getTemplateId());
        } else {//编制情况
            examineDtos = examineCache.getExamineByTempId(request.getReportCheckRange().getTemplateId());
        }
        // isEmpty is called directly here, so a null set from the cache would throw rather than
        // count as unbound.
        if (examineDtos.isEmpty()) {
            queryBindExamine.append("this template no bind examine,don't need check");
            // 模板未绑定审核方案，删除已有的审核结果
            ExamineReportUnique examineReportUnique = new ExamineReportUnique();
            // The delete key holds only the report process id; multiCheck also sets the approve
            // bill id.
            examineReportUnique.setReportProcessId(request.getReportCheckRange().getReportProcessId());
            ExamineCheckReportServiceImpl.getInstance().deleteCheckReport(Lists.newArrayList(examineReportUnique),request.getProcessTypeEnum().getNumber());
            log.info(stats.toString(logTag));
            // Callers get null, not an empty report, for an unbound template.
            return null;
        }
        //获取审核方案的多个编码
        queryBindExamine.append(examineDtos.stream().map(ExamineDto::getNumber).collect(Collectors.toList()));

        //进行审核
        /*
        封装ExamineBo（审核方案+业务模型+变量值）
         */
        // 先获取报表参数对应的数据集 再根据数据集获取对应的业务模型
        Long busModelId = ModelCacheContext.getOrCreate(request.getModelId()).getBusModelByDataSet(request.getReportCheckRange().getDatasetId());
        // Every scheme gets the same business model id and the request's variable values, so one
        // report is checked against a single business model.
        List<ExamineBo> examineBos = examineDtos.stream().map(v -> new ExamineBo(v, busModelId, request.getVarValues())).collect(Collectors.toList());
        stats.createLinearStatItem("doExamine");
        //调用校验服务，获取校验方案的执行结果
        String appId = "eb";
        // The dispatch app id comes from the BCS_SERVICE_APPID parameter lookup, queried with "eb"
        // as its second argument.
        String _appId = ParamServiceHelper.queryParam("BCS_SERVICE_APPID", appId);
        // The argument order (model id, trigger event number, process type index, executor id,
        // range, scheme list, page size) must match the remote check signature; the result is cast
        // directly to ExamineCheckReport.
        ExamineCheckReport examineCheckReport = (ExamineCheckReport) DispatchServiceHelper.invokeBizService("epm",
                _appId,"ExamineMSService", "check", new Object[]{request.getModelId(), request.getTriggerEvent().getNumber(), request.getProcessTypeEnum().getIndex(), request.getExecutorId(), request.getReportCheckRange(), examineBos,getExamineParamPageSize(request.getModelId())});
                stats.appendMessage("this report has annotation,don't need check.");
        // 查询批注
        Map<String, List<DynamicObject>> annotationInfoMapV1 = ExamineCheckReportServiceImpl.getInstance().getAnnotationInfoMapV1(examineCheckReport.getModelId(), Sets.newHashSet(examineCheckReport.getReportProcessId()), examineCheckReport.getProcessTypeEnum());
        // Annotations are fetched only for this report's process id, keyed as
        // reportProcessId_examineId, and applied before saving so that the stored result already
        // reflects them.
        this.handleAnnotation(examineCheckReport, annotationInfoMapV1);
        log.info(stats.toString(logTag));
        // 保存校验结果
        stats.createLinearStatItem("saveReport");
        // The same annotation map is passed on to the save so that the stored rows match the
        // adjusted result.
        ExamineCheckReportServiceImpl.getInstance().saveCheckReport(examineCheckReport, annotationInfoMapV1);
        log.info(stats.toString(logTag));
        return examineCheckReport;
    }

    /**
     * Page size read from the model parameter BG045 and forwarded unchanged to the remote check.
     */
    public int getExamineParamPageSize(Long modelId){
        return ParamQueryServiceHelper.getInt(modelId, ParamEnum.BG045);
    }

    // 处理下批注问题

    /**
     * 根据批注信息调整校验结果：被批注覆盖的不通过行标记为批注，并重新汇总整体校验结果。
     *
     * @param examineCheckReport 校验结果
     * @param annotationInfoMapV1 批注信息，key 为 报表流程主键_审核方案主键
     */
    private void handleAnnotation(ExamineCheckReport examineCheckReport, Map<String, List<DynamicObject>> annotationInfoMapV1) {
        // Only an overall NoPass or NoPassCanAnnotation with a non-empty annotation map triggers
        // the rework; other results are left as they are. Any exception is logged and rethrown as
        // a KDBizException with a localized message.
        try {
            if (examineCheckReport.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoPass || ExamineCheckResultEnum.NoPassCanAnnotation == examineCheckReport.getExamineCheckResultEnum()) {
                //批注包含
                if (!annotationInfoMapV1.isEmpty()) {
                    // The per-scheme results are walked in list order, and the overall result is
                    // rebuilt from them.
                    List<ExamineCheckResultForExamine> examineCheckResultForExamineList = examineCheckReport.getExamineCheckResultForExamineList();
                    if (examineCheckReport != null) {//获取体系的全部维度编码
                        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(examineCheckReport.getModelId());
                        // Dimension numbers of the whole model, passed to getRowDimMemberInfo so
                        // each row's member info is built over the full dimension list.
                        List<String> dimList = modelCacheHelper.getDimensionList().stream().map(x -> x.getNumber()).collect(Collectors.toList());
                        // annotationInfoMapV1 keys :ReportProcessId + "_" + ExamineId
                        // 从未审核开始，按各审核方案的结果重新汇总整体结果
                        examineCheckReport.setExamineCheckResultEnum(ExamineCheckResultEnum.NoExamine);
                        for (ExamineCheckResultForExamine examineCheckResultForExamine : examineCheckResultForExamineList) {
                            // Lookup key example: report process 100 and examine 7 give "100_7"; a
                            // scheme with no entry goes to the outer else branch.
                            List<DynamicObject> dynamicObjectList = annotationInfoMapV1.get(examineCheckReport.getReportProcessId() + "_" + examineCheckResultForExamine.getExamineId());
                            // Row rework applies only to schemes whose own result is
                            // NoPassCanAnnotation and that have at least one annotation.
                            if(!CollectionUtils.isEmpty(dynamicObjectList) && ExamineCheckResultEnum.NoPassCanAnnotation == examineCheckResultForExamine.getExamineCheckResultEnum()){
                                Map<String, Set<String>> memberKeyUsedDimMap = examineCheckResultForExamine.getMemberKeyUsedDimMap();
                                List<ExamineCheckResultItem> examineCheckResultItemList = examineCheckResultForExamine.getExamineCheckResultItemList();
                                // A blank or null dimrange becomes the marker "blank", which means
                                // the annotation covers the whole scheme rather than one row.
                                Set<String> dimrangeSet = dynamicObjectList.stream().map(x ->
                                        StringUtils.isNotBlank(x.getString("dimrange"))?x.getString("dimrange"):"blank").collect(Collectors.toSet());
                                // A main row is marked Annotation when its member JSON equals a
                                // stored dimrange or when a "blank" annotation exists; rows that
                                // match neither keep their result.
                                for (ExamineCheckResultItem examineCheckResultItem : examineCheckResultItemList) {
                                    //获取行维度信息
                                        Map<String, String> rowDimMemberInfo = ExamineCheckReportServiceImpl.getInstance().getRowDimMemberInfo(examineCheckResultForExamine.getSameMembers(), examineCheckResultForExamine.getDiffDimensions(),examineCheckResultItem.getItrMemberList(), memberKeyUsedDimMap.get(examineCheckResultItem.getMainRow().getMemberKey()), dimList);
                                        // The match is a plain string comparison with the stored
                                        // dimrange, so the JSON produced for the row's member map
                                        // must be identical to the stored text.
                                        String jsonString = JsonUtils.getJsonString(rowDimMemberInfo);
                                        if (dimrangeSet.contains(jsonString)) {
                                            examineCheckResultItem.getMainRow().setCheckResult(ExamineRowCheckResultEnum.Annotation);
                                            continue;
                                        } else if(dimrangeSet.contains("blank")){//有批注单局并未设置批注到行、列的，默认为全局
                                            examineCheckResultItem.getMainRow().setCheckResult(ExamineRowCheckResultEnum.Annotation);
                                        }
                                }
                                //没有不通过的，但是有批注的，即转为批注状态
                                if(examineCheckResultItemList.stream().noneMatch(x->ExamineRowCheckResultEnum.NoPass == x.getMainRow().getCheckResult())
                                        && examineCheckResultItemList.stream().anyMatch(x->ExamineRowCheckResultEnum.Annotation == x.getMainRow().getCheckResult())){
                                    //当前校验结果变成批注结果
                                    examineCheckResultForExamine.setExamineCheckResultEnum(ExamineCheckResultEnum.Annotation);
                                    // The scheme becomes Annotation only when no NoPass row is
                                    // left and at least one row is annotated. The overall result
                                    // rises to Annotation only if no failing state has built up
                                    // yet; a later failing scheme can still replace it in the else
                                    // branch below.
                                    if (ExamineCheckResultEnum.NoPass != examineCheckReport.getExamineCheckResultEnum()
                                            && ExamineCheckResultEnum.NoPassCanAnnotation != examineCheckReport.getExamineCheckResultEnum()
                                            && ExamineCheckResultEnum.NoPassIgnore != examineCheckReport.getExamineCheckResultEnum()
                                    ) {//之前没有不通过的结果，整体结果设为批注
                                        examineCheckReport.setExamineCheckResultEnum(ExamineCheckResultEnum.Annotation);
                                    }
                                }else {//当前校验结果没变，不是批注，就要判断之前的结果是哪种结果
                                    // When worse reports the scheme's result as worse than the
                                    // running overall result, the scheme's result replaces the
                                    // overall one.
                                    if (ExamineCheckResultEnum.worse(examineCheckReport.getExamineCheckResultEnum(), examineCheckResultForExamine.getExamineCheckResultEnum())) {
                                        examineCheckReport.setExamineCheckResultEnum(examineCheckResultForExamine.getExamineCheckResultEnum());
                                    }
                                }
                            }else {//当前校验结果无批注或不是可批注，则也要判断之前的校验结果，看之前的结果是否有批注。
                                // While the overall result is Annotation, only NoPass,
                                // NoPassIgnore or NoPassCanAnnotation replace it; for example, a
                                // later Pass scheme leaves it at Annotation, because worse is not
                                // consulted in this branch.
                                if (examineCheckReport.getExamineCheckResultEnum() == ExamineCheckResultEnum.Annotation) {//之前还是批注
                                    if(ExamineCheckResultEnum.NoPass == examineCheckResultForExamine.getExamineCheckResultEnum()
                                                    || ExamineCheckResultEnum.NoPassIgnore == examineCheckResultForExamine.getExamineCheckResultEnum()
                                                    || ExamineCheckResultEnum.NoPassCanAnnotation == examineCheckResultForExamine.getExamineCheckResultEnum()){
                                        //当前为不通过，整体结果改为当前结果
                                        examineCheckReport.setExamineCheckResultEnum(examineCheckResultForExamine.getExamineCheckResultEnum());
                                    }
                                } else {
                                    // From NoExamine or any non-annotation state, the running
                                    // result moves to whichever result worse ranks lower.
                                    if (ExamineCheckResultEnum.worse(examineCheckReport.getExamineCheckResultEnum(), examineCheckResultForExamine.getExamineCheckResultEnum())) {
                                        examineCheckReport.setExamineCheckResultEnum(examineCheckResultForExamine.getExamineCheckResultEnum());
                                    }
                                }
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {
            // The original exception is kept only in the log; the caller sees the localized
            // message.
            log.error("handleAnnotation is error:", e);
            // Localized message loaded under key ExamineCheckServiceHelper_6 in the
            // epm-eb-business resource group.
            throw new KDBizException(ResManager.loadKDString("处理批注信息失败。", "ExamineCheckServiceHelper_6", "epm-eb-business"));

        }

    }

    /**
     * Checks many ranges grouped by template and makes one remote call per range. It returns every
     * checked report, but saves them only when this is not a metric-null check.
     */
    @Override
    public List<ExamineCheckReport> multiCheck(MultiExamineCheckRequest request) {
        //输入参数校验以及默认设置
        log.info(logTag,request.toString());
        // Throws if any range has an empty check range list, so one bad range rejects the whole
        // batch before any remote call.
        this.checkRequestAndSetDefaultValue(request);
        Stats stats = new Stats("multiCheck");
        List<ReportCheckRange> reportCheckRangeList = request.getReportCheckRangeList();
        // Distinct report process ids, used in the stats message.
        Set<Long> reportProcessId = reportCheckRangeList.stream().map(ReportCheckRange::getReportProcessId).collect(Collectors.toSet());
        stats.appendMessage("reportProcessId is" + reportProcessId);
        // 根据模板查询出绑定的多个审核方案并封装bo
        stats.createLinearStatItem("queryExamine");
        //按报表模板主键分组
        Map<Long, List<ReportCheckRange>> tempReportPrecess = reportCheckRangeList.stream().collect(Collectors.groupingBy(ReportCheckRange::getTemplateId));
        Long modelId = request.getModelId();
        //获取校验方案缓存实例
        ExamineCache examineCache = ExamineServiceImpl.getInstance().listExamineFromLocalCache(modelId).getExamineCache();
        // Cache of built schemes keyed "number_businessModelId", for example "EX01_5", so a scheme
        // shared by templates on the same business model is built once per call.
        Map<String, ExamineBo> examineBoMap = Maps.newLinkedHashMap();
        List<ExamineCheckReport> examineCheckReportList = new ArrayList<>(16);
        List<ExamineCheckReport> needSavez = new ArrayList<>(16);
        //指标非空校验时使用请求中指定的审核方案
        boolean isMerticNotNullCheck = request.getTemplateMetricNullChcekExamineMap() != null;
        // 获取所有批注的数据
        Map<String, List<DynamicObject>> annotationInfoMapV1 = ExamineCheckReportServiceImpl.getInstance().getAnnotationInfoMapV1(request.getModelId(),
                request.getReportCheckRangeList().stream().map(x -> x.getReportProcessId()).collect(Collectors.toSet()), request.getProcessTypeEnum());
        // Page size is read once per call instead of once per range.
        int examineParamPageSize = getExamineParamPageSize(request.getModelId());
        for (Map.Entry<Long, List<ReportCheckRange>> entry : tempReportPrecess.entrySet()) {
            //报表模板主键
            Long tempId = entry.getKey();
            // 查询绑定的多个审核方案
            Stats.StatItem doExamine = stats.createLinearStatItem("doExamine,temp:" + tempId);
            /*
            模板主键对应的审核方案集
             */
            Set<ExamineDto> examineDtos = new HashSet<>(16);
            //获取到校验方案对象
            if (isMerticNotNullCheck){
                 // In metric-null mode only this request map is consulted, never the cache
                 // binding.
                 examineDtos = request.getTemplateMetricNullChcekExamineMap().get(tempId);
            }else if (ProcessTypeEnum.APPLY.getNumber().equals(request.getProcessTypeEnum().getNumber())){
                //获取绑定校验方案关系缓存结果
                examineDtos = examineCache.getExamineByApplyTempId(tempId);
            } else {//编制的
                examineDtos = examineCache.getExamineByTempId(tempId);
            }
            // The flag bypasses deletion, so in metric-null mode an empty scheme set never deletes
            // stored results.
            if (CollectionUtils.isEmpty(examineDtos) && !isMerticNotNullCheck) {
                doExamine.append("this template no bind examine,don't need check");
                // Ids of this template's reports, taken out of the reportProcessId set once their
                // stored results are deleted.
                List<Long> needDelReportProcessIds = entry.getValue().stream().map(ReportCheckRange::getReportProcessId).collect(Collectors.toList());
                List<ExamineReportUnique> examineReportUniques = entry.getValue().stream().map(x -> {
                    ExamineReportUnique examineReportUnique = new ExamineReportUnique();
                    // Each delete key carries both the approve bill id and the report process id
                    // of the range.
                    examineReportUnique.setApproveBillId(x.getApproveBillId());
                    examineReportUnique.setReportProcessId(x.getReportProcessId());
                    return examineReportUnique;
                }).collect(Collectors.toList());
                reportProcessId.removeAll(needDelReportProcessIds);
                ExamineCheckReportServiceImpl.getInstance().deleteCheckReport(examineReportUniques,request.getProcessTypeEnum().getNumber());
                continue;
            }
            //获取报表数据集对应的业务模型
            Long busModelId = ModelCacheContext.getOrCreate(request.getModelId()).getBusModelByDataSet(entry.getValue().get(0).getDatasetId());
            //审核方案集合
            List<ExamineBo> examineBos = Lists.newArrayListWithExpectedSize(examineDtos.size());
            //按编码复用已封装的审核方案
            for (ExamineDto examineDto : examineDtos) {
                //没有  新建  有就是从缓存拿
                examineBos.add(examineBoMap.computeIfAbsent(examineDto.getNumber() + "_" + busModelId, v -> new ExamineBo(examineDto, busModelId, request.getVarValues())));
            }
            //该模板下的报表校验范围
            List<ReportCheckRange> reportCheckRanges = entry.getValue();
            // Range count for this template, recorded in its stats item.
            doExamine.append("reportProcessSize:" + reportCheckRanges.size());
            for (ReportCheckRange reportCheckRange : reportCheckRanges) {
                // One remote call per range; a failure there propagates and leaves everything
                // unsaved, since saving happens only after the loop.
                ExamineCheckReport examineCheckReport = exeuteCheck(request, examineParamPageSize, examineBos, reportCheckRange);
                // 批注处理
                this.handleAnnotation(examineCheckReport, annotationInfoMapV1);
                examineCheckReportList.add(examineCheckReport);
                // Reports are collected for saving only outside metric-null mode.
                if (!isMerticNotNullCheck) {
                    // 非指标非空校验时才保存校验结果
                    needSavez.add(examineCheckReport);
                }
            }
        }
        // The stats item records how many reports are sent to the save.
        stats.createLinearStatItem("saveReport,size:" + needSavez.size());
        //保存校验结果
        ExamineCheckReportServiceImpl.getInstance().saveCheckReportNew(needSavez, annotationInfoMapV1);
        log.info(stats.toString(logTag));
        return examineCheckReportList;
    }

    /**
     * Same dispatch as singleCheck, except that the app id parameter is queried again for each
     * range.
     */
    private ExamineCheckReport exeuteCheck(MultiExamineCheckRequest request, int examineParamPageSize, List<ExamineBo> examineBos, ReportCheckRange reportCheckRange) {
        String appId = "eb";
        String _appId = ParamServiceHelper.queryParam("BCS_SERVICE_APPID", appId);
        return (ExamineCheckReport) DispatchServiceHelper.invokeBizService("epm",
                _appId,"ExamineMSService", "check", new Object[]{request.getModelId(), request.getTriggerEvent().getNumber(), request.getProcessTypeEnum().getIndex(), request.getExecutorId(), reportCheckRange, examineBos,examineParamPageSize});
    }


    /**
     * Delegates range building to ExamineCheckRangeUtils.
     */
    @Override
    public List<ReportCheckRange> getReportCheckRange(ReportCheckRangeRequest args) {
        return ExamineCheckRangeUtils.getReportCheckRange(args);
    }

    /**
     * 全部下级校验：补充当前条件下的报表流程后，构建校验范围并批量校验。
     */
    @Override
    public List<ExamineCheckReport> checkAllChild(ExamineCheckAllChildRequest examineCheckAllChildRequest) {
        // 计时开始
        Stopwatch stopwatch = Stopwatch.createStarted();
        // 1、构建请求参数
        Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(examineCheckAllChildRequest.getProcessType(), examineCheckAllChildRequest.getModelId(), examineCheckAllChildRequest.getTaskListId());
        // The executor is set to the current user and the trigger event to BUDGET_TABLE_SUBMIT, so
        // the defaults in multiCheck's validation never apply here.
        MultiExamineCheckRequest multiExamineCheckRequest=new MultiExamineCheckRequest();
        multiExamineCheckRequest.setExecutorId(UserUtils.getUserId());
        multiExamineCheckRequest.setModelId(examineCheckAllChildRequest.getModelId());
        multiExamineCheckRequest.setTriggerEvent(TriggerEventEnum.BUDGET_TABLE_SUBMIT);
        multiExamineCheckRequest.setProcessTypeEnum(ProcessTypeEnum.getProcessTypeByIndex(examineCheckAllChildRequest.getProcessType()));
        multiExamineCheckRequest.setVarValues(varValues);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(examineCheckAllChildRequest.getModelId());
        // 获取本地缓存中的所有审核方案
        ExamineCache examineCache = ExamineServiceImpl.getInstance().listExamineFromLocalCache(examineCheckAllChildRequest.getModelId()).getExamineCache();
        // 2、加载模板eb_templateentity，筛选绑定了审核方案且有数据的模板
        DynamicObject[] temDyn = BusinessDataServiceHelper.load(examineCheckAllChildRequest.getTemplateIdSet().toArray(new Long[0]), ORM.create().getDataEntityType("eb_templateentity"));
        // A template is kept only if the preparation binding (getExamineByTempId, whatever the
        // process type) has a scheme for it and its "data" string is non-empty.
        Set<Long> temIds = Arrays.stream(temDyn).filter(x -> {
            Set<ExamineDto> examineDtos = examineCache.getExamineByTempId(x.getLong("id"));
            if (CollectionUtils.isEmpty(examineDtos)) {
                return false;
            }
            String data = (String) x.get("data");
            if (org.apache.commons.lang3.StringUtils.isEmpty(data)) {
                return false;
            }
            return true;
        }).map(x -> x.getLong("id")).collect(Collectors.toSet());
        // Entity ids taken from the entity view around the request's entity, using the range
        // RangeEnum.VALUE_40.
        Set<Long> entityIdSetByRange = MemberHelper.getEntityIdSetByView(modelCache, examineCheckAllChildRequest.getEntityViewId(), examineCheckAllChildRequest.getEntityId(), RangeEnum.VALUE_40.getValue());
        // 获取当前条件下需补充校验的报表流程
        List<ReportProcess> notApproveBillProcessList = ApproveBillHelper.getNotApproveBillProcessList(examineCheckAllChildRequest.getModelId(), examineCheckAllChildRequest.getEntityViewId(), examineCheckAllChildRequest.getPeriodId(), examineCheckAllChildRequest.getDataTypeId(), examineCheckAllChildRequest.getVersionId(), temIds, entityIdSetByRange, true);
        // 将这些报表流程一并加入校验
        for (ReportProcess reportProcess : notApproveBillProcessList) {
            // Skips ids that are already present, so the request's report id collection gets no
            // duplicates; the collection is changed in place.
            if (examineCheckAllChildRequest.getReportIds().contains(reportProcess.getId())){
                continue;
            }
            examineCheckAllChildRequest.getReportIds().add(reportProcess.getId());
        }
        /*
        构建报表校验范围请求对象
         */
        ReportCheckRangeRequest reportCheckRangeRequest = new ReportCheckRangeRequest();
        // The range request is built for the same model as the check.
        reportCheckRangeRequest.setModel(examineCheckAllChildRequest.getModelId());
        List<SchemeOrTaskReqeust> reportList = new ArrayList<>(16);
        // A single entry carries all report ids together with the process type and task list id.
        SchemeOrTaskReqeust schemeOrTaskReqeust = new SchemeOrTaskReqeust();
        schemeOrTaskReqeust.setReportProcessId(examineCheckAllChildRequest.getReportIds());
        schemeOrTaskReqeust.setReportProcessType(examineCheckAllChildRequest.getProcessType());
        schemeOrTaskReqeust.setTaskProcessId(examineCheckAllChildRequest.getTaskListId());
        reportList.add(schemeOrTaskReqeust);
        reportCheckRangeRequest.setReportList(reportList);
        // Logs the time and JSON of request building; the stopwatch is then reset and restarted so
        // the next log shows range-building time alone.
        log.info("{} createRequest cost:{}ms,params:{}", LOG_PREFIX, stopwatch.elapsed(TimeUnit.MILLISECONDS), JsonUtils.getJsonString(reportCheckRangeRequest));
        stopwatch.reset();
        stopwatch.start();
        // Goes through getReportCheckRange, which hands off to ExamineCheckRangeUtils.
        List<ReportCheckRange> reportCheckRanges = getReportCheckRange(reportCheckRangeRequest);
        // Logs the range-building time together with the JSON of the ranges returned.
        log.info("{} getReportCheckRange cost:{}ms,response:{}", LOG_PREFIX, stopwatch.elapsed(TimeUnit.MILLISECONDS), JsonUtils.getJsonString(reportCheckRanges));
        // Reset without a restart; nothing after this point is timed.
        stopwatch.reset();
        // No ranges means no remote call and an empty list, not null.
        if (CollectionUtils.isEmpty(reportCheckRanges)) {
            return new ArrayList<>();
        }
        // The built ranges become the batch for multiCheck, which validates each one again.
        multiExamineCheckRequest.setReportCheckRangeList(reportCheckRanges);
        //  3、根据输入范围进行校验
        return multiCheck(multiExamineCheckRequest);
    }





    /**
     * 校验请求并设置默认值
     *
     * @param request
     */
    private void checkRequestAndSetDefaultValue(MultiExamineCheckRequest request) {
        // A missing model id stops the request with a localized message.
        if (IDUtils.isEmptyLong(request.getModelId())) {
            throw new KDBizException(ResManager.loadKDString("请选择体系","ExamineCheckServiceHelper_2", "epm-eb-business"));
        }
        // An empty executor defaults to the user of the current request context.
        if (IDUtils.isEmptyLong(request.getExecutorId())) {
            request.setExecutorId(RequestContext.getOrCreate().getCurrUserId());
        }
        // A missing trigger event defaults to PREPARING_CHECK.
        if (request.getTriggerEvent() == null) {
            request.setTriggerEvent(TriggerEventEnum.PREPARING_CHECK);
        }
        // Each range must pass checkReportCheckRange; an empty list passes, while a null list
        // would throw from the loop.
        for (ReportCheckRange reportCheckRange : request.getReportCheckRangeList()) {
            checkReportCheckRange(reportCheckRange);
        }
    }

    /**
     * 校验请求并设置默认值
     *
     * @param request
     */
    private void checkRequestAndSetDefaultValue(SingleExamineCheckRequest request) {
        // Same model id rule as the batch overload.
        if (IDUtils.isEmptyLong(request.getModelId())) {
            throw new KDBizException(ResManager.loadKDString("请选择体系","ExamineCheckServiceHelper_2", "epm-eb-business"));
        }
        // Same executor default as the batch overload.
        if (IDUtils.isEmptyLong(request.getExecutorId())) {
            request.setExecutorId(RequestContext.getOrCreate().getCurrUserId());
        }
        // Same trigger event default as the batch overload.
        if (request.getTriggerEvent() == null) {
            request.setTriggerEvent(TriggerEventEnum.PREPARING_CHECK);
        }
        // The single range gets the same null and empty check as each batch range.
        checkReportCheckRange(request.getReportCheckRange());

    }

    /**
     * A null range or one with no check ranges is rejected with a localized "report is empty"
     * error.
     */
    private void checkReportCheckRange(ReportCheckRange reportCheckRange) {
        if (reportCheckRange == null || CollectionUtils.isEmpty(reportCheckRange.getCheckRangeList())) {
            throw new KDBizException(ResManager.loadKDString("报表为空，请检查。","ExamineCheckServiceHelper_4", "epm-eb-business"));
        }
    }


}
