/*
 * Manages central approval bills (eb_centralappbill), which group report bills and collect bills
 * for workflow approval. It creates a main bill from a template → report bill → entity map, or
 * rebuilds or extends an existing one, then saves and submits it so the approval process starts.
 * It can also split a main bill into sub bills per central organization, driven by approval types
 * and dated central relation rows. Read helpers walk approval chains, which hold head bill numbers
 * plus a map from each bill to its downstream bills, to find related report, sum and approval
 * bills, and they build parameters for list, record and result pages. Revoke and cancel paths stop
 * workflow processes, roll back bill data and delete adjustment and approval records. The class
 * keeps no instance state, and most save-and-submit paths run in a TX transaction that is marked
 * for rollback and rethrown as KDBizException on failure.
 */
package kd.epm.eb.business.centralapproval;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.form.operate.flowchart.AbstractViewFlowchart;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.epm.eb.business.applybill.util.ApplyBillAttachmentHelper;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.bailorg.BailOrgService;
import kd.epm.eb.business.bailorg.pojo.BailOrgRelation;
import kd.epm.eb.business.rejectbill.RejectBillService;
import kd.epm.eb.business.utils.CodeRuleUtil;
import kd.epm.eb.business.utils.WorkFlowUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropTypeEnum;
import kd.epm.eb.common.applybill.AdjustShowTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.RevokeReportBillTipEnum;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillConfig;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.CentralAppChain;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.centralapproval.CentralScheme;
import kd.epm.eb.common.centralapproval.CustomSelectGroup;
import kd.epm.eb.common.centralapproval.CustomSelectItem;
import kd.epm.eb.common.centralapproval.CustomSelectItemSetting;
import kd.epm.eb.common.centralapproval.RecordSearchEntry;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

public class CentralAppBillService {
    /**
     * Returns a new instance on every call rather than a shared one. Because the only field is the
     * static logger, separate instances behave the same.
     */
    public static CentralAppBillService getInstance() {
        return new CentralAppBillService();
    }

    private static final Log log = LogFactory.getLog(CentralAppBillService.class);

    /**
     * Looks up non-cancelled approval bills whose entries reference billNo in the field chosen by
     * billType. If any match, the first one has all its entry rows rebuilt from entities and is
     * resubmitted; otherwise a new main bill is created and submitted. The entities map runs
     * template id → report bill number → entity ids. Both branches return null, so callers learn
     * of a failure only through the KDBizException thrown when save or submit fails.
     */
    public String centralAppBillCreateOrAdd(String billNo, String billType, Pair<Long, Pair<String, String>> reportPlan,
                                            Map<Long, Map<String, Set<Long>>> entities, Map<String, Long> pageDimInfos,
                                            Long centralOrg, Long reportEntity, Long modelId, Set<Long> tempIds) {
        List<ApproveBill> cenAppBillByRptOrColBill = getCenAppBillByRptOrColBill(billNo, billType);
        if (!cenAppBillByRptOrColBill.isEmpty()) {
            updateApproveBill(billNo, cenAppBillByRptOrColBill.get(0), entities, centralOrg);
        } else {
            // For a report bill the sum bill number is cleared before creation. New entries then
            // carry no sum bill number, and getBillName chooses the report title. For a collect
            // bill, billNo stays as the sum bill of every entry and the collect title is used.
            if (billType.equals(ApplyBillType.APPLY.getNumber())) {
                billNo = null;
            }
            createNewApproveBill(billNo, entities, pageDimInfos, centralOrg, modelId, reportPlan,
                    reportEntity, tempIds);
        }
        return null;
    }

    /**
     * Builds a main bill in storage status, numbered planNumber-<coding rule number>. It takes
     * year, version and data type from the page dimensions, the admin org from the report entity's
     * bail relation, and approval types from the templates. It then adds one entry per (template,
     * report bill, entity) and saves and submits in one transaction. reportPlan carries the plan
     * id in p1, the plan number in p2.p1 and the plan name in p2.p2.
     */
    private void createNewApproveBill(String billNo, Map<Long, Map<String, Set<Long>>> entities,
                                      Map<String, Long> pageDimInfos, Long centralOrg, Long modelId,
                                      Pair<Long, Pair<String, String>> reportPlan, Long reportEntity, Set<Long> tempIds) {
        // The id is generated before saving because submitApproveBill(Long) later submits by this
        // same id.
        Long id = GlobalIdUtil.genGlobalLongId();
        String curBillNo = getBillNo(reportPlan.p2.p1);
        String name = getBillName(reportPlan.p2.p2, billNo);
        ApproveBill approveBill = new ApproveBill(id, name, curBillNo);
        Long usrId = getUserId();
        Date date = TimeServiceHelper.now();
        approveBill.setModel(modelId);
        Long adminOrg = getAdminOrgByReportOrg(reportEntity, modelId);
        approveBill.setBailadminorg(adminOrg);
        Set<Long> approvetyeps = getApproveTypsBytemplateIds(tempIds);
        approveBill.setApprovetypes(approvetyeps);
        approveBill.setMainbill(true);
        QFilter qFilter = new QFilter("billno", "=", curBillNo);
        qFilter.and("model", "=", modelId);
        // A generated number that already exists in the model is rejected before anything is
        // written. Resubmitting draws a fresh coding-rule number.
        if (NumberCheckUtils.checkNumberExist("eb_centralappbill", new QFilter[]{qFilter}, null)) {
            throw new KDBizException(ResManager.loadResFormat("自动生成的审批单%1，编码已存在，请重新提交。",
                    "CentralAppBillService_21", "epm-eb-business", new Object[]{curBillNo}));
        }

        // The keys are the system dimension numbers; a dimension missing from pageDimInfos leaves
        // the field null.
        approveBill.setYear(pageDimInfos.get(SysDimensionEnum.Year.getNumber()));
        approveBill.setVersion(pageDimInfos.get(SysDimensionEnum.Version.getNumber()));
        approveBill.setDatatype(pageDimInfos.get(SysDimensionEnum.DataType.getNumber()));
        approveBill.setReportScheme(reportPlan.p1);
        approveBill.setReportEntity(reportEntity);

        approveBill.setBillStatus(AppBillStatusEnum.STORAGE);
        approveBill.setCreator(usrId);
        approveBill.setCreateDate(date);
        approveBill.setModifier(usrId);
        approveBill.setModifyDate(date);

        List<ApproveBillEntry> entries = new ArrayList<>(16);
        for (Map.Entry<Long, Map<String, Set<Long>>> info : entities.entrySet()) {
            Long template = info.getKey();
            Map<String, Set<Long>> value = info.getValue();
            // A template with no report bills gets the placeholder key "0" so that it still
            // produces an entry row. This writes into the caller's map.
            if (value.size() == 0) {
                value.put("0", new HashSet<>(16));
            }
            for (Map.Entry<String, Set<Long>> entity : value.entrySet()) {
                String reportBill = entity.getKey();
                Set<Long> entityIds = entity.getValue();
                // An empty entity set likewise gets entity 0, so each report bill yields at least
                // one row. Example: {T1: {}} becomes one row with template T1, report bill "0" and
                // entity 0.
                if (entityIds.size() == 0) {
                    entityIds.add(0L);
                }
                for (Long entityId : entityIds) {
                    ApproveBillEntry row = new ApproveBillEntry();
                    row.setReportBillNo(reportBill);
                    row.setSumBillNo(billNo);
                    row.setReportType("0");

                    row.setTemplate(template);
                    row.setEntity(entityId);
                    row.setCentralEntity(centralOrg);
                    row.setReporter(usrId);
                    row.setReportDate(date);

                    entries.add(row);
                }
            }
        }
        approveBill.setApproveBillEntries(entries);

        // 保存 提交 启动流程
        try (TXHandle tx = TX.required("autoCreateApproveBill")) {
            try {
                ApproveBillUtil.getInstance().save(Collections.singletonList(approveBill));
                log.info("CentralAppBillService.createNewApproveBill -----> " + approveBill.toString());
                submitApproveBill(id);
            } catch (Exception exception) {
                tx.markRollback();
                throw new KDBizException(exception.getMessage());
            }
        }
    }

    /**
     * 根据申报拆分方案查找对应当前审批类型配置的模板审批类型
     * @param templateIds 模板id
     */
    private Set<Long> getApproveTypsBytemplateIds(Set<Long> templateIds) {
        // Returns the ids of enabled approval types (status "1") that have an entry whose
        // applytemplate is one of templateIds and whose templatetype is "1". A type matching
        // several templates appears once because the result is a set. A null or empty query result
        // gives an empty set.
        Set<Long> result = new HashSet<>(16);
        QFilter filter = new QFilter("status", "=", "1");
        filter.and(new QFilter("entryentity.applytemplate", "in", templateIds));
        filter.and(new QFilter("entryentity.templatetype", "=", "1"));
        DynamicObjectCollection datas = QueryServiceHelper.query("eb_approvaltypeentity", "id", filter.toArray());
        if (datas != null && !datas.isEmpty()) {
            for (DynamicObject data : datas) {
                result.add(data.getLong("id"));
            }
        }
        return result;
    }

    /**
     * Reads the entity member's number from epm_entitymembertree by id, then asks BailOrgService
     * for that number's relation in the model and returns its default bail id. A member that is
     * not found, or a missing relation, gives 0, not null.
     */
    private Long getAdminOrgByReportOrg(Long org, Long modelId) {
        String number = "";
        DynamicObject epmEntitymembertree = BusinessDataServiceHelper.loadSingleFromCache(org, "epm_entitymembertree");
        if (epmEntitymembertree != null) {
            number = epmEntitymembertree.getString("number");
            BailOrgRelation bailOrgRelation = BailOrgService.getInstance().getBailOrgRelation(modelId, number);
            if (bailOrgRelation != null) {
                return bailOrgRelation.getDefaultBailId();
            }
        }
        return 0L;
    }

    /**
     * Runs the "submit" operation on eb_centralappbill by primary key with the variable
     * currbizappid set to "bgmd". A failed result throws, which the caller's transaction turns
     * into a rollback.
     */
    private void submitApproveBill(Long id) {
        OperateOption op = OperateOption.create();
        op.setVariableValue("currbizappid", "bgmd");
        OperationResult operationResult = OperationServiceHelper.executeOperate("submit", "eb_centralappbill"
                , new Object[]{id}, op);
        if (operationResult.isSuccess()) {
            log.info("CentralAppBillService.submitApproveBill: successful");
        } else {
            throw new KDBizException(ResManager.loadKDString("提交审批单失败。", "CentralAppBillService_6",
                    "epm-eb-business", new Object[0]));
        }
    }

    // 提交审批单据
    private void submitApproveBill(DynamicObject[] datas) {
        // Submits already-built bill objects in a single operation call, without the app id
        // variable that the id-based overload sets. On failure, all error and validation messages
        // are logged as JSON before throwing, so the log shows which bill was refused.
        OperateOption op = OperateOption.create();
        OperationResult operationResult = OperationServiceHelper.executeOperate("submit", "eb_centralappbill"
                , datas, op);
        if (operationResult.isSuccess()) {
            log.info("CentralAppBillService.submitApproveBill: successful");
        } else {
            log.info("CentralAppBillService.submitApproveBill: error" +
                    SerializationUtils.toJsonString(operationResult.getAllErrorOrValidateInfo()));
            throw new KDBizException(ResManager.loadKDString("提交审批单失败。", "CentralAppBillService_6",
                    "epm-eb-business", new Object[0]));
        }
    }

