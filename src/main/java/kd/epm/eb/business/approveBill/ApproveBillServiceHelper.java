/*
 * Manages approval bills (eb_approvebill) and the report-process records (eb_reportprocess) they
 * claim. A bill matches a report when model, period, version, data type, template and org agree.
 * getReportBillMap builds that report-to-bill mapping. stopWorkFlowForOldBills uses the mapping to
 * find older bills whose reports have been taken over and stops their workflows. The unaudit
 * methods reset report submission fields and release dimension data locks through unlockDimMem,
 * which reads an audit-trail id cached per bill. unauditReportsForLocal rebuilds lock data from
 * the eb_localapprovebill rows written by saveLocalApproveBill, so without those rows it releases
 * no lock.
 */
package kd.epm.eb.business.approveBill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.decompose.service.DataDecomposeService;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.business.utils.WorkFlowUtil;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.approveBill.LocalApproveDimMemLock;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.cache.Cache;

/**
 * description: 审批表服务帮助类
 */
public class ApproveBillServiceHelper {

    private static final Log log = LogFactory.getLog(ApproveBillServiceHelper.class);

    /**
     * 因为驳回、弃审产生的旧单据，过程取消
     *
     * @param approveBillIds 审批表id
     */
    public static void stopWorkFlowForOldBills(Set<Long> approveBillIds) {
        // Works in two passes. The first maps the given bills to their reports and, for each
        // report claimed by two or more bills, takes one bill outside the input set as an old
        // bill. The second re-checks every report of each old bill and stops that bill's workflow
        // only if all of those reports are still shared with another bill.
        log.info("stopWorkFlowForOldBills approveBillIds={}", approveBillIds);

        // 查询审批表对应的填报编制
        Map<Long, List<Long>> billReportMap = ApproveUtils.getInstance().getReportProcessIdsByBillIds(approveBillIds);
        if (CollectionUtils.isEmpty(billReportMap)) {
            log.error("stopWorkFlowForOldBills approveBillIds={}, billReportMap is empty", approveBillIds);
            return;
        }

        // 获取填报编制占用的所有单据
        Set<Long> reportIds = new HashSet<>(16);
        billReportMap.values().stream().forEach(ids -> reportIds.addAll(ids));
        Map<Long, Set<Long>> reportBillMap = getReportBillMap(reportIds);
        if (CollectionUtils.isEmpty(reportBillMap)) {
            log.error("stopWorkFlowForOldBills approveBillIds={}, reportBillMap is empty", approveBillIds);
            return;
        }

        // 获取旧审批表
        Set<Long> oldBillIds = new HashSet<>(16);
        for (Map.Entry<Long, Set<Long>> entry : reportBillMap.entrySet()) {
            Set<Long> billIds = entry.getValue();
            // A report held by a single bill has no competing older bill, so it gives no
            // candidate.
            if (billIds.size() < 2) {
                continue;
            }
            // Each set keeps the createdate-descending order of the query, so the newest non-input
            // bill wins. Example: report 7 held by {101, 55, 30}, input {101} → 55 is chosen and
            // 30 is not considered for this report.
            Optional<Long> optional = billIds.stream().filter(id -> !approveBillIds.contains(id)).findFirst();
            if (!optional.isPresent()) {
                continue;
            }
            oldBillIds.add(optional.get());
        }
        if (oldBillIds.isEmpty()) {
            log.error("stopWorkFlowForOldBills approveBillIds={}, oldBillIds is empty", approveBillIds);
            return;
        }

        // 查询旧审批表对应的填报编制
        Map<Long, List<Long>> oldBillReportMap = ApproveUtils.getInstance().getReportProcessIdsByBillIds(oldBillIds);
        // The reports are queried again for the old bills because an old bill may hold reports
        // that the new bills never touched.
        Set<Long> oldReportIds = new HashSet<>(16);
        oldBillReportMap.values().stream().forEach(ids -> oldReportIds.addAll(ids));
        Map<Long, Set<Long>> oldReportBillMap = getReportBillMap(oldReportIds);
        if (CollectionUtils.isEmpty(oldReportBillMap)) {
            log.error("stopWorkFlowForOldBills approveBillIds={}, oldReportBillMap is empty", approveBillIds);
            return;
        }

        Set<String> stopBillIds = new HashSet<>(16);
        for (Map.Entry<Long, List<Long>> entry : oldBillReportMap.entrySet()) {
            Long approveBillId = entry.getKey();
            List<Long> processIds = entry.getValue();

            // isAllOccupy starts true and becomes false at the first report that the old bill
            // still holds alone.
            boolean isAllOccupy = true;
            for (Long processId : processIds) {
                Set<Long> billIds = oldReportBillMap.get(processId);
                // Example: old bill 55 holds reports 7 and 8, with 7 → {101, 55} and 8 → {55}.
                // Report 8 has only one bill, so bill 55 keeps its workflow.
                if (CollectionUtils.isEmpty(billIds) || billIds.size() < 2) {
                    isAllOccupy = false;
                    break;
                }
            }
            if (isAllOccupy) {
                // Ids are collected as strings because that is the form
                // WorkFlowUtil.stopWorkFlowProcess takes.
                stopBillIds.add(approveBillId.toString());
            }
        }
        log.info("stopWorkFlowForOldBills approveBillIds={}, stopBillIds={}", approveBillIds, stopBillIds);
        if (!stopBillIds.isEmpty()) {
            WorkFlowUtil.stopWorkFlowProcess(stopBillIds);
        }
    }

