/*
 * Creates, closes and discards child approval bills of the Reject split type for reports sent back
 * during approval. createRejectBill reads the open reject opinions of a source bill, builds one
 * reject bill per source bill and node pair, submits them to workflow and assigns the rejected
 * reports to them. Workflow callbacks then jump the new flow to the reject node, close it at its
 * audit node, or discard it. The close paths hand the reports back to the parent bill and reset
 * their rows in t_eb_approverejectstatus and t_eb_approverejectopinion. The service keeps no
 * state: eb_approvebill, eb_rejectapprovebill, eb_reportprocess and the two reject tables hold
 * everything, and the report entity cache is cleared after direct SQL updates.
 */
package kd.epm.eb.business.approveBill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.business.utils.WorkFlowUtil;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.approveBill.RejectOnReport;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.AuditTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.message.MessageUtils;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

public class RejectOnReportService {

    private static final Log log = LogFactory.getLog(RejectOnReportService.class);

    private RejectOnReportService(){}

    /**
     * Each call returns a new object. The class has no instance fields, only the static logger, so
     * instances are interchangeable and callers need not share one.
     */
    public static RejectOnReportService getInstance(){
        return new RejectOnReportService();
    }

    /**
     * 根据业务数据状态流转记录，将与驳回记录匹配的报表，生成拆分审批单并提交
     * 支持批量
     * @param approveBillIds 审批单ID集合
     * @param rejectRptIds 打回的报表ID集合
     */
    public void createRejectBill(Set<Long> approveBillIds, Set<Long> rejectRptIds, String opType){

        log.info("createRejectBill start, approveBillIds={},rejectRptIds={},opType={}", approveBillIds, rejectRptIds, opType);

        // Groups the open reject opinions (fdiscard '0', fiscurinstance '1') of the given reports
        // on the given bills by source bill, audit node and reject node; each distinct key later
        // becomes one reject bill. An empty map means no given report has such an opinion on these
        // bills, and the method returns before any write.
        Map<RejectOnReport, Set<Long>> rejectOnReportMap = this.getRejectOnReportMap(approveBillIds, rejectRptIds);
        if (CollectionUtils.isEmpty(rejectOnReportMap)){
            log.info("createRejectBill rejectReportMap is empty");
            return;
        }

        // 批量生成并提交驳回单
        Set<Long> rejectBillIds = this.saveAndSubmitBills(approveBillIds, rejectRptIds, rejectOnReportMap, opType);

        // 记录新的审批单与报表的映射关系
        Map<Long, Set<Long>> billRptMap = this.getRejectBillRptMapForCreate(rejectBillIds);
        // The reports of the new bills are found by dimension matching only after the bills are
        // saved and submitted, and are then set to UNDERWAY under the new bill ids. Status rows
        // move to '2' last, so a failed submit, which throws from saveAndSubmitBills, leaves both
        // the reports and the status rows as they were.
        this.updateReportProcessForCreate(billRptMap, BgTaskStateEnum.UNDERWAY.getNumber());

        // 更新驳回状态
        this.updateRejectStatus2Submit(approveBillIds, rejectRptIds);

        log.info("createRejectBill finished, approveBillIds={},rejectRptIds={},rejectBillIds={}", approveBillIds, rejectRptIds, rejectBillIds);
    }

    /**
     * 检查报表是否在驳回报表中，如果在，则去掉
     * @param entityRptMap
     * @return
     */
    public Map<Long, Set<ReportProcess>> filterEntityRptMap(Map<Long, Set<ReportProcess>> entityRptMap) {

        // Collects the ids of every report in all entity groups, so the reject status table is
        // read once with a single IN query rather than once per entity.
        Set<Long> reportIds = new HashSet<>(16);
        for (Map.Entry<Long, Set<ReportProcess>> entry : entityRptMap.entrySet()) {
            Set<ReportProcess> reportProcessList = entry.getValue();
            for (ReportProcess reportProcess : reportProcessList) {
                Long processId = reportProcess.getId();
                reportIds.add(processId);
            }
        }
        Set<Long> rejectOnReports = this.getRejectOnReports(reportIds);

        // When none of the reports is rejected, the input map is returned as the same instance;
        // otherwise a new map is built, so a caller gets either its own map back or a fresh one.
        if (CollectionUtils.isNotEmpty(rejectOnReports)) {
            // 移除被驳回的报表
            Map<Long, Set<ReportProcess>> result = new HashMap<>(entityRptMap.size());
            for (Map.Entry<Long, Set<ReportProcess>> entry : entityRptMap.entrySet()) {
                Set<ReportProcess> reportProcessList = entry.getValue();
                // Entities with an empty report set are dropped from the new map, and so are
                // entities whose reports were all rejected, through the emptiness check below.
                if (CollectionUtils.isEmpty(reportProcessList)) {
                    continue;
                }
                Set<ReportProcess> newReportProcessList = new LinkedHashSet<>(16);
                for (ReportProcess process : reportProcessList) {
                    if (!rejectOnReports.contains(process.getId())) {
                        newReportProcessList.add(process);
                    }
                }
                // Example: {E1:[R1,R2], E2:[R3]} with R3 rejected gives {E1:[R1,R2]}; E2
                // disappears instead of staying with an empty set.
                if (!newReportProcessList.isEmpty()) {
                    result.put(entry.getKey(), newReportProcessList);
                }
            }
            return result;
        }

        return entityRptMap;
    }

    /**
     * 提交后跳转
     * @param rejectBillId 审批单ID
     * @param curNode 当前节点
     */
    public void jump2NodeAfterSubmit(Long rejectBillId, String curNode){

        // Looks up the link row of the reject bill; a bill without a row in eb_rejectapprovebill
        // returns here with no workflow call.
        QFilter qFilter = new QFilter("approvebill", "=", rejectBillId);
        DynamicObject rejectBillObj = QueryServiceHelper.queryOne("eb_rejectapprovebill", "rejecttype,rejectnode", qFilter.toArray());
        if (rejectBillObj == null) {
            return;
        }

        String rejectType = rejectBillObj.getString("rejecttype");
        // saveAndSubmitBills stores type '1' only when opType is 'audit' and '0' otherwise, and
        // createAndSubmitBills always stores '0', so only bills built from an audit operation go
        // on to the jump.
        if ("0".equals(rejectType)) {
            return;
        }

        String rejectNode = rejectBillObj.getString("rejectnode");

        log.info("jump2NodeAfterSubmit businessKey={}, curNode={}, rejectNode={}", rejectBillId, curNode, rejectNode);

        // If the flow already stands at the stored reject node, nothing happens. Otherwise the
        // process instance is found by using the bill id as business key and is passed both the
        // reject node and the current node.
        if (Objects.equals(rejectNode,  curNode)) {
            return;
        }

        Long flowProcessId = WorkflowServiceHelper.getProcessInstanceIdByBusinessKey(rejectBillId.toString());
        WorkflowServiceHelper.jumpToNode(flowProcessId, rejectNode, curNode);

        log.info("jump2NodeAfterSubmit finished, businessKey={}", rejectBillId);
    }

    /**
     * 到达驳回单的审批节点后，停用工作流
     * @param rejectBillId 审批单ID
     * @param curNode 当前节点
     */
    public void stopRejectBillWorkFlow(Long rejectBillId, String curNode){

        // Loads from the cache. A missing bill, or one whose split type is not Reject, means the
        // node event belongs to another bill and is ignored.
        DynamicObject rejectBill = BusinessDataServiceHelper.loadSingleFromCache(rejectBillId, "eb_approvebill");
        if (rejectBill == null) {
            return;
        }

        String billType = rejectBill.getString("splitbilltype");
        if (!CentralBillType.Reject.getNumber().equals(billType)) {
            return;
        }

        String auditNode = rejectBill.getString("auditnode");

        log.info("stopRejectBillWorkFlow businessKey={}, curNode={}, auditNode={}", rejectBillId, curNode, auditNode);

        // The workflow is closed only at the node stored as the bill's audit node, which
        // saveAndSubmitBills copied from the reject opinion; at any other node the flow goes on.
        if (!Objects.equals(auditNode,  curNode)) {
            return;
        }

        // The bill is saved as AUDIT before the workflow is stopped, so it stays closed even when
        // stopping fails, which is only logged. handleWorkFlowForceStop also returns early for
        // bills in this status.
        rejectBill.set("billstatus", ApproveBillStatus.AUDIT.getNumber());
        SaveServiceHelper.save(new DynamicObject[]{rejectBill});

        try {
            WorkFlowUtil.stopWorkFlowProcess(Collections.singleton(rejectBillId.toString()));
        } catch (Exception ex) {
            log.error("stopRejectBillWorkFlow rejectBillId={}, stopWorkFlowProcess error: {}", rejectBillId, ex);
        }

        // Finds the parent bill and then the reports currently assigned to this reject bill on its
        // own entity only (includePassive false). Without either there is nothing to hand back,
        // and the status rows stay as they are.
        Map<Long, Long> srcBillMap = this.getSrcApproveBillIds(Collections.singleton(rejectBillId));
        if (CollectionUtils.isEmpty(srcBillMap)) {
            return;
        }
        // updateRejectStatus2FinishWithMsg below runs on a thread pool, so the report reassignment
        // that follows it does not wait for the status reset or the messages.
        Map<Long, Set<Long>> rejectRptMap = this.getApproveBillRptMap(Collections.singleton(rejectBillId), null, false);
        if (CollectionUtils.isEmpty(rejectRptMap)) {
            return;
        }

        // 更新驳回状态
        this.updateRejectStatus2FinishWithMsg(srcBillMap.values(), rejectRptMap.get(rejectBillId));

        // 将报表设置回源单据
        this.updateReportProcessForAudit(Collections.singleton(rejectBillId), srcBillMap);

        log.info("stopRejectBillWorkFlow finished, businessKey={}", rejectBillId);
    }