    /**
     * Reloads the stored bill by id and clears all of its entry rows, then rebuilds them from the
     * new map. The bill afterwards holds only what this call passes in, with nothing merged from
     * before. Modifier and modify date become the current user and time, and every new row gets
     * the same reporter and report date. The approveBill argument supplies only the id and the log
     * text.
     */
    private void updateApproveBill(String billNo, ApproveBill approveBill,
                                   Map<Long, Map<String, Set<Long>>> entries, Long centralOrg) {
        Long usrId = getUserId();
        Date date = TimeServiceHelper.now();
        DynamicObject updata = BusinessDataServiceHelper.loadSingle(approveBill.getId(), "eb_centralappbill");
        DynamicObjectCollection entrys = updata.getDynamicObjectCollection("centralapprptentity");
        // Clearing first makes entries that are absent from the new map disappear from the bill on
        // save.
        entrys.clear();
        updata.set("modifier", usrId);
        updata.set("modifydate", date);
        for (Map.Entry<Long, Map<String, Set<Long>>> info : entries.entrySet()) {
            Long template = info.getKey();
            Map<String, Set<Long>> value = info.getValue();
            // Same placeholder rule as in createNewApproveBill: a template without report bills
            // gets key "0", and an empty entity set gets entity 0 just below.
            if (value.size() == 0) {
                value.put("0", new HashSet<>(16));
            }
            for (Map.Entry<String, Set<Long>> entry : value.entrySet()) {
                String reportBill = entry.getKey();
                Set<Long> entitySet = entry.getValue();
                if (entitySet.size() == 0) {
                    entitySet.add(0L);
                }
                for (Long entityId : entitySet) {
                    DynamicObject row = entrys.addNew();
                    row.set("reportbillno", reportBill);
                    row.set("sumbillno", billNo);
                    row.set("reporttype", "0");

                    row.set("template", template);
                    row.set("entity", entityId);
                    row.set("centralentity", centralOrg);
                    row.set("reporter", usrId);
                    row.set("reportdate", date);
                }
            }
        }
        // 保存 提交 启动流程
        try (TXHandle tx = TX.required("autoAddApproveBill")) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{updata});
                // A failed resubmit throws, so the transaction rolls back the save.
                submitApproveBill(new DynamicObject[]{updata});
                log.info("CentralAppBillService.updateApproveBill -----> " + approveBill.toString());
            } catch (Exception exception) {
                tx.markRollback();
                throw new KDBizException(exception.getMessage());
            }
        }
    }

    /**
     * Appends entry rows to an existing bill identified by its id string, and refuses when
     * checkSame reports a clash. Unlike updateApproveBill it keeps the existing rows. The bill is
     * only saved here, not submitted.
     */
    public void addToApproveBill(String centralAppBillId, String billNo, Map<Long, Map<String, Set<Long>>> entries,
                                 Long centralOrg) {
        // checkSame also returns true when no entry rows are stored for the id, so such a call
        // stops here with the same message.
        if (checkSame(centralAppBillId, entries)) {
            throw new KDBizException(ResManager.loadKDString("审批单据扩充失败，审批单据中已存在该申报单据。",
                    "CentralAppBillService_1", "epm-eb-business", new Object[0]));
        }
        Long usrId = getUserId();
        Date date = TimeServiceHelper.now();
        ApproveBillUtil instance = ApproveBillUtil.getInstance();
        ApproveBill approveBill = instance.getApproveBill(new QFilter("id", "=", IDUtils.toLong(centralAppBillId)));
        approveBill.setModifier(usrId);
        approveBill.setModifyDate(date);
        List<ApproveBillEntry> approveBillEntries = approveBill.getApproveBillEntries();
        // The size before appending later shows whether anything was actually added.
        int preSize = approveBillEntries.size();
        for (Map.Entry<Long, Map<String, Set<Long>>> info : entries.entrySet()) {
            Long template = info.getKey();
            Map<String, Set<Long>> value = info.getValue();
            if (value.size() == 0) {
                value.put("0", new HashSet<>(16));
            }
            for (Map.Entry<String, Set<Long>> entry : value.entrySet()) {
                String reportBill = entry.getKey();
                Set<Long> entitySet = entry.getValue();
                // No placeholder entity is added here. With an empty entity set the loop runs zero
                // times, so a template that has only the "0" key contributes no rows.
                for (Long entityId : entitySet) {
                    ApproveBillEntry approveBillEntry = new ApproveBillEntry();
                    approveBillEntry.setReportBillNo(reportBill);
                    approveBillEntry.setSumBillNo(billNo);
                    approveBillEntry.setReportType("0");
                    approveBillEntry.setTemplate(template);
                    approveBillEntry.setEntity(entityId);
                    approveBillEntry.setCentralEntity(centralOrg);
                    approveBillEntry.setReporter(usrId);
                    approveBillEntry.setReportDate(date);
                    approveBillEntries.add(approveBillEntry);
                }
            }
        }

        approveBill.setApproveBillEntries(approveBillEntries);

        // 保存
        try (TXHandle tx = TX.required("autoAddApproveBill")){
            try {
                // When rows were added, the bill is saved. When none were, the call passes only if
                // adjustment records already exist under this bill number; otherwise it throws the
                // empty-bill message. Example: {T1: {}} adds no rows and succeeds only when
                // eb_centralappadjrecord has a row with this approvebillno.
                if (approveBillEntries.size() != preSize) {
                    instance.save(Collections.singletonList(approveBill));
                } else {
                    if (!QueryServiceHelper.exists("eb_centralappadjrecord",
                            new QFilter[]{new QFilter("approvebillno", "=", approveBill.getBillNo())})) {
                        throw new KDBizException(ResManager.loadKDString("不能扩充空的单据。", "CentralAppBillService_17",
                                "epm-eb-business", new Object[0]));
                    }
                }
                log.info("CentralAppBillService.addToApproveBill -----> " + approveBill.toString());
            } catch (Exception exception) {
                tx.markRollback();
                throw new KDBizException(exception.getMessage());
            }
        }
    }

    /**
     * Collects every report bill number key in the map and reads the bill's entry table directly
     * by SQL on the epm route. It returns true at the first stored report bill number, other than
     * placeholder "0", that also appears in the map, and false if none clash. Example: stored "R1"
     * and "0" with map keys {"R2","R1"} give true at "R1".
     */
    private Boolean checkSame(String centralAppBillId, Map<Long, Map<String, Set<Long>>> map) {
        Set<String> billNo = new HashSet<>(16);
        map.values().forEach(e -> billNo.addAll(e.keySet()));
        log.info("CentralAppBillService.checkSame -----> " + billNo.toString());
        String sql = "select fseq, freportbillno from t_eb_centralappbillentry where fid = ?";
        // The DataSet is opened in try-with-resources, so it is closed on every return path,
        // including the early returns inside.
        try (DataSet dataSet = DB.queryDataSet("queryApproveBillInfo", DBRoute.of("epm"), sql,
                new Object[]{IDUtils.toLong(centralAppBillId)})) {
            // An empty result set counts as a clash.
            if (dataSet == null || dataSet.isEmpty()) {
                return true;
            }
            Row row = null;

            while (dataSet.hasNext()) {
                row = dataSet.next();
                String reportBillNo = row.getString("freportbillno");
                if ("0".equals(reportBillNo)) {
                    continue;
                }
                if (billNo.contains(reportBillNo)) {
                    return true;
                }
            }
        }
        return false;
    }

    /* 获取单据编号 */
    private String getBillNo(String planNumber) {
        // Joins the plan number and the next eb_centralappbill coding-rule number, computed
        // against a fresh empty bill object. Example: plan "P01" and rule number "0005" give
        // "P01-0005".
        return planNumber + "-" + CodeRuleUtil.getCodeRuleNumber("eb_centralappbill",
                BusinessDataServiceHelper.newDynamicObject("eb_centralappbill"));
    }

    /* 获取单据名称 */
    private String getBillName(String planName, String billNo) {
        // A non-empty sum bill number selects the collect-approval title, otherwise the
        // report-approval title. The result is planName + "-" + title.
        String billName = ResManager.loadKDString("申报审批单", "CentralAppBillService_10", "epm-eb-business", new Object[0]);
        if (StringUtils.isNotEmpty(billNo)) {
            billName = ResManager.loadKDString("汇总审批单", "CentralAppBillService_11", "epm-eb-business", new Object[0]);
        }
        return planName + "-" + billName;
    }


    /* 获取审批方案与审批范围（只获取 IDs） */
    public Map<String, Map<String, Collection<Long>>> getPlanInfoByNum(List<ApprovePlan> plans) {
        // Maps each plan number to two collections: "preTemplate" holds the plan's templates, and
        // "centralOrg" holds every entity of its central schemes from getAppOrgArea. A later plan
        // with the same number overwrites the earlier one.
        Map<String, Map<String, Collection<Long>>> planInfos = new HashMap<>(16);
        for (ApprovePlan plan : plans) {
            Map<String, Collection<Long>> planDetail = new HashMap<>(16);
            planDetail.put("preTemplate", plan.getTemplates());
            planDetail.put("centralOrg", getAppOrgArea(plan));
            planInfos.put(plan.getNumber(), planDetail);
        }
        return planInfos;
    }

    /* 获取已有审批单据内审批中方案(待处理方案) */
    public Map<String, Set<String>> getPlansInApproveBill(List<ApproveBill> centralAppBills) {
        // Returns bill id (as text) → pending central plans. It also removes from the passed list
        // every bill whose pending set is empty, so the caller's list afterwards holds only bills
        // with work left. A null or empty list returns an empty map and leaves the list as it is.
        Map<String, Set<String>> planInfo = new HashMap<>(16);
        List<ApproveBill> removeBills = new ArrayList<>(16);
        if (centralAppBills == null || centralAppBills.size() == 0) {
            return planInfo;
        }
        for (ApproveBill entry : centralAppBills) {
            Set<String> centralWaitPlan = entry.getCentralWaitPlan();
            if (centralWaitPlan.size() == 0) {
                removeBills.add(entry);
                continue;
            }
            planInfo.put(String.valueOf(entry.getId()), centralWaitPlan);
        }
        centralAppBills.removeAll(removeBills);
        return planInfo;
    }

    public List<ApproveBill> getAllApproveBills(Long modelId, Map<String, Long> pageDimInfos) {
        // Only submitted bills of the model whose version, data type and year ids equal the page
        // dimension values are returned. These are the same keys used when a bill is created.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("billstatus", "=", AppBillStatusEnum.SUBMITTED.getNumber());
        qFilter.and("version.id", "=", pageDimInfos.get(SysDimensionEnum.Version.getNumber()));
        qFilter.and("datatype.id", "=", pageDimInfos.get(SysDimensionEnum.DataType.getNumber()));
        qFilter.and("year.id", "=", pageDimInfos.get(SysDimensionEnum.Year.getNumber()));
        return ApproveBillUtil.getInstance().getApproveBills(qFilter);
    }

    /**
     * Builds display info for a bill object read through its "billno" field: the entities under
     * entityId, report bill numbers from matching approval bills, the approval chain, the
     * templates, and the set of already-referenced bill numbers. With isNeedChain the chain is
     * rebuilt from approval entries and stored audit paths; otherwise it is read from the bill
     * object. Unlike getCenAppInfosByEntity, it applies no report-date cutoff.
     */
    public CentralAppShowInfo getCenAppInfosByEntity2(DynamicObject billObj, Long entityId, List<Long> templates,
                                                      Long modelId, Long bizModel, Boolean isApprovePassed, Set<Long> appBillIds,
                                                      Long schemeId, boolean isNeedChain) {
        CentralAppShowInfo showInfo = new CentralAppShowInfo();
        String billNumber = billObj.getString("billno");
        Set<String> reportBills = new HashSet<>(16);
        Set<Long> juniorEntity = new HashSet<>(16);
        // reportBills and juniorEntity are filled in place by the callee and then handed to
        // showInfo.
        Map<String, Set<String>> centralAppBills = getCentralAppBillInfoByEntity(entityId, templates, reportBills,
                juniorEntity, bizModel, modelId, isApprovePassed, appBillIds, schemeId);
        log.info("CollectBill.getBillNosFromApproveBill: " + centralAppBills.keySet().toString());
        CentralAppChain chain = null;
        if(isNeedChain){
            chain = getCentralAppChainByBills(centralAppBills, modelId);
        }else{
            chain =  BgApplyBillUtils.getInstance().getChainFromCollectBill(billObj);
        }
        showInfo.setEntitySet(juniorEntity);
        showInfo.setReportBillNos(reportBills);
        showInfo.setCentralAppChain(chain);
        //已被引用的单据编号集合，包括主动申报的单据
        Set<String> refedBillNums;
        // An empty bill number skips the referenced-bill lookup and gives an empty set.
        if (StringUtils.isNotEmpty(billNumber)) {
            refedBillNums = getRefedBillNums(billNumber, modelId);
        } else {
            refedBillNums = new HashSet<>(16);
        }
        showInfo.setTemplates(new HashSet<>(templates));
        showInfo.setRefedBillNos(refedBillNums);
        return showInfo;
    }

    /**
     * Same as getCenAppInfosByEntity2, but it reads the number from "billnumber" and passes the
     * bill's modifydate. Only report bills whose entries were reported before that date are
     * counted. An entry reported later is left out of reportBillNos, yet its sum bill still joins
     * the chain.
     */
    public CentralAppShowInfo getCenAppInfosByEntity(DynamicObject billObj, Long entityId, List<Long> templates,
                                                      Long modelId, Long bizModel, Boolean isApprovePassed, Set<Long> appBillIds,
                                                      Long schemeId, boolean isNeedChain) {
        CentralAppShowInfo showInfo = new CentralAppShowInfo();
        String billNumber = billObj.getString("billnumber");
        Date modifyDate = billObj.getDate("modifydate");
        Set<String> reportBills = new HashSet<>(16);
        Set<Long> juniorEntity = new HashSet<>(16);
        Map<String, Set<String>> centralAppBills = getCentralAppBillInfoByEntity(entityId, templates, reportBills,
                juniorEntity, bizModel, modelId, isApprovePassed, appBillIds, schemeId,modifyDate);
        log.info("CollectBill.getBillNosFromApproveBill: " + centralAppBills.keySet().toString());
        CentralAppChain chain = null;
        if(isNeedChain){
            chain = getCentralAppChainByBills(centralAppBills, modelId);
        }else{
            chain =  BgApplyBillUtils.getInstance().getChainFromCollectBill(billObj);
        }
        showInfo.setEntitySet(juniorEntity);
        showInfo.setReportBillNos(reportBills);
        showInfo.setCentralAppChain(chain);
        //已被引用的单据编号集合，包括主动申报的单据
        Set<String> refedBillNums;
        if (StringUtils.isNotEmpty(billNumber)) {
            refedBillNums = getRefedBillNums(billNumber, modelId);
        } else {
            refedBillNums = new HashSet<>(16);
        }
        showInfo.setTemplates(new HashSet<>(templates));
        showInfo.setRefedBillNos(refedBillNums);
        return showInfo;
    }

    // 获取审批链（部分）和申报单编号
    private Map<String, Set<String>> getCentralAppBillInfoByEntity(Long entityId, List<Long> templates,
                                                                   Set<String> reportBills, Set<Long> juniorEntity,
                                                                   Long bizModel, Long modelId, Boolean isApprovePassed,
                                                                   Set<Long> appBillIds, Long schemeId) {
        // Returns approval bill number → set of non-empty sum bill numbers from its entries, over
        // the bills found by getApproveBillsByChildEntity. Along the way it adds every entity
        // under entityId, detail members included, to juniorEntity. It also adds every entry's
        // report bill number except "0" to reportBills; passing null for either set skips that
        // collection.
        Map<String, Set<String>> centralAppBills = new HashMap<>(16);
        // 申报的单据，和最上游汇总的审批单所包含的申报单据（含本身）
        if (juniorEntity != null) {
            juniorEntity.addAll(getEntities(entityId, bizModel, modelId, RangeEnum.ALL_DETAIL_INCLUDE.getIndex()));
        }
        List<ApproveBill> billInfos = getApproveBillsByChildEntity(entityId, templates, bizModel, modelId, isApprovePassed,
                appBillIds, schemeId);
        if (billInfos.size() == 0) {
            return centralAppBills;
        }
        for (ApproveBill billInfo : billInfos) {
            String appBillNo = billInfo.getBillNo();
            // The two queries in getApproveBillsByChildEntity can return the same bill twice, and
            // only its first occurrence is used.
            if (centralAppBills.containsKey(appBillNo)) {
                continue;
            }
            Set<String> sumBillNo = new HashSet<>(16);
            List<ApproveBillEntry> approveBillEntries = billInfo.getApproveBillEntries();
            // Bills without entries are skipped, so they never appear as keys and never become
            // chain heads.
            if (approveBillEntries == null || approveBillEntries.size() == 0) {
                continue;
            }
            for (ApproveBillEntry cenAppReport : approveBillEntries) {
                if (reportBills != null) { // 为空，则不查找
                    String reportBillNo = cenAppReport.getReportBillNo();
                    if (!"0".equals(reportBillNo)) {
                        reportBills.add(reportBillNo);
                    }
                }
                String sumBill = cenAppReport.getSumBillNo();
                if (StringUtils.isNotEmpty(sumBill)) {
                    sumBillNo.add(sumBill);
                }
                // This put runs once per entry but always with the same set object, so the map
                // ends with one key per bill.
                centralAppBills.put(appBillNo, sumBillNo);
            }
        }
        return centralAppBills;
    }

    // 获取审批链（部分）和申报单编号
    private Map<String, Set<String>> getCentralAppBillInfoByEntity(Long entityId, List<Long> templates,
                                                                   Set<String> reportBills, Set<Long> juniorEntity,
                                                                   Long bizModel, Long modelId, Boolean isApprovePassed,
                                                                   Set<Long> appBillIds, Long schemeId,Date modifyDate) {
        // Variant with a cutoff: a report bill number is collected only when its entry's report
        // date compares below modifyDate. A missing report date counts as later and a missing
        // modifyDate as earlier. Both missing gives 0, which also excludes the row. Example: a
        // report date one day before modifyDate gives -1, and the number is kept.
        Map<String, Set<String>> centralAppBills = new HashMap<>(16);
        // 申报的单据，和最上游汇总的审批单所包含的申报单据（含本身）
        if (juniorEntity != null) {
            juniorEntity.addAll(getEntities(entityId, bizModel, modelId, RangeEnum.ALL_DETAIL_INCLUDE.getIndex()));
        }
        List<ApproveBill> billInfos = getApproveBillsByChildEntity(entityId, templates, bizModel, modelId, isApprovePassed,
                appBillIds, schemeId);
        if (billInfos.size() == 0) {
            return centralAppBills;
        }
        for (ApproveBill billInfo : billInfos) {
            String appBillNo = billInfo.getBillNo();
            if (centralAppBills.containsKey(appBillNo)) {
                continue;
            }
            Set<String> sumBillNo = new HashSet<>(16);
            List<ApproveBillEntry> approveBillEntries = billInfo.getApproveBillEntries();
            if (approveBillEntries == null || approveBillEntries.size() == 0) {
                continue;
            }
            for (ApproveBillEntry cenAppReport : approveBillEntries) {
                if (reportBills != null) { // 为空，则不查找
                    String reportBillNo = cenAppReport.getReportBillNo();
                    Date reportDate = cenAppReport.getReportDate();
                    int result;
                    if(reportDate == null && modifyDate == null){
                        result = 0;
                    }else if(reportDate == null){
                        result = 1;
                    }else if(modifyDate == null){
                        result = -1;
                    }else{
                        result = reportDate.compareTo(modifyDate);
                    }
                    // Sum bills are collected below regardless of the date result, so the chain is
                    // unaffected by the cutoff.
                    if (!"0".equals(reportBillNo) && result < 0) {
                        reportBills.add(reportBillNo);
                    }
                }
                String sumBill = cenAppReport.getSumBillNo();
                if (StringUtils.isNotEmpty(sumBill)) {
                    sumBillNo.add(sumBill);
                }
                centralAppBills.put(appBillNo, sumBillNo);
            }
        }
        return centralAppBills;
    }

    // 获取下级单据编号
    private Set<String> getCentralAppBillsByChildEntity(Long entityId, Long bizModel, Long modelId, Long schemeId) {
        // Returns the numbers of eb_bgapplybill records in status "A", of collect or report type,
        // optionally limited to one apply scheme, that sit under entityId. A record qualifies
        // either through a collect org among the non-detail members (entityId included), or as a
        // detail member's own bill with collect org 0. The two cached queries are merged into one
        // set.
        Set<String> reportBillNos = new HashSet<>(16);   // 下级单据号
        Set<Long> noLeafEntities = getEntities(entityId, bizModel, modelId, RangeEnum.ALL_NOTDETAIL.getIndex());
        Set<Long> leafEntities = getEntities(entityId, bizModel, modelId, RangeEnum.ALL_DETAIL_INCLUDE.getIndex());
        // 增加本身
        noLeafEntities.add(entityId);

        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("billstatus", "=", "A");
        List<String> billTypes = new ArrayList<>(16);
        billTypes.add(ApplyBillType.COLLECY.getNumber());
        billTypes.add(ApplyBillType.APPLY.getNumber());
        qFilter.and("billtype", "in", billTypes);
        // A null or zero scheme id means no scheme filter.
        if (schemeId != null && schemeId != 0) {
            qFilter.and("applyscheme.id", "=", schemeId);
        }
        // 下级的且不是明细
        QFilter qFilter1 = new QFilter("collectorg", "in", noLeafEntities);
        // 明细
        QFilter qFilter2 = new QFilter("org", "in", leafEntities);
        qFilter2.and(new QFilter("collectorg", "=", 0));
        Map<Object, DynamicObject> reportBillMap = BusinessDataServiceHelper.loadFromCache("eb_bgapplybill",
                "billnumber,billstatus", qFilter1.and(qFilter).toArray());
        Map<Object, DynamicObject> reportBillMap2 = BusinessDataServiceHelper.loadFromCache("eb_bgapplybill",
                "billnumber,billstatus", qFilter2.and(qFilter).toArray());
        log.info("reportBillNos.filterQFilter1: " + qFilter1.toString());
        log.info("reportBillNos.filterQFilter2: " + qFilter2.toString());
        Collection<DynamicObject> values = reportBillMap.values();
        Collection<DynamicObject> values1 = reportBillMap2.values();
        for (DynamicObject value : values) {
            reportBillNos.add(value.getString("billnumber"));
        }
        for (DynamicObject value : values1) {
            reportBillNos.add(value.getString("billnumber"));
        }
        log.info("reportBillNos: " + StringUtils.join(reportBillNos, ","));
        return reportBillNos;
    }

    /**
     * Finds approval bills in the model with an entry for one of the templates that are not
     * cancelled ("F"). Optional filters keep only passed ("D") bills, the given ids, or one report
     * scheme. One query matches entries whose central entity is a non-detail member under entityId
     * or entityId itself; the other matches detail entities with central entity 0. Results are
     * concatenated without removing duplicates.
     */
    private List<ApproveBill> getApproveBillsByChildEntity(Long entityId, List<Long> templates, Long bizModel,
                                                           Long modelId, boolean isApprovePassed, Set<Long> appBillIds, Long schemeId) {
        List<ApproveBill> bills = new ArrayList<>(16);
        Set<Long> noLeafEntities = getEntities(entityId, bizModel, modelId, RangeEnum.ALL_NOTDETAIL.getIndex());
        Set<Long> leafEntities = getEntities(entityId, bizModel, modelId, RangeEnum.ALL_DETAIL_INCLUDE.getIndex());
        // 增加本身
        noLeafEntities.add(entityId);
        ApproveBillUtil instance = ApproveBillUtil.getInstance();
        QFilter qFilter = new QFilter("centralapprptentity.template", "in", templates);
        qFilter.and("model", "=", modelId);
        qFilter.and("billstatus", "!=", "F");
        // isApprovePassed is a primitive boolean here, so callers passing a Boolean must not pass
        // null, or unboxing throws.
        if(isApprovePassed){
            qFilter.and("billstatus", "=", "D");
        }
        // A null or empty appBillIds set means no id filter.
        if(appBillIds != null && appBillIds.size()>0){
            qFilter.and("id", "in", appBillIds);
        }
        if (schemeId != null && schemeId != 0) {
            qFilter.and("reportscheme", "=", schemeId);
        }
        // 下级的且不是明细
        QFilter qFilter1 = new QFilter("centralapprptentity.centralentity", "in", noLeafEntities);
        // 明细
        QFilter qFilter2 = new QFilter("centralapprptentity.entity", "in", leafEntities);
        qFilter2.and(new QFilter("centralapprptentity.centralentity", "=", 0));
        List<ApproveBill> reportApproveBills = instance.getApproveBills(qFilter1.and(qFilter));
        bills.addAll(reportApproveBills);
        log.info("CollectBill.filterQFilter1: " + qFilter1.toString());
        List<ApproveBill> approveBills = instance.getApproveBills(qFilter2.and(qFilter));
        bills.addAll(approveBills);
        log.info("CollectBill.filterQFilter2: " + qFilter2.toString());
        return bills;
    }

    /* 下级实体成员 */
    public Set<Long> getEntities(Long entity, Long bizModel, Long model, int range) {
        // Finds the entity member by id in the business model's dimension view, then fetches
        // members by its number over the given range and returns their ids. It uses the business
        // model's entity view when bizModel is non-zero, and view 0 otherwise. A member that is
        // not found, a null view or an empty member list gives an empty set.
        Set<Long> entities = new HashSet<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model);
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(bizModel);
        String dimNumber = SysDimensionEnum.Entity.getNumber();
        Member member = modelCacheHelper.getMember(dimNumber, dimViewMap.get(dimNumber), entity);
        if (member == null) {
            return entities;
        }
        List<Member> members = new ArrayList<>(16);
        if (bizModel != 0) {
            Long viewId = BusinessModelServiceHelper.getInstance().getViewId(bizModel, dimNumber, model, true);
            if (viewId == null) {
                return entities;
            }
            members.addAll(modelCacheHelper.getMember(dimNumber, viewId, member.getNumber(), range));
        } else {
            members.addAll(modelCacheHelper.getMember(dimNumber, 0L, member.getNumber(), range));
        }
        if (members.size() == 0) {
            return entities;
        }
        return members.stream().map(BaseCache::getId).collect(Collectors.toSet());
    }

    /**
     * Builds a chain whose heads are all approval bill numbers in the map and whose relations link
     * each approval bill to its sum bills. Each sum bill that has a stored audit path then adds
     * its own relations, plus a link from the sum bill to that path's heads, which hangs the
     * earlier chain beneath it. Example: {A1: {S1}} with S1's stored heads {A0} gives heads {A1}
     * and relations A1→{S1} and S1→{A0}.
     */
    private CentralAppChain getCentralAppChainByBills(Map<String, Set<String>> centralAppBills, Long modelId) {
        CentralAppChain chain = new CentralAppChain();
        Set<String> elements = new HashSet<>(16);
        Set<String> sumBills = new HashSet<>(16);
        Map<String, Set<String>> elementRelation = new HashMap<>(16);

        for (Map.Entry<String, Set<String>> centralAppBill : centralAppBills.entrySet()) {
            Set<String> sumBills_tmp = centralAppBill.getValue();
            elements.add(centralAppBill.getKey());
            // Approval bills without sum bills stay heads but get no relation entry.
            if (sumBills_tmp == null || sumBills_tmp.size() == 0) {
                continue;
            }
            elementRelation.put(centralAppBill.getKey(), sumBills_tmp);
            sumBills.addAll(sumBills_tmp);
        }
        Map<String, CentralAppChain> sumBillChains = getCentralAppChainInSumBills(sumBills, modelId);
        if (sumBillChains == null || sumBillChains.size() == 0) {
            chain.setHeadElements(elements);
            chain.setElementRelation(elementRelation);
            return chain;
        }
        // putAll runs before the sum bill's own key is set, so a stored relation under the same
        // sum bill number is replaced by the link to the stored heads.
        sumBillChains.forEach((key, value) -> {
            elementRelation.putAll(value.getElementRelation());
            elementRelation.put(key, value.getHeadElements());
        });
        chain.setHeadElements(elements);
        chain.setElementRelation(elementRelation);
        return chain;
    }

    /**
     * Loads report and collect bills by number within the model and deserializes each non-empty
     * auditpath JSON into a chain keyed by bill number. It returns null when no bill is found, but
     * an empty map when bills exist without audit paths, so callers check for both.
     */
    private Map<String, CentralAppChain> getCentralAppChainInSumBills(Set<String> sumBills, Long modelId) {
        Map<String, CentralAppChain> chains = new HashMap<>(16);
        Map<Object, DynamicObject> query = BusinessDataServiceHelper.loadFromCache("eb_bgapplybill",
                    "billnumber, auditpath", new QFilter[]{new QFilter("billnumber", "in", sumBills),
                            new QFilter("model", "=", modelId)});
        if (query == null || query.size() == 0) {
            return null;
        }
        for (DynamicObject info : query.values()) {
            String auditPath = info.getString("auditpath");
            if (StringUtils.isEmpty(auditPath)) {
                continue;
            }
            CentralAppChain chain = SerializationUtils.fromJsonString(auditPath, CentralAppChain.class);
            chains.put(info.getString("billnumber"), chain);
        }
        return chains;
    }

    // 根据审批单据内包含的申报单信息获取审批链
    public CentralAppChain getCentralAppChainByBills(Set<String> centralAppBills, Long modelId) {
        // Loads the approval bills with these numbers and maps each bill number to its entries'
        // sum bill numbers, then delegates to the map overload. Every sum bill value is added as
        // it is, including empty ones, and a bill whose entries all lack a sum bill still becomes
        // a head. If no bill is found, the result is null.
        Map<String, Set<String>> billMap = new HashMap<>(16);

        QFilter qFilter = new QFilter("billno", "in", centralAppBills);
        qFilter.and(new QFilter("model", "=", modelId));
        List<ApproveBill> approveBill = ApproveBillUtil.getInstance().getApproveBills(qFilter);
        if (approveBill == null || approveBill.size() == 0) {
            return null;
        }
        approveBill.forEach(e -> {
            String billNo = e.getBillNo();
            Set<String> sumBills = billMap.computeIfAbsent(billNo, k -> new HashSet<>(16));
            e.getApproveBillEntries().forEach(h -> sumBills.add(h.getSumBillNo()));
        });
        return getCentralAppChainByBills(billMap, modelId);
    }

    /** 根据申报单据编号找到所有已被申报的申报单编号 */
    public Set<String> getRefedBillNums(String billNumber, Long modelId) {
        // Collects bill numbers linked to billNumber. These are billNumber itself, every collect
        // bill whose audit path chain contains it, every approval bill in the model with an entry
        // whose sum bill is one of those, and the audited sub bills of the main approval bills
        // among them. If the model has no collect bills at all, the result is empty and does not
        // even contain billNumber.
        Set<String> result = new HashSet<>(16);
        QFilter qModel = new QFilter("model", "=", modelId);
        QFilter qBillType = new QFilter("billtype", "=", ApplyBillType.COLLECY.getNumber());
        Map<Object, DynamicObject> collectBillObjs = BusinessDataServiceHelper.loadFromCache("eb_bgapplybill", "id,billnumber,auditpath", new QFilter[]{qModel, qBillType});
        if(collectBillObjs.isEmpty()){
            return result;
        }
        // billNumber is added before the scan, so approval bills that list it directly as a sum
        // bill are found in the second pass.
        result.add(billNumber);
        for (DynamicObject collectBill : collectBillObjs.values()) {
            String auditPath = collectBill.getString("auditpath");
            String billNum = collectBill.getString("billnumber");
            if (StringUtils.isEmpty(auditPath)) {
                continue;
            }
            CentralAppChain chain = SerializationUtils.fromJsonString(auditPath, CentralAppChain.class);
            // The chain is flattened to its heads plus every element reachable through its
            // relations, so a match anywhere in a stored path counts.
            Set<String> pathBillNums = CentralAppBillService.getInstance().getCentralAppChainsBillSet(chain);
            if(pathBillNums.contains(billNumber)){
                result.add(billNum);
            }
        }
        if(!result.isEmpty()){
            Set<Long> mainBillIds = new HashSet<>(16);
            // Loads every approval bill of the model with its entries' sum bill numbers, so this
            // pass grows with the model's bill count.
            Map<Object, DynamicObject> auditBillObjs = BusinessDataServiceHelper.loadFromCache("eb_centralappbill", "id,billno,centralapprptentity.sumbillno,ismainbill", new QFilter[]{qModel});
            for (DynamicObject auditBill : auditBillObjs.values()) {
                DynamicObjectCollection refBillObjs = auditBill.getDynamicObjectCollection("centralapprptentity");
                for (DynamicObject refBill : refBillObjs) {
                    String billNum = refBill.getString("sumbillno");
                    if (result.contains(billNum)) {
                        result.add(auditBill.getString("billno"));
                        // Only main bills are remembered, because their sub bills are found next
                        // through parentid.
                        if((boolean) auditBill.get("ismainbill")){
                            mainBillIds.add(auditBill.getLong("id"));
                        }
                        // break stops at the first matching entry, so each approval bill is added
                        // at most once.
                        break;
                    }
                }
            }
            //收集已审核的下级单据
            List<ApproveBill> subApproveBillList = ApproveBillUtil.getInstance().getApproveBills(new QFilter("parentid", "in", mainBillIds));
            // Sub bills count only when audited; sub bills in any other status are left out.
            subApproveBillList.forEach(subApproveBill->{
                if(AppBillStatusEnum.AUDITED == subApproveBill.getBillStatus()){
                    result.add(subApproveBill.getBillNo());
                }
            });
        }
        return result;
    }

    /**
     * Prefers the audit path stored on a report or collect bill with this number. If none is
     * stored, the number is treated as an approval bill number and the chain is built from that
     * bill's entries. The result is null when neither source knows the number.
     */
    public CentralAppChain getCentralAppChainByBills(String bill, Long modelId) {
        Map<String, CentralAppChain> sumInfo = getCentralAppChainInSumBills(new HashSet<>(Collections.singletonList(bill)), modelId);
        if (sumInfo == null || sumInfo.size() == 0) {
            return getCentralAppChainByBills(new HashSet(Collections.singleton(bill)), modelId);
        }
        return sumInfo.get(bill);
    }

    /**
     * Expands the chain into every path from a head to an element with no successors, one list per
     * path. Example: heads {A} with relations A→{B,C} and B→{D} give [A,B,D] and [A,C]. No heads
     * gives an empty list.
     */
    public List<List<String>> getCentralAppChains(CentralAppChain chain) {
        List<List<String>> chains = new ArrayList<>(16);
        Set<String> heads = chain.getHeadElements();
        Map<String, Set<String>> relations = chain.getElementRelation();
        if (heads == null || heads.size() == 0) {
            return chains;
        }
        heads.forEach(e -> addChains(chains, relations, e, new ArrayList<>(16)));
        return chains;
    }

    /**
     * Returns all heads plus every element reachable through the relations, as one flat set. A
     * null chain or a chain without heads gives an empty set. Example: heads {A} with A→{B} and
     * B→{C} give {A,B,C}.
     */
    public Set<String> getCentralAppChainsBillSet(CentralAppChain chain) {
        Set<String> result = new HashSet<>(16);
        if (chain != null) {
            Set<String> heads = chain.getHeadElements();
            Map<String, Set<String>> relations = chain.getElementRelation();
            if (heads != null && heads.size() > 0) {
                result.addAll(heads);
                heads.forEach(e -> addChains(result, relations, e));
            }
        }
        return result;
    }

    /**
     * Depth-first walk that adds each successor set to the result and then recurses into every
     * successor.
     */
    private void addChains(Set<String> chains, Map<String, Set<String>> relations, String element) {
        Set<String> nextElements = relations.get(element);
        if (nextElements != null && nextElements.size() > 0) {
            chains.addAll(nextElements);
            nextElements.forEach(e -> addChains(chains, relations, e));
        }
    }

    private void addChains(List<List<String>> chains, Map<String, Set<String>> relations, String element,
                           List<String> chainList) {
        // The path so far is copied before appending, so sibling branches never share a list. When
        // an element has no successors, its path is closed and added to chains.
        List<String> currentChain = new ArrayList<>(chainList);
        currentChain.add(element);
        Set<String> nextElements = relations.get(element);
        if (nextElements == null || nextElements.size() == 0) {
            chains.add(currentChain);
            return;
        }
        nextElements.forEach(e -> addChains(chains, relations, e, currentChain));
    }

    /**
     * 通过审批单获取匹配到的当前模型的审批方案
     */
    public List<ApprovePlan> getPlanByCenApproveBill(ApproveBill centralBill, String planObj) {
        // Validates both inputs, collects the bill's templates and organizations, and returns the
        // plans named in the comma-separated planObj that the bill fully covers.
        if (planObj == null) {
            throw new KDBizException(ResManager.loadKDString("获取节点方案编码失败。", "CentralAppBillService_2",
                    "epm-eb-business", new Object[0]));
        }
        if (centralBill == null) {
            throw new KDBizException(ResManager.loadKDString("获取审批单据失败。", "CentralAppBillService_7",
                    "epm-eb-business", new Object[0]));
        }

        Set<Long> templates = new HashSet<>(16);    // 模板收集
        Set<Long> entities = new HashSet<>(16);     // 组织收集
        getFilterFieldInfo(centralBill, templates, entities);
        return getPlanByCenApproveBill(templates, entities, planObj, centralBill.getModel());
    }

    /**
     * Fills the two sets from the bill's entries: every non-zero template, and for each entry its
     * central entity or, when that is 0, the entity itself, with 0 skipped. Example: an entry with
     * central entity 0 and entity 42 adds 42. A bill without entries throws, so it can never be
     * matched to a plan.
     */
    private void getFilterFieldInfo(ApproveBill centralBill, Set<Long> preTemplate, Set<Long> orgs) {
        List<ApproveBillEntry> approveBillEntries = centralBill.getApproveBillEntries();
        if (approveBillEntries == null || approveBillEntries.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("审批单据单据体信息为空。",
                    "CentralAppBillService_8", "epm-eb-business", new Object[0]));
        }
        for (ApproveBillEntry approveBillEntry : approveBillEntries) {
            long template = approveBillEntry.getTemplate();
            if (template != 0) {
                preTemplate.add(template);
            }
            long org = approveBillEntry.getCentralEntity();
            if (org == 0) {
                org = approveBillEntry.getEntity();
            }
            if (org != 0) {
                orgs.add(org);
            }
        }
    }

    public List<ApprovePlan> getPlanByCenApproveBill(Set<Long> templates, Set<Long> entities, String planObj,
                                                      Long modelId) {
        // Only the whole string is trimmed, so a space after a comma stays part of the next plan
        // number. Duplicate numbers collapse in the set.
        Set<String> plans = new HashSet<>(Arrays.asList(planObj.trim().split(",")));
        List<ApprovePlan> approvePlans = ApprovePlanUtil.getInstance().getApprovePlansByNumber(plans, modelId);
        return getPlanByCenApproveBill(templates, entities, approvePlans);
    }

    /**
     * A plan matches when the bill covers it completely: all its templates are in templates and
     * all entities of its central schemes are in entities. Because containsAll of an empty list is
     * true, a plan with no templates and no scheme entities matches any bill.
     */
    private List<ApprovePlan> getPlanByCenApproveBill(Set<Long> templates, Set<Long> entities, List<ApprovePlan> approvePlans) {
        List<ApprovePlan> retPlans = new ArrayList<>(16);
        log.info("CentralAppBillService.getFilterPlan: " + templates.toString() + "; " + entities.toString() + "; " + approvePlans);
        for (ApprovePlan approvePlan : approvePlans) {
            List<Long> preTemplates = approvePlan.getTemplates();
            Set<Long> preEntities = getAppOrgArea(approvePlan);
            if (templates.containsAll(preTemplates) && entities.containsAll(preEntities)) {
                retPlans.add(approvePlan);
            }
        }
        log.info("CentralAppBillService.getFilterPlan: " + retPlans.toString());
        return retPlans;
    }

    /* 审批范围（集合） */
    public Set<Long> getAppOrgArea(ApprovePlan approvePlan) {
        // Returns the union of entity ids over every central scheme referenced by the plan, loaded
        // through ApprovePlanUtil by the plan's scheme ids.
        Set<Long> entities = new HashSet<>(16);
        List<Long> centralPlans = approvePlan.getCentralPlans();
        List<CentralScheme> centralSchemes = ApprovePlanUtil.getInstance().getCentralSchemesById(centralPlans, false);
        centralSchemes.forEach(e -> entities.addAll(e.getEntities()));
        return entities;
    }

    /*获取调整数据展示列表*/
    public FormShowParameter getAdjustShowPage(String approveBill, Long centralEntity, Map<String, String> dims,
                                               Long template, AdjustShowTypeEnum displayType, ApplyBillType applyBillType,
                                               Long dataSetId, Long modelId) {
        // Prepares a modal page of approval records. Old-style audit bill types open the old
        // record list, the Adjust display type opens the adjustment record list, and anything else
        // opens the central approval record list. The search criteria are sent as JSON in the
        // "recordSearchEntry" custom parameter.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        if (isOldData(applyBillType)) {
            formShowParameter.setFormId("eb_oldapprecordlist");
        } else if (AdjustShowTypeEnum.Adjust == displayType) {
            formShowParameter.setFormId("eb_adjustrecordlist");
        } else {
            formShowParameter.setFormId("eb_centralapprecordlist");
        }

        RecordSearchEntry recordSearchEntry = new RecordSearchEntry();
        recordSearchEntry.setBillNo(approveBill);
        recordSearchEntry.setType(displayType);
        recordSearchEntry.setModel(modelId);
        recordSearchEntry.setDataSetId(dataSetId);
        recordSearchEntry.setApplyBillType(applyBillType);

        // Template, entity and row dimension filters are set only for the Adjust view. The fixed
        // 530px height is applied only when the bill type is also an old one.
        if (displayType == AdjustShowTypeEnum.Adjust) {
            if (isOldData(applyBillType)) {
                StyleCss css = new StyleCss();
                css.setHeight("530px");
                formShowParameter.getOpenStyle().setInlineStyleCss(css);
            }
            recordSearchEntry.setTemplate(template);
            recordSearchEntry.setEntity(centralEntity);
            recordSearchEntry.setRowDimMembers(dims);
        }

        // The report scheme, year, version and data type ids of the approval bill are added,
        // looked up with the bill's own type number.
        settReportSchemeAssignInfo(approveBill, applyBillType.getNumber(), recordSearchEntry);

        String recordEntry = SerializationUtils.toJsonString(recordSearchEntry);
        formShowParameter.setCustomParam("recordSearchEntry", recordEntry);
        return formShowParameter;
    }

    /** 设置申报拆分方案的相关信息*/
    private void settReportSchemeAssignInfo(String billNumber,String billType,RecordSearchEntry recordSearchEntry){
        // Copies the scheme assignment of the bill into the search entry: scheme id, year, version
        // and data type ids.
        SchemeAssignDimGroup assignDimGroup = ApplyBillPluginUitl.getReportSchemeAssignDimGroupByBill(billNumber, billType);
        recordSearchEntry.setReportSchemeId(assignDimGroup.getSchemeId());
        recordSearchEntry.setYearId(assignDimGroup.getYearId());
        recordSearchEntry.setVersionId(assignDimGroup.getVersionId());
        recordSearchEntry.setDataTypeId(assignDimGroup.getDataTypeId());
    }

    private boolean isOldData(ApplyBillType applyBillType) {
        // Both old audit types, report and collect, are treated as old data and get the dedicated
        // old record list.
        return ApplyBillType.OLDAPPLYAUDIT == applyBillType ||
                ApplyBillType.OLDCOLLECYAUDIT == applyBillType;
    }

    /* 审批单据状态显示界面*/
    public void getApproveBillStatusShowPage(Long entityId, List<Long> templates, Long bizModel, Long modelId,
                                             FormShowParameter formShowParameter, Long schemeId) {
        // Sets the parameter to open the status list modally, with the ids of non-cancelled
        // approval bills under entityId for these templates, serialized to Base64 under "id". An
        // empty id set is still sent.
        Set<Long> pkIds = new HashSet<>(16);
        List<ApproveBill> approveBillByChildEntity = getApproveBillsByChildEntity(entityId, templates, bizModel, modelId, false, null, schemeId);
        if (approveBillByChildEntity.size() != 0) {
            for (ApproveBill approveBill : approveBillByChildEntity) {
                pkIds.add(approveBill.getId());
            }
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("eb_cenappbillshowlist");
        formShowParameter.setCustomParam("id", SerializationUtils.serializeToBase64(pkIds));
    }

    /* 在影响下级数据集的时候显示，可选申报单据 */
    public void getApproveBillSelShowPage(Long entityId, List<Long> templates, Long bizModel, Long modelId,
                                          FormShowParameter formShowParameter, Long schemeId) {
        // Sends the same approval bill ids as the status page, plus the numbers of status "A"
        // report and collect bills under entityId in "reportBillNos", and the org, model and
        // business model ids, for the selection list.
        Set<Long> pkIds = new HashSet<>(16);
        List<ApproveBill> approveBillByChildEntity = getApproveBillsByChildEntity(entityId, templates, bizModel, modelId, false, null, schemeId);
        if (approveBillByChildEntity.size() != 0) {
            for (ApproveBill approveBill : approveBillByChildEntity) {
                pkIds.add(approveBill.getId());
            }
        }

        Set<String> centralAppBillsByChildEntity = getCentralAppBillsByChildEntity(entityId, bizModel, modelId, schemeId);
        formShowParameter.setCustomParam("org", entityId);
        formShowParameter.setCustomParam("model", modelId);
        formShowParameter.setCustomParam("bizModel", bizModel);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("eb_cenappbillsellist");
        formShowParameter.setCustomParam("id", SerializationUtils.serializeToBase64(pkIds));
        formShowParameter.setCustomParam("reportBillNos",
                SerializationUtils.serializeToBase64(centralAppBillsByChildEntity));
    }

    /**
     * 撤销前检查：
     * 找不到审批单、匹配到多个审批单、审批单对应多个单据或已有审批记录时返回提示键，
     * 否则返回审批单编号
     */
    public String getRevokeCheckInfo(String billNo, String applyBillType) {
        List<ApproveBill> query = getCenAppBillByRptOrColBill(billNo, applyBillType);
        if (query == null || query.size() == 0) {
            return RevokeReportBillTipEnum.noApproveBill.getKey();
        }
        if (query.size() != 1) {
            return RevokeReportBillTipEnum.multiApproveBill.getKey();
        }
        ApproveBill bill = query.get(0);
        List<ApproveBillEntry> approveBillEntries = bill.getApproveBillEntries();
        Set<String> billNoSet = new HashSet<>(16);
        approveBillEntries.forEach(e -> {
            // For a report bill the entries' report bill numbers are counted; for any other type
            // their sum bill numbers are. Placeholder "0" is ignored.
            String billNo_tmp = applyBillType.equals(ApplyBillType.APPLY.getNumber()) ? e.getReportBillNo() : e.getSumBillNo();
            if (!"0".equals(billNo_tmp)) {
                billNoSet.add(billNo_tmp);
            }
        });

        // Example: report bills R1, R1 and 0 give {R1}, size 1, and the check passes. R1 and R2
        // give the multi-central-org tip.
        if (billNoSet.size() != 1) {
            return RevokeReportBillTipEnum.multiCentralOrg.getKey();
        }
        String centralBillNo = bill.getBillNo();
        // Any eb_centralapprecord row for this approval bill means approval has already started.
        if (QueryServiceHelper.exists("eb_centralapprecord", new QFilter[]{new QFilter("approvebillno", "=", centralBillNo)})) {
            return RevokeReportBillTipEnum.inApprove.getKey();
        }
        return centralBillNo;
    }

    /**
     * 撤销前检查调整数据
     */
    public String checkBeforeRevoke(Map<String, String> bills) {
        // Builds a confirmation text for bills about to be revoked, given as bill number → bill
        // type. For each bill that passes getRevokeCheckInfo, it checks the approval bill for
        // adjustment records, and for a main bill with sub items also every non-cancelled sub
        // bill. It appends one sentence per hit and a closing question if anything was found. An
        // empty string means no confirmation is needed.
        StringBuilder showConfirmMessage = new StringBuilder();
        if (bills == null || bills.size() == 0) {
            return showConfirmMessage.toString();
        }
        for (Map.Entry<String, String> bill : bills.entrySet()) {
            String billNo = bill.getKey();
            String type = bill.getValue();
            String revokeCheckKey = getRevokeCheckInfo(billNo, type);
            RevokeReportBillTipEnum enumByKey = RevokeReportBillTipEnum.getEnumByKey(revokeCheckKey);
            // When the result maps to a tip enum, the bill cannot go this way and is skipped
            // instead of being reported. Any other result is the approval bill number.
            if (enumByKey != null) {
                continue;
            }
            ArrayList<String> billList = new ArrayList<>(16);
            billList.add(revokeCheckKey);
            // This repeats the lookup done inside getRevokeCheckInfo, which has already ensured
            // exactly one match.
            List<ApproveBill> query = getCenAppBillByRptOrColBill(billNo, type);
            ApproveBill approveBill = null;
            if (query.size() > 0) {
                approveBill = query.get(0);
                // Sub bills are added only for a main bill flagged as having sub items.
                if (approveBill.isMainbill() && approveBill.isHasSubitems()) {
                    QFilter qFilter = new QFilter("parentid", "=", approveBill.getId());
                    qFilter.and("billstatus", "!=", "F");
                    List<ApproveBill> approveBills = ApproveBillUtil.getInstance().getApproveBills(qFilter);
                    approveBills.forEach(e -> {
                        billList.add(e.getBillNo());
                    });
                }
            }

            for (String billNumber : billList) {
                if (QueryServiceHelper.exists("eb_centralappadjrecord",
                        new QFilter[]{new QFilter("approvebillno", "=", billNumber)})) {
                    showConfirmMessage.append(ResManager.loadResFormat("单据%1的审批单据%2存在审批调整数据，",
                            "CentralAppBillService_19", "epm-eb-business", new Object[]{billNo, billNumber}));
                }
            }
        }
        if (StringUtils.isNotEmpty(showConfirmMessage.toString())) {
            showConfirmMessage.append(
                    ResManager.loadKDString("是否撤销？", "CentralAppBillService_20", "epm-eb-business", new Object[0]));
        }
        return showConfirmMessage.toString();
    }

    /**
     * 撤销汇总单时
     * 将该汇总单下的申报单撤回，并删除相应的单据数据和调整数据
     *
     * @param billNo 被撤销的单据号
     * @return 被撤销的单据关联的审批单的编号
     */
    public Set<String> revokeReportBill(String billNo, String applyBillType) {
        // Proceeds only when exactly one approval bill matches; otherwise it returns an empty set.
        // The main bill and its non-cancelled sub bills first have their workflow processes
        // stopped in a new transaction. Then each bill's data is rolled back, and its adjustment
        // records, approval records and the bill itself are deleted.
        Set<String> centeralBillnos = new HashSet<>(16);
        List<ApproveBill> query = getCenAppBillByRptOrColBill(billNo, applyBillType);
        if (query == null || query.size() != 1) {
            return centeralBillnos;
        }
        ApproveBill mainbill = query.get(0);
        List<ApproveBill> allbills = new ArrayList<>(16);
        allbills.add(mainbill);

        QFilter filter = new QFilter("parentid", "=", mainbill.getId());
        filter.and(new QFilter("billstatus", "!=",
                AppBillStatusEnum.CANCEL.getNumber()));
        List<ApproveBill> subbills = ApproveBillUtil.getInstance().getApproveBills(filter);
        if (subbills != null && !subbills.isEmpty()) {
            allbills.addAll(subbills);
        }

        if (allbills.isEmpty()) {
            return centeralBillnos;
        }

        // requiresNew keeps the stop calls apart from any outer transaction. If one stop fails,
        // the error is logged and a generic stop-failure message is thrown before any data is
        // rolled back or deleted. The later rollback and delete steps run outside this
        // transaction.
        try (TXHandle tx = TX.requiresNew(this.getClass().getName() + ":revokeReportBill")) {
            try {
                for (ApproveBill bill : allbills) {
                    this.stopWorkFlowProcess(Collections.singletonList(String.valueOf(bill.getId())));
                }
            } catch (Exception ex) {
                tx.markRollback();
                log.error(ex);
                throw new KDBizException(ResManager.loadKDString("流程实例停止失败。", "CentralAppBillService_22",
                        "epm-eb-business", new Object[0]));
            }
        }

        for (ApproveBill bill : allbills) {
            String centralBillNo = bill.getBillNo();
            centeralBillnos.add(centralBillNo);
            CentralAppShowInfo showInfo = null;
            // Main bills and bills without a parent build show info from themselves. A sub bill
            // uses its parent, and first.get() finds it because every sub bill here was loaded by
            // the main bill's id as parentid.
            if (bill.isMainbill() || bill.getParentId() == null || bill.getParentId() == 0) {
                showInfo = createShowInfo(bill);
            } else {
                Long parentId = bill.getParentId();
                Optional<ApproveBill> first = allbills.stream().filter(e -> e.getId().equals(parentId)).findFirst();
                ApproveBill parentApproveBill = first.get();
                showInfo = this.createShowInfo(parentApproveBill);
            }
            // Reject bill numbers that reference this approval bill are rolled back and cleared
            // together with it.
            Set<String> refBillNumbs = RejectBillService.getInstance().getBhNumbersBySpNumber(bill.getBillNo());
            SchemeAssignDimGroup schemeAssignDimGroup = new SchemeAssignDimGroup(bill.getModel(), bill.getReportScheme(), bill.getYear(), bill.getVersion(), bill.getDatatype());
            ApplyBillPluginUitl.rollbackBillData(bill.getBillNo(), schemeAssignDimGroup, refBillNumbs, bill.getModel(), applyBillType, showInfo);
            // deleteBillAndReferences adds the approval bill number into refBillNumbs, so records
            // stored under either number are removed.
            deleteBillAndReferences(Collections.singleton(bill.getId()), Collections.singleton(centralBillNo), refBillNumbs, bill.getModel(),  true);
        }

        return centeralBillnos;
    }

    /**
     * Classifies an approval bill by its entries: none gives the report audit type, and entries
     * that ApproveBillUtil judges to be collect entries give the collect audit type.
     */
    public String getAuditBillType(List<ApproveBillEntry> approveBillEntries) {
        if (approveBillEntries == null || approveBillEntries.size() == 0) {
            return ApplyBillType.APPLYAUDIT.getNumber();
        }
        if (ApproveBillUtil.getInstance().isCollectAudit(approveBillEntries)) {
            return ApplyBillType.COLLECYAUDIT.getNumber();
        }
        return ApplyBillType.APPLYAUDIT.getNumber();
    }

    /**
     * 创建汇总单展示信息
     */
    public CentralAppShowInfo createShowInfo(ApproveBill billObj) {
        // Delegates to ShowInfoCreateUtil, which revoke and cancel paths use to rebuild the data
        // scope of a bill before rolling it back.
        return ShowInfoCreateUtil.getInstance().createShowInfo(billObj);
    }

    /**
     * 删除单据与引用单据（反向删除）
     *
     * @param centralBillIds 归口审批单据ID
     * @param centralBillNos 归口审批单据号
     * @param refBillNums    归口单据引用单据
     * @param model          模型
     */
    public void deleteBillAndReferences(Set<Long> centralBillIds, Set<String> centralBillNos, Set<String> refBillNums,
                                         Long model, boolean needDelBill) {
        // Deletes the dimension quotes of the approval bills, then the adjustment and approval
        // records whose approvebillno is among refBillNums plus centralBillNos. The bills
        // themselves are deleted only when needDelBill is set; cancleSubBills passes false to keep
        // cancelled sub bills. refBillNums receives the approval bill numbers, so it must be
        // mutable.
        BgApplyBillUtils instance = BgApplyBillUtils.getInstance();
        refBillNums.addAll(centralBillNos);

        instance.deleteDimQuote(centralBillIds);

        // 删除审批调整数据
        DeleteServiceHelper.delete("eb_centralappadjrecord", new QFilter[]{new QFilter("approvebillno", "in", refBillNums)});
        // 删除审批记录
        DeleteServiceHelper.delete("eb_centralapprecord", new QFilter[]{new QFilter("approvebillno", "in", refBillNums)});
        // 删除原审批单据
        if (needDelBill) {
            DeleteServiceHelper.delete("eb_centralappbill", new QFilter[]{new QFilter("billno", "in", centralBillNos)});
        }
    }

    public boolean isModelAdmin(Long modelId) {
        // Root permission on the model for the current user.
        return MemberPermHelper.ifUserHasRootPermByModel(getUserId(), modelId);
    }

    public boolean isModelAdmin(Long modelId, Long usrId) {
        // A null or zero user id falls back to the current user.
        if (usrId == null || usrId == 0) {
            return isModelAdmin(modelId);
        }
        return MemberPermHelper.ifUserHasRootPermByModel(usrId, modelId);
    }

    public Long getUserId() {
        return UserUtils.getUserId();
    }

    /*获取流程实例处理人信息*/
    public List<String> getDealer(List<BizProcessStatus> bizProcessStatuses, String businessKey) {
        // Returns "node/assignee" strings for pending approval items, followed by the names of
        // current nodes that have no pending item. Those names come from the first process
        // status's comma-separated node list. Example: current nodes "N1,N2" with one pending item
        // on N1 give ["N1/<assignee>", "N2"]. An empty status list gives an empty result.
        List<String> dealerList = new ArrayList<>(16);
        if (bizProcessStatuses == null || bizProcessStatuses.size() == 0) {
            return dealerList;
        }

        Set<String> nodeNames = getCurrentNodeNameOrId(dealerList, businessKey, null, true); // 有处理人的待审核节点

        // 没有处理人的任务节点
        String[] nodes = bizProcessStatuses.get(0).getCurrentNodeName().split(",");
        for (String node : nodes) {
            if (!nodeNames.contains(node)) {
                dealerList.add(node);
            }
        }
        return dealerList;
    }

    /* 获取审批单据当前可处理的节点（name / Id），处理人放入 dealerList */
    public Set<String> getCurrentNodeNameOrId(List<String> dealerList, String businessKey, String curNode, boolean isName) {
        // Scans all approval record groups of the business key for items whose result equals the
        // localized pending text. With isName it reports activity names, optionally only for the
        // node whose activity id ends in curNode after the last underscore; otherwise it reports
        // activity ids. With a dealerList, each pending item adds "activity/assignee" to it and
        // its activity to the result. With null, only activities assigned to the current user are
        // returned.
        Set<String> nodeInfo = new HashSet<>(16);
        List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(businessKey);
        for (IApprovalRecordGroup iApprovalRecordGroup : allApprovalRecord) {
            List<IApprovalRecordItem> children = iApprovalRecordGroup.getChildren();
            for (IApprovalRecordItem child : children) {
                String result = child.getResult();
                // Pending items are recognized by comparing text with the loaded resource string,
                // not by a status code.
                if (ResManager.loadKDString("待审核", "CentralAppBillService_12",
                        "epm-eb-business", new Object[0]).equals(result)) {
                    String assignee = child.getAssignee();
                    String activityInfo = null;
                    if(isName){
                        if(StringUtils.isNotEmpty(curNode) && !curNode.equals(filterNodeNumber(child.getActivityId()))){
                            continue;
                        }
                        activityInfo = child.getActivityName();
                    }else{
                        activityInfo = child.getActivityId();
                    }
                    if (dealerList != null) {
                        // Only the part of the trimmed assignee text before the first "|" is kept.
                        dealerList.add(activityInfo + "/" + assignee.trim().split("\\|")[0]);
                        nodeInfo.add(activityInfo);
                    } else {
                        if (child.getUserStr().equals(String.valueOf(getUserId()))) {
                            nodeInfo.add(activityInfo);
                        }
                    }
                }
            }
        }
        return nodeInfo;
    }

    /**
     * Returns the user ids of every pending approval item of the business key, in record order
     * with repeats kept. The status list is only checked for emptiness. Unlike
     * getCurrentNodeNameOrId, the result text is trimmed before comparing.
     */
    public List<Long> getBillDealerIds(List<BizProcessStatus> bizProcessStatuses, String businessKey) {
        List<Long> dealerList = new ArrayList<>(16);
        if (bizProcessStatuses == null || bizProcessStatuses.size() == 0) {
            return dealerList;
        }

        List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(businessKey);
        for (IApprovalRecordGroup iApprovalRecordGroup : allApprovalRecord) {
            List<IApprovalRecordItem> children = iApprovalRecordGroup.getChildren();
            for (IApprovalRecordItem child : children) {
                String result = child.getResult();
                if (ResManager.loadKDString("待审核", "CentralAppBillService_12",
                        "epm-eb-business", new Object[0]).equals(result.trim())) {
                    // 只取ID
                    dealerList.add(child.getUserId());
                }
            }
        }
        return dealerList;
    }

    /**
     * Returns the segment after the last underscore. Example: "proc_node_3" gives "3", and a
     * string without underscores comes back whole. A string made only of underscores splits into
     * zero parts and gives null.
     */
    private String filterNodeNumber(String activityName) {
        String nodeNumber = null;
        String[] split = activityName.split("_");
        if (split.length != 0) {
            nodeNumber = split[split.length - 1];
        }
        return nodeNumber;
    }

    /**
     * Maps each bill id, as text, to display fields: number, name, status and modify date. It also
     * adds sets of central entity names, entity names, sum bill numbers and report bill numbers
     * from the bill's entries. Names are resolved in the entity view of the bill's business model;
     * ids without a member there are left out, as are empty and "0" bill numbers.
     */
    public Map<String, Map<String, Object>> getCentralAppBillShowText(List<ApproveBill> approveBills){
        Map<String,Map<String,Object>> retInfo = new HashMap<>(16);
        if(approveBills == null || approveBills.size()==0){
            return retInfo;
        }
        for (ApproveBill appBill : approveBills) {
            Long model = appBill.getModel();
            // The model cache is fetched for each bill, since bills in the list may belong to
            // different models.
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model);
            Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(appBill.getBizModelId());
            String id = String.valueOf(appBill.getId());
            Map<String, Object> entityMap =  retInfo.computeIfAbsent(id, k -> new HashMap<>(16));
            entityMap.put("billno",appBill.getBillNo());
            entityMap.put("name",appBill.getName());
            entityMap.put("billstatus",appBill.getBillStatus());
            entityMap.put("modifydate",appBill.getModifyDate());
            List<ApproveBillEntry> approveBillEntries = appBill.getApproveBillEntries();
            Set<String> centralEntities = new HashSet<>(16);
            Set<String> entities = new HashSet<>(16);
            Set<String> sumBillNos = new HashSet<>(16);
            Set<String> reportBillNos = new HashSet<>(16);

            approveBillEntries.forEach(e ->{
                setEntryEntityField(e, centralEntities,modelCacheHelper,true,dimViewMap);
                setEntryEntityField(e, entities,modelCacheHelper,false,dimViewMap);
                setBillNo(e,sumBillNos,true);
                setBillNo(e,reportBillNos,false);
            });
            entityMap.put("centralentity",centralEntities);
            entityMap.put("entity",entities);
            entityMap.put("sumbillno",sumBillNos);
            entityMap.put("reportbillno",reportBillNos);
        }
        return retInfo;
    }

    public void setBillNo(ApproveBillEntry entryEntity, Set<String> billNos, Boolean isSumBill){
        if(entryEntity == null){
            return;
        }
        String billNo = isSumBill? entryEntity.getSumBillNo():entryEntity.getReportBillNo();
        if(StringUtils.isNotEmpty(billNo) && !"0".equals(billNo) ){
            billNos.add(billNo);
        }
    }

    public void setEntryEntityField(ApproveBillEntry entryEntity, Set<String> entities, IModelCacheHelper modelCacheHelper,
                                    Boolean isCentralEntity, Map<String,Long> dimViewMap){
        if(entryEntity == null){
            return;
        }
        // The flag chooses between the entry's central entity and its own entity. The name is
        // added only when a member exists in the business model's entity view.
        Long entityId  = isCentralEntity ? entryEntity.getCentralEntity(): entryEntity.getEntity();
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), dimViewMap.get(SysDimensionEnum.Entity.getNumber()), entityId);
        if(member != null){
            entities.add(member.getName());
        }
    }


    /**
     * Finds the current user's workflow task for the bill id and returns a parameter that opens
     * the task's processing page in a new main tab, with taskId and type "toHandle". No task id, a
     * zero id or no task info gives null.
     */
    public FormShowParameter createApproverPage(String billId) {
        WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
        // parseLong throws if the request context has no numeric user id.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        Long taskId = wfService.getTaskIdByBusinessKeyAndUserId(billId, userId);
        if(taskId == null || taskId == 0){
            return null;
        }
        TaskInfo taskInfo = wfService.findTaskById(taskId);
        if(taskInfo == null){
            return null;
        }
        FormShowParameter parameter = new FormShowParameter();
        HashMap<String, Object> customParams = new HashMap<>();
        customParams.put("taskId", taskId);
        customParams.put("type", "toHandle");
        parameter.setCustomParams(customParams);
        parameter.setFormId(taskInfo.getProcessingPage());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }


    /* 查看流程图 */
    public void viewWorkFlow(String billNo, String billType, IFormView view) {
        // Shows a tip and returns in each failure case: empty number, no approval bill, or more
        // than one. Otherwise it opens the flowchart of the single matching approval bill.
        if (StringUtils.isEmpty(billNo)) {
            view.showTipNotification(ResManager.loadKDString("查看流程图失败，单据编号为空。",
                    "CentralAppBillService_13", "epm-eb-business", new Object[0]));
            return;
        }
        List<ApproveBill> centralAppBill = getCenAppBillByRptOrColBill(billNo, billType);
        if (centralAppBill == null || centralAppBill.size() == 0) {
            view.showTipNotification(ResManager.loadKDString("流程图查看失败。未匹配到审批单据。",
                    "CentralAppBillService_14", "epm-eb-business", new Object[0]));
            return;
        }
        if (centralAppBill.size() != 1) {
            view.showTipNotification(ResManager.loadKDString("流程图查看失败，匹配到多张审批单据。",
                    "CentralAppBillService_15", "epm-eb-business", new Object[0]));
            return;
        }

        AbstractViewFlowchart chart = new AbstractViewFlowchart();
        String pkId = String.valueOf(centralAppBill.get(0).getId());
        if (StringUtils.isEmpty(pkId)) {
            view.showTipNotification(ResManager.loadKDString("获取审批单据id失败。",
                    "CentralAppBillService_16", "epm-eb-business", new Object[0]));
            return;
        }
        log.info("CentralAppBillService.viewWorkFlow ----> " + centralAppBill);
        chart.setBillId(pkId);
        chart.showFlowchart(view);
    }

    /**
     * Finds non-cancelled approval bills with an entry whose sumbillno (collect bill) or
     * reportbillno (report bill) equals billNo. For a report bill, the entry's sumbillno must also
     * be empty, so entries that came in through a collect bill and carry a sum bill number are not
     * matched.
     */
    private List<ApproveBill> getCenAppBillByRptOrColBill(String billNo, String billType) {
        QFilter qFilter = new QFilter("billstatus", "!=", AppBillStatusEnum.CANCEL.getNumber());
        String billNoField = "sumbillno";
        if (billType.equals(ApplyBillType.APPLY.getNumber())) {
            billNoField = "reportbillno";
            qFilter.and(new QFilter("centralapprptentity.sumbillno", "=", ""));
        }
        qFilter.and(new QFilter("centralapprptentity." + billNoField, "=", billNo));
        return ApproveBillUtil.getInstance().getApproveBills(qFilter);
    }

    /* 批量流程停止 */
    public void stopWorkFlowProcess(List<String> businessKeys) {
        WorkFlowUtil.stopWorkFlowProcess(businessKeys);
    }

    /* 查询单据id */
    public List<Object> getIdList(QFilter qFilter, String entityName, String orderBy) {
        // Returns the id column of matching records in orderBy order; a null or empty result gives
        // an empty list.
        List<Object> idList = new ArrayList<>(16);
        DynamicObjectCollection query = QueryServiceHelper.query(entityName,
                "id", new QFilter[]{qFilter}, orderBy);
        if (query == null || query.size() == 0) {
            return idList;
        }
        query.forEach(e -> {
            idList.add(e.get("id"));
        });
        return idList;
    }

    /**
     * Returns the id of one matching record, or null when none matches.
     */
    public Object getIdSingle(QFilter qFilter, String entityName) {
        Object pkId = null;
        DynamicObject query = QueryServiceHelper.queryOne(entityName,
                "id", new QFilter[]{qFilter});
        if(query!=null){
            pkId = query.get("id");
        }
        return pkId;
    }

    /**
     * 检测本单据是否拆分
     * @param billNo     单据编号
     * @return     拆分的单据编号
     */
    public String checkHasSplitBill(String billNo, Long modelId){
        // 根据提交的单据找到已拆分好所有审批链
        CentralAppChain appChainByBills = CentralAppBillService.getInstance().getCentralAppChainByBills(billNo, modelId);
        //查找所有被引用的单据（已有的归口汇总单据）
        Set<String> refedBillNums = CentralAppBillService.getInstance().getRefedBillNums(billNo, modelId);

        // Checks whether billNo has been split. It gathers every bill number linked to it, from
        // its approval chain and from getRefedBillNums, resolves those that are approval bills to
        // ids, and returns the number of the first approval bill used as sourcebillid by an
        // eb_bgdecompose record. Null means no split was found. A null chain is accepted by
        // getCentralAppChainsBillSet and adds nothing.
        Set<String> centralAppChainsBillSet = this.getCentralAppChainsBillSet(appChainByBills);

        Set<String> allBillNums = new HashSet<>(16);
        allBillNums.addAll(refedBillNums);
        allBillNums.addAll(centralAppChainsBillSet);

        //获取审批单的id和单据编号
        DynamicObjectCollection billObjs = QueryServiceHelper.query("eb_centralappbill",
                "id,billno", new QFilter[] { new QFilter("billno", "in", allBillNums) });
        //收集id和编号的映射关系
        Map<String, String> allBillIds = billObjs.stream().collect(Collectors.toMap(billObj -> billObj.getString("id"), billObj -> billObj.getString("billno")));
        //通过查找拆分单据中是否包含审批单id，判断此归口单据是否被拆分
        DynamicObjectCollection query = QueryServiceHelper.query("eb_bgdecompose", "billnumber,sourcebillid", new QFilter[]{ new QFilter("sourcebillid", "in", allBillIds.keySet()) });
        // Ids are compared as text: sourcebillid is read with getString and looked up among the id
        // strings used as map keys.
        if(query.size()>0){
            String billId = query.get(0).getString("sourcebillid");
            return allBillIds.get(billId);
        }
        return null;
    }


    /**
     * 根据表,字段名,字段值查询是否存在
     */
    public boolean checkExist(String tableName, String propertyKey,Object value) {
        return QueryServiceHelper.exists(tableName, new QFilter[]{new QFilter(propertyKey, "=", value)});
    }

    /**
     * 获取所有审批单对应的申报单单号(归口)
     *
     * @param billNumbers 审批单单号（归口）
     * @return billNos
     */
    public Set<String> getAllApplyBillNumbers(Set<String> billNumbers) {
        // Returns the report bill numbers of every entry of the named approval bills, placeholder
        // "0" included. An empty input returns before any query.
        Set<String> billNos = new HashSet<>(16);
        if (billNumbers.size() == 0) {
            return billNos;
        }
        List<ApproveBill> approveBills = ApproveBillUtil.getInstance().getApproveBills(new QFilter("billno", "in", billNumbers));
        approveBills.forEach(e -> e.getApproveBillEntries().forEach(h -> {
            billNos.add(h.getReportBillNo());
        }));
        return billNos;
    }

    /**
     * 解析retMap中的“方案编码_拆分方案编码”，
     * 查询拆分方案ID放入schemeIds，查询方案模板放入templates
     */
    public void dealRetEntity(Map<String, Object> retMap, Set<Long> schemeIds, Set<Long> templates, Long modelId) {
        // Reads only the first map value, and only when it is an ArrayList. Each element's text is
        // split on "_", and only two-part values are used, as plan number and scheme number.
        // Example: "P1_S2" adds plan P1 and scheme S2, while "P1_S2_X" is ignored. Matching scheme
        // ids and all templates of the matching plans are added to the caller's sets.
        if (retMap.size() == 0) {
            return;
        }
        Set<String> plans = new HashSet<>(16);
        Set<String> schemes = new HashSet<>(16);
        // The size check above guarantees there is a first entry.
        Object retValue = retMap.entrySet().iterator().next().getValue();
        if (retValue instanceof ArrayList) {
            List<Object> items = (ArrayList) retValue;
            items.forEach(e -> {
                String[] split = e.toString().split("_");
                if (split.length == 2) {
                    plans.add(split[0]);
                    schemes.add(split[1]);
                }
            });
        }
        ApprovePlanUtil instance = ApprovePlanUtil.getInstance();
        QFilter qFilter = new QFilter("number", "in", schemes);
        qFilter.and("model", "=", modelId);
        List<CentralScheme> centralSchemes = instance.getCentralSchemes(qFilter, false);
        centralSchemes.forEach(e -> schemeIds.add(e.getId()));

        // 查询模板
        List<ApprovePlan> approvePlans = instance.getApprovePlansByNumber(plans, modelId);
        approvePlans.forEach(e -> {
            templates.addAll(e.getTemplates());
        });
    }

    /**
     * 处理可审批的拆分方案生成分组下的单选项
     *
     * @param group        分组
     * @param approvePlans 申报方案编码
     * @param modelId      模型id
     */
    public void filterGroupItems(CustomSelectGroup group, Set<String> approvePlans, Long modelId) {
        // Turns the central-approval plans among the given numbers into radio items of group
        // "selectentity". There is one item per central scheme the current user may approve, keyed
        // "planNumber_schemeNumber" and labeled with the name of the scheme's central entity. This
        // is the key format that dealRetEntity splits back apart.
        ApprovePlanUtil instance = ApprovePlanUtil.getInstance();
        List<ApprovePlan> plans = instance.getApprovePlansByNumber(approvePlans, modelId);
        // Plans sharing a number keep the scheme list of the last one.
        Map<String, List<Long>> planSchemeMap = plans.stream().filter(ApprovePlan::isCenApprove)
                .collect(Collectors.toMap(ApprovePlan::getNumber, ApprovePlan::getCentralPlans, (oldVal, newVal) -> newVal));
        List<Long> schemeIds = new ArrayList<>(16);
        planSchemeMap.values().forEach(schemeIds::addAll);

        List<CentralScheme> schemes = instance.getCentralSchemesById(schemeIds, false);

        Long userId = getUserId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<CustomSelectItem> items = new ArrayList<>(16);

        // 遍历拆分方案，生成单选框
        for (CentralScheme scheme : schemes) {
            Set<Long> approvers = scheme.getApprovers();
            // Schemes whose approvers do not include the current user produce no item.
            if (!approvers.contains(userId)) {
                // 无权审批
                continue;
            }
            Long orgViewId = modelCacheHelper.getViewByBusModelAndDimNumber(scheme.getBizRangeId(), SysDimensionEnum.Entity.getNumber());

            // Each scheme yields at most one item, from the first plan in map order that lists it.
            // HashMap order leaves that choice unspecified when several plans share a scheme. The
            // member lookup does not depend on the plan, so a central entity missing from the view
            // leaves the scheme with no item.
            for (Map.Entry<String, List<Long>> entry : planSchemeMap.entrySet()) {
                if (entry.getValue().contains(scheme.getId())) {
                    String key = entry.getKey() + "_" + scheme.getNumber();
                    Long centralEntity = scheme.getCentralEntity();
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, centralEntity);
                    if (member == null) {
                        continue;
                    }
                    String name = member.getName();
                    CustomSelectItem item = new CustomSelectItem(key, name);
                    items.add(item);
                    break;
                }
            }
        }

        group.setKey("selectentity");
        group.setSetting(new CustomSelectItemSetting());
        group.setCustomSelectItems(items);
    }

    /**
     * @param colTypes    从模板中获取的列类型信息
     * @param type        ColCfgPropEnum实例中单个类型
     * @return 前端编辑模板中识别此类型的列
     */
    public List<String> getConfigCols(Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> colTypes, ColCfgPropEnum type) {
        // Wraps a single type in a list for the list overload.
        List<ColCfgPropEnum> types = new ArrayList<>(16);
        types.add(type);
        return getConfigCols(colTypes, types);
    }

    /**
     * 获取具有指定类型的维度列，其中列类型为 colCfgPropTypeEnum 中的类型
     *
     * @param colTypes 从模板中获取的列类型信息
     * @param types    ColCfgPropEnum实例中多个类型
     * @return 前端编辑模板中识别此类型的列
     */
    public List<String> getConfigCols(Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> colTypes,
                                       List<ColCfgPropEnum> types) {
        // Returns the column keys whose edit type is one of types, in the edit-type map's
        // iteration order. Missing column types or a missing EDIT_TYPE map give an empty list.
        List<String> configCols = new ArrayList<>(16);
        if (colTypes == null || colTypes.size() == 0) {
            return configCols;
        }
        Map<String, ColCfgPropEnum> colEditTypes = colTypes.get(ColCfgPropTypeEnum.EDIT_TYPE);
        if (colEditTypes == null || colEditTypes.size() == 0) {
            return configCols;
        }

        configCols.addAll(colEditTypes.entrySet()
                .stream()
                .filter(e -> isTypeContain(types, e.getValue()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList()));
        return configCols;
    }

    private boolean isTypeContain(List<ColCfgPropEnum> types, ColCfgPropEnum type) {
        // 判断type是否是types中的元素
        boolean isContain = false;
        for (ColCfgPropEnum colCfgPropType : types) {
            // Identity comparison is enough because enum constants are unique.
            if (colCfgPropType == type) {
                isContain = true;
                break;
            }
        }
        return isContain;
    }

    /**
     * Opens the bos_operationresult modal. The title counts successes as the sum of all success
     * set sizes and errors as one per errInfos key. The message lists "key:item1、item2" lines for
     * successes and "key:message" lines for errors. Closing it calls back pluginName with action
     * "OperationResult". Example: {"B": {"1","2"}} and one error give 3 records, 2 succeeded, 1
     * failed.
     */
    public void showOperationResult(String operateName,
                                    Map<String, Set<String>> successInfos,
                                    Map<String, String> errInfos,
                                    IFormView view,
                                    String pluginName) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_operationresult");
        showParameter.setCloseCallBack(new CloseCallBack(pluginName, "OperationResult"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int successSize = successInfos.values().stream().mapToInt(Set::size).sum();
        int errSize = errInfos.size();
        String title = ResManager.loadResFormat("共%1条记录，%2成功%3条，失败%4条。",
                "ApproveBillListNew_25", "epm-eb-formplugin",
                new Object[]{successSize + errSize, operateName, successSize, errSize});
        showParameter.setCustomParam("title", title);
        // 信息展示
        StringBuilder message = new StringBuilder();
        if (successInfos.size() != 0) {
            message.append(ResManager.loadKDString("成功信息:", "ApproveBillListNew_26", "epm-eb-formplugin", new Object[0]));
            message.append("\n");

            successInfos.forEach((key, value) -> {
                message.append(key).append(":").append(String.join("、", value))
                        .append("\n");
            });
        }
        if (errInfos.size() != 0) {
            message.append(ResManager.loadKDString("错误信息:", "ApproveBillListNew_27", "epm-eb-formplugin", new Object[0]));
            message.append("\n");
            errInfos.forEach((key, value)->{
                message.append(key).append(":").append(value).append("\n");
            });
        }
        showParameter.setCustomParam("errorMsg", message.toString());
        showParameter.setShowTitle(Boolean.FALSE);
        view.showForm(showParameter);
    }


    /**
     * 审批单拆分主入口
     * @param approveBill 主审批单
     * @param auditNode 审批节点
     */
    public void splitBillHandle(ApproveBill approveBill, Set<Long> centralSchemaIds,String auditNode){
        // Runs splitBill in one required transaction, so every sub bill save, submit and
        // cancellation in it rolls back together. Any exception is rethrown as KDBizException with
        // its message only.
        try (TXHandle tx = TX.required("autoCreateSubApproveBill")) {
            try {
               this.splitBill(approveBill, centralSchemaIds, auditNode);
            } catch (Exception exception) {
                tx.markRollback();
                throw new KDBizException(exception.getMessage());
            }
        }
    }

    /**
     * Splits a main bill into sub bills per central organization. For each template of the report
     * entity it finds the approval type and the central schemes valid for the report entity,
     * narrowed to centralSchemaIds when given. Where centralsplit is on, it builds per-org configs
     * from the currently active relations. Qualifying configs are matched against the existing
     * non-cancelled sub bills of auditNode: kept orgs are resubmitted, vanished orgs cancelled,
     * new orgs created. Missing approval types throw.
     */
    private void splitBill(ApproveBill approveBill, Set<Long> centralSchemaIds, String auditNode) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(approveBill.getModel());
        //通过主单的申报报表获取本次所有不同的主体,从而获取需要分类汇总的模板
        Set<Long> tempIds = BgApplyBillUtils.getInstance().getTemplateByOrg(approveBill.getReportEntity(), approveBill.getReportScheme(), approveBill.getModel());
        String mainBillNo = approveBill.getBillNo();
        Long modelId = approveBill.getModel();
        Map<Object, DynamicObject> templateDataMap = BusinessDataServiceHelper.loadFromCache(tempIds.toArray(), "eb_applytemplate");
        List<DynamicObject> templateDatas = new ArrayList<>(templateDataMap.values());
        // No template data means nothing to split, and the method returns without touching any sub
        // bill.
        if(templateDatas.isEmpty()){
            log.error(this.getClass().getName()+"splitBill==>"+mainBillNo+"模板为空");
            return;
        }

        List<ApproveBillConfig> allcfgs = new ArrayList<>(16);
        Set<Long> approvetypes = approveBill.getApprovetypes();  //获取审批单的审批类型
        Map<Object, DynamicObject> approveTypes = BusinessDataServiceHelper.loadFromCache(approvetypes.toArray(), "eb_approvaltypeentity");
        // The approval types are the ones stored on the main bill when it was created from its
        // templates.
        if(approveTypes != null && !approveTypes.isEmpty()){
            List<DynamicObject> approveTypeDatas = new ArrayList<>(approveTypes.values());
            //获取所有审批类型对应的归口拆分方案
            Map<Long,Set<Long>> approveIdMapcentralSchemaIds = this.getCentralSchemaIds(approveTypeDatas, approveBill.getReportEntity(), modelCacheHelper);
            Set<Long> schemeIds = new HashSet<>(16);
            for (Set<Long> value : approveIdMapcentralSchemaIds.values()) {
                schemeIds.addAll(value);
            }
            log.info(this.getClass().getName()+"splitBill==>所有审批类型对应的方案id："+ schemeIds.toString());
            //获取所有方案和当前节点权限方案的交集
            if(centralSchemaIds != null && !centralSchemaIds.isEmpty()){
                // Only the relations query below uses this narrowed set; each config later records
                // its approval type's full scheme set.
                schemeIds.retainAll(centralSchemaIds);
                log.info(this.getClass().getName()+"splitBill==>交集的方案id："+ schemeIds.toString());
            }
            QFilter qFilter = new QFilter("scheme", "in", schemeIds);
            qFilter.and("status", "=", "1");
            //获取所有方案的关系映射
            DynamicObjectCollection allrelations = QueryServiceHelper.query("eb_centralrelation", "scheme,entity,meminfojson,enabledate,disabledate,entryseq", qFilter.toArray(),"scheme,entryseq");

            Map<Long,String> templateMapTableName = new HashMap<>(16);
            Map<Long,Map<String,String>> temlateDimonColumn =  this.getTemlateDimonColumn(tempIds,templateMapTableName);
            for (Long tempId : tempIds) {
                ApproveBillConfig config = new ApproveBillConfig();
                config.setTemplateId(tempId);
                // getLong returns a primitive long, so tempId is unboxed and the comparison is by
                // value.
                Optional<DynamicObject> findTemplate = templateDatas.stream().filter(s -> s.getLong("id") == tempId).findFirst();
                if(findTemplate.isPresent()){
                    config.setTemplateNumber(findTemplate.get().getString("number"));
                }

                DynamicObject currentApproveType = null;
                // The inner break leaves only the entry loop. If several approval types list the
                // template, the last one scanned wins.
                for (DynamicObject approveTypeData : approveTypeDatas) {
                    DynamicObjectCollection entrys = approveTypeData.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entrys) {
                        Long applytemplate = entry.getLong("applytemplate.id");
                        if (applytemplate.equals(tempId)) {
                            currentApproveType = approveTypeData;
                            break;
                        }
                    }
                }

                if(currentApproveType != null){
                    DynamicObject data = currentApproveType;
                    Set<Long> curentSchemaIds = approveIdMapcentralSchemaIds.get(data.getLong("id"));
                    // Types without relation rows are absent from the scheme map, so they get an
                    // empty set here and therefore no relations.
                    if(curentSchemaIds == null){
                        curentSchemaIds = new HashSet<>(16);
                    }
                    Set<Long> finalCurentSchemaIds = curentSchemaIds;
                    // Only relation rows of this type's schemes are kept, in the scheme, entryseq
                    // order of the query.
                    List<DynamicObject> currentRelations = allrelations.stream().filter(s -> finalCurentSchemaIds.contains(s.getLong("scheme"))).collect(Collectors.toList());

                    config.setCentralSchemaIds(finalCurentSchemaIds);
                    config.setApproveType(data.getLong("id"));
                    config.setApproveTypeNumber(data.getString("number"));
                    boolean centralsplit = data.getBoolean("centralsplit");
                    config.setSplitCentral(centralsplit);
                    // Only types with centralsplit set produce configs; the others are logged and
                    // add nothing to allcfgs.
                    if(centralsplit){
                        Map<String, String> dimonKeyMap = temlateDimonColumn.get(tempId);
                        String tableName = templateMapTableName.get(tempId);
                        List<ApproveBillConfig> appBillConfigs = this.getAppBillConfigs(approveBill,config,tempId, currentRelations,dimonKeyMap,tableName, modelCacheHelper);
                        allcfgs.addAll(appBillConfigs);
                    }else{
                        log.info(this.getClass().getName()+"splitBill==>"+mainBillNo+"模板:"+tempId+"审批类型："+data.getString("number")+"没有拆分归口");
                    }
                }else{
                    log.info(this.getClass().getName()+"splitBill==>"+mainBillNo+"模板"+tempId+"没有找到审批类型");
                }
            }

            Long creatorId = approveBill.getCreator();
            Date date = TimeServiceHelper.now();
            List<DynamicObject> fcancledatas = new ArrayList<>(16);
            if(!allcfgs.isEmpty()){
                // The full config list is set on the main bill object. It is persisted only where
                // this method or createSubApproveBill later saves the main bill.
                approveBill.setApproveconfig(allcfgs);

                QFilter filter1 = new QFilter("parentid", "=", approveBill.getId());
                filter1.and(new QFilter("billstatus", "!=", AppBillStatusEnum.CANCEL.getNumber()));
                // splitnode records the audit node that created a sub bill. Only sub bills of the
                // current node are reconciled, and those of other nodes are left alone.
                DynamicObject[] allupdates = BusinessDataServiceHelper.load("eb_centralappbill","billno,approveconfig_tag,billstatus,creater,createdate,modifier,modifydate,centralorg,splitnode",filter1.toArray());

                //获取操作人所处节点获取的子审批单
                DynamicObject[] oldSubBill = Arrays.stream(allupdates).filter(s -> s.getString("splitnode").equals(auditNode)).collect(Collectors.toList()).toArray(new DynamicObject[]{});

                // A config gets its own sub bill only with a non-zero central org and at least one
                // match member map. The fallback configs from getAppBillConfigs never get a
                // central org set, so they are left out here.
                List<ApproveBillConfig> findsplitcfgs = allcfgs.stream().filter(s -> s.getCentralOrg()!=null && s.getCentralOrg()!=0L && !s.getMatchMemberIds().isEmpty()).collect(Collectors.toList());
                if(findsplitcfgs!=null && !findsplitcfgs.isEmpty()){
                    //更新或者新增：按子单据的归口组织匹配，归口组织存在则更新，不存在则取消，新配置中未有子单据的归口组织则新增
                    if (oldSubBill.length > 0) {
                        // currentcentralorgs are the orgs wanted now, and centralorgs are those of
                        // the node's existing sub bills. updateSubbill keeps or cancels old bills
                        // by the first list, and the second decides which configs still need new
                        // bills.
                        List<Long> currentcentralorgs = findsplitcfgs.stream().map(s -> s.getCentralOrg()).collect(Collectors.toList());
                        List<Long> centralorgs = Arrays.stream(oldSubBill).map(s -> s.getLong("centralorg.id")).collect(Collectors.toList());
                        this.updateSubbill(findsplitcfgs, oldSubBill, currentcentralorgs, fcancledatas, creatorId);

                        //对未匹配到原归口单据的剩余配置新增审批单据
                        List<ApproveBillConfig> adds = findsplitcfgs.stream().filter(s -> !centralorgs.contains(s.getCentralOrg())).collect(Collectors.toList());
                        if(adds!=null && !adds.isEmpty()){
                            //获取审批单编码的最大值
                            int j = getMaxIndex(approveBill.getId());
                            // New numbers continue after the highest existing suffix of this main
                            // bill. Example: existing -0003 makes the next one -0004.
                            this.createSubApproveBill(approveBill,adds,j,auditNode);
                        }
                    } else {
                        // 如果没有子单，则创建新的子单
                        int j = getMaxIndex(approveBill.getId());
                        this.createSubApproveBill(approveBill, findsplitcfgs,j,auditNode);
                    }
                }else{
                    // No qualifying config: the node's sub bills are set to cancelled ("F") and
                    // queued for workflow stop and data cleanup below.
                    if (oldSubBill.length > 0) {
                        for (DynamicObject update : oldSubBill) {
                            update.set("billstatus", "F");
                            update.set("modifier", creatorId);
                            update.set("modifydate", date);
                            fcancledatas.add(update);
                        }
                        // 保存所有更改
                        SaveServiceHelper.save(oldSubBill);
                    }
                    // The main bill is saved as having no sub items and no parent.
                    approveBill.setHasSubitems(false);
                    approveBill.setParentId(0L);
                    ApproveBillUtil.getInstance().save(Collections.singletonList(approveBill));
                    log.info(this.getClass().getName()+"splitBill==>"+mainBillNo+"所有配置项："+allcfgs.toString()+" 没有符合拆分的配置。");
                }
            }else{
                approveBill.setHasSubitems(false);
                approveBill.setParentId(0L);
                ApproveBillUtil.getInstance().save(Collections.singletonList(approveBill));
                log.info(this.getClass().getName()+"splitBill==>"+mainBillNo+"所有的审批类型都没有打开拆分归口标识");
            }

            //取消单据
            if(!fcancledatas.isEmpty()){
                Set<Long> pkids = new HashSet<>(16);
                Set<String> billnos = new HashSet<>(16);
                for (DynamicObject fcancledata : fcancledatas) {
                    pkids.add(fcancledata.getLong("id"));
                    billnos.add(fcancledata.getString("billno"));
                }
                // 先取消其归口审批流程
                cancleSubBills(pkids,billnos,modelId);
            }

            log.info(this.getClass().getName()+"splitBill==>finished, mainBillNo={}",mainBillNo);
        }else{
            throw new KDBizException(ResManager.loadResFormat("没有找到审批类型。", "CentralAppBillService_24",
                    "epm-eb-business", new Object[0]));
        }
    }

    /**
     * Returns one more than the largest numeric suffix after the last "-" in the bill numbers of
     * the sub bills whose parentid is the given main bill id. No sub bill gives 1. A suffix that
     * is not numeric throws NumberFormatException.
     * The suffix is taken from every sub bill of the main bill, cancelled ones included, not just
     * the ones at one node, so new numbers never collide with existing sub bills. For example,
     * with 0001 and 0003 present, the next suffix is 4.
     */
    private int getMaxIndex(Long parentId) {
        // The bill numbers are split on every "-", so any dashes in the plan part of the number do
        // not matter; only the last segment is parsed.
        List<String> billnos = QueryServiceHelper.query("eb_centralappbill", "billno", new QFilter[]{new QFilter("parentid", "=", parentId)}).stream().map(s -> s.getString("billno")).collect(Collectors.toList());
        int j = 0;
        for (String billno : billnos) {
            String[] arrs = billno.split("-");
            String lastNum = arrs[arrs.length-1];
            int i = Integer.parseInt(lastNum);
            if(i>j){
                j = i;
            }
        }
        j = j+1;
        return j;
    }

    /**
     * Saves every old sub bill, including those set to cancelled. Only the sub bills that were
     * kept get their config replaced and their status reset to storage before resubmission. Each
     * one is submitted on its own, and a failed submit throws and stops the rest.
     */
    private void updateSubbill(List<ApproveBillConfig> findsplitcfgs,DynamicObject[] oldSubBill, List<Long> currentcentralorgs, List<DynamicObject> fcancledatas,Long creator) {
        Date date = TimeServiceHelper.now();
        List<DynamicObject> udatas = new ArrayList<>(16);
        for (DynamicObject update : oldSubBill) {
            Long corg = update.getLong("centralorg.id");
            // The loaded objects are changed in place. Those being cancelled are also appended to
            // fcancledatas, which splitBill later passes to cancleSubBills.
            if(currentcentralorgs.contains(corg)){
                //如果存在归口组织
                List<ApproveBillConfig> finds = findsplitcfgs.stream().filter(s -> s.getCentralOrg().equals(corg)).collect(Collectors.toList());
                if(finds!=null && !finds.isEmpty()){
                    update.set("approveconfig_tag", SerializationUtils.toJsonString(finds));
                    update.set("billstatus", AppBillStatusEnum.STORAGE.getNumber());
                    udatas.add(update);
                }
            }else{
                fcancledatas.add(update);
                update.set("billstatus", AppBillStatusEnum.CANCEL.getNumber());
            }
            update.set("modifier", creator);
            update.set("modifydate", date);
        }
        SaveServiceHelper.save(oldSubBill);
        //重新提交
        if(!udatas.isEmpty()){
            for (DynamicObject udata : udatas) {
                submitApproveBill(new DynamicObject[]{udata});
            }
        }
    }

    /**
     * Stops the sub bills' workflow processes, then rolls back each bill's data using its show
     * info, reject bills, audit bill type and scheme dimensions. Afterwards it deletes dimension
     * quotes, adjustment and approval records, reject data and attachments, but keeps the
     * cancelled bills. pkIds and billNos must describe the same bills.
     */
    private void cancleSubBills(Set<Long> pkIds, Set<String> billNos, Long modelId){
        stopWorkFlowProcess(pkIds.stream().map(s->s.toString()).collect(Collectors.toList()));
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("billno", "in", billNos));
        List<ApproveBill> approveBills = ApproveBillUtil.getInstance().getApproveBills(qFilter);
        // toMap needs unique bill numbers in the model and throws IllegalStateException on a
        // duplicate.
        Map<String, ApproveBill> approveBillMap = approveBills.stream().collect(Collectors.toMap(ApproveBill::getBillNo, e -> e));
        for (String billNum : billNos) {
            ApproveBill approveBill = approveBillMap.get(billNum);
            CentralAppShowInfo showInfo = createShowInfo(approveBill);
            Set<String> refBillNumbs = RejectBillService.getInstance().getBhNumbersBySpNumber(billNum);
            String billType = getAuditBillType(approveBill.getApproveBillEntries());
            //获取单据类型对应的拆分方案信息
            SchemeAssignDimGroup schemeAssignDimGroup = new SchemeAssignDimGroup(modelId,approveBill.getReportScheme(),approveBill.getYear(),approveBill.getVersion(),approveBill.getDatatype());
            ApplyBillPluginUitl.rollbackBillData(billNum, schemeAssignDimGroup, refBillNumbs, modelId, billType, showInfo);
        }
        // The reject numbers are fetched again in one batch for deletion, combining those of all
        // bills.
        Map<String, Set<String>> refBillNumMap = RejectBillService.getInstance().getBhNumbersBySpNumbers(billNos);
        Set<String> refBillNums = new HashSet<>(16);
        refBillNumMap.values().forEach(refBillNums::addAll);
        this.deleteBillAndReferences(pkIds, billNos, refBillNums, modelId, false);
        // 删除驳回单据
        RejectBillService.getInstance().deleteRejectDataBySpNumbers(billNos, modelId);
        // 删除申报附件
        ApplyBillAttachmentHelper.removeApproveBillAttachments(billNos, modelId);
    }

    //获取模板id与主实体维度列（维度编码->列key）的映射关系
    public Map<Long, Map<String, String>> getTemlateDimonColumn(Set<Long> templateIds,Map<Long,String> temlateMapTableName) {
        //获取模板的行维度
        Map<Long,Map<String,String>> templateIdMapdimkeys = new HashMap<>(16);
        // For each template loaded from cache, it records the main entry table name in
        // temlateMapTableName and returns template id → (dimension number → column key). Only
        // header-category ("h") dimension and row dimension columns are included. When two columns
        // share a dimension number, the later one wins.
        Map<Object, DynamicObject> temlateDatas = BusinessDataServiceHelper.loadFromCache(templateIds.toArray(), "eb_applytemplate");
        for (DynamicObject templateObj : temlateDatas.values()) {
            ColumnList columnList = ApplyTemplateUtils.getEntrycfgByApplyTemplate(templateObj);
            temlateMapTableName.put(templateObj.getLong("id"),columnList.getEntityinfomap().get("mainentryentity"));
            List<BaseColumn> main_collect = columnList.getColumns().stream().filter(ee -> ee.getCategory().equals("h") && (ee.getType() == ColumnEnum.Dimension || ee.getType() == ColumnEnum.RowDimension)).collect(Collectors.toList());
            Map<String, String> dimkeyMapfieldKey =  new HashMap<>(16);
            for (BaseColumn baseColumn : main_collect) {
                if(baseColumn instanceof DimensionColumn){
                    DimensionColumn ncolumn = (DimensionColumn) baseColumn;
                    String dimNumber = ncolumn.getDimNumber();
                    dimkeyMapfieldKey.put(dimNumber, ncolumn.getKey());
                }else if(baseColumn instanceof RowDimensionColumn){
                    RowDimensionColumn ncolumn = (RowDimensionColumn) baseColumn;
                    String dimNumber = ncolumn.getDimNumber();
                    dimkeyMapfieldKey.put(dimNumber, ncolumn.getKey());
                }
            }
            templateIdMapdimkeys.put(templateObj.getLong("id"),dimkeyMapfieldKey);
        }
        return templateIdMapdimkeys;
    }



    /**
     * Derives the configs for one template. With no relation rows, or none active now, it returns
     * the base config unchanged. Otherwise, for each central org it adds a copy of the config
     * carrying that org and its member maps. The copy is added when no relation dimension is a
     * header column, or when some member map matches a row of the bill data. Example: a relation
     * only on a dimension the template lacks gives an unconditional config for that org.
     */
    private List<ApproveBillConfig> getAppBillConfigs(ApproveBill mainBill, ApproveBillConfig config, Long tempId , List<DynamicObject> currentRelations, Map<String, String> dimkeyMapfieldKey,String tableName, IModelCacheHelper modelCacheHelper) {
        List<ApproveBillConfig> approveBillConfigs = new ArrayList<>(16);
        DynamicObject templateData = BusinessDataServiceHelper.loadSingleFromCache(tempId, "eb_applytemplate");
        ColumnList columnList = ApplyTemplateUtils.getEntrycfgByApplyTemplate(templateData);
        List<BaseColumn> main_collect = columnList.getColumns().stream().filter(ee -> "h".equals(ee.getCategory())).collect(Collectors.toList());
        ApplyTemplateUtils.getDimKeyList(main_collect);

        Map<String, Integer> columnIndexMap = ApplyTemplateUtils.getColumnIndexMap(main_collect);
        //获取中心组织和维度关系
        if(!currentRelations.isEmpty()){
            Set<String> centraldims = new HashSet<>(16);
            // centraldims collects the dimension numbers used by any relation, across all orgs.
            Map<Long, List<Map<String, Set<Long>>>> centralRelations =  this.getCentralRelations(currentRelations,modelCacheHelper,centraldims);
            if(centralRelations == null || centralRelations.isEmpty()){
                approveBillConfigs.add(config);
            }else{
                //获取所有的申报单数据，用于筛选归口组织
                List<Object[]> rows = this.queryDataFromDb(mainBill, tempId, "", tableName, columnList);
                for (Map.Entry<Long, List<Map<String, Set<Long>>>> entry : centralRelations.entrySet()) {
                    Long centralOrgId = entry.getKey();
                    List<Map<String, Set<Long>>> dimvalues = entry.getValue();
                    if(dimvalues.isEmpty()){
                        continue;
                    }
                    //判断配置的维度是否有在模板的维度列中
                    boolean isContainRowDim = false;
                    // The test uses the union of dimensions over all orgs, so it gives the same
                    // answer for each org in this loop.
                    for (String s : centraldims) {
                        if(dimkeyMapfieldKey.containsKey(s)){
                            isContainRowDim = true;
                            break;
                        }
                    }
                    if(!isContainRowDim){
                        ApproveBillConfig config1 = new ApproveBillConfig();
                        config1.setTemplateId(config.getTemplateId());
                        config1.setTemplateNumber(config.getTemplateNumber());
                        config1.setApproveTypeNumber(config.getApproveTypeNumber());
                        config1.setApproveType(config.getApproveType());
                        config1.setCentralOrg(centralOrgId);
                        config1.setCentralSchemaIds(config.getCentralSchemaIds());
                        config1.setMatchMemberIds(dimvalues);
                        approveBillConfigs.add(config1);
                    }else{
                        Map<String,Integer> dimNumberMapIndex = new HashMap<>(16);
                        // Dimensions without a column are left out of the index map, so filterRows
                        // ignores them.
                        for (String dimnumber : centraldims) {
                            String fieldKey = dimkeyMapfieldKey.get(dimnumber);
                            if(fieldKey == null){
                                continue;
                            }
                            Integer index = columnIndexMap.get(fieldKey);
                            dimNumberMapIndex.put(dimnumber,index);
                        }

                        //筛选申报单中是否存在行维度匹配配置的

                        boolean ismatch = false;
                        for (Map<String, Set<Long>> dimvalue : dimvalues) {
                            ismatch = this.filterRows(rows, dimvalue, dimNumberMapIndex);
                            if(ismatch){
                                break;
                            }
                        }
                        if(ismatch){
                            ApproveBillConfig config1 = new ApproveBillConfig();
                            config1.setTemplateId(config.getTemplateId());
                            config1.setTemplateNumber(config.getTemplateNumber());
                            config1.setApproveTypeNumber(config.getApproveTypeNumber());
                            config1.setApproveType(config.getApproveType());
                            config1.setCentralOrg(centralOrgId);
                            config1.setCentralSchemaIds(config.getCentralSchemaIds());
                            config1.setMatchMemberIds(dimvalues);
                            approveBillConfigs.add(config1);
                        }
                    }
                }
            }
        }else {
            //如果关系中没有数据
            approveBillConfigs.add(config);
        }
        return approveBillConfigs;
    }

    /**
     * Returns true if some row has, for every mapped dimension, a cell value contained in that
     * dimension's member set. Dimensions with no members in the filter count as matching. No rows
     * gives false, and an empty index map lets the first row match. contains relies on equals, so
     * a cell must be a Long to match. Example: {Account: {5}} with index {Account: 2} matches a
     * row whose element 2 is 5L.
     */
    public boolean filterRows(List<Object[]> rows, Map<String, Set<Long>> filter, Map<String,Integer> indexMap) {
        for (Object[] row : rows) {
            List<Boolean> isContain1 = new ArrayList<>(16);
            for (Map.Entry<String, Integer> stringIntegerEntry : indexMap.entrySet()) {
                String dimNumber = stringIntegerEntry.getKey();
                Integer colindex = stringIntegerEntry.getValue();
                Set<Long> memberIds = filter.get(dimNumber);
                if(memberIds != null && !memberIds.isEmpty()){
                    Object o = row[colindex];
                    isContain1.add(memberIds.contains(o));
                }else{
                    isContain1.add(true);
                }
            }
            boolean result = isContain1.stream().allMatch(x -> x == true);
            if(result){
                return true;
            }
        }
        return false;
    }


    //获取模板单据归口校验的数据
    public List<Object[]> queryDataFromDb(ApproveBill approveBill, Long templateId, String wheresql, String tableName, ColumnList columnList) {
        // Gathers the bill's report bill numbers, this template and the organizations from its
        // entries, then initializes show info for the bill. It optionally limits the where clause
        // to those organizations on the template's org or account column, then reads rows of
        // tableName for all bill numbers on the chain. Example: orgs {1,2} and column key "k" give
        // " fk in (1,2)", prefixed with " and " only when wheresql was already non-empty.
        CentralAppShowInfo showInfo = new CentralAppShowInfo();
        Set<String> reportBillNos = new HashSet<>(16);
        Set<Long> templateIds = new LinkedHashSet<>(16);
        templateIds.add(templateId);
        Set<Long> orgSet = new HashSet<>(16);
        AppBillDataFilterService.getInstance().getEntryInfos(approveBill.getApproveBillEntries(), reportBillNos, templateIds, orgSet, approveBill.getModel());
        // Placeholder report bill "0" is removed so that it is not queried as a bill number.
        reportBillNos.remove("0");
        showInfo.setReportBillNos(reportBillNos);
        showInfo.setTemplates(templateIds);
        showInfo.setEntitySet(orgSet);
        ShowInfoCreateUtil.getInstance().initShowInfoBaseData(showInfo, approveBill);
        Collection<BaseColumn> columns = columnList.getColumns();
        List<BaseColumn> main_collect = columns.stream().filter(ee -> "h".equals(ee.getCategory())).collect(Collectors.toList());
        List<String> dimKeyList = ApplyTemplateUtils.getDimKeyList(main_collect);
        String orgOrAccountColumnKey = ApplyTemplateUtils.getOrgOrAccountColumnKey(main_collect, dimKeyList, false);
        if (!orgSet.isEmpty() && StringUtils.isNotEmpty(orgOrAccountColumnKey)) {
            List<String> orgids = orgSet.stream().map(s -> String.valueOf(s)).collect(Collectors.toList());
            if (StringUtils.isNotEmpty(wheresql)) {
                wheresql += " and ";
            }
            wheresql += " f" + orgOrAccountColumnKey + " in (" + String.join(",", orgids) + ")";
        }
        List<Object[]> auditBillData = this.getAuditBillData(showInfo.getCentralAppChain(), showInfo.getReportBillNos(), showInfo.getRefedBillNos(),
                approveBill.getBillNo(), showInfo.getEntitySet(), showInfo.getAccountSet(),tableName,wheresql,main_collect);
        return auditBillData;
    }

    /**
     * Reads rows for the union of bill numbers on the chain, the report bills, the current bill
     * and the referenced bills, with the empty string removed first. The columns come from
     * main_collect.
     */
    private List<Object[]> getAuditBillData(CentralAppChain chain, Set<String> applyBillNumbers, Set<String> refedBillNumbers,
                                            String currentBillNumber, Set<Long> orgIds, Set<Long> accountIds,
                                            String tableName, String wheresql, List<BaseColumn> main_collect) {
        Set<String> centralAppChainsBillSet = CentralAppBillService.getInstance().getCentralAppChainsBillSet(chain);
        centralAppChainsBillSet.addAll(applyBillNumbers);
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(currentBillNumber)) {
            centralAppChainsBillSet.add(currentBillNumber);
        }
        centralAppChainsBillSet.addAll(refedBillNumbers);
        log.info("getCollectData ---- centralAppChainsBillSet: " + centralAppChainsBillSet +
                " applyBillNumbers: " + applyBillNumbers + " currentBillNumber:" + currentBillNumber +
                " refedBillNumbers: " + refedBillNumbers);
        long aLong = 0;
        centralAppChainsBillSet.remove("");
        List<Object[]> batchBillDataWhere = ApplyTemplateUtils.getBatchBillDataWhere(tableName, centralAppChainsBillSet, main_collect, wheresql);
        return batchBillDataWhere;
    }

    /**
     * Creates one sub bill per central org, numbered mainNumber-NNNN from maxSeq upward with
     * four-digit zero padding. Each is named by swapping the report or collect title in the main
     * name for the central title, and copies the model, dimensions, scheme, report entity,
     * approval types and creator from the main bill. The main bill is then saved with hasSubitems
     * set, and all sub bills are submitted together. Example: maxSeq 3 with two orgs gives -0003
     * and -0004.
     */
    private void createSubApproveBill(ApproveBill mainApproveBill, List<ApproveBillConfig> approveBillConfigs, int maxSeq,String auditNode) {
        // groupingBy collects into a HashMap, so which org gets which number does not follow the
        // config order.
        Map<Long,List<ApproveBillConfig>> centralOrgMap = approveBillConfigs.stream().collect(Collectors.groupingBy(s->s.getCentralOrg(),Collectors.toList()));
        List<ApproveBill> subApproveBillList = new ArrayList<>(16);

        int index = maxSeq;
        for (Map.Entry<Long, List<ApproveBillConfig>> map : centralOrgMap.entrySet()) {
            Long centralOrg = map.getKey();
            List<ApproveBillConfig> config = map.getValue();
            Long id = GlobalIdUtil.genGlobalLongId();
            String mainbillno = mainApproveBill.getBillNo();
            String mainName = mainApproveBill.getName();

            String format = String.format("%04d", index);
            String curBillNo = mainbillno+"-"+format;

            // 构建子单据名称
            String sbname = ResManager.loadKDString("申报审批单", "CentralAppBillService_10", "epm-eb-business", new Object[0]);
            String centralname = ResManager.loadKDString("归口审批单", "CentralAppBillService_25", "epm-eb-business", new Object[0]);
            String hzname = ResManager.loadKDString("汇总审批单", "CentralAppBillService_11", "epm-eb-business", new Object[0]);
            String name = mainName.replace(sbname,centralname).replace(hzname,centralname);
            ApproveBill approveBill = new ApproveBill(id, name, curBillNo);
            getUserId();
            Date date = TimeServiceHelper.now();
            approveBill.setModel(mainApproveBill.getModel());
            // The admin org comes from the bail relation of the central org, not of the report
            // entity as for the main bill.
            Long adminOrg = getAdminOrgByReportOrg(centralOrg, mainApproveBill.getModel());
            approveBill.setBailadminorg(adminOrg);
            approveBill.setApprovetypes(mainApproveBill.getApprovetypes());
            approveBill.setParentId(mainApproveBill.getId());
            approveBill.setMainbill(false);
            //设置配置的审批方案
            approveBill.setApproveconfig(config);

            approveBill.setYear(mainApproveBill.getYear());
            approveBill.setVersion(mainApproveBill.getVersion());
            approveBill.setDatatype(mainApproveBill.getDatatype());
            approveBill.setReportScheme(mainApproveBill.getReportScheme());
            approveBill.setReportEntity(mainApproveBill.getReportEntity());
            approveBill.setBillStatus(AppBillStatusEnum.STORAGE);
            approveBill.setCreator(mainApproveBill.getCreator());
            approveBill.setCreateDate(date);
            approveBill.setModifier(mainApproveBill.getCreator());
            approveBill.setModifyDate(date);
            approveBill.setCentralorg(centralOrg);
            approveBill.setSplitnode(auditNode);

            index= index+1;
            subApproveBillList.add(approveBill);
        }
        // 保存 提交 启动流程
        try (TXHandle tx = TX.required("autoCreateSubApproveBillinner")) {
            // Sub bills are not saved separately here; they go straight to the submit operation as
            // new objects, so a failed submit rolls back the main bill save as well.
            try {
                mainApproveBill.setHasSubitems(true);
                ApproveBillUtil.getInstance().save(Collections.singletonList(mainApproveBill));
                log.info("CentralAppBillService.createSubApproveBill -----> " + mainApproveBill.getApproveconfig().toString());
                List<DynamicObject> datas = new ArrayList<>(16);
                for (ApproveBill approveBill : subApproveBillList) {
                    DynamicObject bill = ApproveBillUtil.getInstance().toNewDynamicObject2(approveBill);
                    datas.add(bill);
                }
                submitApproveBill(datas.toArray(new DynamicObject[]{}));
            } catch (Exception exception) {
                tx.markRollback();
                throw new KDBizException(exception.getMessage());
            }
        }
    }


    /**
     * Groups relation rows by central org, in row order, into one member map per row. Each
     * meminfojson entry, a dimension number with number, range and viewId, is expanded to the
     * member ids over that range, and the dimension number is added to centraldims. Rows outside
     * their enable/disable window are skipped. Null or empty input gives an empty map.
     */
    public Map<Long, List<Map<String, Set<Long>>>> getCentralRelations(List<DynamicObject> currentRelations, IModelCacheHelper modelCacheHelper, Set<String> centraldims) {
        if (CollectionUtils.isEmpty(currentRelations)) {
            return new HashMap<>(16);
        }
        Map<Long, List<Map<String, Set<Long>>>> centralRelationMap = new LinkedHashMap<>(16);
        Date now = TimeServiceHelper.now();
        for (DynamicObject object : currentRelations) {
            Date enableDate = object.getDate("enabledate");
            Date disableDate = object.getDate("disabledate");

            // A row without an enable date is treated as active whatever its disable date. With an
            // enable date it is active from that date through the disable date, bounds included.
            if(enableDate != null && (now.compareTo(enableDate)<0 || (disableDate != null && now.compareTo(disableDate)>0))){
                //如果当前时间在生效范围外，则直接跳过
                continue;
            }
            Long centralOrg = object.getLong("entity");
            String json = object.getString("meminfojson");
            // viewId and range are parsed from text, so both must be present and numeric, or
            // parsing throws.
            Map<String, Map<String, String>> innerMap = JSONObject.parseObject(json, Map.class);
            List<Map<String, Set<Long>>> maps = centralRelationMap.computeIfAbsent(centralOrg, s -> new ArrayList<>(16));
            Map<String, Set<Long>> row = new HashMap<>(16); //每个归口组织下一行数据
            for (Map.Entry<String, Map<String, String>> o : innerMap.entrySet()) {
                String key = o.getKey();
                Map<String, String> value = o.getValue();
                String number = value.get("number");
                String range = value.get("range");
                String viewId = value.get("viewId");
                List<Member> members = modelCacheHelper.getMemberSort(key, Long.parseLong(viewId), number, Integer.parseInt(range));
                Set<Long> mapMemberIds = members.stream().map(s -> s.getId()).collect(Collectors.toSet());
                centraldims.add(key);
                row.put(key, mapMemberIds);
            }
            maps.add(row);
        }
        return centralRelationMap;
    }

    //获取审批类型对应的可用的归口拆分方案
    public Map<Long, Set<Long>> getCentralSchemaIds(List<DynamicObject> approveTypes, Long submitOrgId, IModelCacheHelper modelCacheHelper) {
        // For each approval type, collects the central schemes of its relation rows whose budget
        // org is submitOrgId. If there are none, it walks submitOrgId's parents in the type's
        // entity view and takes the schemes of the first parent that has rows. Types without
        // relation rows are absent from the result, so lookups by their id give null.
        Map<Long, Set<Long>> appprveIdMapSchemeaIds = new HashMap<>(16);
        for (DynamicObject approveType : approveTypes) {
            Long bizModelId = approveType.getLong("bizmodel.id");
            Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(bizModelId);
            DynamicObjectCollection centralRelationColl = approveType.getDynamicObjectCollection("entryentity_relation");
            if (CollectionUtils.isEmpty(centralRelationColl)) {
                continue;
            }
            Map<Long, Set<Long>> budgetOrgSchemaMap = new HashMap<>(centralRelationColl.size());
            Set<Long> centralSchemaIds = new HashSet<>(centralRelationColl.size());
            //先循环一次，确定：当前组织的schema，预算组织与方案的映射关系
            for (DynamicObject centralRelation : centralRelationColl) {
                Long budgetOrgId = centralRelation.getLong("budgetorg.id");
                Long schemaId = centralRelation.getLong("centralschema.id");
                Set<Long> schemaIds = budgetOrgSchemaMap.computeIfAbsent(budgetOrgId, v -> new HashSet<>(16));
                schemaIds.add(schemaId);
                if (submitOrgId.equals(budgetOrgId)) {
                    centralSchemaIds.add(schemaId);
                }
            }

            //如果当前组织没有配置关系，则取第一个有配置的上级组织的方案
            if (CollectionUtils.isEmpty(centralSchemaIds)) {

                Long viewId = dimViewMap.get(SysDimensionEnum.Entity.getNumber());
                Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId, submitOrgId);
                // The parent order returned by getParents decides which ancestor's schemes are
                // used, since the loop stops at the first match.
                List<Member> parentOrgList = modelCacheHelper.getParents(viewId, member, false);//获取上级主体
                //查询父组织的方案
                for (Member parentOrg : parentOrgList) {
                    Long parentOrgId = parentOrg.getId();
                    if (budgetOrgSchemaMap.containsKey(parentOrgId)) {
                        centralSchemaIds.addAll(budgetOrgSchemaMap.get(parentOrgId));
                        break;
                    }
                }
            }
            appprveIdMapSchemeaIds.put(approveType.getLong("id"), centralSchemaIds);
        }
        return appprveIdMapSchemeaIds;
    }

    /**
     *  用于单据反审核后显示结果弹窗信息
     */
    public void showOperationResultForUnAudit(String operateName,
                                    String successInfo,
                                    Map<String, String> errInfos,
                                    IFormView view,
                                    String pluginName) {
        // Single-record variant of showOperationResult. The total is fixed at 1, successes are 1
        // minus the number of error entries, and the message shows either all errors or the
        // success text. Example: one error gives 1 record, 0 succeeded, 1 failed.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_operationresult");
        showParameter.setCloseCallBack(new CloseCallBack(pluginName, "OperationResult"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int errSize = errInfos.size();
        int successSize = 1 - errSize;
        String title = ResManager.loadResFormat("共%1条记录，%2成功%3条，失败%4条。",
                "ApproveBillListNew_25", "epm-eb-formplugin",
                new Object[]{1, operateName, successSize, errSize});
        showParameter.setCustomParam("title", title);
        // 信息展示
        StringBuilder message = new StringBuilder();
        if (errInfos.size() != 0) {
            message.append(ResManager.loadKDString("错误信息:", "ApproveBillListNew_27", "epm-eb-formplugin", new Object[0]));
            message.append("\n");
            errInfos.forEach((key, value)->{
                message.append(key).append(":").append(value).append("\n");
            });
        }else{
            message.append(ResManager.loadKDString("成功信息:", "ApproveBillListNew_26", "epm-eb-formplugin", new Object[0]));
            message.append("\n");
            message.append(successInfo);
        }
        showParameter.setCustomParam("errorMsg", message.toString());
        showParameter.setShowTitle(Boolean.FALSE);
        view.showForm(showParameter);
    }
}
