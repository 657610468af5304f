/*
 * Turns in-memory examine check results into stored result records, replaces older records, and
 * reads those records back for display and lookup. saveCheckReportNew builds one
 * "eb_examine_result_report" record for each non-passing item row. Each record carries a tree of
 * child entries and, where one exists, a link to a matching annotation taken from the map that
 * getAnnotationInfoMapV1 builds. In a new transaction it deletes the old records for the same
 * process keys and then saves the new ones. queryCellRefExamine and the query methods load those
 * records again, and the helpers read annotations, rule behaviours and report headers.
 */
package kd.epm.eb.business.examinev2.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.domain.ExamineBo;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.examinev2.vo.ReportShowExamineMemberBo;
import kd.epm.eb.business.examinev2.vo.ReportShowExamineRow;
import kd.epm.eb.business.examinev2.vo.ReportShowExamineVo;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ExamineBehaviorEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.bo.ExamineItem;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportDetail;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultForExamine;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultItem;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultRowNew;
import kd.epm.eb.common.examine.domain.report.ExamineReportUnique;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.enums.ExamineRowCheckResultEnum;
import kd.epm.eb.common.examine.util.ExamineReportUtils;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.base.JsonUtils;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Stateless singleton: the only shared data is the static field list, so one instance can serve
 * concurrent callers.
 */
public class ExamineCheckReportServiceImpl {
    public static final Log log = LogFactory.getLog(ExamineCheckReportServiceImpl.class);

    private static final ExamineCheckReportServiceImpl INSTANCE = new ExamineCheckReportServiceImpl();

    private ExamineCheckReportServiceImpl() {

    }

    public static ExamineCheckReportServiceImpl getInstance() {
        return INSTANCE;
    }


    /**
     * Field list for the "eb_examine_report" header entity, including its checkreportforexamine
     * entry fields. queryCheckReport(List) and queryCheckReportByModelId both use it, and
     * ExamineCheckReport.of reads these names.
     */
    private static String selectFields = "id,number,model,dataset,template,reportprocess,checkresult,executetype,checkrange,createdate,creater,examine_annotation,checkreportforexamine,checkreportforexamine.examine,checkreportforexamine.checkresutdetail,checkreportforexamine.otherinfo";


    /**
     * Single-report entry point: any failure is logged with its cause and replaced by a localized
     * KDBizException, so callers never see the original exception type.
     */
    public void saveCheckReport(ExamineCheckReport examineCheckReport, Map<String, List<DynamicObject>> annotationInfoMapV1) {
        try {
            saveCheckReportNew(Lists.newArrayList(examineCheckReport), annotationInfoMapV1);
        } catch (Exception e) {
            log.error("saveCheckReportNew is error:", e);
            throw new KDBizException(ResManager.loadKDString("勾稽关系检查报告保存失败。", "ExamineCheckReportServiceImpl_0", "epm-eb-business", new Object[0]));
        }
    }