    /**
     * 驳回单自动审批后，将报表设置回源单据并更新驳回状态
     * @param rejectBillIds 拆分单ID集合
     */
    public void auditSelfRejectBill(Set<Long> rejectBillIds){

        if (CollectionUtils.isEmpty(rejectBillIds)) {
            return;
        }

        // The same hand-back as stopRejectBillWorkFlow, but for many bills and with no node check
        // or workflow stop. Here the reports are reassigned first and the asynchronous status
        // reset comes after.
        Map<Long, Set<Long>> rejectRptMap = this.getApproveBillRptMap(rejectBillIds, null, false);
        if (CollectionUtils.isEmpty(rejectRptMap)) {
            return;
        }
        // The reports of all given reject bills are merged into one set and reset against every
        // source bill found, not pair by pair. Example: X under S1 with R1 and Y under S2 with R2
        // reset any existing rows among (R1,S1), (R1,S2), (R2,S1) and (R2,S2).
        Set<Long> rejectRptIds = new HashSet<>(16);
        rejectRptMap.values().forEach(ids -> rejectRptIds.addAll(ids));
        Map<Long, Long> srcBillMap = this.getSrcApproveBillIds(rejectBillIds);
        if (CollectionUtils.isEmpty(srcBillMap)) {
            return;
        }

        // 将报表设置回源单据
        this.updateReportProcessForAudit(rejectBillIds, srcBillMap);

        // 更新驳回状态
        this.updateRejectStatus2FinishWithMsg(srcBillMap.values(), rejectRptIds);

        log.info("auditSelfRejectBill finished, rejectBillIds={}", rejectBillIds);
    }

    /**
     * 删除对应的驳回拆分单
     * @param approveBillIds 拆分单ID集合
     */
    public void deleteRefRejectBills(Set<Long> approveBillIds){

        // Matches on rootbillid, so reject bills at any depth of a cross-level chain under the
        // given bills are found, not only direct children.
        QFilter qFilter = new QFilter("rootbillid", "in", approveBillIds);
        DynamicObjectCollection rejectBills = QueryServiceHelper.query("eb_rejectapprovebill", "approvebill,rootbillid", qFilter.toArray());
        Set<Long> rejectBillIds = new HashSet<>(16);
        for (DynamicObject rejectBill : rejectBills) {
            Long rejectBillId = rejectBill.getLong("approvebill");
            rejectBillIds.add(rejectBillId);
        }

        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_approvebill"), rejectBillIds.toArray());
        DeleteServiceHelper.delete("eb_rejectapprovebill", new QFilter[] {new QFilter("approvebill", "in", rejectBillIds)});
        ApproveUtils.getInstance().deleteReportStatusRecord(rejectBillIds);
    }

    /**
     * 作废对应的驳回拆分单
     * @param approveBillIds 拆分单ID集合
     */
    public void discardRefRejectBills(Set<Long> approveBillIds){

        // 作废对应的驳回单
        QFilter qFilter = new QFilter("rootbillid", "in", approveBillIds);
        DynamicObjectCollection rejectBillList = QueryServiceHelper.query("eb_rejectapprovebill", "approvebill,rootbillid", qFilter.toArray());
        Set<Long> rejectBillIds = new HashSet<>(16);
        for (DynamicObject rejectBill : rejectBillList) {
            Long rejectBillId = rejectBill.getLong("approvebill");
            rejectBillIds.add(rejectBillId);
        }
        // Returns without loading or saving anything when no reject bill points to these roots.
        if (CollectionUtils.isEmpty(rejectBillIds)) {
            return;
        }
        // Bills already in DISCARD are excluded, so running this again saves nothing for them.
        // Unlike discardAllRejectBills, this method does not stop workflows or touch reject status
        // rows.
        QFilter qFilterV = new QFilter("id", "in", rejectBillIds);
        qFilterV.and(new QFilter("billstatus", "!=", ApproveBillStatus.DISCARD.getNumber()));
        DynamicObject[] rejectBills = BusinessDataServiceHelper.load("eb_approvebill", "id,billstatus", qFilterV.toArray());
        for (DynamicObject rejectBill : rejectBills) {
            rejectBill.set("billstatus", ApproveBillStatus.DISCARD.getNumber());
        }
        SaveServiceHelper.save(rejectBills);
    }

    /**
     * 获取源单据号
     * @param approveBillIds 拆分单ID集合
     * @return
     */
    public Map<Long, String> getSrcBillNo(Set<Long> approveBillIds) {

        // Maps each reject bill id to its srcbillno chain, for example 'B1;B1-001' for a bill two
        // levels below B1. Ids without a link row are absent from the map.
        Map<Long, String> srcBillNo = new HashMap<>(16);
        QFilter qFilter = new QFilter("approvebill", "in", approveBillIds);
        DynamicObjectCollection rejectBills = QueryServiceHelper.query("eb_rejectapprovebill", "approvebill,srcbillno", qFilter.toArray());
        if (CollectionUtils.isEmpty(rejectBills)) {
            return srcBillNo;
        }
        for (DynamicObject rejectBill : rejectBills) {
            srcBillNo.put(rejectBill.getLong("approvebill"), rejectBill.getString("srcbillno"));
        }
        return srcBillNo;
    }