    /**
     * 根据填报编制获取审批表
     *
     * @param reportId 填报编制id
     * @return 审批表
     */
    public static Set<Long> getReportBillMap(Long reportId) {
        // Returns null when no non-discarded normal bill matches the report, because the map then
        // has no entry for it.
        return getReportBillMap(Collections.singleton(reportId)).get(reportId);
    }

    /**
     * 根据填报编制获取审批表
     *
     * @param reportIds 填报编制id
     * @return 映射
     */
    public static Map<Long, Set<Long>> getReportBillMap(Set<Long> reportIds) {
        // Builds a text key for each report and a dimension filter from all reports, queries the
        // matching bills, and groups each bill under the report whose key it reproduces. Only the
        // model of the last report read is used in the bill query, so the given reports are
        // treated as belonging to one model. An empty input leaves modelId at 0 and every
        // dimension set empty.
        QFilter reportFilter = new QFilter("id", QCP.in, reportIds);
        DynamicObjectCollection reportList = QueryServiceHelper.query("eb_reportprocess",
                "id,model,period,version,datatype,entity,template", reportFilter.toArray());
        //时间维度、版本维度、数据类型、模板维度
        Set<Long> periodIds = new HashSet<>(16);
        Set<Long> versionIds = new HashSet<>(16);
        Set<Long> dataTypeIds = new HashSet<>(16);
        Set<Long> templateIds = new HashSet<>(16);
        //单位
        Set<Long> entityIds = new HashSet<>(16);
        //模型
        Long modelId = 0L;
        //维度组成的唯一标识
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
            periodIds.add(periodId);
            versionIds.add(versionId);
            dataTypeIds.add(datatypeId);
            templateIds.add(templateId);
            entityIds.add(entityId);
            // The key joins period, version, data type, template and entity with '!'. Example: 1,
            // 2, 3, 4, 5 → "1!2!3!4!5". It must stay in the same order and format as signKey
            // below.
            dimStr.append(periodId).append('!').append(versionId).append('!').append(datatypeId).append('!')
                    .append(templateId).append('!').append(entityId);
            dimReportMap.put(dimStr.toString(), reportId);
            // The builder is reset after each report so its text does not run into the next key.
            dimStr.setLength(0);
        }
        // 查询将要占用填报编制的旧审批表
        // 筛选条件：模型、期间、版本、数据类型、模板、组织，不是废弃的普通审批表
        QFilter qFilter = new QFilter("modelid", QCP.equals, modelId);
        qFilter.and("dim_period", QCP.in, periodIds);
        qFilter.and("dim_version", QCP.in, versionIds);
        qFilter.and("dim_datatype", QCP.in, dataTypeIds);
        // Filtering on the template entry returns one row per matching template entry. A bill that
        // lists several templates can therefore land under several reports.
        qFilter.and("entryentity.tempid", QCP.in, templateIds);
        qFilter.and("eborgid", QCP.in, entityIds);
        qFilter.and("splitbilltype", QCP.equals, CentralBillType.Normal.getNumber()); // 普通审批表
        qFilter.and("billstatus", QCP.not_equals, ApproveBillStatus.DISCARD.getNumber()); // 单据状态非作废
        String fields = "id, dim_datatype, dim_period, dim_version, eborgid, entryentity.tempid as tempid";
        // The newest-first ordering sets the order of each LinkedHashSet below, which
        // stopWorkFlowForOldBills relies on.
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", fields,
                qFilter.toArray(), "createdate desc");
        Map<Long, Set<Long>> reportBillMap = new HashMap<>(16);
        for (DynamicObject approveBill : approveBills) {
            Long billId = approveBill.getLong("id");
            Long periodId = approveBill.getLong("dim_period");
            Long versionId = approveBill.getLong("dim_version");
            Long datatypeId = approveBill.getLong("dim_datatype");
            Long templateId = approveBill.getLong("tempid");
            Long entityId = approveBill.getLong("eborgid");
            String signKey = periodId + "!" + versionId + "!" + datatypeId + "!" + templateId + "!" + entityId;
            // Each dimension is filtered separately, so a bill can combine values from different
            // reports. Its key then matches no report, get returns null, and the bill is grouped
            // under a null key.
            Long reportId = dimReportMap.get(signKey);
            Set<Long> billIds = reportBillMap.computeIfAbsent(reportId, v -> new LinkedHashSet<>(16));
            billIds.add(billId);
        }
        return reportBillMap;
    }

    /**
     * 单据弃审时，清空填报编制的提交相关数据并解除维度锁定
     *
     * @param reportIds 填报ids
     */
    public static void unauditReportsForLocal(Set<Long> reportIds) {
        log.info("unauditReportsForLocal reportIds={}", reportIds);
        // The bill ids must be read before the updates below, because those updates set
        // fapprovebill to 0.
        Set<Long> approveBillIds = new HashSet<>(16);
        DynamicObjectCollection reportList = QueryServiceHelper.query("eb_reportprocess", "id,approvebill", new QFilter[]{new QFilter("id", QCP.in, reportIds)});
        for (DynamicObject report : reportList) {
            Long approveBillId = report.getLong("approvebill");
            approveBillIds.add(approveBillId);
        }

        // 未修改过的报表数据，还原到未编制状态。
        SqlBuilder sqlBuilder = new SqlBuilder();
        // The two updates split the rows by fmodifier. A zero or null modifier matches this one.
        // The next one uses "!= 0", which excludes nulls, so each row is changed by at most one
        // statement.
        sqlBuilder.append("update t_eb_reportprocess set fstatus = '0', fsubmitdate = null, fsubmituser = 0, fsubmitentity = 0, fapprovebill = 0 where ");
        sqlBuilder.appendIn("fid", reportIds.toArray());
        sqlBuilder.append(" and (fmodifier = 0 or fmodifier is null)");
        DB.execute(DBRoute.of("epm"), sqlBuilder);

        // 修改过的报表数据，还原到暂存状态。
        sqlBuilder = new SqlBuilder();
        sqlBuilder.append("update t_eb_reportprocess set fstatus = '7', fsubmitdate = null, fsubmituser = 0, fsubmitentity = 0, fapprovebill = 0 where ");
        sqlBuilder.appendIn("fid", reportIds.toArray());
        sqlBuilder.append(" and fmodifier != 0");
        DB.execute(DBRoute.of("epm"), sqlBuilder);

        // The rows were changed with raw SQL, so cached eb_reportprocess data is cleared so that
        // later reads do not see the old status.
        UpgradesTaskUtil.getInstance().clearDataEntityCache("eb_reportprocess");

        // Lock dimensions come from the eb_localapprovebill snapshot written by
        // saveLocalApproveBill. Bills with no snapshot are not unlocked.
        QFilter qFilter = new QFilter("approvebillid", QCP.in, approveBillIds);
        DynamicObjectCollection localApproveBills = QueryServiceHelper.query("eb_localapprovebill",
                "approvebillid,model,bizmodel,org.number,orgviewid,version,datatype,period", qFilter.toArray());
        if (CollectionUtils.isEmpty(localApproveBills)) {
            return;
        }
        Map<Long, LocalApproveDimMemLock> approveDimMemLockMap = new HashMap<>(16);
        for (DynamicObject localApproveBill : localApproveBills) {
            Long approveBillId = localApproveBill.getLong("approvebillid");
            LocalApproveDimMemLock dimMemLock = new LocalApproveDimMemLock();
            dimMemLock.setApproveBillId(approveBillId);
            dimMemLock.setModelId(localApproveBill.getLong("model"));
            dimMemLock.setBizModelId(localApproveBill.getLong("bizmodel"));
            dimMemLock.setPeriodId(localApproveBill.getLong("period"));
            dimMemLock.setVersionId(localApproveBill.getLong("version"));
            dimMemLock.setDatatypeId(localApproveBill.getLong("datatype"));
            dimMemLock.setEntityNumber(localApproveBill.getString("org.number"));
            dimMemLock.setOrgViewId(localApproveBill.getLong("orgviewid"));
            // The map is keyed by bill id, so when one bill has several snapshot rows the last row
            // read wins.
            approveDimMemLockMap.put(approveBillId, dimMemLock);
        }
        unlockDimMem(approveDimMemLockMap);
    }

    /**
     * 审批表和模板解除关联，填报编制状态取消提交
     *
     * @param approveBillIds 审批表ids
     * @param reportIds      填报ids
     */
    public static void unauditReportsForWF(Set<Long> approveBillIds, Set<Long> reportIds) {
        // Removes the templates of the given reports from each bill and resets those reports, with
        // both saves in one transaction. Locks are released and decompose adjust records are
        // deleted only after that transaction completes.
        log.info("unauditReportsForWF approveBillIds={}, reportIds={}", approveBillIds, reportIds);
        QFilter reportFilter = new QFilter("id", QCP.in, reportIds);
        DynamicObjectCollection reportList = QueryServiceHelper.query("eb_reportprocess", "id,model,template", reportFilter.toArray());

        Map<Long, Long> reportModelMap = new HashMap<>(reportIds.size());
        // 将要处理的模板
        Set<Long> removeTempIds = new HashSet<>(16);
        for (DynamicObject report : reportList) {
            removeTempIds.add(report.getLong("template"));
            reportModelMap.put(report.getLong("id"), report.getLong("model"));
        }
        Map<Long, LocalApproveDimMemLock> approveDimMemLockMap = new HashMap<>(16);
        // 审批表和模板解除关联
        DynamicObject[] approveBills = BusinessDataServiceHelper.load(approveBillIds.toArray(),
                EntityMetadataCache.getDataEntityType("eb_approvebill"));
        for (DynamicObject approveBill : approveBills) {
            DynamicObjectCollection entryEntity = approveBill.getDynamicObjectCollection("entryentity");

            Set<Long> tempIds = new HashSet<>(16);
            for (DynamicObject entry : entryEntity) {
                Long tempId = entry.getLong("tempid.id");
                tempIds.add(tempId);
            }
            // 过滤后新的集合
            Set<Long> updateTempIds = tempIds.stream().filter(id -> !removeTempIds.contains(id)).collect(Collectors.toSet());

            // 重新添加保留的模板到审批表
            DynamicObjectCollection tempList = approveBill.getDynamicObjectCollection("entryentity");
            // The entry collection is rebuilt rather than edited in place. New entries set only
            // tempid, so any other entry fields of the kept templates are not carried over.
            tempList.clear();
            for (Long tempId : updateTempIds) {
                DynamicObject entry = tempList.addNew();
                entry.set("tempid", tempId);
            }

            Long approveBillId = approveBill.getLong("id");
            // 去除占用
            LocalApproveDimMemLock dimMemLock = new LocalApproveDimMemLock();
            dimMemLock.setApproveBillId(approveBillId);
            dimMemLock.setModelId(approveBill.getLong("modelid.id"));
            dimMemLock.setBizModelId(approveBill.getLong("bizmodelid.id"));
            dimMemLock.setPeriodId(approveBill.getLong("dim_period.id"));
            dimMemLock.setVersionId(approveBill.getLong("dim_version.id"));
            dimMemLock.setDatatypeId(approveBill.getLong("dim_datatype.id"));
            dimMemLock.setEntityNumber(approveBill.getString("eborgid.number"));
            dimMemLock.setOrgViewId(approveBill.getLong("orgviewid.id"));
            approveDimMemLockMap.put(approveBillId, dimMemLock);
        }

        // TX.required runs the bill save and report update as one unit. Any Throwable marks the
        // transaction for rollback and is rethrown as a KDBizException that carries only the
        // message.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(approveBills);

                // 填报编制处理
                updateReports(approveBills, approveBillIds, removeTempIds);
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }

        // This code is reached only when the transaction block did not throw, so locks are not
        // released after a failed save.
        unlockDimMem(approveDimMemLockMap);
        DataDecomposeService.getInstance().deleteAdjustRecordForReportUnaudit(reportModelMap);
    }

    private static void updateReports(DynamicObject[] approveBills, Set<Long> approveBillIds, Set<Long> removeTempIds) {
        // Takes the model from the first bill and uses it for the whole report query. approveBills
        // must be non-empty, and all bills are treated as sharing that model.
        Long modelId = approveBills[0].getLong("modelid.id");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        // 时间维度、版本维度、数据类型、组织
        Set<Long> periodIds = new HashSet<>(16);
        Set<Long> versionIds = new HashSet<>(16);
        Set<Long> datatypeIds = new HashSet<>(16);
        Set<Long> entityIds = new HashSet<>(16);
        for (DynamicObject approveBill : approveBills) {
            Long orgId = approveBill.getLong("eborgid.id");
            Long orgViewId = approveBill.getLong("orgviewid.id");

            // Each bill's org is expanded through its org view with RangeEnum.VALUE_50, and the
            // query matches reports of every returned org id.
            Set<Long> orgIds = MemberHelper.getEntityIdSetByView(modelCacheHelper, orgViewId, orgId, RangeEnum.VALUE_50.getValue());

            Long periodId = approveBill.getLong("dim_period.id");
            Long versionId = approveBill.getLong("dim_version.id");
            Long datatypeId = approveBill.getLong("dim_datatype.id");

            entityIds.addAll(orgIds);
            periodIds.add(periodId);
            versionIds.add(versionId);
            datatypeIds.add(datatypeId);
        }
        // The dimension filters are independent IN lists, so this can load reports that belong to
        // none of the given bills. The approvebill check below keeps those reports unchanged.
        QFilter reportFilter = new QFilter("model", QCP.equals, modelId);
        reportFilter.and("period", QCP.in, periodIds);
        reportFilter.and("version", QCP.in, versionIds);
        reportFilter.and("datatype", QCP.in, datatypeIds);
        reportFilter.and("entity", QCP.in, entityIds);
        // 只处理要和审批表解除关联的模板
        reportFilter.and("template", QCP.in, removeTempIds);
        DynamicObject[] reportProcessList = BusinessDataServiceHelper.load("eb_reportprocess",
                "id,approvebill.id,status,submituser,submitdate,submitentity,modifier.id", reportFilter.toArray());
        // 处理填报编制
        for (DynamicObject reportProcess : reportProcessList) {
            Long billId = reportProcess.getLong("approvebill.id");
            // Only reports that point at one of the given bills are reset. A report claimed by a
            // different bill keeps its submission data.
            if (approveBillIds.contains(billId)) {
                reportProcess.set("submituser", 0L);
                reportProcess.set("submitdate", null);
                reportProcess.set("submitentity", 0L);
                // 模板和审批表解除关联，刚好可以取消占用
                reportProcess.set("approvebill", 0L);
                // 没有保存过的，取消提交后，变为原始状态
                Long modifier = reportProcess.getLong("modifier.id");
                // The status follows the same rule as the raw-SQL path in unauditReportsForLocal.
                // A report with no modifier goes back to UNPREPARED and any other goes to
                // TEMPSAVE.
                if (IDUtils.isNull(modifier)) {
                    reportProcess.set("status", BgTaskStateEnum.UNPREPARED.getNumber());
                } else {
                    // 保存过的，取消提交后，变为暂存状态
                    reportProcess.set("status", BgTaskStateEnum.TEMPSAVE.getNumber());
                }
            }
        }
        // Every loaded report is saved, including those left unchanged.
        SaveServiceHelper.save(reportProcessList);
    }

    /**
     * @description 本地审批场景-弃审
     */
    public static void unLockDimMemForLocalApprove(Set<Long> approveBillIds) {
        // Reads the lock dimensions straight from eb_approvebill, unlike unauditReportsForLocal,
        // which reads the eb_localapprovebill snapshot.
        log.info("unLockDimMemForLocalApprove approveBillIds={}", approveBillIds);
        QFilter qFilter = new QFilter("id", QCP.in, approveBillIds);
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill",
                "id,modelid,bizmodelid,eborgid.number,orgviewid,dim_period,dim_datatype,dim_version", qFilter.toArray());
        if (CollectionUtils.isEmpty(approveBills)) {
            return;
        }
        Map<Long, LocalApproveDimMemLock> approveDimMemLockMap = new HashMap<>(16);
        for (DynamicObject approveBill : approveBills) {
            Long approveBillId = approveBill.getLong("id");
            LocalApproveDimMemLock dimMemLock = new LocalApproveDimMemLock();
            dimMemLock.setApproveBillId(approveBillId);
            dimMemLock.setModelId(approveBill.getLong("modelid"));
            dimMemLock.setBizModelId(approveBill.getLong("bizmodelid"));
            dimMemLock.setOrgViewId(approveBill.getLong("orgviewid"));
            dimMemLock.setPeriodId(approveBill.getLong("dim_period"));
            dimMemLock.setVersionId(approveBill.getLong("dim_version"));
            dimMemLock.setDatatypeId(approveBill.getLong("dim_datatype"));
            dimMemLock.setEntityNumber(approveBill.getString("eborgid.number"));
            approveDimMemLockMap.put(approveBillId, dimMemLock);
        }
        unlockDimMem(approveDimMemLockMap);
    }

    /**
     * 解除维度锁定
     */
    private static void unlockDimMem(Map<Long, LocalApproveDimMemLock> approveDimMemLockMap) {
        // Each bill is unlocked with the audit-trail id cached under
        // "approve_datalock_audittrail:" plus the bill id. The shared OperationResult is filled by
        // DataLockService and is not checked here.
        if (CollectionUtils.isEmpty(approveDimMemLockMap)) {
            return;
        }
        OperationResult operationResult = new OperationResult();
        for (Map.Entry<Long, LocalApproveDimMemLock> entry : approveDimMemLockMap.entrySet()) {
            Long approveBillId = entry.getKey();
            LocalApproveDimMemLock dimMemLock = entry.getValue();
            Long modelId = dimMemLock.getModelId();
            Long versionId = dimMemLock.getVersionId();
            Long datatypeId = dimMemLock.getDatatypeId();
            Long periodId = dimMemLock.getPeriodId();
            Long bizModelId = dimMemLock.getBizModelId();
            Long orgViewId = dimMemLock.getOrgViewId();
            String entityNumber = dimMemLock.getEntityNumber();
            Long auditTrailId = IDUtils.toLong(Cache.get().get("approve_datalock_audittrail:" + approveBillId));
            // A bill with no cached audit-trail id is skipped and no unlock call is made for it.
            if (IDUtils.isNull(auditTrailId)) {
                continue;
            }
            log.info("unlockDimMem approveBillId={}", approveBillId);
            DataLockService.getInstance().unLock(operationResult, modelId, bizModelId, orgViewId, versionId, datatypeId, auditTrailId,
                    entityNumber, periodId);
            // The key is removed after unlocking, so a second call for the same bill skips it.
            Cache.get().remove("approve_datalock_audittrail:" + approveBillId);
        }
    }

    /**
     * 保存本地审批表信息
     */
    public static void saveLocalApproveBill(Set<Long> approveBillIds) {
        // Creates one eb_localapprovebill row per bill, copying its model, business model, org,
        // org view, period, data type and version, stamped with the current time. No existing row
        // is checked, so repeated calls add further rows for the same bill.
        QFilter qFilter = new QFilter("id", QCP.in, approveBillIds);
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", "id,modelid,bizmodelid,eborgid,orgviewid,dim_period,dim_datatype,dim_version", qFilter.toArray());
        List<DynamicObject> localApproveBills = new ArrayList<>(approveBills.size());
        for (DynamicObject approveBill : approveBills) {
            DynamicObject localApproveBill = BusinessDataServiceHelper.newDynamicObject("eb_localapprovebill");
            localApproveBill.set("approvebillid", approveBill.getLong("id"));
            localApproveBill.set("model", approveBill.getLong("modelid"));
            localApproveBill.set("bizmodel", approveBill.getLong("bizmodelid"));
            localApproveBill.set("org", approveBill.getLong("eborgid"));
            localApproveBill.set("orgviewid", approveBill.getLong("orgviewid"));
            localApproveBill.set("period", approveBill.getLong("dim_period"));
            localApproveBill.set("datatype", approveBill.getLong("dim_datatype"));
            localApproveBill.set("version", approveBill.getLong("dim_version"));
            localApproveBill.set("audittime", TimeServiceHelper.now());
            localApproveBills.add(localApproveBill);
        }
        // Bills that are not found produce no rows. An empty input saves an empty array.
        SaveServiceHelper.save(localApproveBills.toArray(new DynamicObject[0]));
    }
}