    /**
     * Precondition: every report in the list shares the process type of the first one, because
     * that single type picks both the lookup source and the delete filter. annotationInfoMapV1
     * must not be null once a non-passing row is reached, since get is called on it.
     */
    public void saveCheckReportNew(List<ExamineCheckReport> examineCheckReportList, Map<String, List<DynamicObject>> annotationInfoMapV1) {
        Map<Long, DynamicObject> applyBillMap = new HashMap<>(16);
        Map<Long, ReportProcess> reportProcessMap = new HashMap<>(16);
        // An empty list returns before the delete step, so existing records are left untouched.
        if (CollectionUtils.isEmpty(examineCheckReportList)) {
            return;
        }
        List<Long> reportProcessIds = examineCheckReportList.stream().map(ExamineCheckReport::getReportProcessId).collect(Collectors.toList());
        // Pairs of process id and approve-bill id, which deleteCheckReport later turns into the
        // delete filter.
        List<ExamineReportUnique> examineReportUniques = examineCheckReportList.stream().map(x -> {
            ExamineReportUnique examineReportUnique = new ExamineReportUnique();
            examineReportUnique.setReportProcessId(x.getReportProcessId());
            examineReportUnique.setApproveBillId(x.getApproveBillId());
            return examineReportUnique;
        }).collect(Collectors.toList());
        // Apply-type processes take their header data from apply bills keyed by bill id, while
        // other types use ReportProcess objects keyed by process id. The loop below reads
        // whichever map was filled.
        if (ProcessTypeEnum.APPLY.getNumber().equals(examineCheckReportList.get(0).getProcessTypeEnum().getNumber())) {
            DynamicObjectCollection applyBills = ReportProcessServiceImpl.getInstance().getApplyBill(reportProcessIds);
            applyBillMap = applyBills.stream().collect(Collectors.toMap(x -> x.getLong("id"), v -> v));
        } else {
            QFBuilder qfBuilder = QFBuilder.newQFilter();
            qfBuilder.add("reportprocess", "in", reportProcessIds);
            List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcess(reportProcessIds);
            reportProcessMap = reportProcessList.stream().collect(Collectors.toMap(ReportProcess::getId, v -> v));
        }

        // All new records are gathered here and saved in one call after the loop, inside the
        // transaction below.
        List<DynamicObject> savez = Lists.newArrayListWithExpectedSize(16);
        for (ExamineCheckReport examineCheckReport : examineCheckReportList) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(examineCheckReport.getModelId());
            // Dimension numbers in model order; getRowDimMemberInfo walks them in this order to
            // build each row's dimension map.
            List<String> dimList = modelCacheHelper.getDimensionList().stream().map(x -> x.getNumber()).collect(Collectors.toList());
            for (ExamineCheckResultForExamine examineCheckResultForExamine : examineCheckReport.getExamineCheckResultForExamineList()) {
                // Maps a main row's member key to the dimensions that key uses; it is passed on so
                // that unused dimensions are dropped from the row info.
                Map<String, Set<String>> memberKeyUsedDimMap = examineCheckResultForExamine.getMemberKeyUsedDimMap();
                // 组成勾稽关系检查单据并加入列表
                if (ExamineCheckResultEnum.Pass == examineCheckResultForExamine.getExamineCheckResultEnum()) {
                    continue;
                }
                // Only item rows whose main row did not pass become records, so an examine whose
                // rows all passed leaves nothing new, though its old records are still deleted.
                for (ExamineCheckResultItem examineCheckResultItem : examineCheckResultForExamine.getExamineCheckResultItemList()) {
                    if (ExamineRowCheckResultEnum.Pass == examineCheckResultItem.getMainRow().getCheckResult()) {
                        continue;
                    }
                    // Example: same members {Entity:E1}, diff dimensions [Account, BudgetPeriod],
                    // iterated members [A1, P1], used dims {Entity, Account} gives {Entity:E1,
                    // Account:A1}.
                    Map<String, String> rowDimMemberInfo = getRowDimMemberInfo(examineCheckResultForExamine.getSameMembers(), examineCheckResultForExamine.getDiffDimensions(), examineCheckResultItem.getItrMemberList(), memberKeyUsedDimMap.get(examineCheckResultItem.getMainRow().getMemberKey()), dimList);
                    DynamicObject doj = BusinessDataServiceHelper.newDynamicObject("eb_examine_result_report");
                    String memberNumer = rowDimMemberInfo.get(SysDimensionEnum.Account.getNumber());
                    // The Account member is resolved to an id only when Account is not the
                    // examine's main dimension. An unknown member number leaves the field unset
                    // instead of failing.
                    if (StringUtils.isNotEmpty(memberNumer) && !SysDimensionEnum.Account.getNumber().equals(examineCheckResultForExamine.getExamineDto().getMainDimension())) {
                        Member account = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, memberNumer);
                        if (account != null) {
                            doj.set("account", account.getId());
                        }
                    }
                    memberNumer = rowDimMemberInfo.get(SysDimensionEnum.BudgetPeriod.getNumber());
                    if (StringUtils.isNotEmpty(memberNumer) && !SysDimensionEnum.BudgetPeriod.getNumber().equals(examineCheckResultForExamine.getExamineDto().getMainDimension())) {
                        Member budgetPeriod = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, memberNumer);
                        if (budgetPeriod != null) {
                            doj.set("detailperiod", budgetPeriod.getId());
                        }
                    }
                    memberNumer = rowDimMemberInfo.get(SysDimensionEnum.Entity.getNumber());
                    if (StringUtils.isNotEmpty(memberNumer) && !SysDimensionEnum.Entity.getNumber().equals(examineCheckResultForExamine.getExamineDto().getMainDimension())) {
                        // Entity members are looked up through the dataset's view for the Entity
                        // dimension, while Account and BudgetPeriod pass a null view.
                        Long viewId = modelCacheHelper.getViewByDataSetAndDimNumber(examineCheckReport.getDatasetId(), SysDimensionEnum.Entity.getNumber());
                        Member entity = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId, memberNumer);
                        if (entity != null) {
                            doj.set("detailentity", entity.getId());
                        }
                    }
                    doj.set("model", examineCheckReport.getModelId());
                    // Apply-type records link through "applybill" and other types through
                    // "reportprocess". The query methods and the delete filter rely on this split.
                    if (ProcessTypeEnum.APPLY.getNumber().equals(examineCheckReport.getProcessTypeEnum().getNumber())) {
                        // 申报
                        DynamicObject dynamicObject = applyBillMap.get(examineCheckReport.getReportProcessId());
                        if (dynamicObject != null) {
                            doj.set("entity", dynamicObject.getString("org"));
                            doj.set("version", dynamicObject.getLong("version"));
                            doj.set("datatype", dynamicObject.getLong("datatype"));
                            doj.set("period", dynamicObject.getLong("year"));
                        }
                        doj.set("applybill", examineCheckReport.getReportProcessId());
                    } else {
                        ReportProcess reportProcess = reportProcessMap.get(examineCheckReport.getReportProcessId());
                        if (reportProcess != null) {
                            doj.set("entity", reportProcess.getEntityId());
                            doj.set("version", reportProcess.getVersionId());
                            doj.set("datatype", reportProcess.getDataTypeId());
                            doj.set("period", reportProcess.getPeriodId());
                        }
                        doj.set("reportprocess", examineCheckReport.getReportProcessId());
                    }
                    doj.set("template", examineCheckReport.getTemplateId());
                    doj.set("executetype", examineCheckReport.getTargetEvent().getNumber());
                    // The JSON form of the row dimensions is both stored as dimrange and used as
                    // the key for annotation matching below, so it must equal the stored
                    // annotation text exactly.
                    String jsonString = JsonUtils.getJsonString(rowDimMemberInfo);
                    doj.set("dimrange", jsonString);
                    doj.set("examinetime", new Date());
                    doj.set("creater", examineCheckReport.getExecutorId());
                    doj.set("examine", examineCheckResultForExamine.getExamineId());
                    // Key format is "<processId>_<examineId>", the same one getAnnotationInfoMapV1
                    // builds. For example, process 1001 with examine 7 gives "1001_7".
                    List<DynamicObject> dynamicObjectList = annotationInfoMapV1.get(examineCheckReport.getReportProcessId() + "_" + examineCheckResultForExamine.getExamineId());
                    if (CollectionUtils.isNotEmpty(dynamicObjectList)) {
                        // Annotations with a blank dimrange fall under the key "blank", and for
                        // duplicate dimranges the first id is kept. An exact dimrange match wins;
                        // otherwise the blank annotation serves as a fallback for every row of
                        // that examine.
                        Map<String,Long> dimrangeSetMap = dynamicObjectList.stream().collect(Collectors.toMap(x -> StringUtils.isNotBlank(x.getString("dimrange")) ? x.getString("dimrange") : "blank", x -> x.getLong("id"),(v1,v2)->v1));
                        Long tarId = dimrangeSetMap.get(jsonString);
                        if(tarId != null){
                            doj.set("annotation", tarId);
                        } else if (dimrangeSetMap.get("blank") != null) {
                            doj.set("annotation", dimrangeSetMap.get("blank"));
                        }
                    }
                    if (examineCheckReport.getApproveBillId() != null) {
                        doj.set("approvebillid", examineCheckReport.getApproveBillId());
                    }
                    doj.set("dataset",examineCheckReport.getDatasetId());