    /**
     * 判断模型是否启用报表驳回功能
     * @param modelId 模型ID
     * @return
     */
    public boolean isOpenRejectOnReport(Long modelId){

        // Reads the model parameter ParamEnum.BG034 alone; isMatchNewWorkFlow needs it together
        // with BG050.
        return ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG034);
    }

    /**
     * 判断模型驳回功能是否匹配新的工作流方案
     * @param modelId 模型ID
     * @return
     */
    public boolean isMatchNewWorkFlow(Long modelId){

        // 判断模型是否启用报表驳回功能
        boolean isRejectOnReport = ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG034);
        // Both parameters must be true. With BG050 off, handleRejectOnReportForSubmit resets the
        // reject status directly instead of creating reject bills.
        boolean isNewWorkFlow = ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG050);
        return isRejectOnReport && isNewWorkFlow;
    }

    /**
     * 获取打回的报表processId
     * @param approveBillIds 总部单据ID集合
     * @return
     */
    public Map<Long, Set<Long>> getRejectReportProcessIds(Set<Long> approveBillIds){

        // Returns, for each source bill, the reports whose status row is '1' or '2'. Bills without
        // such a row get no key, and rows with process id 0 are skipped by the SQL.
        Map<Long, Set<Long>> billRejectRptMap = new HashMap<>(approveBillIds.size());
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fapprovebillid, fprocessid from t_eb_approverejectstatus where fisreject in('1','2') and fprocessid != 0 and ");
        sqlBuilder.appendIn("fapprovebillid", approveBillIds.toArray());
        try(DataSet ds = DB.queryDataSet("getRejectReportProcessIds", BgBaseConstant.epm, sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long billId = row.getLong("fapprovebillid");
                Long processId = row.getLong("fprocessid");

                Set<Long> processIds = billRejectRptMap.computeIfAbsent(billId, v -> new HashSet<>(16));
                processIds.add(processId);
            }
        }

        return billRejectRptMap;
    }

    /**
     * 获取总部单据下关联的驳回单编号
     * @param approveBillIds 总部单据ID集合
     * @return
     */
    public Set<String> getRejectBillNos(Set<Long> approveBillIds){

        // Filters on the bills' own ids, so only ids that are themselves non-discarded Reject
        // split bills give a bill number; other ids add nothing.
        QFilter qFilter = new QFilter("id", "in", approveBillIds);
        qFilter.and(new QFilter("splitbilltype", "=", CentralBillType.Reject.getNumber()));
        qFilter.and("billstatus", "!=", ApproveBillStatus.DISCARD.getNumber());
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill",
                "id,billno", qFilter.toArray());
        Set<String> rejectBillNos = new HashSet<>(approveBills.size());
        for (DynamicObject approveBill : approveBills) {
            rejectBillNos.add(approveBill.getString("billno"));
        }
        return rejectBillNos;
    }

    /**
     * Keys are RejectOnReport values built from the source bill id, the audit node and the reject
     * node; rows that share a key have their report ids merged into one set.
     */
    private Map<RejectOnReport, Set<Long>> getRejectOnReportMap(Set<Long> approveBillIds, Set<Long> rejectRptIds){

        Map<RejectOnReport, Set<Long>> approveBillMap = new LinkedHashMap<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fprocessid,fapprovebillid,fauditnode,frejectnode from t_eb_approverejectopinion where fdiscard = '0' and fiscurinstance = '1' and ");
        sqlBuilder.appendIn("fprocessid", rejectRptIds.toArray());
        sqlBuilder.append(" and ").appendIn("fapprovebillid", approveBillIds.toArray());
        // Sorting by frejecttime descending, kept by the LinkedHashMap, puts the newest opinion's
        // key first, and this order decides the order in which bills and sequence numbers are
        // created.
        sqlBuilder.append(" order by frejecttime desc");

        try(DataSet ds = DB.queryDataSet("getRejectReportMap", BgBaseConstant.epm, sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long approveBillId = row.getLong("fapprovebillid");
                String auditNode = row.getString("fauditnode");
                String rejectNode = row.getString("frejectnode");
                // Only the part before the first '#' of the reject node is kept, so 'nodeA#x' and
                // 'nodeA#y' give the same key and share one reject bill.
                if (StringUtils.isNotEmpty(rejectNode) && rejectNode.contains("#")){
                    rejectNode = rejectNode.split("#")[0];
                }
                Long processId = row.getLong("fprocessid");

                RejectOnReport rejectOnReport = new RejectOnReport(approveBillId, auditNode, rejectNode);
                Set<Long> processIds = approveBillMap.computeIfAbsent(rejectOnReport, v -> new HashSet<>(16));
                processIds.add(processId);
            }
        }

        return approveBillMap;
    }

    /**
     * Maps report id to template id. Reports that ReportProcessAggService does not return are
     * absent, and getTempIds later skips them.
     */
    private Map<Long, Long> getRptTempMap(Set<Long> rejectRptIds){

        Map<Long, Long> rptTempMap = new HashMap<>(rejectRptIds.size());
        DynamicObjectCollection reportProcessList = ReportProcessAggService.getInstance().queryReportProcessDynamicList(rejectRptIds, "id,template");
        for (DynamicObject reportProcess : reportProcessList) {
            Long rptId = reportProcess.getLong("id");
            Long tempId = reportProcess.getLong("template");
            rptTempMap.put(rptId, tempId);
        }
        return rptTempMap;
    }

    /**
     * Maps each source bill id to the ids of all bills whose parentbillid points to it, whatever
     * their status. The set sizes seed the next sequence number in generateSeqNo.
     */
    private Map<Long, Set<Long>> getSrcSubBillMap(Set<Long> approveBillIds){

        Map<Long, Set<Long>> srcSubBillMap = new HashMap<>(approveBillIds.size());
        QFilter qFilter = new QFilter("parentbillid", "in", approveBillIds);
        DynamicObjectCollection rejectBills = QueryServiceHelper.query("eb_approvebill", "id,parentbillid", qFilter.toArray());
        for (DynamicObject rejectBill : rejectBills) {
            Long subBillId = rejectBill.getLong("id");
            Long srcBillId = rejectBill.getLong("parentbillid");
            Set<Long> rejectBillIds = srcSubBillMap.computeIfAbsent(srcBillId, v -> new HashSet<>(16));
            rejectBillIds.add(subBillId);
        }
        return srcSubBillMap;
    }

    /**
     * Template ids of the given reports. Null ids are skipped and reports with the same template
     * give one entry, so a bill gets one entry row per template.
     */
    private Set<Long> getTempIds(Set<Long> rejectRptIds, Map<Long, Long> rptTempMap){

        Set<Long> tempIds = new HashSet<>(rejectRptIds.size());
        for (Long rptId : rejectRptIds) {
            Long tempId = rptTempMap.get(rptId);
            if (IDUtils.isNull(tempId)) {
                continue;
            }
            tempIds.add(tempId);
        }
        return tempIds;
    }

    /**
     * Builds one Reject bill and one link row per opinion group, saves all the bills in one call,
     * submits them together and saves the link rows only after the submit succeeds. A group whose
     * reports have no template, or whose source bill is not found, produces nothing.
     */
    private Set<Long> saveAndSubmitBills(Set<Long> approveBillIds, Set<Long> rejectRptIds,
                                         Map<RejectOnReport, Set<Long>> rejectReportMap, String opType){

        Map<Long, Long> rptTempMap = this.getRptTempMap(rejectRptIds);
        Map<Long, Set<Long>> srcSubBillMap = this.getSrcSubBillMap(approveBillIds);
        // Source bills come from the cache keyed by primary key, and the lookup below uses the
        // Long source bill id taken from the opinion rows.
        Map<Object, DynamicObject> sourceApproveBillMap = BusinessDataServiceHelper.loadFromCache(approveBillIds.toArray(), "eb_approvebill");

        Map<Long, Integer> srcSeqNoMap = new HashMap<>(16);
        List<DynamicObject> approveBillList = new ArrayList<>(rejectReportMap.size());
        List<DynamicObject> rejectApproveBillList = new ArrayList<>(rejectReportMap.size());
        for (Map.Entry<RejectOnReport, Set<Long>> entry : rejectReportMap.entrySet()) {
            RejectOnReport rejectReport = entry.getKey();
            Long srcBillId = rejectReport.getSrcBillId();
            Set<Long> rejectReportIds = entry.getValue();
            Set<Long> tempIds = this.getTempIds(rejectReportIds, rptTempMap);
            if (CollectionUtils.isEmpty(tempIds)) {
                continue;
            }
            DynamicObject sourceApproveBill = sourceApproveBillMap.get(srcBillId);
            if (sourceApproveBill == null) {
                continue;
            }

            int seqNo = this.generateSeqNo(srcSubBillMap, srcBillId);
            // When a later map entry has the same source bill in this run, one is added to the
            // sequence of the previous entry for that source. With 2 existing children, the first
            // entry gets 3 and the next gets 4. The base is taken from the query before saving, so
            // it does not count bills built earlier in this loop.
            Integer previousSeqNo = srcSeqNoMap.get(srcBillId);
            if (previousSeqNo != null) {
                seqNo = previousSeqNo + 1;
            }
            srcSeqNoMap.put(srcBillId, seqNo);
            // The id is generated here instead of at save time, so the same value can go into the
            // link row's approvebill field before either object is saved.
            Long id = GlobalIdUtil.genGlobalLongId();
            DynamicObject approveBill = BusinessDataServiceHelper.newDynamicObject("eb_approvebill");
            this.setBillHeadValue(id, approveBill, sourceApproveBill, rejectReport.getAuditNode(), seqNo);
            this.setBillEntryValue(approveBill, sourceApproveBill, tempIds);

            approveBillList.add(approveBill);

            DynamicObject rejectApproveBill = BusinessDataServiceHelper.newDynamicObject("eb_rejectapprovebill");
            rejectApproveBill.set("approvebill", id);
            // opType 'audit' stores reject type '1' and any other value stores '0';
            // jump2NodeAfterSubmit later moves only type '1' bills to the reject node.
            rejectApproveBill.set("rejecttype", "audit".equals(opType) ? "1" : "0");
            rejectApproveBill.set("auditnode", rejectReport.getAuditNode());
            rejectApproveBill.set("rejectnode", rejectReport.getRejectNode());

            // 跨级驳回需要记录所有源单据号和最初源单据的ID，建立驳回者和被驳回者双方关系
            Long rootBillId = sourceApproveBill.getLong("id");
            String srcBillNo = sourceApproveBill.getString("billno");
            String srcBillType = sourceApproveBill.getString("splitbilltype");
            // When the source is itself a Reject bill, the new link row extends its chain. With
            // root B1 and source B1-001 whose srcbillno is 'B1', the new row gets 'B1;B1-001' and
            // the rootbillid of B1, which deleteRefRejectBills and discardAllRejectBills search
            // on.
            if (CentralBillType.Reject.getNumber().equals(srcBillType)) {
                QFilter qFilter = new QFilter("approvebill", "=", sourceApproveBill.getLong("id"));
                DynamicObject rejectBill = QueryServiceHelper.queryOne("eb_rejectapprovebill", "srcbillno,rootbillid", qFilter.toArray());
                if (rejectBill != null) {
                    srcBillNo = rejectBill.getString("srcbillno") + ";" + srcBillNo;
                    rootBillId = rejectBill.getLong("rootbillid");
                }
            }

            rejectApproveBill.set("srcbillno", srcBillNo);
            rejectApproveBill.set("rootbillid", rootBillId);
            rejectApproveBillList.add(rejectApproveBill);
        }

        // All bills are saved in one call and their ids are read back from the returned array;
        // submit then runs for the whole batch at once.
        DynamicObject[] approveBillArr = SaveServiceHelper.save(approveBillList.toArray(new DynamicObject[0]));
        Set<Long> rejectBillIds = new HashSet<>(approveBillArr.length);
        if (approveBillArr != null && approveBillArr.length > 0) {
            for (DynamicObject approveBill : approveBillArr) {
                rejectBillIds.add(approveBill.getLong("id"));
            }
            OperationResult operationResult = OperationServiceHelper.executeOperate("submit", "eb_approvebill", rejectBillIds.toArray(), OperateOption.create());
            if (!operationResult.isSuccess()) {
                // The message starts as the operation's general message and is replaced by the
                // first error of the first validation result when one exists. The KDBizException
                // stops createRejectBill before any report or status row is changed.
                String errorMsg = operationResult.getMessage();
                ValidateResultCollection resultCollection = operationResult.getValidateResult();
                if (resultCollection != null) {
                    List<ValidateResult> validateResults = resultCollection.getValidateErrors();
                    if (CollectionUtils.isNotEmpty(validateResults)) {
                        List<OperateErrorInfo> errorInfoList = validateResults.get(0).getAllErrorInfo();
                        if (CollectionUtils.isNotEmpty(errorInfoList)) {
                            errorMsg = errorInfoList.get(0).getMessage();
                        }
                    }
                }
                throw new KDBizException(ResManager.loadResFormat("驳回审批单提交失败: %1", "RejectOnReportService_1", "epm-eb-business", errorMsg));
            }
            // Link rows are written only after a successful submit, so a bill whose submit failed
            // has no eb_rejectapprovebill row.
            SaveServiceHelper.save(rejectApproveBillList.toArray(new DynamicObject[0]));
        }

        // Runs for every loaded source bill, including those whose groups were skipped above, and
        // even when no new bill was saved.
        for (DynamicObject sourceApproveBill : sourceApproveBillMap.values()) {
            ApproveBillHelper.upSortVal4RejectBill(sourceApproveBill);
        }

        return rejectBillIds;
    }

    /**
     * Copies model, organisation, dimension and approval type fields from the source bill and
     * marks the new bill as a SAVE-status workflow bill of the Reject split type. It links the
     * bill to its source through parentbillid, which getSrcApproveBillIds and getSrcSubBillMap
     * read back.
     */
    private void setBillHeadValue(Long id, DynamicObject rejectApproveBill, DynamicObject sourceApproveBill, String auditNode, int seqNo){

        rejectApproveBill.set("id", id);
        rejectApproveBill.set("modelid", sourceApproveBill.getLong("modelid.id"));
        rejectApproveBill.set("eborgid", sourceApproveBill.getLong("eborgid.id"));
        rejectApproveBill.set("createrid", UserUtils.getUserId());
        rejectApproveBill.set("createorgid", sourceApproveBill.getLong("createorgid.id"));
        rejectApproveBill.set("department", sourceApproveBill.getLong("department.id"));
        rejectApproveBill.set("position", sourceApproveBill.getString("position"));
        rejectApproveBill.set("eborgmasterid", sourceApproveBill.getLong("eborgmasterid"));
        rejectApproveBill.set("source", sourceApproveBill.getLong("source_id"));
        rejectApproveBill.set("bizmodelid", sourceApproveBill.getLong("bizmodelid.id"));
        rejectApproveBill.set("committype", sourceApproveBill.getString("committype"));
        rejectApproveBill.set("selectorg", sourceApproveBill.getString("selectorg"));
        rejectApproveBill.set("approvaltype", sourceApproveBill.getLong("approvaltype.id"));
        rejectApproveBill.set("approvetype", sourceApproveBill.getLong("approvetype.id"));
        rejectApproveBill.set("approvetypeversion", sourceApproveBill.getLong("approvetypeversion"));
        rejectApproveBill.set("orgviewid", sourceApproveBill.getLong("orgviewid.id"));
        rejectApproveBill.set("rptprocesstype", sourceApproveBill.getString("rptprocesstype"));
        rejectApproveBill.set("dim_period", sourceApproveBill.getLong("dim_period.id"));
        rejectApproveBill.set("dim_datatype", sourceApproveBill.getLong("dim_datatype.id"));
        rejectApproveBill.set("dim_version", sourceApproveBill.getLong("dim_version.id"));
        rejectApproveBill.set("billtype", "2");
        rejectApproveBill.set("billstatus", ApproveBillStatus.SAVE.getNumber());
        rejectApproveBill.set("createdate", TimeServiceHelper.now());
        rejectApproveBill.set("centralorg", sourceApproveBill.getLong("centralorg"));
        rejectApproveBill.set("centralbailorg", sourceApproveBill.getLong("centralbailorg"));
        rejectApproveBill.set("auditnode", auditNode);
        rejectApproveBill.set("parentbillid", sourceApproveBill.getPkValue());
        rejectApproveBill.set("centralbilltype", sourceApproveBill.getString("centralbilltype"));
        rejectApproveBill.set("audittype", AuditTypeEnum.WORKFLOW.getType());
        rejectApproveBill.set("approveinfo", sourceApproveBill.getString("approveinfo"));

        // The number is the source number plus a zero-padded sequence: with source number 'B1',
        // seqNo 3 gives 'B1-003' and seqNo 12 gives 'B1-012'.
        String number = sourceApproveBill.getString("billno") + "-" + (seqNo < 10 ? "00" + seqNo : "0" + seqNo);
        rejectApproveBill.set("billno", number);
        rejectApproveBill.set("splitbilltype", CentralBillType.Reject.getNumber());
    }

    /**
     * Adds one entry row per template id and copies every bail org row of the source bill, so the
     * reject bill keeps the same bail orgs but only the rejected templates.
     */
    private void setBillEntryValue(DynamicObject rejectApproveBill, DynamicObject sourceApproveBill, Set<Long> tempIds){

        DynamicObjectCollection entryColl = rejectApproveBill.getDynamicObjectCollection("entryentity");
        for (Long tempId : tempIds) {
            DynamicObject entry = entryColl.addNew();
            entry.set("tempid", tempId);
        }

        DynamicObjectCollection bailOrgColl = rejectApproveBill.getDynamicObjectCollection("entryentity_bailorg");
        DynamicObjectCollection sourceBailOrgs = sourceApproveBill.getDynamicObjectCollection("entryentity_bailorg");
        for(DynamicObject sourceBailOrg : sourceBailOrgs){
            DynamicObject bailOrg = bailOrgColl.addNew();
            bailOrg.set("bail_org", sourceBailOrg.get("bail_org.id"));
        }
    }

    /**
     * Returns the number of existing child bills of the source plus one: a source with no children
     * gets 1, and one with two children gets 3. Discarded children are counted too.
     */
    private int generateSeqNo(Map<Long, Set<Long>> subBillMap, Long srcBillId){

        int initVal = 0;
        Set<Long> rejectBillIds = subBillMap.get(srcBillId);
        if (CollectionUtils.isNotEmpty(rejectBillIds)) {
            initVal = rejectBillIds.size();
        }
        AtomicInteger seqNo = new AtomicInteger(initVal);
        seqNo.getAndIncrement();
        return seqNo.get();
    }

    /**
     * Maps each reject bill id to its parentbillid; ids that are not found are absent from the
     * map.
     */
    private Map<Long, Long> getSrcApproveBillIds(Set<Long> rejectBillIds){

        Map<Long, Long> srcBillMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("id", "in", rejectBillIds);
        DynamicObjectCollection rejectBillList = QueryServiceHelper.query("eb_approvebill", "id,parentbillid", qFilter.toArray());
        for (DynamicObject rejectBill : rejectBillList) {
            Long rejectBillId = rejectBill.getLong("id");
            Long srcBillId = rejectBill.getLong("parentbillid");
            srcBillMap.put(rejectBillId, srcBillId);
        }
        return srcBillMap;
    }

    /**
     * Writes status and owning bill for every report in one batch, and returns without SQL when
     * the map is empty.
     */
    private void updateReportProcessForCreate(Map<Long, Set<Long>> billRptMap, String rptStatus){

        if (CollectionUtils.isEmpty(billRptMap)) {
            return;
        }

        List<Object[]> updateParams = new ArrayList<>(16);
        for (Map.Entry<Long, Set<Long>> entry : billRptMap.entrySet()) {
            Long billId = entry.getKey();
            Set<Long> rptIds = entry.getValue();
            for (Long rptId : rptIds) {
                updateParams.add(new Object[]{rptStatus, billId, rptId});
            }
        }

        // The update goes straight to the table, so the eb_reportprocess entity cache is cleared
        // afterwards; otherwise cached loads would still show the old status and bill.
        String updateSql = "update t_eb_reportprocess set fstatus = ?, fapprovebill = ? where fid = ?";
        DB.executeBatch(DBRoute.of("epm"), updateSql, updateParams);

        // 清除缓存
        UpgradesTaskUtil.getInstance().clearDataEntityCache("eb_reportprocess");
    }

    /**
     * Puts every report now under the given reject bills back on their parent bills and leaves
     * fstatus as it is. includePassive true also reaches the reports of entities that MemberHelper
     * returns for the bill's org and view with RangeEnum.VALUE_50.
     */
    private void updateReportProcessForAudit(Set<Long> rejectBillIds, Map<Long, Long> srcBillMap){

        Map<Long, Set<Long>> rejectRptMap = this.getApproveBillRptMap(rejectBillIds, null, true);
        if (CollectionUtils.isEmpty(rejectRptMap)) {
            return;
        }

        List<Object[]> updateParams = new ArrayList<>(16);
        for (Map.Entry<Long, Set<Long>> entry : rejectRptMap.entrySet()) {
            Long rejectBillId = entry.getKey();
            Set<Long> reportIds = entry.getValue();
            Long srcBillId = srcBillMap.get(rejectBillId);

            for (Long rptId : reportIds) {
                updateParams.add(new Object[]{srcBillId, rptId});
            }
        }
        String updateSql = "update t_eb_reportprocess set fapprovebill = ? where fid = ?";
        DB.executeBatch(DBRoute.of("epm"), updateSql, updateParams);

        // 清除缓存
        UpgradesTaskUtil.getInstance().clearDataEntityCache("eb_reportprocess");
    }

    private void updateRejectStatus2Submit(Collection<Long> approveBillIds, Collection<Long> processIds){

        // Nothing is written when either list is empty. Otherwise the update covers every
        // combination of the two lists for which a row exists.
        if (processIds.size() == 0 || approveBillIds.size() == 0){
            return;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("update t_eb_approverejectstatus set fisreject = '2' where ");
        sqlBuilder.appendIn("fprocessid", processIds.toArray());
        sqlBuilder.append(" and ").appendIn("fapprovebillid", approveBillIds.toArray());
        DB.execute(DBRoute.of("epm"), sqlBuilder);
    }

    /**
     * Reads the templates of the rejected reports, then collects the reports under the given bills
     * across subordinate entities, limited to those templates. An empty template set means
     * getApproveBillRptMap applies no template filter.
     */
    public Map<Long, Set<Long>> getSrcBillRptIds(Set<Long> approveBillIds, Set<Long> rejectRptIds) {

        QFilter qFilter = new QFilter("id", "in", rejectRptIds);
        DynamicObjectCollection reportList = QueryServiceHelper.query("eb_reportprocess", "id,template", qFilter.toArray());
        Set<Long> tempIds = new HashSet<>(reportList.size());
        for (DynamicObject report : reportList) {
            Long tempId = report.getLong("template");
            tempIds.add(tempId);
        }

        return this.getApproveBillRptMap(approveBillIds, tempIds, true);
    }

    /**
     * Maps each bill id to the reports assigned to it whose period, version, data type, entity and
     * template match the bill. A non-empty rptTempIds limits the templates, and includePassive
     * widens each bill's entity from its own org to the set MemberHelper returns. Returns null
     * when no bill loads.
     */
    private Map<Long, Set<Long>> getApproveBillRptMap(Set<Long> approveBillIds, Set<Long> rptTempIds, boolean includePassive){

        DynamicObject[] approveBills = BusinessDataServiceHelper.load(approveBillIds.toArray(), EntityMetadataCache.getDataEntityType("eb_approvebill"));
        if (CollectionUtils.isEmpty(approveBills)) {
            return null;
        }
        // The model of the first loaded bill is used for the member lookup and the report query of
        // all the bills.
        Long modelId = approveBills[0].getLong("modelid.id");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Set<Long> periodIds = new HashSet<>(16);
        Set<Long> versionIds = new HashSet<>(16);
        Set<Long> datatypeIds = new HashSet<>(16);
        Set<Long> entityIds = new HashSet<>(16);
        Set<Long> tempIds = new HashSet<>(16);
        Map<String, Set<Long>> dimBillIdMap = new HashMap<>(approveBills.length);
        StringBuilder dimStr = new StringBuilder(16);
        for (DynamicObject approveBill : approveBills) {
            Long billId = approveBill.getLong("id");
            Long orgId = approveBill.getLong("eborgid.id");
            Long orgViewId = approveBill.getLong("orgviewid.id");

            Set<Long> orgIds;
            if (includePassive) {
                orgIds = MemberHelper.getEntityIdSetByView(modelCacheHelper, orgViewId, orgId, RangeEnum.VALUE_50.getValue());
            } else {
                orgIds = new HashSet<>(1);
                orgIds.add(orgId);
            }
            entityIds.addAll(orgIds);

            Long periodId = approveBill.getLong("dim_period.id");
            Long versionId = approveBill.getLong("dim_version.id");
            Long datatypeId = approveBill.getLong("dim_datatype.id");
            periodIds.add(periodId);
            versionIds.add(versionId);
            datatypeIds.add(datatypeId);

            DynamicObjectCollection tempColl = approveBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject tempObj : tempColl) {
                Long tempId = tempObj.getLong("tempid.id");
                if (CollectionUtils.isNotEmpty(rptTempIds) && !rptTempIds.contains(tempId)) {
                    continue;
                }

                tempIds.add(tempId);
                // Each key is period!version!datatype!entity!template, for example
                // '11!22!33!44!55', and records which bills may own a report with those values.
                for (Long budgetOrgId : orgIds) {
                    dimStr.append(periodId).append('!').append(versionId).append('!').append(datatypeId)
                            .append('!').append(budgetOrgId).append('!').append(tempId);
                    Set<Long> billIds = dimBillIdMap.computeIfAbsent(dimStr.toString(), v -> new HashSet<>(16));
                    billIds.add(billId);
                    dimStr.setLength(0);
                }
            }
        }

        QFilter reportFilter = new QFilter("model", "=", modelId);
        reportFilter.and("period", "in", periodIds);
        reportFilter.and("version", "in", versionIds);
        reportFilter.and("datatype", "in", datatypeIds);
        reportFilter.and("entity", "in", entityIds);
        reportFilter.and("template", "in", tempIds);

        // The query takes the union of each dimension across all bills, so it can return reports
        // that no single bill covers. Bill A with period P1 and template T1 and bill B with P2 and
        // T2 also fetch a P1/T2 report, which the key lookup below drops.
        DynamicObjectCollection reportProcessList = QueryServiceHelper.query("eb_reportprocess",
                "id,approvebill,period,version,datatype,entity,template", reportFilter.toArray());
        Map<Long, Set<Long>> billReportMap = new HashMap<>(16);
        for (DynamicObject reportProcess : reportProcessList) {
            Long rptId = reportProcess.getLong("id");
            Long billId = reportProcess.getLong("approvebill");
            Long periodId = reportProcess.getLong("period");
            Long versionId = reportProcess.getLong("version");
            Long datatypeId = reportProcess.getLong("datatype");
            Long entityId = reportProcess.getLong("entity");
            Long tempId = reportProcess.getLong("template");
            dimStr.append(periodId).append('!').append(versionId).append('!').append(datatypeId)
                    .append('!').append(entityId).append('!').append(tempId);
            // A report is kept only when its key exists and its approvebill is one of the bills on
            // that key, so reports assigned to any other bill are ignored.
            Set<Long> billIds = dimBillIdMap.get(dimStr.toString());
            if (CollectionUtils.isNotEmpty(billIds) && billIds.contains(billId)) {
                Set<Long> rptIds = billReportMap.computeIfAbsent(billId, v -> new HashSet<>(16));
                rptIds.add(rptId);
            }
            dimStr.setLength(0);
        }

        return billReportMap;
    }

    /**
     * Uses the same matching as getApproveBillRptMap for newly created reject bills, always with
     * subordinate entities. A report also matches when it still belongs to the reject bill's
     * parent, since the reports have not been moved yet at this point.
     */
    private Map<Long, Set<Long>> getRejectBillRptMapForCreate(Set<Long> rejectBillIds){

        DynamicObject[] rejectBills = BusinessDataServiceHelper.load(rejectBillIds.toArray(), EntityMetadataCache.getDataEntityType("eb_approvebill"));
        if (CollectionUtils.isEmpty(rejectBills)) {
            return null;
        }
        Long modelId = rejectBills[0].getLong("modelid.id");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Set<Long> periodIds = new HashSet<>(16);
        Set<Long> versionIds = new HashSet<>(16);
        Set<Long> datatypeIds = new HashSet<>(16);
        Set<Long> entityIds = new HashSet<>(16);
        Set<Long> tempIds = new HashSet<>(16);
        Map<String, Set<Long>> dimRejectBillIdMap = new HashMap<>(rejectBills.length);
        Map<String, Set<Long>> dimSrcBillIdMap = new HashMap<>(rejectBills.length);
        StringBuilder dimStr = new StringBuilder(16);
        for (DynamicObject approveBill : rejectBills) {
            Long billId = approveBill.getLong("id");
            Long srcBillId = approveBill.getLong("parentbillid");
            Long orgId = approveBill.getLong("eborgid.id");
            Long orgViewId = approveBill.getLong("orgviewid.id");

            Set<Long> orgIds = MemberHelper.getEntityIdSetByView(modelCacheHelper, orgViewId, orgId, RangeEnum.VALUE_50.getValue());
            entityIds.addAll(orgIds);

            Long periodId = approveBill.getLong("dim_period.id");
            Long versionId = approveBill.getLong("dim_version.id");
            Long datatypeId = approveBill.getLong("dim_datatype.id");
            periodIds.add(periodId);
            versionIds.add(versionId);
            datatypeIds.add(datatypeId);

            DynamicObjectCollection tempColl = approveBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject tempObj : tempColl) {
                Long tempId = tempObj.getLong("tempid.id");
                tempIds.add(tempId);
                for (Long budgetOrgId : orgIds) {
                    dimStr.append(periodId).append('!').append(versionId).append('!').append(datatypeId)
                            .append('!').append(budgetOrgId).append('!').append(tempId);
                    Set<Long> billIds = dimRejectBillIdMap.computeIfAbsent(dimStr.toString(), v -> new HashSet<>(16));
                    billIds.add(billId);
                    Set<Long> srcBillIds = dimSrcBillIdMap.computeIfAbsent(dimStr.toString(), v -> new HashSet<>(16));
                    srcBillIds.add(srcBillId);
                    dimStr.setLength(0);
                }
            }
        }

        QFilter reportFilter = new QFilter("model", "=", modelId);
        reportFilter.and("period", "in", periodIds);
        reportFilter.and("version", "in", versionIds);
        reportFilter.and("datatype", "in", datatypeIds);
        reportFilter.and("entity", "in", entityIds);
        reportFilter.and("template", "in", tempIds);

        DynamicObjectCollection reportProcessList = QueryServiceHelper.query("eb_reportprocess",
                "id,approvebill,period,version,datatype,entity,template", reportFilter.toArray());
        Map<Long, Set<Long>> billReportMap = new HashMap<>(16);
        for (DynamicObject reportProcess : reportProcessList) {
            Long rptId = reportProcess.getLong("id");
            Long billId = reportProcess.getLong("approvebill");
            Long periodId = reportProcess.getLong("period");
            Long versionId = reportProcess.getLong("version");
            Long datatypeId = reportProcess.getLong("datatype");
            Long entityId = reportProcess.getLong("entity");
            Long tempId = reportProcess.getLong("template");
            dimStr.append(periodId).append('!').append(versionId).append('!').append(datatypeId)
                    .append('!').append(entityId).append('!').append(tempId);
            Set<Long> billIds = dimRejectBillIdMap.get(dimStr.toString());
            Set<Long> srcBillIds = dimSrcBillIdMap.get(dimStr.toString());
            // A matching report is assigned to every reject bill on that key, so two new bills
            // that share a key both receive it.
            if (CollectionUtils.isNotEmpty(billIds) && (billIds.contains(billId) || srcBillIds.contains(billId))) {
                for (Long rejectBillId : billIds) {
                    Set<Long> rptIds = billReportMap.computeIfAbsent(rejectBillId, v -> new HashSet<>(16));
                    rptIds.add(rptId);
                }
            }
            dimStr.setLength(0);
        }

        return billReportMap;
    }

    /**
     * Notifies the current approvers of the source bill once none of its reports is left in status
     * '1' or '2', listing template names taken from the bill's discarded opinions.
     */
    private void sendMessage(Long srcBillId) {

        if (IDUtils.isNull(srcBillId)) {
            return;
        }
        // Approvers are read with the bill id as workflow business key; with no approvers, nobody
        // is notified and nothing else is queried.
        List<Long> auditors = WorkflowServiceHelper.getApproverByBusinessKey(srcBillId.toString());
        if (CollectionUtils.isEmpty(auditors)) {
            return;
        }
        Set<Long> processIds = new HashSet<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fapprovebillid, fprocessid from t_eb_approverejectstatus where fisreject in ('1','2') and fprocessid != 0 and ");
        sqlBuilder.append("fapprovebillid = ?", srcBillId);
        try(DataSet ds = DB.queryDataSet("queryRejectedApproveBill", BgBaseConstant.epm, sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long processId = row.getLong("fprocessid");
                if (processId != 0L) {
                    processIds.add(processId);
                }
            }
        }

        log.info("sendMessage srcBillId={}, processIds={}", srcBillId, processIds);

        // While any report of the bill is still rejected, no message goes out, so only the call
        // that clears the last one sends it.
        if (!processIds.isEmpty()) {
            return;
        }

        Set<Long> rejectRptIds = new HashSet<>(16);
        sqlBuilder = new SqlBuilder();
        // The names come from every discarded opinion on the bill, not only the ones just closed,
        // so reports from earlier rounds can appear again; duplicate template names collapse in
        // the set.
        sqlBuilder.append("select fapprovebillid, fprocessid from t_eb_approverejectopinion where fdiscard = '1' and ");
        sqlBuilder.append("fapprovebillid = ?", srcBillId);
        try(DataSet ds = DB.queryDataSet("queryRejectedApproveBill", BgBaseConstant.epm, sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long processId = row.getLong("fprocessid");
                if (processId != 0L) {
                    rejectRptIds.add(processId);
                }
            }
        }

        // 发送云之家通知
        Set<String> tempNames = new HashSet<>(16);
        QFilter qFilter = new QFilter("id", "in", rejectRptIds);
        DynamicObjectCollection reportList = QueryServiceHelper.query("eb_reportprocess", "id,template.name", qFilter.toArray());
        for (DynamicObject report : reportList) {
            String tempName = report.getString("template.name");
            tempNames.add(tempName);
        }
        // Names are joined with commas in the set's iteration order, which is not fixed.
        String reportNames = tempNames.stream().collect(Collectors.joining(","));
        Long userId = UserUtils.getUserId();
        String messageTitle = ResManager.loadKDString("驳回的报表已处理完成", "RejectOnReportService_2", "epm-eb-business");
        String messageContent = ResManager.loadResFormat("预算审核任务驳回的“%1”报表已处理，请重新审核！", "RejectOnReportService_3", "epm-eb-business", reportNames);

        // The current user is the sender and the message is tied to the eb_approvebill entity.
        MessageUtils.get().sendMessageWithSender("eb_approvebill", messageTitle, messageContent, auditors,
                MessageUtils.MessageType.YUNZHIJIA, userId, ResManager.loadKDString("预算审核", "ApproveOperationConfirmPlugin_23", "epm-eb-formplugin"));
    }

    /**
     * Resets the status rows to '0' and discards the current opinions for every combination of the
     * two lists. Both updates run on the calling thread, and an empty list on either side writes
     * nothing.
     */
    public void updateRejectStatus2Finish(Collection<Long> approveBillIds, Collection<Long> processIds){

        if (CollectionUtils.isEmpty(approveBillIds) || CollectionUtils.isEmpty(processIds)) {
            return;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("update t_eb_approverejectstatus set fisreject = '0' where ");
        sqlBuilder.appendIn("fprocessid", processIds.toArray());
        sqlBuilder.append(" and ").appendIn("fapprovebillid", approveBillIds.toArray());
        DB.execute(DBRoute.of("epm"), sqlBuilder);

        // 作废当前的驳回意见
        sqlBuilder = new SqlBuilder();
        sqlBuilder.append("update t_eb_approverejectopinion set fdiscard = '1' where fdiscard = '0' and fiscurinstance = '1' and ");
        sqlBuilder.appendIn("fprocessid", processIds.toArray());
        sqlBuilder.append(" and ").appendIn("fapprovebillid", approveBillIds.toArray());
        DB.execute(DBRoute.of("epm"), sqlBuilder);
    }

    public void updateRejectStatus2FinishWithMsg(Collection<Long> approveBillIds, Collection<Long> processIds){

        // The task runs on EpmThreadPools.CommPools, so the caller returns before the reset and
        // the messages happen. Inside the task, messages are sent per source bill only after the
        // reset, so sendMessage sees the cleared rows.
        EpmThreadPools.CommPools.execute(() -> {
            this.updateRejectStatus2Finish(approveBillIds, processIds);
            for (Long srcBillId : approveBillIds) {
                this.sendMessage(srcBillId);
            }
        });
    }

    /**
     * Handles a forced workflow stop. A Reject bill not yet audited gets the same hand-back as in
     * stopRejectBillWorkFlow; any other bill has all the reject bills rooted at it discarded.
     */
    public void handleWorkFlowForceStop(Long approveBillId){

        DynamicObject approveBill = QueryServiceHelper.queryOne("eb_approvebill", "id,splitbilltype,billstatus",
                new QFilter("id", "=", approveBillId).toArray());
        if (approveBill == null) {
            return;
        }

        String billType = approveBill.getString("splitbilltype");
        if (CentralBillType.Reject.getNumber().equals(billType)) {

            // 已审批通过的驳回审批单，工作流自动停用时不需要处理
            String billStatus = approveBill.getString("billstatus");
            if (ApproveBillStatus.AUDIT.getNumber().equals(billStatus)) {
                return;
            }

            Long rejectBillId = approveBill.getLong("id");
            // Without a parent bill, or with no reports under the reject bill, there is nothing to
            // hand back, and the method returns before touching any status row.
            Map<Long, Long> srcBillMap = this.getSrcApproveBillIds(Collections.singleton(rejectBillId));
            if (CollectionUtils.isEmpty(srcBillMap)) {
                return;
            }
            Map<Long, Set<Long>> rejectRptMap = this.getApproveBillRptMap(Collections.singleton(rejectBillId), null, false);
            if (CollectionUtils.isEmpty(rejectRptMap)) {
                return;
            }

            // 更新驳回状态
            this.updateRejectStatus2FinishWithMsg(srcBillMap.values(), rejectRptMap.get(rejectBillId));

            // 将报表设置回源单据
            this.updateReportProcessForAudit(Collections.singleton(rejectBillId), srcBillMap);
        } else {

            // 作废旧版本的驳回拆分单
            this.discardAllRejectBills(approveBillId);
        }
    }

    /**
     * 选择流程跳转时，作废旧版本的驳回拆分单
     * @param approveBillId 审批单ID
     */
    public void handleWorkFlowJump(Long approveBillId){

        DynamicObject approveBill = QueryServiceHelper.queryOne("eb_approvebill", "id,splitbilltype", new QFilter("id", "=", approveBillId).toArray());
        if (approveBill == null) {
            return;
        }

        String billType = approveBill.getString("splitbilltype");
        // A jump inside a Reject bill's own flow changes nothing; a jump on any other bill
        // discards the reject bills built under it.
        if (CentralBillType.Reject.getNumber().equals(billType)) {
            return;
        }

        // 作废旧版本的驳回拆分单
        this.discardAllRejectBills(approveBillId);
    }

    /**
     * Discards every open reject bill rooted at the given bill and stops their workflows. It then
     * resets the status rows of reports that are still rejected and puts those reports back on the
     * given bill as UNDERWAY.
     */
    private void discardAllRejectBills(Long approveBillId){

        // 查询关联的驳回拆分单
        QFilter qFilter = new QFilter("rootbillid", "=", approveBillId);
        DynamicObjectCollection rejectBillList = QueryServiceHelper.query("eb_rejectapprovebill", "approvebill,rootbillid", qFilter.toArray());
        // With no reject bills, only this bill's status rows and current opinions are reset; in
        // that case the reports' bill and status are not touched.
        if (CollectionUtils.isEmpty(rejectBillList)) {
            this.updateRejectReportStatus(approveBillId);
            return;
        }

        Set<Long> rejectBillIds = new HashSet<>(16);
        for (DynamicObject rejectBill : rejectBillList) {
            rejectBillIds.add(rejectBill.getLong("approvebill"));
        }
        QFilter qFilterV = new QFilter("id", "in", rejectBillIds);
        qFilterV.and(new QFilter("billstatus", "!=", ApproveBillStatus.DISCARD.getNumber()));
        // 作废对应的驳回拆分单
        DynamicObject[] rejectBills = BusinessDataServiceHelper.load("eb_approvebill", "id,billstatus", qFilterV.toArray());
        if (!CollectionUtils.isEmpty(rejectBills)) {
            Set<String> businessKeys = new HashSet<>(rejectBills.length);
            for (DynamicObject rejectBill : rejectBills) {
                businessKeys.add(rejectBill.getString("id"));
                rejectBill.set("billstatus", ApproveBillStatus.DISCARD.getNumber());
            }
            SaveServiceHelper.save(rejectBills);

            // Stopping is tried after the DISCARD status is saved, and a failure is only logged,
            // so the bills stay discarded either way.
            try {
                WorkFlowUtil.stopWorkFlowProcess(businessKeys);
            } catch (Exception ex) {
                log.error("discardAllRejectBills businessKeys={}, stopWorkFlowProcess error: {}", businessKeys, ex);
            }
        }

        // The rejected reports must be read before updateRejectReportStatus sets their rows to
        // '0'; read afterwards, this set would be empty and no report would be reassigned.
        Set<Long> rejectRptIds = new HashSet<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fprocessid, fapprovebillid from t_eb_approverejectstatus where fisreject in ('1','2') and fprocessid != 0 and ");
        sqlBuilder.append("fapprovebillid = ?", approveBillId);
        try(DataSet ds = DB.queryDataSet("queryRejectStatus", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long processId = row.getLong("fprocessid");
                rejectRptIds.add(processId);
            }
        }

        // 没有处于驳回中的报表时无需处理
        if (rejectRptIds.isEmpty()) {
            return;
        }

        // 更新被驳回报表状态，恢复回源单据，并更新报表状态为审批中
        this.updateRejectReportStatus(approveBillId);

        // Sets the reports to UNDERWAY and assigns them to the given bill in one statement, then
        // clears the entity cache because the update bypasses it.
        sqlBuilder = new SqlBuilder();
        sqlBuilder.append("update t_eb_reportprocess set ");
        sqlBuilder.append("fstatus = ?", BgTaskStateEnum.UNDERWAY.getNumber());
        sqlBuilder.append(",");
        sqlBuilder.append("fapprovebill = ?", approveBillId);
        sqlBuilder.append(" where ");
        sqlBuilder.appendIn("fid ", rejectRptIds.toArray());
        DB.execute(DBRoute.of("epm"), sqlBuilder);

        // 清除缓存
        UpgradesTaskUtil.getInstance().clearDataEntityCache("eb_reportprocess");
    }

    /**
     * 更新被驳回报表状态，恢复回源单据
     * @param approveBillId 审批单ID
     */
    private void updateRejectReportStatus(Long approveBillId){

        // Unlike updateRejectStatus2Finish, this resets every status row and current opinion of
        // the bill, whatever the report.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("update t_eb_approverejectstatus set fisreject = '0' where ");
        sqlBuilder.append("fapprovebillid = ?", approveBillId);
        DB.execute(DBRoute.of("epm"), sqlBuilder);

        // 作废当前的驳回意见
        sqlBuilder = new SqlBuilder();
        sqlBuilder.append("update t_eb_approverejectopinion set fdiscard = '1' where fdiscard='0' and fiscurinstance = '1' and ");
        sqlBuilder.append("fapprovebillid = ?", approveBillId);
        DB.execute(DBRoute.of("epm"), sqlBuilder);
    }

    /**
     * 处理打回报表的审核
     * @param approveBillIds 审批单号集合
     * @param processIds 报表ID集合
     * @return
     */
    public boolean handleRejectOnReportForAudit(Set<Long> approveBillIds, Set<Long> processIds){

        // Returns false without changes for empty input, when any given report has no '1' or '2'
        // row on the given bills, or when an open Reject bill covers the reports. True means the
        // rows were reset and the messages sent.
        if (CollectionUtils.isEmpty(approveBillIds) || CollectionUtils.isEmpty(processIds)) {
            return false;
        }

        // 检查状态
        Map<Long, Set<Long>> billReportMap = new HashMap<>(16);
        Set<Long> inRejectProcessIds = new HashSet<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fprocessid, fapprovebillid from t_eb_approverejectstatus where fisreject in ('1','2') and ");
        sqlBuilder.appendIn("fprocessid", processIds.toArray());
        sqlBuilder.append(" and ").appendIn("fapprovebillid", approveBillIds.toArray());
        try(DataSet ds = DB.queryDataSet("queryRejectStatus", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long approveBillId = row.getLong("fapprovebillid");
                Long processId = row.getLong("fprocessid");
                inRejectProcessIds.add(processId);

                Set<Long> rptIds = billReportMap.computeIfAbsent(approveBillId, v -> new HashSet<>(16));
                rptIds.add(processId);
            }
        }

        // 验证报表是否是驳回状态
        if (!inRejectProcessIds.containsAll(processIds)) {
            return false;
        }

        // 验证是否可以处理被驳回报表
        if (!this.canHandleRejectReport(processIds)) {
            return false;
        }

        // Pairs come from the rows actually found, so a report is reset only on the bills where it
        // had a status row, not on every given bill.
        List<Object[]> updateParams = new ArrayList<>(16);
        for (Map.Entry<Long, Set<Long>> entry : billReportMap.entrySet()) {
            Long approveBillId = entry.getKey();
            Set<Long> rejectRptIds = entry.getValue();

            for (Long rejectRptId : rejectRptIds) {
                updateParams.add(new Object[]{rejectRptId, approveBillId});
            }
        }
        // Both statements take process id first and bill id second, so the same parameter list
        // feeds both batches.
        String updateRejectStatusSql = "update t_eb_approverejectstatus set fisreject = '0' where fprocessid = ? and fapprovebillid = ?";
        DB.executeBatch(DBRoute.of("epm"), updateRejectStatusSql, updateParams);

        // 作废当前的驳回意见
        String updateRejectOpinionSql = "update t_eb_approverejectopinion set fdiscard = '1' where fdiscard = '0' and fiscurinstance = '1' and fprocessid = ? and fapprovebillid = ?";
        DB.executeBatch(DBRoute.of("epm"), updateRejectOpinionSql, updateParams);

        // Messages are sent on the calling thread after both updates, so sendMessage already sees
        // the reset rows of each bill.
        for (Long approveBillId : billReportMap.keySet()) {
            this.sendMessage(approveBillId);
        }

        return true;
    }

    /**
     * 处理打回报表的提交
     * @param view 视图
     * @param modelId 模型ID
     * @param formType 操作类型
     * @param isBatch 是否批量操作
     * @return
     */
    public boolean handleRejectOnReportForSubmit(IFormView view, Long modelId, String formType, boolean isBatch){

        // 是否批量提交
        Set<Long> approveBillIds = new HashSet<>(16);
        Set<Long> processIds = new HashSet<>(16);
        // Batch mode reads the selected grid rows: formType 'schema' uses billlist_entity and its
        // process field, and any other form uses entryentity and reportprocess. Single mode uses
        // the report id held in the page cache under current_report_id.
        if (isBatch) {
            if ("schema".equals(formType)) {
                EntryGrid entryGrid = view.getControl("billlist_entity");
                int[] selectRows = entryGrid.getSelectRows();
                for (int selectRow : selectRows) {
                    DynamicObject entryRowEntity = view.getModel().getEntryRowEntity("billlist_entity", selectRow);
                    long processId = entryRowEntity.getLong("process.id");
                    if (IDUtils.isNull(processId)){
                        continue;
                    }
                    processIds.add(processId);
                }
            } else {
                EntryGrid entryGrid = view.getControl("entryentity");
                int[] selectRows = entryGrid.getSelectRows();
                for (int selectRow : selectRows) {
                    DynamicObject entryRowEntity = view.getModel().getEntryRowEntity("entryentity", selectRow);
                    Long processId = entryRowEntity.getLong("reportprocess.id");
                    if (IDUtils.isNull(processId)){
                        continue;
                    }
                    processIds.add(processId);
                }
            }

            // Each report is mapped to its main approval bill; a bill shared by several reports
            // appears once in the set.
            Map<Long, Long> billRptMap = ApproveUtils.getInstance().getProcessRefMainApproveBillIds(processIds);
            approveBillIds.addAll(billRptMap.values());
        } else {
            Long currentProcessId = IDUtils.toLong(view.getPageCache().get("current_report_id"));
            processIds.add(currentProcessId);

            Long approveBillId = ApproveUtils.getInstance().getProcessRefMainApproveBillId(currentProcessId);
            approveBillIds.add(approveBillId);
        }
        // A bill id of 0 is removed before the emptiness check; if no bill is left, the submit is
        // refused with no changes.
        approveBillIds.remove(0L);
        if (approveBillIds.size() == 0){
            return false;
        }

        // 报表已是审批中状态，不允许提交
        QFilter qFilter = new QFilter("id", "in", processIds);
        // The whole submit is refused if any selected report is already UNDERWAY, even when the
        // others could be submitted.
        DynamicObjectCollection reportList = QueryServiceHelper.query("eb_reportprocess", "id,status", qFilter.toArray());
        for (DynamicObject report : reportList){
            String reportStatus = report.getString("status");
            if (BgTaskStateEnum.UNDERWAY.getNumber().equals(reportStatus)) {
                return false;
            }
        }

        // 报表是打回状态，允许提交
        Set<Long> inRejectProcessIds = new HashSet<>(16);
        // getInRejectApproveBills is given the set to fill. Every selected report must end up in
        // it, otherwise nothing changes and false is returned.
        ApproveUtils.getInstance().getInRejectApproveBills(approveBillIds, inRejectProcessIds);
        if (!inRejectProcessIds.containsAll(processIds)) {
            return false;
        }

        // 匹配新工作流方案时生成驳回单
        boolean isMatchNewWorkFlow = this.isMatchNewWorkFlow(modelId);
        // Under the new workflow scheme the reports go through a reject bill. Otherwise the status
        // rows are reset asynchronously, and the reports, together with the source bills' other
        // reports that use the same templates across subordinate entities, are set to UNDERWAY
        // directly.
        if (isMatchNewWorkFlow) {
            this.createRejectBill(approveBillIds, processIds, "submit");
        } else {
            this.updateRejectStatus2FinishWithMsg(approveBillIds, new HashSet<>(processIds));

            // 更新报表状态为审批中
            Map<Long, Set<Long>> billRptMap = this.getSrcBillRptIds(approveBillIds, processIds);
            // processIds is extended in place, so the update below covers both the submitted
            // reports and the matched ones.
            if (billRptMap != null && !billRptMap.isEmpty()) {
                billRptMap.values().stream().forEach(rptIds -> processIds.addAll(rptIds));
            }
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("update t_eb_reportprocess set fstatus = ? ", BgTaskStateEnum.UNDERWAY.getNumber());
            sqlBuilder.append(" where ");
            sqlBuilder.appendIn("fid", processIds.toArray());
            DB.execute(DBRoute.of("epm"), sqlBuilder);

            // 清除缓存
            UpgradesTaskUtil.getInstance().clearDataEntityCache("eb_reportprocess");
        }

        view.showSuccessNotification(ResManager.loadKDString("提交成功", "ApproveOptimization_35", "epm-eb-formplugin"));
        return true;
    }

    /**
     * 是否是驳回审批单
     * @param billId 审批单ID
     * @return
     */
    public boolean isRejectApproveBill(Long billId) {
        // True only for a bill with a non-zero parent and the Reject split type; an id that does
        // not exist gives false.
        QFilter qFilter = new QFilter("id", "=", billId);
        qFilter.and("parentbillid", "!=", 0L);
        qFilter.and("splitbilltype", "=", CentralBillType.Reject.getNumber());
        return QueryServiceHelper.exists("eb_approvebill", qFilter.toArray());
    }

    /**
     * 验证是否可以处理被驳回报表
     * @param processIds 被驳回报表processId集合
     * @return
     */
    private boolean canHandleRejectReport(Set<Long> processIds) {

        // Refuses when any bill matching the reports' model, period, version, data type, template
        // and organisation is a Reject bill whose status is neither DISCARD nor AUDIT.
        QFilter qFilterV = new QFilter("id", "in", processIds);
        DynamicObjectCollection reportList = QueryServiceHelper.query("eb_reportprocess", "id,model,period,version,datatype,entity,template", qFilterV.toArray());

        Set<Long> periodIds = new HashSet<>(16);
        Set<Long> versionIds = new HashSet<>(16);
        Set<Long> dataTypeIds = new HashSet<>(16);
        Set<Long> templateIds = new HashSet<>(16);
        Set<Long> entityIds = new HashSet<>(16);
        // The model id comes from the last report read; with no report found it stays 0.
        Long modelId = 0L;
        for (DynamicObject report : reportList) {
            modelId = report.getLong("model");
            periodIds.add(report.getLong("period"));
            versionIds.add(report.getLong("version"));
            dataTypeIds.add(report.getLong("datatype"));
            templateIds.add(report.getLong("template"));
            entityIds.add(report.getLong("entity"));
        }
        // As in getApproveBillRptMap, the dimensions are combined field by field, so a bill can
        // match through values that come from different reports.
        QFilter qFilter = new QFilter("modelid", "=", modelId);
        qFilter.and("dim_period", "in", periodIds);
        qFilter.and("dim_version", "in", versionIds);
        qFilter.and("dim_datatype", "in", dataTypeIds);
        qFilter.and("entryentity.tempid", "in", templateIds);
        qFilter.and("eborgid", "in", entityIds);
        // 排除已作废和已审核的审批单
        qFilter.and("billstatus", "not in", new Object[]{ApproveBillStatus.DISCARD.getNumber(), ApproveBillStatus.AUDIT.getNumber()});
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", "id,splitbilltype", qFilter.toArray());
        // 存在未完成的驳回单时不能再次处理
        for (DynamicObject approveBill : approveBills) {
            String billType = approveBill.getString("splitbilltype");
            if (CentralBillType.Reject.getNumber().equals(billType)) {
                return false;
            }
        }

        return true;
    }

    public Set<Long> getRejectOnReports(Set<Long> processIds){

        Set<Long> rejectRptIds = new HashSet<>(16);
        // An empty input returns an empty set without a query. The result holds the given reports
        // that have any status row '1' or '2', on any bill.
        if (processIds.isEmpty()) {
            return rejectRptIds;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fprocessid, fapprovebillid from t_eb_approverejectstatus where fisreject in ('1','2') and ");
        sqlBuilder.appendIn("fprocessid", processIds.toArray());
        try(DataSet ds = DB.queryDataSet("queryRejectStatus", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long processId = row.getLong("fprocessid");
                rejectRptIds.add(processId);
            }
        }
        return rejectRptIds;
    }

    /**
     * 获取报表名称（编码 + 名称）
     * @param processIds 报表ID集合
     * @return
     */
    public Set<String> getRejectReportNames(Set<Long> processIds){

        // Each entry is the template number, a space, then the template name; reports that use the
        // same template give one entry.
        QFilter qFilter = new QFilter("id", "in", processIds);
        DynamicObjectCollection reportList = QueryServiceHelper.query("eb_reportprocess", "id,template.number as tempnumber,template.name as tempname", qFilter.toArray());
        Set<String> tempMap = new HashSet<>(16);
        for (DynamicObject report : reportList) {
            String tempNumber = report.getString("tempnumber");
            String tempName = report.getString("tempname");
            tempMap.add(tempNumber + " " +tempName);
        }

        return tempMap;
    }

    /**
     * 根据报表生成新的拆分审批单并提交
     * @param processIds 报表ID集合
     */
    public void createAndSubmitBills(Set<Long> processIds){

        // An open Reject bill whose template rows are all matched by the given reports is
        // resubmitted as it is. Reports matched to bills that are only partly covered are gathered
        // into one new reject bill under the source bill of the first status row found.
        Map<Long, Long> reportTempMap = new HashMap<>(16);
        QFilter qFilterV = new QFilter("id", "in", processIds);
        DynamicObjectCollection reportList = QueryServiceHelper.query("eb_reportprocess", "id,model,period,version,datatype,entity,template", qFilterV.toArray());
        Set<Long> periodIds = new HashSet<>(16);
        Set<Long> versionIds = new HashSet<>(16);
        Set<Long> dataTypeIds = new HashSet<>(16);
        Set<Long> templateIds = new HashSet<>(16);
        Set<Long> entityIds = new HashSet<>(16);
        Long modelId = 0L;
        Map<String, Long> dimReportMap = new HashMap<>(16);
        StringBuilder dimStr = new StringBuilder();
        for (DynamicObject report : reportList) {
            Long reportId = report.getLong("id");
            modelId = report.getLong("model");
            Long periodId = report.getLong("period");
            Long versionId = report.getLong("version");
            Long datatypeId = report.getLong("datatype");
            Long templateId = report.getLong("template");
            Long entityId = report.getLong("entity");
            reportTempMap.put(reportId, templateId);
            periodIds.add(periodId);
            versionIds.add(versionId);
            dataTypeIds.add(datatypeId);
            templateIds.add(templateId);
            entityIds.add(entityId);

            // Here the key order is period!version!datatype!template!entity, and signKey below
            // uses the same order. A later report with the same key replaces an earlier one in
            // dimReportMap.
            dimStr.append(periodId).append('!').append(versionId).append('!').append(datatypeId)
                    .append('!').append(templateId).append('!').append(entityId);
            dimReportMap.put(dimStr.toString(), reportId);
            dimStr.setLength(0);
        }

        QFilter qFilter = new QFilter("modelid", "=", modelId);
        qFilter.and("dim_period", "in", periodIds);
        qFilter.and("dim_version", "in", versionIds);
        qFilter.and("dim_datatype", "in", dataTypeIds);
        qFilter.and("entryentity.tempid", "in", templateIds);
        qFilter.and("eborgid", "in", entityIds);
        qFilter.and("splitbilltype", "=", CentralBillType.Reject.getNumber());
        // 排除已作废和已审核的审批单
        qFilter.and("billstatus", "not in", new Object[]{ApproveBillStatus.DISCARD.getNumber(), ApproveBillStatus.AUDIT.getNumber()});
        String fields = "id, dim_datatype, dim_period, dim_version, eborgid, entryentity.tempid as tempid";
        // One row is returned per bill entry, newest bill first, so each dimension key is claimed
        // by the newest open Reject bill that holds that template for that organisation.
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", fields, qFilter.toArray(),
                "createdate desc");
        Map<Long, Set<Long>> billReportMap = new LinkedHashMap<>(16);
        Set<String> signKeys = new HashSet<>(16);
        for (DynamicObject approveBill : approveBills){
            Long approveBillId = approveBill.getLong("id");
            Long periodId = approveBill.getLong("dim_period");
            Long versionId = approveBill.getLong("dim_version");
            Long datatypeId = approveBill.getLong("dim_datatype");
            Long templateId = approveBill.getLong("tempid");
            Long entityId = approveBill.getLong("eborgid");

            String signKey = periodId + "!" + versionId + "!" + datatypeId + "!" + templateId + "!" + entityId;
            // Keys already claimed are skipped, so an older bill never gets a report that a newer
            // bill has taken.
            if (!signKeys.add(signKey)) {
                continue;
            }

            Long reportId = dimReportMap.get(signKey);
            if (reportId == null) {
                continue;
            }
            Set<Long> reportIds = billReportMap.computeIfAbsent(approveBillId, v -> new HashSet<>(16));
            reportIds.add(reportId);
        }

        // 判断是否可以修改拆分单
        Map<Long, Set<Long>> billTempMap = new LinkedHashMap<>(16);
        // Reloads every template row of the matched bills so the count can be compared with the
        // number of reports matched to each bill.
        QFilter billFilter = new QFilter("id", "in", billReportMap.keySet());
        DynamicObjectCollection approveBillColl = QueryServiceHelper.query("eb_approvebill", "id, entryentity.tempid as tempid", billFilter.toArray());
        for (DynamicObject approveBill : approveBillColl){
            Long approveBillId = approveBill.getLong("id");
            Long templateId = approveBill.getLong("tempid");
            Set<Long> tempIds = billTempMap.computeIfAbsent(approveBillId, v -> new HashSet<>(16));
            tempIds.add(templateId);
        }

        // 处理拆分单和打回报表
        Set<Long> modifyBills = new HashSet<>(16);
        Set<Long> newReportIds = new HashSet<>(16);
        for (Map.Entry<Long, Set<Long>> entry : billReportMap.entrySet()) {
            Long approveBillId = entry.getKey();
            Set<Long> reportIds = entry.getValue();
            Set<Long> tempIds = billTempMap.get(approveBillId);
            // Example: a bill with templates T1 and T2 matched by reports for both is resubmitted
            // as it is; if only the T1 report matches, that report goes to a new bill instead.
            // Reports that matched no open bill are in neither set and get no bill here.
            if (reportIds.size() == tempIds.size()) {
                // 可以修改审批单
                modifyBills.add(approveBillId);
            } else {
                // 新增拆分单
                newReportIds.addAll(reportIds);
            }
        }
        // The bills are loaded only to collect the ids that exist, and submit then runs on all of
        // them together.
        if (!modifyBills.isEmpty()) {
            DynamicObject[] modifyApproveBills = BusinessDataServiceHelper.load(modifyBills.toArray(), EntityMetadataCache.getDataEntityType("eb_approvebill"));
            Set<Long> billIds = new HashSet<>(16);
            for (DynamicObject approveBill : modifyApproveBills) {
                billIds.add(approveBill.getLong("id"));
            }
            OperationServiceHelper.executeOperate("submit", "eb_approvebill", billIds.toArray(), OperateOption.create());
        }
        if (!newReportIds.isEmpty()) {
            Long srcBillId = 0L;
            String auditNode = "";
            String rejectNode = "";

            // 查询报表源单
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select fprocessid, fapprovebillid from t_eb_approverejectstatus where fisreject in ('1','2') and ");
            sqlBuilder.appendIn("fprocessid", processIds.toArray());
            try(DataSet ds = DB.queryDataSet("queryRejectStatus", DBRoute.of("epm"), sqlBuilder)) {
                // Takes the source bill from the first status row of any given report; if no row
                // exists, the id stays 0.
                if (ds.hasNext()) {
                    Row row = ds.next();
                    srcBillId = row.getLong("fapprovebillid");
                }
            }
            // 最新的审批节点和驳回节点
            sqlBuilder = new SqlBuilder();
            // The newest current opinion of the new reports on that source bill supplies the audit
            // and reject nodes, keeping the reject node's part before the first '#'. Without an
            // opinion, both keep their initial values.
            sqlBuilder.append("select fprocessid,fapprovebillid,fauditnode,frejectnode from t_eb_approverejectopinion where fdiscard = '0' and fiscurinstance = '1' and ");
            sqlBuilder.appendIn("fprocessid", newReportIds.toArray());
            sqlBuilder.append(" and fapprovebillid = ?", srcBillId);
            sqlBuilder.append(" order by frejecttime desc");
            try(DataSet ds = DB.queryDataSet("queryRejectStatus", DBRoute.of("epm"), sqlBuilder)) {
                if (ds.hasNext()) {
                    Row row = ds.next();
                    auditNode = row.getString("fauditnode");
                    rejectNode = row.getString("frejectnode");
                    if (StringUtils.isNotEmpty(rejectNode) && rejectNode.contains("#")){
                        rejectNode = rejectNode.split("#")[0];
                    }
                }
            }

            // 生成拆分单序号
            Map<Long, Set<Long>> srcSubBillMap = this.getSrcSubBillMap(Collections.singleton(srcBillId));
            // The sequence number counts the existing children of the source bill, as in
            // saveAndSubmitBills.
            int seqNo = this.generateSeqNo(srcSubBillMap, srcBillId);
            // The new bill's templates come from all given reports through reportTempMap, not only
            // from those gathered in newReportIds.
            Set<Long> tempIds = new HashSet<>(reportTempMap.values());
            DynamicObject srcApproveBill = BusinessDataServiceHelper.loadSingle(srcBillId,
                    EntityMetadataCache.getDataEntityType("eb_approvebill"));
            // 生成新的审批单
            Long id = GlobalIdUtil.genGlobalLongId();
            DynamicObject approveBill = BusinessDataServiceHelper.newDynamicObject("eb_approvebill");
            this.setBillHeadValue(id, approveBill, srcApproveBill, auditNode, seqNo);
            this.setBillEntryValue(approveBill, srcApproveBill, tempIds);
            SaveServiceHelper.save(new DynamicObject[]{approveBill});
            //提交审批单
            OperationServiceHelper.executeOperate("submit", "eb_approvebill", new Object[]{id}, OperateOption.create());

            DynamicObject rejectApproveBill = BusinessDataServiceHelper.newDynamicObject("eb_rejectapprovebill");
            rejectApproveBill.set("approvebill", id);
            // Reject type is '0' here, so jump2NodeAfterSubmit does not move this bill's flow.
            rejectApproveBill.set("rejecttype", "0");
            rejectApproveBill.set("auditnode", auditNode);
            rejectApproveBill.set("rejectnode", rejectNode);

            // 跨级驳回需要记录所有源单据号和最初源单据的ID，建立驳回者和被驳回者双方关系
            Long rootBillId = srcApproveBill.getLong("id");
            // Uses the same chain rule as saveAndSubmitBills: a Reject source puts its own
            // srcbillno in front and passes on its rootbillid.
            String srcBillNo = srcApproveBill.getString("billno");
            String srcBillType = srcApproveBill.getString("splitbilltype");
            if (CentralBillType.Reject.getNumber().equals(srcBillType)) {
                QFilter rejectFilter = new QFilter("approvebill", "=", srcApproveBill.getLong("id"));
                DynamicObject rejectBill = QueryServiceHelper.queryOne("eb_rejectapprovebill", "srcbillno,rootbillid", rejectFilter.toArray());
                if (rejectBill != null) {
                    srcBillNo = rejectBill.getString("srcbillno") + ";" + srcBillNo;
                    rootBillId = rejectBill.getLong("rootbillid");
                }
            }
            rejectApproveBill.set("srcbillno", srcBillNo);
            rejectApproveBill.set("rootbillid", rootBillId);
            SaveServiceHelper.save(new DynamicObject[]{rejectApproveBill});

            // 更新源审批单的排序值
            ApproveBillHelper.upSortVal4RejectBill(srcApproveBill);
        }
    }
}