                    doj.set("processtype", examineCheckReport.getProcessTypeEnum().getIndex());


                    // A row-level Annotation result overrides the examine-level result, so
                    // annotated rows carry Annotation status even when the examine failed.
                    if (ExamineRowCheckResultEnum.Annotation == examineCheckResultItem.getMainRow().getCheckResult()) {
                        doj.set("status", ExamineCheckResultEnum.Annotation.getIndex());
                    } else {
                        doj.set("status", examineCheckResultForExamine.getExamineCheckResultEnum().getIndex());
                    }
                    doj.set("leftvalue", examineCheckResultItem.getMainRow().getLeftValue());
                    doj.set("rightvalue", examineCheckResultItem.getMainRow().getRightValue());
                    doj.set("dataset", examineCheckReport.getDatasetId());
                    doj.set("difference", examineCheckResultItem.getMainRow().getDifference());
                    doj.set("showpanel", examineCheckResultItem.getShowPanel());
                    doj.set("symbol", examineCheckResultItem.getMainRow().getSymbol());

                    // The child row tree is flattened into this entry collection; top-level rows
                    // get parent id 0.
                    DynamicObjectCollection examineCheckDojs = doj.getDynamicObjectCollection("treeentryentity");
                    addChild(examineCheckDojs, examineCheckResultItem.getNewChildRows(), 0L,rowDimMemberInfo);

                    savez.add(doj);
                }
            }
        }
        // requiresNew runs the delete and save in their own transaction, so they commit or roll
        // back together whatever the caller's transaction does. Any Throwable marks rollback and
        // is rethrown as a KDBizException carrying only the message.
        try (TXHandle tx = TX.requiresNew("ExamineCheckReportServiceImpl.saveResult")) {
            try {
                // 生成新报告之前先把旧报告删除
                deleteCheckReport(examineReportUniques, examineCheckReportList.get(0).getProcessTypeEnum().getNumber());
                if (!savez.isEmpty()) {
                    savez.stream().map(x -> x.getString("id")).collect(Collectors.toList());
                    SaveServiceHelper.save(savez.toArray(new DynamicObject[]{}));
                }
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 获取行上的相同维度及对应成员值和相异维度及对应成员值
     *
     * @param sameMembers
     * @param diffDimensions
     * @param itrMemberList
     * @return
     */
    @NotNull
    public Map<String, String> getRowDimMemberInfo(Map<String, String> sameMembers, List<String> diffDimensions, List<String> itrMemberList, Set<String> memberKeyUsedDim, List<String> dimensionList) {
        // Dimensions found neither in sameMembers nor in diffDimensions are left out of the map.
        // sameMembers must not be null, because get is called on it for every dimension.
        Map<String, String> dimMemberInfo = new HashMap<>(16);
        for (String dimNumber : dimensionList) {
            // 相同维度直接加入维度和成员
            String memberNumber = sameMembers.get(dimNumber);
            if (StringUtils.isNotEmpty(memberNumber)) {
                dimMemberInfo.put(dimNumber, memberNumber);
                continue;
            }
            // 相异维度取迭代成员列表中对应位置的成员
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(diffDimensions)) {
                // Diff dimensions match iterated members by position. If the member list is null
                // or shorter than that position, the dimension is skipped, and if a dimension
                // repeats, the later position overwrites the earlier one.
                for (int j = 0; j < diffDimensions.size(); j++) {
                    if (dimNumber.equals(diffDimensions.get(j))) {
                        if (itrMemberList != null && itrMemberList.size() > j) {
                            dimMemberInfo.put(diffDimensions.get(j), itrMemberList.get(j));
                        }
                    }
                }
            }
        }
        // 只保留成员key用到的维度
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(memberKeyUsedDim)) {
            dimMemberInfo.keySet().removeIf(e -> !memberKeyUsedDim.contains(e));
        }
        return dimMemberInfo;
    }

    /**
     * Depth-first: each row is appended, then its children right after it. The freshly generated
     * global id of each entry becomes the pid of its children, which rebuilds the tree from flat
     * entries.
     */
    private void addChild(DynamicObjectCollection examineCheckDojs, List<ExamineCheckResultRowNew> examineCheckResultRowNews, Long parentEntryID, Map<String, String> rowDimMemberInfo) {
        if (CollectionUtils.isEmpty(examineCheckResultRowNews)) {
            return;
        }
        for (ExamineCheckResultRowNew examineCheckResultRowNew : examineCheckResultRowNews) {
            DynamicObject childDoj = examineCheckDojs.addNew();
            long id = DBServiceHelper.genGlobalLongId();
            childDoj.set("id", id);

            childDoj.set("name", examineCheckResultRowNew.getName());
            childDoj.set("examinetype", examineCheckResultRowNew.getExaminetype());
            childDoj.set("value", examineCheckResultRowNew.getValue());
            Map<String, String> dimMemberInfo = new HashMap<>(16);
            // A row without diff members stores an empty dimension map. Otherwise its own diff
            // members overlay the main row's dimensions. Recursion passes the main row's map, not
            // this merged one, so each level overlays only its own members.
            if (examineCheckResultRowNew.getDiffMembers() != null) {
                dimMemberInfo.putAll(rowDimMemberInfo);
                dimMemberInfo.putAll(examineCheckResultRowNew.getDiffMembers());
            }
            childDoj.set("memberkey", examineCheckResultRowNew.getMemberKey());
            childDoj.set("dimjson", JsonUtils.getJsonString(dimMemberInfo));

            childDoj.set("pid", parentEntryID);

            if (CollectionUtils.isNotEmpty(examineCheckResultRowNew.getChildRows())) {
                addChild(examineCheckDojs, examineCheckResultRowNew.getChildRows(), id,rowDimMemberInfo);
            }
        }
    }

    /**
     * 查询cell引用的勾稽关系及其勾稽结果
     */
    public List<ReportShowExamineVo> queryCellRefExamine(Long modelId, Long datasetId, Long reportProcessId, Map<String, String> cell, Map<String, Map<String, String>> varValues) {
        // 获取勾稽结果单据
        List<ExamineCheckReportV1> examineCheckReportV1List = queryCheckReportByReportProcessV1(reportProcessId);
        if (examineCheckReportV1List == null) {
            return null;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<ReportShowExamineVo> returnLists = Lists.newLinkedList();
        for (ExamineCheckReportV1 examineCheckReportV1 : examineCheckReportV1List) {
            ExamineDto examineDto = ExamineServiceImpl.getInstance().getExamineFromCache(modelId, examineCheckReportV1.getExamineId());
            // Records whose examine is no longer in the cache are skipped.
            if (examineDto == null) {
                continue;
            }
            ExamineBo examineBo = new ExamineBo(examineDto, modelCacheHelper.getBusModelByDataSet(datasetId), varValues);
            List<ExamineItem> examineItemList = examineBo.getExamineItemList();
            for (ExamineItem examineItem : examineItemList) {
                boolean relate = ExamineReportUtils.checkRelate(cell, examineItem, examineBo.getScopes());
                if (relate) {
                    ReportShowExamineVo reportShowExamineVo = new ReportShowExamineVo(examineDto, examineCheckReportV1.getExamineCheckResultEnum());
                    List<ExamineCheckReportDetail> examineCheckReportDetailList = examineCheckReportV1.getExamineCheckReportDetailList();
                    // 收集带成员key的明细
                    ReportShowExamineRow reportShowExamineRow = new ReportShowExamineRow();
                    // Every detail with a member key feeds one shared row, whether or not it
                    // covers the cell; the panel expressions below read this member map.
                    examineCheckReportDetailList.forEach(examineCheckReportDetail -> {
                        if (StringUtils.isNotEmpty(examineCheckReportDetail.getMemberKey())) {
                            ReportShowExamineMemberBo reportShowExamineMemberBo
                                = new ReportShowExamineMemberBo(examineCheckReportDetail.getName(), examineCheckReportDetail.getName(), examineCheckReportDetail.getMemberKey(), examineItem.getDatasetId());
                            reportShowExamineMemberBo.setValue(examineCheckReportDetail.getValue());
                            reportShowExamineMemberBo.setDimToMemMap(examineCheckReportDetail.getDimRange());
                            reportShowExamineRow.addReportShowExamineMemberBo(reportShowExamineMemberBo);
                        }
                    });
                    for (ExamineCheckReportDetail examineCheckReportDetail : examineCheckReportDetailList) {
                        Map<String, String> dimRange = examineCheckReportDetail.getDimRange();
                        reportShowExamineVo.setReportShowExamineRow(reportShowExamineRow);
                        // Only the first detail whose range covers the cell triggers the panel
                        // computation, which writes the expression panels into the shared row
                        // before the result is added.
                        if (checkRange(dimRange, cell)) {
                            // 计算后续前端展示的表达式值
                            PanelEnvironment environment = new PanelEnvironment();
                            // 设置当前规则编码
                            environment.setRuleKey(examineBo.getExamineDto().getNumber());

                            environment.setExamineMemberBoMap(reportShowExamineRow.getExamineMemberBoMap());
                            IExpress expr = examineBo.getExpr();
                            List<ExprPanel> exprPanelList = expr.toPanel(environment);

                            reportShowExamineRow.setExprPanelList(exprPanelList);

                            returnLists.add(reportShowExamineVo);
                            break;
                        }
                    }
                    // Leaves the item loop after the first related item even when no detail
                    // matched, so later items of the same examine are not tried.
                    break;
                }
            }
        }
        return returnLists;
    }

    /**
     * Every cell dimension must equal the detail's member, and extra dimensions in the range are
     * ignored. Example: cell {Account:A1, Entity:E1} against range {Account:A1} fails, because
     * Entity gives null. Cell values must not be null.
     */
    private boolean checkRange(Map<String, String> dimRange, Map<String, String> cell) {
        // dimRange为空时视为匹配
        if (dimRange != null) {
            for (Map.Entry<String, String> entry : cell.entrySet()) {
                String dimNumber = entry.getKey();
                String cellMemNumber = entry.getValue();
                String memNumber = dimRange.get(dimNumber);
                if (!cellMemNumber.equals(memNumber)) {
                    return false;
                }
            }
        }
        return true;
    }


    public List<ExamineCheckReportV1> queryCheckReportByReportProcessV1(Long reportProcessId) {
        // Wraps one process id in a list and delegates to the list query.
        return queryCheckReportByReportProcessListV1(Collections.singletonList(reportProcessId));
    }

    /**
     * Two steps: ids are first queried by process, then the full records are loaded through the
     * entity metadata so that ExamineCheckReportV1.of can read entries. When nothing matches, an
     * empty list is returned.
     */
    public List<ExamineCheckReportV1> queryCheckReportByReportProcessListV1(Collection<Long> reportProcessIds) {
        QFBuilder qfBuilder = QFBuilder.newQFilter();
        qfBuilder.add("reportprocess", "in", reportProcessIds);
        DynamicObjectCollection doj = QueryServiceHelper.query("eb_examine_result_report", "id", qfBuilder.toArray());
        if (doj == null || doj.size() == 0) {
            return Collections.emptyList();
        }
        // 加载id，获取全部字段
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(doj.stream().map(x -> x.getLong("id")).toArray(), EntityMetadataCache.getDataEntityType("eb_examine_result_report"));
        List<ExamineCheckReportV1> examineCheckReports = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject object : dynamicObjects) {
            examineCheckReports.add(ExamineCheckReportV1.of(object));
        }
        return examineCheckReports;
    }

    /**
     * Same two-step load as above, but it selects records directly by their own ids.
     */
    public List<ExamineCheckReportV1> queryCheckReportByListV1(Collection<Long> ids) {
        QFBuilder qfBuilder = QFBuilder.newQFilter();
        qfBuilder.add("id", "in", ids);
        DynamicObjectCollection doj = QueryServiceHelper.query("eb_examine_result_report", "id", qfBuilder.toArray());
        if (doj == null || doj.size() == 0) {
            return Collections.emptyList();
        }
        // 加载id，获取全部字段
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(doj.stream().map(x -> x.getLong("id")).toArray(), EntityMetadataCache.getDataEntityType("eb_examine_result_report"));
        List<ExamineCheckReportV1> examineCheckReports = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject object : dynamicObjects) {
            examineCheckReports.add(ExamineCheckReportV1.of(object));
        }
        return examineCheckReports;
    }


    /**
     * Filters on "applybill", so it finds the apply-type records, which saveCheckReportNew links
     * through that field instead of reportprocess.
     */
    public List<ExamineCheckReportV1> queryCheckReportByReportProcessListNew(Collection<Long> applybillIds) {
        QFBuilder qfBuilder = QFBuilder.newQFilter();
        qfBuilder.add("applybill", "in", applybillIds);
        DynamicObjectCollection doj = QueryServiceHelper.query("eb_examine_result_report", "id", qfBuilder.toArray());
        if (doj == null || doj.size() == 0) {
            return Collections.emptyList();
        }
        // 加载id，获取全部字段
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(doj.stream().map(x -> x.getLong("id")).toArray(), EntityMetadataCache.getDataEntityType("eb_examine_result_report"));
        List<ExamineCheckReportV1> examineCheckReports = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject object : dynamicObjects) {
            examineCheckReports.add(ExamineCheckReportV1.of(object));
        }
        return examineCheckReports;
    }

    /**
     * 根据流程实例id删除勾稽关系检查报告（适用于申报和流程）
     *
     * @param examineReportUniques
     */
    public void deleteCheckReport(List<ExamineReportUnique> examineReportUniques, String number) {
        List<Long> reportProcessIds = examineReportUniques.stream().filter(x -> x.getApproveBillId() == null).map(x -> x.getReportProcessId()).collect(Collectors.toList());
        List<ExamineReportUnique> hasApproveBill = examineReportUniques.stream().filter(x -> x.getApproveBillId() != null).collect(Collectors.toList());
        QFBuilder qfBuilder = QFBuilder.newQFilter();
        if (ProcessTypeEnum.APPLY.getNumber().equals(number)) {
            qfBuilder.add("applybill", "in", reportProcessIds);
        } else {
            QFilter qFilter = null;
            // Builds one OR chain of (reportprocess = p AND approveBillId = b) terms, one term per
            // key that has an approve bill.
            for (ExamineReportUnique examineReportUnique : hasApproveBill) {
                if (qFilter == null) {
                    qFilter = new QFilter("reportprocess", "=", examineReportUnique.getReportProcessId()).and("approveBillId", "=", examineReportUnique.getApproveBillId());
                } else {
                    qFilter.or(new QFilter("reportprocess", "=", examineReportUnique.getReportProcessId()).and("approveBillId", "=", examineReportUnique.getApproveBillId()));
                }
            }
            // With plain process ids present, the pair chain is ORed onto the "in" condition;
            // otherwise the chain alone forms the filter.
            if (!CollectionUtils.isEmpty(reportProcessIds)) {
                qfBuilder.add("reportprocess", "in", reportProcessIds);
                if(qFilter !=null) {
                    qfBuilder.or(qFilter);
                }
            } else {
                if(qFilter !=null) {
                    qfBuilder.add(qFilter);
                }
            }
        }
        DeleteServiceHelper.delete("eb_examine_result_report", qfBuilder.toArray());
    }

    /**
     * Returns the first loaded report, or null when none is found.
     */
    public ExamineCheckReport queryCheckReport(Long checkReportId) {
        List<ExamineCheckReport> examineCheckReports = queryCheckReport(Collections.singletonList(checkReportId));
        if (CollectionUtils.isNotEmpty(examineCheckReports)) {
            return examineCheckReports.get(0);
        }
        return null;
    }

    public List<ExamineCheckReport> queryCheckReport(List<Long> checkReportIds) {
        // Loads full header entities with the shared field list, and returns null rather than an
        // empty list when nothing matches, so callers must check for null.
        DynamicObject[] doj = BusinessDataServiceHelper.load("eb_examine_report", ExamineCheckReportServiceImpl.selectFields, new QFilter("id", "in", checkReportIds).toArray());
        if (doj == null || doj.length == 0) {
            return null;
        }
        List<ExamineCheckReport> examineCheckReports = new ArrayList<>(doj.length);
        for (DynamicObject object : doj) {
            examineCheckReports.add(ExamineCheckReport.of(object));
        }
        return examineCheckReports;
    }

    public List<ExamineCheckReport> queryCheckReportByModelId(Long modelId) {
        QFBuilder qfBuilder = QFBuilder.newQFilter();
        qfBuilder.add("model", "=", modelId);
        // A plain query returns flat rows rather than loaded entities; ExamineCheckReport.of
        // converts each row the same way it converts loaded objects.
        DynamicObjectCollection dojs = QueryServiceHelper.query("eb_examine_report", ExamineCheckReportServiceImpl.selectFields, qfBuilder.toArray());
        if(dojs.isEmpty()){
            return Collections.emptyList();
        }
        List<ExamineCheckReport> returnz = Lists.newArrayListWithExpectedSize(dojs.size());
        for (DynamicObject doj : dojs) {
            returnz.add(ExamineCheckReport.of(doj));
        }
        return returnz;

    }


    /**
     * The match is on model and process only, with no examine filter, so if several annotations
     * exist for the process one row of any examine is returned.
     */
    public DynamicObject getAnnotationInfo(Long modelId, Long reportProcessId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("reportprocess", "=", reportProcessId);
        return QueryServiceHelper.queryOne("eb_examine_annotatio_v1", "id,modifier.name,modifier.id,modifydate,remark,reportprocess", qFilter.toArray());
    }

    /**
     * Also filters on the examine, so the result belongs to one process and examine pair.
     */
    public DynamicObject getAnnotationInfoV1(Long modelId, Long reportProcessId, Long examineId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("reportprocess", "=", reportProcessId);
        qFilter.and("examine", "=", examineId);
        return QueryServiceHelper.queryOne("eb_examine_annotatio_v1", "id,modifier.name,modifier.id,modifydate,remark,reportprocess", qFilter.toArray());
    }

    /**
     * Maps each process id to an annotation id; when a process has several annotations, the row
     * read last overwrites the earlier ones.
     */
    public Map<Long, Long> getAnnotationInfos(Long modelId, Set<Long> reportProcessIds) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("reportprocess", "in", reportProcessIds);
        DynamicObjectCollection dojs = QueryServiceHelper.query("eb_examine_annotatio_v1", "id,reportprocess", qFilter.toArray());
        Map<Long, Long> maps = Maps.newHashMapWithExpectedSize(dojs.size());
        for (DynamicObject doj : dojs){
            long reportProcessId = doj.getLong("reportprocess");
            long annotationId = doj.getLong("id");
            maps.put(reportProcessId, annotationId);
        }
        return maps;
    }

    /**
     * Groups every annotation row under "<id>_<examineId>", where the id is billid for apply-type
     * processes and reportprocess otherwise. For example, bill 5001 with examine 7 gives "5001_7".
     * saveCheckReportNew looks up these same keys.
     */
    public Map<String, List<DynamicObject>> getAnnotationInfoMapV1(Long modelId, Set<Long> reportProcessIds, ProcessTypeEnum processTypeEnum) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        // Process types are compared by index here, while saveCheckReportNew compares them by
        // number.
        if (ProcessTypeEnum.APPLY.getIndex() == processTypeEnum.getIndex()) {
            qFilter.and("billid", "in", reportProcessIds);
        } else {
            qFilter.and("reportprocess", "in", reportProcessIds);
        }
        DynamicObjectCollection dojs = QueryServiceHelper.query("eb_examine_annotatio_v1", "id,reportprocess,examine,billid,dimrange", qFilter.toArray());
        Map<String, List<DynamicObject>> maps = Maps.newHashMapWithExpectedSize(dojs.size());
        for (DynamicObject doj : dojs) {
            if (ProcessTypeEnum.APPLY.getIndex() == processTypeEnum.getIndex()) {
                List<DynamicObject> dynamicObjectList = maps.get(doj.getLong("billid") + "_" + doj.getLong("examine"));
                if (dynamicObjectList == null) {
                    dynamicObjectList = new ArrayList<>(16);
                    dynamicObjectList.add(doj);
                    maps.put(doj.getLong("billid") + "_" + doj.getLong("examine"), dynamicObjectList);
                } else {
                    dynamicObjectList.add(doj);
                }
            } else {
                List<DynamicObject> dynamicObjectList = maps.get(doj.getLong("reportprocess") + "_" + doj.getLong("examine"));
                if (dynamicObjectList == null) {
                    dynamicObjectList = new ArrayList<>(16);
                    dynamicObjectList.add(doj);
                    maps.put(doj.getLong("reportprocess") + "_" + doj.getLong("examine"), dynamicObjectList);
                } else {
                    dynamicObjectList.add(doj);
                }
            }
        }
        return maps;
    }

    /**
     * Deletes annotations by id and returns the delete helper's count.
     */
    public int delAnnotationInfoV1(List<Long> ids) {
        QFilter qFilter = new QFilter("id", "in", ids);
        return DeleteServiceHelper.delete("eb_examine_annotatio_v1", qFilter.toArray());
    }

    /**
     * 根据勾稽关系编码获取勾稽关系的检查行为
     *
     * @param examineNumbers
     * @return
     */
    public Map<String, ExamineBehaviorEnum> getExamineBehavior(List<String> examineNumbers) {
        // Empty or null input returns an empty map without querying.
        if (CollectionUtils.isEmpty(examineNumbers)) {
            return new HashMap<>(0);
        }
        Map<String, ExamineBehaviorEnum> examineBehavior = new HashMap<>(16);
        DynamicObjectCollection examines = QueryServiceHelper.query("eb_examine", "number,checkinfluence", new QFilter("number", "in", examineNumbers).toArray());
        if (CollectionUtils.isNotEmpty(examines)) {
            for (DynamicObject examine : examines) {
                // Stored values with no matching behaviour are skipped, and numbers missing from
                // the table are simply absent from the result.
                ExamineBehaviorEnum checkinfluence = ExamineBehaviorEnum.getEnumsByValue(examine.getString("checkinfluence"));
                if (checkinfluence != null) {
                    examineBehavior.put(examine.getString("number"), checkinfluence);
                }
            }
        }
        return examineBehavior;
    }


    /**
     * The model condition drops selected ids that belong to other models; each row carries the
     * examine number, the process and the status.
     */
    public DynamicObjectCollection getProcessMapNew(Long modelId, List<Long> selectIds) {
        QFilter qFilter = new QFilter("id", "in", selectIds);
        qFilter.and("model", "=", modelId);
        return QueryServiceHelper.query("eb_examine_result_report", "id,examine.number,reportprocess,status", qFilter.toArray());
    }
}
