/*
 * Helper for budget approval bills (eb_approvebill) and the report processes they cover
 * (eb_reportprocess), working through raw SQL on the epm route and the platform query, save and
 * workflow services. A bill and a process are linked either by the approvebill reference stored on
 * the process, or by building a joined key of period, version, data type, entity and template on
 * both sides and keeping only the query rows whose key matches. Around that link it stores
 * descriptions, reject opinions and statuses, local opinions, read, submit and history records,
 * and drives main bills split into child bills. Workflow calls use the bill id as a string
 * business key.
 */
package kd.epm.eb.business.approvetype;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFJointAuditTask;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.epm.eb.business.approveBill.ApproveBillServiceHelper;
import kd.epm.eb.business.approveBill.RejectOnReportService;
import kd.epm.eb.business.approveBill.helper.ApproveBillSubmitHelper;
import kd.epm.eb.business.centralrelation.CentralRelationShotService;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.business.utils.WorkFlowUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.approveBill.CentralBillRptSubmitHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.approveBill.Entity.LocalApproveRecord;
import kd.epm.eb.common.approveBill.Entity.RejectNodeInfo;
import kd.epm.eb.common.approveBill.Entity.RejectOpinionRecord;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.AuditTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.LocalRecordTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.DynamicObjectUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Holds no instance fields, so the one shared instance carries no mutable state between callers;
 * every method reads or writes the database or platform services directly.
 */
@SuppressWarnings("all")
public class ApproveUtils {
    /**
     * Used by the central-bill methods to trace which main and child bills were discarded,
     * finished or rejected.
     */
    private static final Log log = LogFactory.getLog(ApproveUtils.class);

    /**
     * Created eagerly when the class loads; callers reach it through getInstance, and several
     * methods call back into it the same way.
     */
    private static final ApproveUtils instance = new ApproveUtils();

    /**
     * Returns the same instance on every call.
     */
    public static ApproveUtils getInstance() {
        return instance;
    }

    /**
     * A view opened with no parent view is never treated as coming from the audit page.
     */
    public boolean isFromAuditPage(IFormView view) {
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return false;
        }
        // 新审核工作台
        String isNewApprovePage = parentView.getPageCache().get("isNewApprovePage");
        // Only the presence of a non-empty value in the parent's page cache counts; the value
        // itself is not interpreted.
        return StringUtils.isNotEmpty(isNewApprovePage);
    }

    public boolean isFromHasDealPage(IFormView view) {
        // 已办事项打开单据
        Object wfTaskOnlyView = view.getFormShowParameter().getCustomParam("wfTaskOnlyView");
        if (wfTaskOnlyView == null) {
            return false;
        }
        // The parameter's text must be exactly "true": a Boolean TRUE gives "true" and matches,
        // while "TRUE" or "1" do not.
        return "true".equals(wfTaskOnlyView.toString());
    }

    /**
     * 已办事项打开单据
     */
    public boolean isFromHasDealPage(IFormView view, String billStatus) {
        // The cast requires the view to have been opened with a BillShowParameter; any other show
        // parameter type raises ClassCastException here.
        BillShowParameter formShowParameter = (BillShowParameter)view.getFormShowParameter();
        // Pages opened from apps outside EBPermission.wfApps return false before any custom
        // parameter is read.
        if (!EBPermission.wfApps.contains(formShowParameter.getAppId())) {
            return false;
        }
        //“已办打开” 参数为true
        final Object onlyView = formShowParameter.getCustomParam("onlyView");
        // When "onlyView" is present it alone decides the result and "type" is never consulted, so
        // an "onlyView" of false wins over a "type" of "handled".
        if (onlyView != null) {
            // Values that Convert.toBool cannot read fall back to false.
            return Convert.toBool(onlyView,false);
        }
        Object type = formShowParameter.getCustomParam("type");
        // Fallback used only when "onlyView" is absent; a missing "type" also yields false.
        return type != null && "handled".equals(type.toString());
    }

    public boolean isFromWfApp(IFormView view) {
        Object isWfApp = view.getFormShowParameter().getCustomParam("isWfApp");
        // A missing "isWfApp" parameter converts to false through the supplied default.
        return Convert.toBool(isWfApp,false);
    }

    /**
     * 批量获取审批单关联的填报表id
     *
     * @param billMitDims <审批单id, 审批单信息>
     * @return <审批单id, List<相关报表id>>
     */
    public Map<Long, List<Long>> getReportProcessIdsByBill(Map<Long, ApproveBillSubMitDim> billMitDims) {
        // An empty map returns a fresh mutable map before any SQL is built.
        if (billMitDims.size() == 0) {
            return new HashMap<>(16);
        }

        // 只有一个模型 + N多维度
        Long modelId = billMitDims.values().iterator().next().getModelId();
        // These sets become independent IN filters, so the query can return cross combinations no
        // bill asked for; the key map below discards them.
        Set<Long> periods = new HashSet<>(16);
        Set<Long> dataTypes = new HashSet<>(16);
        Set<Long> versions = new HashSet<>(16);
        Set<Long> entityIds = new HashSet<>(16);
        Set<Long> templateIs = new HashSet<>(16);

        // One builder is reused for every key and must be cleared after each use, or keys would
        // run together.
        StringBuilder sb = new StringBuilder(16);
        // Maps "period,version,org,datatype,template" to a bill id; two bills with the same key
        // leave only the later one, because put overwrites.
        Map<String, Long> dimBillIdMap = new HashMap<>(16);
        billMitDims.forEach(((billId, dimInfo) -> {
            periods.add(dimInfo.getYearPeriodId());
            versions.add(dimInfo.getVersionId());
            entityIds.add(dimInfo.getOrgId());
            dataTypes.add(dimInfo.getDataTypeId());

            // A bill whose submit info has no template ids adds its dimensions to the filters but
            // contributes no key, so it gets no entry in the result.
            dimInfo.getTempIds().forEach(tempId -> {
                templateIs.add(tempId);
                // Example: bill 7 with period 101, version 201, org 301, data type 401 and
                // template 501 is stored under "101,201,301,401,501".
                sb.append(dimInfo.getYearPeriodId()).append(',').append(dimInfo.getVersionId()).append(',')
                    .append(dimInfo.getOrgId()).append(',').append(dimInfo.getDataTypeId()).append(',')
                    .append(tempId);
                dimBillIdMap.put(sb.toString(), billId);
                sb.setLength(0);
            });
        }));

        // modelId is bound as a parameter; the other filters expand to IN lists.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(
            "select fid,fperiod,fdatatype,fversion,fentity,ftemplate from t_eb_reportprocess where ");
        sqlBuilder.append("fmodel = ? ", modelId);
        sqlBuilder.append(" and ").appendIn("fperiod", periods.toArray());
        sqlBuilder.append(" and ").appendIn("fdatatype", dataTypes.toArray());
        sqlBuilder.append(" and ").appendIn("fversion", versions.toArray());
        sqlBuilder.append(" and ").appendIn("fentity", entityIds.toArray());
        sqlBuilder.append(" and ").appendIn("ftemplate", templateIs.toArray());

        Map<Long, List<Long>> result = new HashMap<>(16);
        // try-with-resources closes the DataSet even when reading a row fails.
        try (DataSet ds = DB.queryDataSet("queryReportProcess", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long reportId = row.getLong("fid");
                Long periodId = row.getLong("fperiod");
                Long dataTypeId = row.getLong("fdatatype");
                Long versionId = row.getLong("fversion");
                Long entityId = row.getLong("fentity");
                Long tempId = row.getLong("ftemplate");

                // The key must be rebuilt in the same order as when it was stored (period,
                // version, entity, data type, template), even though the columns are selected in
                // another order.
                sb.append(periodId).append(',').append(versionId).append(',').append(entityId).append(',')
                        .append(dataTypeId).append(',').append(tempId);
                Long billId = dimBillIdMap.get(sb.toString());
                // Rows matching only a cross combination of the IN filters have no bill and are
                // skipped, so each listed report really matches one bill's dimensions.
                if (billId != null) {
                    List<Long> process = result.computeIfAbsent(billId, key -> new ArrayList<>(16));
                    process.add(reportId);
                }
                // Clears the builder so the next row starts an empty key.
                sb.setLength(0);
            }
        }
        // Bills whose keys matched no report process have no entry at all, not an empty list.
        return result;
    }

    public Map<Long, List<Long>> getReportProcessIdsByBillIds(Collection<Long> billIds) {
        // Loads full bill objects by id, because the overload below reads the "modelid.id" style
        // reference properties and the entry rows.
        DynamicObject[] approveBills = BusinessDataServiceHelper
            .load(billIds.toArray(), EntityMetadataCache.getDataEntityType("eb_approvebill"));
        return getReportProcessIdsByBill(Arrays.asList(approveBills));
    }

    public Map<Long, List<Long>> getReportProcessIdsByBill(Collection<DynamicObject> billObjs) {
        // An empty collection returns a fresh mutable map without any query.
        if (billObjs.size() == 0) {
            return new HashMap<>(16);
        }

        // 只有一个模型 + N多维度
        Set<Long> periods = new HashSet<>(16);
        // Unlike the map-based overload, keys here map to sets of bill ids, so two bills sharing a
        // dimension key each receive the matching reports.
        Set<Long> dataTypes = new HashSet<>(16);
        Set<Long> versions = new HashSet<>(16);
        Set<Long> entityIds = new HashSet<>(16);
        Set<Long> templateIs = new HashSet<>(16);

        StringBuilder sb = new StringBuilder(16);
        Map<String, Set<Long>> dimBillIdMap = new HashMap<>(16);
        // Overwritten on every pass, so the query uses the model of the last bill; all bills are
        // expected to share one model.
        Long modelId = null;
        for (DynamicObject approveBill : billObjs) {
            modelId = approveBill.getLong("modelid.id");
            Long dim_org = approveBill.getLong("eborgid.id");
            Long dim_period = approveBill.getLong("dim_period.id");
            Long dim_datatype = approveBill.getLong("dim_datatype.id");
            Long dim_version = approveBill.getLong("dim_version.id");
            Long billId = approveBill.getLong("id");

            periods.add(dim_period);
            versions.add(dim_version);
            entityIds.add(dim_org);
            dataTypes.add(dim_datatype);
            // Each entry row carries one template; the joined key is built once per template of
            // the bill.
            DynamicObjectCollection tmpColl = approveBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject temp : tmpColl) {
                Long tempId = temp.getLong("tempid.id");
                templateIs.add(tempId);
                sb.append(dim_period).append(',').append(dim_version).append(',')
                        .append(dim_org).append(',').append(dim_datatype).append(',').append(tempId);
                String dimStr = sb.toString();
                // Creates the set for a key on first use and then adds the bill, so a duplicate
                // key does not drop an earlier bill.
                Set<Long> billIds = dimBillIdMap.computeIfAbsent(dimStr, v -> new HashSet<>(16));
                billIds.add(billId);
                sb.setLength(0);
            }
        }
        Map<Long, List<Long>> result = new HashMap<>(16);
        // If any dimension set is empty, for example when no bill has an entry row and templateIs
        // stays empty, no query runs and the empty map is returned.
        if (periods.size() > 0 && dataTypes.size() > 0 && versions.size() > 0
                && entityIds.size() > 0  && templateIs.size() > 0) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append(
                    "select fid,fperiod,fdatatype,fversion,fentity,ftemplate from t_eb_reportprocess where ");
            sqlBuilder.append("fmodel = ? ", modelId);
            sqlBuilder.append(" and ").appendIn("fperiod", periods.toArray());
            sqlBuilder.append(" and ").appendIn("fdatatype", dataTypes.toArray());
            sqlBuilder.append(" and ").appendIn("fversion", versions.toArray());
            sqlBuilder.append(" and ").appendIn("fentity", entityIds.toArray());
            sqlBuilder.append(" and ").appendIn("ftemplate", templateIs.toArray());

            try (DataSet ds = DB.queryDataSet("queryReportProcess", DBRoute.of("epm"), sqlBuilder)) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    Long reportId = row.getLong("fid");
                    Long periodId = row.getLong("fperiod");
                    Long dataTypeId = row.getLong("fdatatype");
                    Long versionId = row.getLong("fversion");
                    Long entityId = row.getLong("fentity");
                    Long tempId = row.getLong("ftemplate");

                    sb.append(periodId).append(',').append(versionId).append(',').append(entityId).append(',')
                            .append(dataTypeId).append(',').append(tempId);
                    // Looks up the bills that asked for exactly this dimension combination; other
                    // rows leave the result untouched.
                    Set<Long> billIdSet = dimBillIdMap.get(sb.toString());
                    if (billIdSet != null) {
                        // The same report id is appended to every bill sharing the key, so one
                        // report can appear under several bills.
                        for (Long id : billIdSet) {
                            List<Long> process = result.computeIfAbsent(id, key -> new ArrayList<>(16));
                            process.add(reportId);
                        }
                    }
                    sb.setLength(0);
                }
            }
        }
        return result;
    }

    /**
     * 获取审批单引用的填报表id
     *
     * @param approveBillIds 审批单id
     * @return 填报表id集合
     */
    public Set<Long> getApproveReportProcessIds(Collection<Long> approveBillIds) {
        // An empty id collection returns a fresh set without querying.
        if (approveBillIds.size() == 0) {
            return new HashSet<>(16);
        }

        // These sets collect the dimensions of the given bills and narrow the second query
        // alongside the direct bill reference.
        Set<Long> models = new HashSet<>(16);
        Set<Long> periods = new HashSet<>(16);
        Set<Long> dataTypes = new HashSet<>(16);
        Set<Long> versions = new HashSet<>(16);

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(
            "select fid, fmodelid, fdimversionnew, fdimperiodnew, fdimdatatype, feborgid from t_eb_approvebill where ");
        sqlBuilder.appendIn("fid", approveBillIds.toArray());

        // Only model, period, data type and version are gathered; the bill's org is not used as a
        // filter here.
        try (DataSet ds = DB.queryDataSet("queryApproveBillPageDims", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                models.add(row.getLong("fmodelid"));
                periods.add(row.getLong("fdimperiodnew"));
                dataTypes.add(row.getLong("fdimdatatype"));
                versions.add(row.getLong("fdimversionnew"));
            }
        }

        Set<Long> allRefProcessIds = new HashSet<>(16);
        sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid from t_eb_reportprocess where ");
        sqlBuilder.appendIn("fmodel", models.toArray());
        sqlBuilder.append(" and ").appendIn("fperiod", periods.toArray());
        sqlBuilder.append(" and ").appendIn("fdatatype", dataTypes.toArray());
        sqlBuilder.append(" and ").appendIn("fversion", versions.toArray());
        // The process's stored fapprovebill reference is what ties a report to the bill; the
        // dimension IN lists only narrow the scan.
        sqlBuilder.append(" and ").appendIn("fapprovebill", approveBillIds.toArray());
        try (DataSet ds = DB.queryDataSet("queryReportProcess", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long reportId = row.getLong("fid");
                allRefProcessIds.add(reportId);
            }
        }
        // A report referencing one of the bills but outside the gathered dimensions is not
        // returned.
        return allRefProcessIds;
    }

    /**
     * 获取审批单关联的报表信息
     *
     * @param approveBillIds 审批单id集合
     * @return 审批单关联的填报表信息
     */
    public Map<Long, ReportProcess> getApproveRefReportProcessInfo(Collection<Long> approveBillIds) {
        // An empty id collection or a query with no rows both return a fresh empty map.
        if (approveBillIds.size() == 0) {
            return new HashMap<>(16);
        }

        QFilter qFilter = new QFilter("id", "in", approveBillIds);
        // Selecting entryentity.tempid flattens the bill, so a bill with three template rows comes
        // back as three rows that repeat the header fields.
        String fields = "id, dim_datatype, dim_period, dim_version, eborgid, entryentity.tempid as tempid, modelid, orgviewid";
        DynamicObjectCollection approveBills = QueryServiceHelper
            .query("eb_approvebill", fields, new QFilter[] {qFilter});
        if (approveBills.size() == 0) {
            return new HashMap<>(16);
        }

        Map<String, BaseRptProcessRequest> requestMap = new HashMap<>(16);
        for (DynamicObject approveBill : approveBills) {
            long modelId = approveBill.getLong("modelid");
            long orgViewId = approveBill.getLong("orgviewid");
            long dim_period = approveBill.getLong("dim_period");
            long dim_datatype = approveBill.getLong("dim_datatype");
            long dim_version = approveBill.getLong("dim_version");

            // Example: model 1, view 2, period 3, data type 4 and version 5 give the key
            // "1!2!3!4!5"; bills sharing it are merged into one request.
            String signKey = modelId + "!" + orgViewId + "!" + dim_period + "!" + dim_datatype + "!"
                + dim_version;
            // The request is created once per key with an empty template list; each row then adds
            // its (template, org) pair to it.
            BaseRptProcessRequest baseRptProcessRequest = requestMap.computeIfAbsent(signKey,
                k -> new BaseRptProcessRequest(modelId, orgViewId, dim_period, dim_datatype, dim_version,
                    new ArrayList<>(16)));
            List<TemplateEntityDto> templateEntityDtoList = baseRptProcessRequest.getTemplateEntityDtoList();
            templateEntityDtoList
                .add(new TemplateEntityDto(approveBill.getLong("tempid"), approveBill.getLong("eborgid")));
        }
        // One request per distinct header combination is passed to ReportProcessAggService in a
        // single call.
        List<BaseRptProcessRequest> queryRptProcessRequests = new ArrayList<>(requestMap.values());
        ReportProcessAggService instance = ReportProcessAggService.getInstance();
        List<ReportProcess> reportProcessList = instance.getReportProcessList(queryRptProcessRequests);
        // Keyed by process id; if the service returned the same id twice, Collectors.toMap would
        // throw IllegalStateException.
        return reportProcessList.stream().collect(Collectors.toMap(ReportProcess::getId, e -> e));
    }

    public Set<Long> getApproveRefReportProcessInfoWithAllEntity(Collection<Long> approveBillIds) {
        // Guard keeps the shared worker from running with an empty id list.
        if (approveBillIds.size() == 0) {
            return new HashSet<>(16);
        }
        // A null process collection tells the worker to start from bills.
        return getRefReportProcessInfoWithAllEntity(approveBillIds, null);
    }

    public Set<Long> getProcessRefReportProcessInfoWithAllEntity(Collection<Long> processIds) {
        // Guard keeps the shared worker from running with an empty id list.
        if (processIds.size() == 0) {
            return new HashSet<>(16);
        }
        // A null bill collection tells the worker to start from report processes.
        return getRefReportProcessInfoWithAllEntity(null, processIds);
    }

    private Set<Long> getRefReportProcessInfoWithAllEntity(Collection<Long> approveBillIds,
                                                          Collection<Long> processIds) {
        // Passing null for entitySet leaves the entity filter off.
        Map<Long, List<Long>> map = getRefReportProcessInfoMapWithAllEntity(approveBillIds, processIds, null);
        Set<Long> retProcessIds = new HashSet<>(16);
        // Flattens every bill's list into one set, so a process listed under several bills appears
        // once.
        map.forEach((key, value) -> retProcessIds.addAll(value));
        return retProcessIds;
    }

    /**
     * 获取审批单对应填报表id
     *
     * @param approveBillIds 审批单id
     * @param processIds approveBillIds为null时，按填报表id取数据
     * @param entitySet 不为空时，需要符合entityID
     * @return approveBillId对应的引用表单
     */
    public Map<Long, List<Long>> getRefReportProcessInfoMapWithAllEntity(Collection<Long> approveBillIds,
                                                                         Collection<Long> processIds,
                                                                          Collection<Long> entitySet) {
        // With neither source given there is nothing to match, so an immutable empty map is
        // returned; callers must not add to it.
        if (approveBillIds == null && processIds == null) {
            return Collections.emptyMap();
        }
        Set<Long> models = new HashSet<>(16);
        Set<Long> periods = new HashSet<>(16);
        Set<Long> dataTypes = new HashSet<>(16);
        Set<Long> versions = new HashSet<>(16);
        Set<Long> templates = new HashSet<>(16);

        // 对比信息，模板+版本+类型+期间+实体
        Set<String> dimRangeList = new LinkedHashSet<>();
        // Both branches alias their fields to the same names (datatype, period, version, entity,
        // template, model) so one loop can read either result.
        String fields;
        String table;
        QFilter qFilter;

        // Only top-level bills are read: the parentbillid filter drops child bills split from a
        // main bill.
        if (approveBillIds != null) {
            // 从审批单开始，找审批单下的明细单+填报表
            fields = "dim_datatype as datatype, dim_period as period, dim_version as version, eborgid as entity, entryentity.tempid as template, modelid as model";
            // Querying the bill with entryentity.tempid yields one row per template entry.
            table = "eb_approvebill";
            qFilter = new QFilter("id", "in", approveBillIds);
            qFilter.and("parentbillid", "=", 0L);
        } else {
            // Starting from processes, each process's own entity is later compared with other
            // processes' submit entity.
            fields = "datatype, period, version, entity, template, model";
            table = "eb_reportprocess";
            qFilter = new QFilter("id", "in", processIds);
        }

        // The variable is named for bills but holds process rows in the second branch.
        DynamicObjectCollection approveBills = QueryServiceHelper
                .query(table, fields, new QFilter[]{qFilter});

        // No source rows means no keys to match, so the empty map is returned before the process
        // query.
        if (approveBills.isEmpty()) {
            return Collections.emptyMap();
        }
        // Each row adds its ids to the filter sets and one key
        // "template!version!datatype!period!entity" to dimRangeList, using the string form of the
        // ids.
        for (DynamicObject approveBill : approveBills) {
            List<String> submitInfos = new ArrayList<>(16);
            submitInfos.add(approveBill.getString("template"));
            templates.add(approveBill.getLong("template"));
            submitInfos.add(approveBill.getString("version"));
            versions.add(approveBill.getLong("version"));
            submitInfos.add(approveBill.getString("datatype"));
            dataTypes.add(approveBill.getLong("datatype"));
            submitInfos.add(approveBill.getString("period"));
            periods.add(approveBill.getLong("period"));
            // 与填报表的提交组织比对
            submitInfos.add(approveBill.getString("entity"));
            models.add(approveBill.getLong("model"));
            // Example: template 9, version 8, data type 7, period 6 and entity 5 give "9!8!7!6!5".
            dimRangeList.add(String.join("!", submitInfos));
        }

        // LinkedHashMap keeps bills in the order their first matching process was read.
        Map<Long, List<Long>>  map = new LinkedHashMap<>();
        SqlBuilder sqlBuilder = new SqlBuilder();

        sqlBuilder.append(
                "select fid, ftemplate, fsubmitentity, fdatatype, fversion, fperiod, fapprovebill from t_eb_reportprocess where ");
        // The IN filters return every combination of the collected values; dimRangeList below
        // keeps only real source combinations.
        sqlBuilder.appendIn("fmodel", models.toArray());
        sqlBuilder.append(" and ").appendIn("fperiod", periods.toArray());
        sqlBuilder.append(" and ").appendIn("fdatatype", dataTypes.toArray());
        sqlBuilder.append(" and ").appendIn("fversion", versions.toArray());
        sqlBuilder.append(" and ").appendIn("ftemplate", templates.toArray());
        // When an entity set is given, only processes whose fentity is in it are returned;
        // addHistoryApproveRecord passes the members found under each bill's org.
        if (CollectionUtils.isNotEmpty(entitySet)) {
            sqlBuilder.append(" and ").appendIn("fentity", entitySet.toArray());
        }
        // Each row is compared by its submit entity, so a process matches when the entity that
        // submitted it equals the source bill's org or source process's entity.
        try (DataSet ds = DB.queryDataSet("queryReportProcess", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                List<String> submitInfos = new ArrayList<>(16);
                submitInfos.add(row.getString("ftemplate"));
                submitInfos.add(row.getString("fversion"));
                submitInfos.add(row.getString("fdatatype"));
                submitInfos.add(row.getString("fperiod"));
                submitInfos.add(row.getString("fsubmitentity"));
                // Built in the same order as the source keys, otherwise nothing would match.
                String dimRangeKey = String.join("!", submitInfos);
                if (dimRangeList.contains(dimRangeKey)) {
                    // Grouped by the bill id stored on the process, not by the source that
                    // produced the key, so a matched process without a bill lands under key 0.
                    List<Long> process = map.computeIfAbsent(row.getLong("fapprovebill"), k -> new ArrayList<>(16));
                    process.add(row.getLong("fid"));
                }
            }
        }

        // Processes whose dimensions match but whose submit entity differs are not included.
        return map;
    }

    public Set<Long> getApproveRefReportProcessIds(Collection<Long> approveBillIds) {
        Map<Long, ReportProcess> reportProcessInfo = getApproveRefReportProcessInfo(approveBillIds);
        // Copies the keys into a new HashSet so callers can change the result freely.
        return new HashSet<>(reportProcessInfo.keySet());
    }

    /**
     * 批量删除相关报表的审批说明信息
     *
     * @param reportProcessIds 需要删除的报表编号
     */
    public void deleteRefApproveDesc(Collection<Long> reportProcessIds) {
        // Returning early avoids building a delete with an empty IN list.
        if (reportProcessIds.size() == 0) {
            return;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("delete from t_eb_approvedesc where ");
        sqlBuilder.appendIn("fprocessid", reportProcessIds.toArray());
        DB.execute(DBRoute.of("epm"), sqlBuilder);
    }

    /**
     * 储存审批说明数据
     *
     * @param approveBills 修改的审批单
     * @param variables 拥有审批说明数据
     */
    public void saveApproveDesc(Set<Long> approveBills, Map<String, String> variables) {
        // Without variables or without a non-empty "descInfo" JSON string, nothing is written.
        if (MapUtils.isEmpty(variables)) {
            return;
        }
        String descInfo = variables.get("descInfo");
        if (StringUtils.isEmpty(descInfo)) {
            return;
        }
        // When "batchOrgCommit" is exactly "true", descriptions are looked up by report process
        // id; otherwise by template id, so one text is shared by all processes of a template.
        String batchOrgCommit = variables.get("batchOrgCommit");

        boolean isBatchOrgCommit = "true".equals(batchOrgCommit);

        // descInfo is parsed into a map whose keys are id strings; a JSON null gives an empty map,
        // so existing descriptions are later updated to "".
        Map<String, String> descMap = SerializationUtils.fromJsonString(descInfo, HashMap.class);
        if (descMap == null) {
            descMap = new HashMap<>(16);
        }
        // 键为模板id或填报表id，值为审批说明
        Map<Long, String> tmpOrRptProcessDescMap = new HashMap<>(16);
        // Keys become Long so they can be compared with process and template ids.
        descMap.forEach((k, v) -> tmpOrRptProcessDescMap.put(ConvertUtils.toLong(k), v));
        // Targets are the processes linked to the bills through getApproveRefReportProcessIds;
        // each gets its template id from eb_reportprocess.
        Set<Long> reportProcessIds = getApproveRefReportProcessIds(approveBills);
        Map<Long, Long> templateProcessMap = getProcessRefTemplateInfo(reportProcessIds);
        // Only processes still found in eb_reportprocess are written.
        Set<Long> processIds = new HashSet<>(templateProcessMap.keySet());
        String insertsSql = "insert into t_eb_approvedesc(fid,fprocessid,fdesc) values (?,?,?)";
        String updateSql = "update t_eb_approvedesc set fdesc = ? where fprocessid = ?";

        List<Object[]> insertParams = new ArrayList<>(16);
        List<Object[]> updateParams = new ArrayList<>(16);

        // 已有的审批说明 processId = appDesc
        Map<Long, String> approveDescMap = getApproveDescMap(processIds);

        // One id is reserved per process without a description row: 5 processes with 2 existing
        // rows reserve 3 ids, even if fewer are used.
        long[] pkIds = DB.genGlobalLongIds(processIds.size() - approveDescMap.size());
        // Starts at -1 so the pre-increment in the insert branch takes the first reserved id.
        int index = -1;
        for (Long processId : processIds) {
            Long templateId = templateProcessMap.getOrDefault(processId, 0L);
            // An existing row is always updated, even to an empty string, so leaving a template
            // out of descInfo clears its old description.
            if (approveDescMap.containsKey(processId)) {
                String desc = "";
                if (isBatchOrgCommit) {
                    desc = tmpOrRptProcessDescMap.getOrDefault(processId, "");
                } else {
                    desc = tmpOrRptProcessDescMap.getOrDefault(templateId, "");
                }
                updateParams.add(new Object[] {desc, processId});
            } else {
                String desc = "";
                if (isBatchOrgCommit) {
                    desc = tmpOrRptProcessDescMap.getOrDefault(processId, "");
                } else {
                    desc = tmpOrRptProcessDescMap.getOrDefault(templateId, "");
                }
                // A new row is inserted only for a non-empty text, so the index advances only when
                // an id is used.
                if (StringUtils.isNotEmpty(desc)) {
                    insertParams.add(new Object[] {pkIds[++index], processId, desc});
                }
            }
        }
        // Inserts and updates run as two batches; empty batches are skipped.
        if (insertParams.size() != 0) {
            DB.executeBatch(DBRoute.of("epm"), insertsSql, insertParams);
        }
        if (updateParams.size() != 0) {
            DB.executeBatch(DBRoute.of("epm"), updateSql, updateParams);
        }
    }

    /**
     * 通过填报表ID集合获取对应的审批说明
     *
     * @param processIds 填报表Id
     * @return 审批说明
     */
    public Map<Long, String> getApproveDescMap(Collection<Long> processIds) {
        // Null or empty input returns an immutable empty map, so callers must not add to the
        // result.
        if (processIds == null || processIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, String> approveDescMap = new HashMap<>(128);
        // The ids are split by getBatchObjects and each chunk is queried separately, with results
        // merged into one map.
        List<Collection<Long>> batchObjects = DynamicObjectUtils.getBatchObjects(processIds);
        for (Collection<Long> _objects : batchObjects) {
            if (_objects != null && !_objects.isEmpty()) {
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append(
                        "select fprocessid, fdesc from t_eb_approvedesc where ");
                sqlBuilder.appendIn("fprocessid", _objects.toArray());

                // Reads through BgBaseConstant.epm rather than DBRoute.of("epm") as other methods
                // do.
                try (DataSet ds = DB.queryDataSet("queryApproveDesc", BgBaseConstant.epm, sqlBuilder)) {
                    while (ds.hasNext()) {
                        Row row = ds.next();
                        // If a process has several description rows, the last one read wins.
                        approveDescMap.put(row.getLong("fprocessid"), row.getString("fdesc"));
                    }
                }
            }
        }

        return approveDescMap;
    }

    /**
     * 批量删除审批单下的相关组织
     *
     * @param canDoBills 修改的审批单
     */
    public void deleteRelBailOrg(Set<Long> canDoBills) {
        // No empty-input guard: an empty set still reaches the delete statement.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("delete from t_eb_approvebailorg where ");
        sqlBuilder.appendIn("fid", canDoBills.toArray());
        DB.execute(DBRoute.of("epm"), sqlBuilder);
        // The delete bypasses the ORM, so the eb_approvebill data-entity cache is cleared so that
        // later loads read current rows.
        UpgradesTaskUtil.getInstance().clearDataEntityCache("eb_approvebill");
    }

    /**
     * 判断审批单是否未进入工作流模式
     *
     * @param approveBillId 审批单id
     * @param type 审批单审核类型
     * @return true：未进入工作流
     */
    public boolean notInWorkFlow(long approveBillId, String type) {
        // A fresh cache map means the approval records are always queried for this bill.
        return notInWorkFlow(approveBillId, type, new HashMap(16));
    }

    public boolean notInWorkFlow(long approveBillId, String type, Map<String, List<IApprovalRecordGroup>> records) {
        // Re-querying is on, so the caller's map serves as a record cache keyed by business key.
        return notInWorkFlow(approveBillId, type, true, records);
    }

    public boolean notInWorkFlow(long approveBillId, String type, boolean needReQueryRecord, Map<String, List<IApprovalRecordGroup>> records) {
        // The type string from the bill is mapped to AuditTypeEnum.
        AuditTypeEnum auditType = AuditTypeEnum.getAuditType(type);
        // A bill marked for local audit counts as outside the workflow without any workflow call.
        if (AuditTypeEnum.LOCAL == auditType) {
            return true;
        }
        // Any other type, including one that maps to no enum value, falls through to the workflow
        // check.
        return notInWorkFlow(approveBillId, needReQueryRecord, records);
    }

    /**
     * 不区分审核类型，通过流程状态和审批记录判断是否未进入工作流
     */
    public boolean notInWorkFlow(long approveBillId, boolean needReQueryRecord, Map<String, List<IApprovalRecordGroup>> records) {
        // Id 0 means no bill exists, which is treated as outside the workflow.
        if (approveBillId == 0L) {
            return true;
        }

        String businessKey = String.valueOf(approveBillId);
        // The bill id as a string is the workflow business key; a running process means the bill
        // is in the workflow.
        boolean isInProcess = WorkflowServiceHelper.inProcess(businessKey);
        if (isInProcess) {
            return false;
        }
        List<IApprovalRecordGroup> allApprovalRecord = null;
        // With needReQueryRecord false, the records stay null and any bill whose process is not
        // running counts as outside the workflow.
        if (needReQueryRecord) {
            // computeIfAbsent fetches each business key's records once, so updateProcessDynamics
            // can call this for many rows sharing a bill with one lookup.
            allApprovalRecord = records.computeIfAbsent(businessKey, k -> WorkFlowUtil.getAllApprovalRecord(businessKey));
        }
        // A finished process that left approval records is still counted as having been in the
        // workflow.
        return allApprovalRecord == null || allApprovalRecord.isEmpty();
    }

    /**
     * 判断审批单是否未进入工作流模式，审核类型从审批单查询
     *
     * @param approveBillId 审批单id
     * @return true：未进入工作流
     */
    public boolean notInWorkFlowWithoutType(long approveBillId) {
        // Id 0 returns true before any query.
        if (approveBillId == 0L) {
            return true;
        }
        QFilter qFilter = new QFilter("id", "=", approveBillId);
        DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill",
            "id, audittype", qFilter.toArray());
        // A bill id with no stored row is treated as outside the workflow.
        if (bill == null) {
            return true;
        }
        // The stored audit type is passed on, so a local bill never reaches the workflow service.
        return notInWorkFlow(approveBillId, bill.getString("audittype"));
    }

    /**
     * 填充填报表列表的审批相关字段
     * @param processDynamics 填报表对象集合
     * @param processTemplateMap 填报表--模板信息
     * @param approveBillIds 相关审批单id，会补充填报表关联的审批单id
     */
    public void updateProcessDynamics(List<DynamicObject> processDynamics, Map<Long, Long> processTemplateMap,
                                       Set<Long> approveBillIds) {
        // 所有相关的填报表id。
        Set<Long> processIds = new HashSet<>(processTemplateMap.keySet());
        // For a single row, its own id, bill and template are added, so the lookups below include
        // it even if the caller's template map lacked it; the caller's map and bill set are
        // changed.
        if (processDynamics.size() == 1) {
            DynamicObject dynamicObject = processDynamics.get(0);
            processIds.add(dynamicObject.getLong("id"));
            approveBillIds.add(dynamicObject.getLong("approvebill"));
            processTemplateMap.put(dynamicObject.getLong("id"), dynamicObject.getLong("template.id"));
        }
        // Snapshot of the bills before dimension-matched ones are added; only these are used to
        // find split child bills.
        Set<Long> relateBills = new HashSet<>(approveBillIds);
        // 填报表处理id - 审批单id映射，只保存模板+期间+执行版本+组织+类型相同的审批单
        Map<Long, Long> processRefApproveBills = getInstance().getProcessRefMainApproveBillIdsByDim(processIds, true);
        // Bills found by dimension are added so reject opinions and statuses stored under them are
        // found too.
        approveBillIds.addAll(processRefApproveBills.values());
        // Filled by getApproveRejectOpinionMap with the latest reject status per process.
        Map<Long, String> rejectStatusMap = new HashMap<>(16);
        // 驳回意见只展示最新的
        Map<Long, String> rejectOpinionMap = getApproveRejectOpinionMap(processIds, approveBillIds, rejectStatusMap);

        // Id 0 is removed only after the reject opinion query, so opinions stored against bill 0
        // are still read; the bill-info and workflow lookups below then skip it.
        approveBillIds.remove(0L);
        relateBills.remove(0L);
        // 审批说明
        Map<Long, String> approveDescMap = getApproveDescMap(processIds);
        // 当前审批单，审批单的单据编号
        // 当前审批单，审批单的审核类型
        Map<Long, String> auditTypeMap = new HashMap<>(16);
        // Fills auditTypeMap at the same time; a bill id with no stored row has no bill number and
        // shows no audit label.
        Map<Long, String> approveBillNoMap = queryRelBillInfo(approveBillIds, auditTypeMap);
        // The workflow service takes business keys as strings.
        List<String> pkIds = approveBillIds.stream().map(String::valueOf).collect(Collectors.toList());
        // 查询当前节点的审核人
        Map<String, String> nextAuditorMap = getNextAuditor(pkIds);
        // 被退回的填报表
        List<Long> _processIds = new ArrayList<>(approveBillIds.size());
        // 当前处于被退回状态的审批单
        List<Long> inRejectApproveBills = getInRejectApproveBills(approveBillIds, _processIds);
        // 审批单拆分出的子单据
        Map<Long, List<ApproveBillInfo>> subApproveBillLists = ApproveBillHelper.getSubApproveBillLists(relateBills, false);
        // 审批记录缓存。
        Map<String, List<IApprovalRecordGroup>> records = new HashMap<>(pkIds.size());
        // Source bill numbers are appended to the label of workflow-audited bills.
        Map<Long, String> srcBillNoMap = RejectOnReportService.getInstance().getSrcBillNo(approveBillIds);

        // Each row is filled in place; fields are only overwritten where data exists, except
        // "audittype" and "rejecthasmodify", which are always set.
        for (DynamicObject processDynamic : processDynamics) {
            long processId = processDynamic.getLong("id");
            String desc = approveDescMap.get(processId);
            if (!StringUtils.isEmpty(desc)) {
                processDynamic.set("approvedesc", desc);
            }
            // The bill stored on the process row; 0 when none is linked.
            long approveBillId = processDynamic.getLong("approvebill");
            String billNo = approveBillNoMap.get(approveBillId);
            String status = processDynamic.getString("status");
            // 已生成审批单
            if (StringUtils.isNotEmpty(billNo)) {
                // Bills outside the workflow show the local-audit label; the shared records map
                // avoids fetching the same bill's records twice.
                if (notInWorkFlow(approveBillId, auditTypeMap.get(approveBillId),records)) {
                    billNo = ResManager.loadKDString("本地审核", "ApproveUtils_0", "epm-eb-business");
                } else {
                    // Example: bill number "A1" with source "S1" becomes "A1;S1" before being put
                    // into the workflow label.
                    String srcBillNo = srcBillNoMap.get(approveBillId);
                    if (StringUtils.isNotEmpty(srcBillNo)) {
                        billNo = billNo + ";" + srcBillNo;
                    }
                    billNo = ResManager.loadKDString("工作流审核-审核单据：%s", "ApproveUtils_1", "epm-eb-business",
                            billNo);
                }
            }
            // Set even when no bill number was found, in which case the field receives null.
            processDynamic.set("audittype", billNo);
            // Auditor text comes from getNextAuditor, e.g. "Node1/Ann,Bob".
            String auditor = nextAuditorMap.get(String.valueOf(approveBillId));
            if (StringUtils.isNotEmpty(auditor)) {
                processDynamic.set("auditor", auditor);
            }
            // Rows without a stored bill fall back to the bill matched by dimensions, for the
            // reject checks below only; the labels above still used the stored id.
            if (approveBillId == 0L) {
                // 未关联审批单时，按维度匹配审批单
                Long _approveBillId = processRefApproveBills.get(processId);
                // Stays 0 when no bill matches the row's dimensions.
                approveBillId = _approveBillId == null ? 0L : _approveBillId;
            }
            // Reset on every row so a value left on the object does not survive.
            processDynamic.set("rejecthasmodify", "");
            // 被退回的审批单是否包含当前这个单子。审批单退回
            boolean isInReject = inRejectApproveBills.contains(approveBillId);
            // Being in a returned bill alone leaves the marker empty.
            if (isInReject) {
                processDynamic.set("rejecthasmodify", "");
            }
            // 驳回处理状态，报表单退回
            String rejectStatus = rejectStatusMap.get(processId);
            // A latest reject status of "1" shows a check mark; any other status shows nothing.
            if (StringUtils.isNotEmpty(rejectStatus)) {
                processDynamic.set("rejecthasmodify",
                    "1".equals(rejectStatus) ? "✔" : "");
            }

            // With no stored or matched bill the marker is always cleared, overriding the status
            // check.
            if (approveBillId == 0L) {
                // 未生成审批单，不展示
                processDynamic.set("rejecthasmodify",
                    "");
            }
            // 报表被退回，或者审批单驳回的都展示驳回意见，或者被驳回
            if (isInReject || _processIds.contains(processId) || BgTaskStateEnum.INCOMPLETE.getNumber().equals(status)) {
                // The opinion comes from the latest non-discarded current-instance row, and is
                // shown only when the bill is returned, the process itself was returned, or the
                // row is INCOMPLETE.
                String opinion = rejectOpinionMap.get(processId);
                if (StringUtils.isNotEmpty(opinion)) {
                    processDynamic.set("rejectopinion", opinion);
                }
            }

            // 本填报表是否为单体表，且拆分出来多张单子
            long entity = processDynamic.getLong("entity");
            // Split counts are shown only where the process's entity equals its submitting entity.
            long submitEntity = processDynamic.getLong("submitentity");
            if (approveBillId != 0L && entity == submitEntity) {
                // Child bills are keyed by the bills in relateBills, so a bill found only by
                // dimension has no entry here.
                List<ApproveBillInfo> approveBills = subApproveBillLists.get(approveBillId);
                if (approveBills != null && !approveBills.isEmpty()) {
                    // A process missing from the template map uses template 0, which normally
                    // matches no child bill.
                    Long template = processTemplateMap.getOrDefault(processId, 0L);
                    List<ApproveBillInfo> bills = getFilterBills(approveBills, template);
                    if (!bills.isEmpty()) {
                        // Example: three child bills of which two contain the process's template
                        // give "2".
                        processDynamic.set("splitbills", String.valueOf(bills.size()));
                    }
                }
            }
        }
    }

    public List<ApproveBillInfo> getFilterBills(List<ApproveBillInfo> approveBills, Long template) {
        // Keeps the input order of the matching bills.
        List<ApproveBillInfo> bills = new ArrayList<>(16);
        for (ApproveBillInfo approveBill : approveBills) {
            Set<Long> templates = approveBill.getTemplates();
            // A null template matches nothing, so the result is empty.
            if (template == null || !templates.contains(template)) {
                continue;
            }
            bills.add(approveBill);
        }
        return bills;
    }

    /**
     * 查询审批单信息
     *
     * @param approveBillIds 审批单id集合
     * @return 审批单id - 单据编号
     */
    public Map<Long, String> queryRelBillInfo(Collection<Long> approveBillIds, Map<Long, String> auditTypeMap) {
        // Fills the caller's auditTypeMap as a side effect and returns bill numbers; ids with no
        // stored row are in neither map.
        Map<Long, String> billNoMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("id", "in", approveBillIds);
        // One query fetches number and audit type together.
        DynamicObjectCollection bills = QueryServiceHelper.query("eb_approvebill",
            "id, billno, audittype", new QFilter[]{qFilter});
        bills.forEach(e -> {
            long pkId = e.getLong("id");
            billNoMap.put(pkId, e.getString("billno"));
            auditTypeMap.put(pkId, e.getString("audittype"));
        });
        return billNoMap;
    }

    /**
     * 判断扩展类是否存在
     *
     * @return true 存在
     */
    public boolean isExtClassExist() {
        // Class.forName also initializes the class, so its static initializers run on the first
        // successful check.
        boolean exitClass = false;
        try {
            // Only ClassNotFoundException is caught; other loading errors propagate.
            Class.forName("kd.bos.ext.fi.eb.ApprovalPagePlugin");
            exitClass = true;
        } catch (ClassNotFoundException ignored) {
        }
        return exitClass;
    }

    public void saveRejectOpinion(List<Object[]> params) {
        // Each parameter array must follow the column order: id, process, must-reject flag,
        // opinion, audit node, reject node, reject status, user, time, discard flag,
        // current-instance flag, bill id.
        String sql =
                "insert into t_eb_approverejectopinion(fid,fprocessid,fmustreject,fopinion,fauditnode,frejectnode,"
                        + "frejectstatus,frejectuser,frejecttime,fdiscard,fiscurinstance,fapprovebillid) values "
                        + "(?,?,?,?,?,?,?,?,?,?,?,?)";
        // Executed as one batch on the epm route.
        DB.executeBatch(DBRoute.of("epm"), sql, params);
    }

    public void saveTmpRejectOpinion(List<Object[]> params) {
        // Nine columns in the order listed; fisused is not supplied here, and saveTmpData later
        // reads rows whose fisused is '0'.
        String sql =
            "insert into t_eb_approverejectopinion_tmp(fid,fprocessid,fmustreject,fopinion,fauditnode,frejectnode,"
                + "frejectuser,frejecttime,fapprovebillid) values "
                + "(?,?,?,?,?,?,?,?,?)";
        DB.executeBatch(DBRoute.of("epm"), sql, params);
    }

    public void deleteRejectOpinions(Collection<Long> bills) {
        // Null or empty input does nothing, avoiding deletes with empty IN lists.
        if (bills == null || bills.size() == 0) {
            return;
        }
        // Opinions for the bills are removed from the formal table first, then from the temporary
        // one.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("delete from t_eb_approverejectopinion where ");
        sqlBuilder.appendIn("fapprovebillid", bills.toArray());
        DB.execute(DBRoute.of("epm"), sqlBuilder);
        sqlBuilder = new SqlBuilder();
        sqlBuilder.append("delete from t_eb_approverejectopinion_tmp where ");
        sqlBuilder.appendIn("fapprovebillid", bills.toArray());
        DB.execute(DBRoute.of("epm"), sqlBuilder);
    }

    /**
     * Returns business key to "node/auditor1,auditor2;node2/auditor3" for bills that have a
     * pending participant.
     */
    public Map<String, String> getNextAuditor(List<String> pkIds) {
        // 单据 -- 节点 -- 用户
        Map<String, String> nodeMap = new HashMap<>(16);
        // The workflow service takes an array of business keys.
        String[] ids = new String[pkIds.size()];
        pkIds.toArray(ids);
        // 查询所选审批单当前节点
        Map<String, List<BizProcessStatus>> allPro = WorkflowServiceHelper.getBizProcessStatus(ids);
        // Bills the workflow service does not report are absent from the result.
        for (Map.Entry<String, List<BizProcessStatus>> entry : allPro.entrySet()) {
            String pkid = entry.getKey();
            List<BizProcessStatus> node = entry.getValue();
            // Built per bill so auditors from different bills never mix.
            Map<String, List<String>> auditorMap = new HashMap<>(16);

            node.forEach(e -> {
                // Only entries with process status "1" are read.
                if (e.getProcessStatus().equals("1")) {
                    // 待审批
                    String nodeStr = e.getCurrentNodeName();
                    String auditor = e.getParticipantName();
                    // Blank participant names are skipped; return leaves only this lambda call,
                    // not the loop.
                    if (auditor == null || "".equals(auditor.trim())) {
                        return;
                    }
                    // Auditors are grouped by node name without duplicates, so a name listed twice
                    // at one node appears once.
                    List<String> auditors = auditorMap.computeIfAbsent(nodeStr, k -> new ArrayList<>(16));
                    if (!auditors.contains(auditor)) {
                        auditors.add(auditor);
                    }
                }
            });
            // A bill with no named pending participant gets no entry rather than an empty string.
            if (auditorMap.size() == 0) {
                continue;
            }

            // Example: node "N1" with "Ann" and "Bob" and node "N2" with "Cy" give
            // "N1/Ann,Bob;N2/Cy"; node order follows HashMap iteration and is not fixed.
            nodeMap.put(pkid,
                    auditorMap.entrySet().stream().map(e -> e.getKey() + "/" + String.join(",", e.getValue()))
                            .collect(Collectors.joining(";")));
        }
        return nodeMap;
    }

    /**
     * 获取驳回意见信息
     *
     * @param processIds 相关填报表id
     * @param approveBillIds 审批单id
     * @return 驳回意见，key为processId
     */
    private Map<Long, String> getApproveRejectOpinionMap(Set<Long> processIds, Set<Long> approveBillIds,
                                                         Map<Long, String> rejectStatusMap) {
        // Empty process ids return an immutable empty map and leave rejectStatusMap untouched.
        if (processIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // Only rows still marked as the current instance are read.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(
            "select fprocessid, frejectstatus, fopinion, frejecttime, fdiscard from t_eb_approverejectopinion where fiscurinstance = '1' and ");
        sqlBuilder.appendIn("fprocessid", processIds.toArray());
        sqlBuilder.append(" and ").appendIn("fapprovebillid", approveBillIds.toArray());

        // Holds the latest reject time kept so far for each process.
        Map<Long,Timestamp> modifyTimeMap = new HashMap<>(16);
        Map<Long, String> rejectOpinionMap = new HashMap<>(16);
        // Reads through BgBaseConstant.epm like getApproveDescMap.
        try (DataSet ds = DB.queryDataSet("queryRejectOpinion", BgBaseConstant.epm, sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long processId = row.getLong("fprocessid");
                Timestamp rejectTime = row.getTimestamp("frejecttime");
                // Compared with the time already kept for this process to find its latest row.
                Timestamp timestamp = modifyTimeMap.get(processId);
                // The first row always seeds the entry, even with a null time; a later row
                // replaces it only when its time is non-null and strictly later, or when the
                // stored time is null.
                if (timestamp == null || (rejectTime != null && timestamp.before(rejectTime))) {
                    modifyTimeMap.put(processId,rejectTime);
                    rejectStatusMap.put(processId, row.getString("frejectstatus"));
                    // The status always follows the latest row, even when that row is discarded.
                    String discard = row.getString("fdiscard");
                    // Only a discard flag of "0" records the opinion; a later discarded row leaves
                    // any opinion already stored from an earlier row.
                    if ("0".equals(discard)) {
                        rejectOpinionMap.put(processId, row.getString("fopinion"));
                    }
                }
            }
        }
        return rejectOpinionMap;
    }

    /**
     * 获取驳回意见
     *
     * @param processIds 填报表id
     * @param inWorkFlow 是否仅展示工作流数据
     * @param isTmp true,临时表，否则正式表
     * @return 驳回意见，Key为processId
     */
    public Map<Long, List<RejectOpinionRecord>> getApproveRejectOpinions(Set<Long> processIds,
            Set<Long> approveBillIds, boolean inWorkFlow) {
        // Reads the formal opinion table.
        return getApproveRejectOpinions(processIds,approveBillIds,inWorkFlow,false);
    }
    public Map<Long, List<RejectOpinionRecord>> getApproveRejectOpinions(Set<Long> processIds,
                                                   Set<Long> approveBillIds, boolean inWorkFlow, boolean isTmp) {
        // An empty process set returns a fresh map before any query.
        if (processIds.size() == 0) {
            return new HashMap<>(16);
        }
        // Collects (reject time, reject user) pairs from the reject status table, used to tell
        // which opinions match a status record.
        Map<Long, List<Pair<Timestamp, Long>>> userTimeMap = new HashMap<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fprocessid, frejectuser, frejecttime from t_eb_approverejectstatus where ");
        sqlBuilder.appendIn("fprocessid", processIds.toArray());
        sqlBuilder.append(" and ").appendIn("fapprovebillid", approveBillIds.toArray());
        // Rows are grouped by process; one process can have several pairs.
        try (DataSet ds = DB.queryDataSet("queryRejectStatus", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long processId = row.getLong("fprocessid");
                List<Pair<Timestamp,Long>> userTimes = userTimeMap.computeIfAbsent(processId, k -> new ArrayList<>(16));
                userTimes.add(new Pair<>(row.getTimestamp("frejecttime"),row.getLong("frejectuser")));
            }
        }
        Map<Long, List<RejectOpinionRecord>> rejectOpinions = new HashMap<>(16);
        sqlBuilder = new SqlBuilder();
        String table = "t_eb_approverejectopinion";
        // With isTmp the temporary table is queried instead.
        if (isTmp) {
            table = table + "_tmp";
        }
        sqlBuilder.append("select fprocessid, fopinion, fauditnode, frejectuser, frejecttime from " + table + " where ");
        // In workflow mode the temporary table keeps only rows not yet moved (fisused '0') and the
        // formal table keeps only current-instance rows.
        if (inWorkFlow) {
            if (isTmp) {
                sqlBuilder.append("fisused = '0' and ");
            } else {
                sqlBuilder.append("fiscurinstance = '1' and ");
            }
        }
        sqlBuilder.appendIn("fprocessid", processIds.toArray());
        sqlBuilder.append(" and ").appendIn("fapprovebillid", approveBillIds.toArray());

        // Every matching row becomes one record; records are not merged per process.
        try (DataSet ds = DB.queryDataSet("queryRejectOpinion", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long processId = row.getLong("fprocessid");
                List<RejectOpinionRecord> rejectOpinionRecords = rejectOpinions.computeIfAbsent(processId, k -> new ArrayList<>(16));
                RejectOpinionRecord record = new RejectOpinionRecord();
                Timestamp rejectTime = row.getTimestamp("frejecttime");
                Long rejectUser = row.getLong("frejectuser");
                // Rows without a reject time get no time and are never flagged as
                // reject-on-report.
                if (rejectTime != null) {
                    record.setTime(new Date(rejectTime.getTime()));
                    List<Pair<Timestamp, Long>> userTimes = userTimeMap.getOrDefault(processId, new ArrayList<>(16));
                    // Match requires the same time and the same user: an opinion at 10:00 by user
                    // 5 is flagged only when a status row also has 10:00 and user 5.
                    List<Pair<Timestamp, Long>> collect = userTimes.stream().filter(e -> e.p1 != null && e.p1.compareTo(rejectTime) == 0
                            && e.p2 != null && e.p2.equals(rejectUser)).collect(Collectors.toList());
                    if (collect.size() != 0) {
                        // 驳回时间和驳回人与驳回状态记录一致
                        record.setRejectOnReport(true);
                    }
                }
                // Opinion, node and user are set even when the time is missing.
                record.setOpinion(row.getString("fopinion"));
                record.setNodeId(row.getString("fauditnode"));
                record.setUserId(rejectUser);
                rejectOpinionRecords.add(record);
            }
        }
        return rejectOpinions;
    }

    /**
     * 获取审批单相关的被退回且未处理完的填报表
     * 1、被审批单退回的填报表未被提交；2、该填报表在填报界面被退回未重新提交前
     *
     * @param processIds 填报表id
     * @param approveBillIds 审批单id
     * @return 未处理完的填报表
     */
    public Set<String> getNotAllDealProcesses(Collection<Long> processIds, Collection<Long> approveBillIds) {
        // Combines processes left returned from bills with processes returned on the approval
        // page, then reports their templates.
        Set<Long> notDealProcessIds = getRejectOnReportProcessIds(processIds, approveBillIds);
        // Adds to the first result, which is a fresh mutable set.
        notDealProcessIds.addAll(getRejectOnApproveProcessIds(processIds, approveBillIds));
        // The result holds template labels, not process ids; two processes with the same template
        // produce one label.
        return getTempNameNumberByProcessIds(notDealProcessIds);
    }

    /**
     * 通过填报表判断相关的模版名称和编号
     *
     * @param notDealProcessIds 填报表ID
     * @return 名称和编号
     */
    public Set<String> getTempNameNumberByProcessIds(Set<Long> notDealProcessIds) {
        // Includes the template number in each label.
        return getTempNameNumberByProcessIds(notDealProcessIds,false);
    }

    public Set<String> getTempNameNumberByProcessIds(Set<Long> notDealProcessIds,boolean onlyName) {
        Set<String> notDealProcesses = new HashSet<>(16);
        // Processes missing from eb_reportprocess are left out.
        Map<Long, BasedataPojo> templateInfos = getTemplateInfoByProcessIds(notDealProcessIds);
        if (templateInfos.size() == 0) {
            return notDealProcesses;
        }
        for (BasedataPojo dataPojo : templateInfos.values()) {
            String retString = dataPojo.getName();
            if (!onlyName) {
                // Example: number "T01" and name "Budget" give "T01  Budget", with two spaces.
                retString = dataPojo.getNumber() + "  " + retString;
            }
            notDealProcesses.add(retString);
        }
        return notDealProcesses;
    }

    /**
     * 通过填报表ID集合获取相关的模版信息
     *
     * @param processIds 填报表ID
     * @return 填报表id 模板对象
     */
    public Map<Long, BasedataPojo> getTemplateInfoByProcessIds(Collection<Long> processIds) {
        // Empty input returns the empty map without a query.
        Map<Long, BasedataPojo> templateInfo = new HashMap<>(16);
        if (processIds.size() == 0) {
            return templateInfo;
        }
        QFilter qFilter = new QFilter("id", "in", processIds);
        // Template id, name and number are read through the process's template reference in one
        // query.
        DynamicObjectCollection processes = QueryServiceHelper.query("eb_reportprocess",
            "id, template.id as tempId, template.name as tmpname, template.number as tmpnumber", new QFilter[]{qFilter});
        // Keyed by process id; each value wraps the template's id, name and number.
        processes.forEach(e -> templateInfo.put(e.getLong("id"),
            new BasedataPojo(e.getLong("tempId"),e.getString("tmpname"),e.getString("tmpnumber"))));
        return templateInfo;
    }

    public Map<Long, Long> getProcessRefTemplateInfo(Collection<Long> processIds) {
        Map<Long, Long> refTemplateInfo = new HashMap<>(16);
        Map<Long, BasedataPojo> templateInfos = getTemplateInfoByProcessIds(processIds);
        if (templateInfos.size() == 0) {
            return refTemplateInfo;
        }
        // Keeps only the template id from each template entry.
        templateInfos.forEach((key,value) -> refTemplateInfo.put(key,value.getId()));
        return refTemplateInfo;
    }

    public Map<Long,String> getProcessRefTemplateName(Collection<Long> processIds) {
        Map<Long, String> refTemplateInfo = new HashMap<>(16);
        Map<Long, BasedataPojo> templateInfos = getTemplateInfoByProcessIds(processIds);
        if (templateInfos.size() == 0) {
            return refTemplateInfo;
        }
        // Keeps only the template name from each template entry.
        templateInfos.forEach((key,value) -> refTemplateInfo.put(key,value.getName()));
        return refTemplateInfo;
    }

    /**
     * 获取其中有驳回但未重新提交表单id
     *
     * @param processIds 填报表id
     * @param approveBillIds 审批单id
     * @return 未重新提交的报表
     */
    public Set<Long> getRejectOnReportProcessIds(Collection<Long> processIds, Collection<Long> approveBillIds) {
        // Both collections must be non-empty; otherwise an empty set is returned without a query.
        if (processIds.size() == 0 || approveBillIds.size() == 0) {
            return new HashSet<>(16);
        }
        Set<Long> notDealProcessIds = new HashSet<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        // 审批单驳回的填报表驳回记录。可能存在重复驳回的情况。
        sqlBuilder.append(
            "select fprocessid from t_eb_approverejectstatus where fisreject in ('1','2') and fprocessid != 0 and ");
        // Rows with fprocessid 0 are bill-level records and are excluded by the where clause.
        sqlBuilder.appendIn("fprocessid", processIds.toArray());
        sqlBuilder.append(" and ").appendIn("fapprovebillid", approveBillIds.toArray());
        // Duplicate status rows for one process collapse into the result set.
        try (DataSet ds = DB.queryDataSet("checkIsNotAllDeal_status", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long processId = row.getLong("fprocessid");
                notDealProcessIds.add(processId);
            }
        }
        return notDealProcessIds;
    }

    /**
     * 获取其中有驳回但未重新提交表单id。在审批单界面被退回的报表单
     *
     * @param processIds 填报表id
     * @param approveBillIds 审批单id
     * @return 未重新提交的报表
     */
    public Set<Long> getRejectOnApproveProcessIds(Collection<Long> processIds, Collection<Long> approveBillIds) {
        // Only the process ids are required; empty bill ids drop the bill filter below.
        if (processIds.size() == 0) {
            return new HashSet<>(16);
        }
        Set<Long> notDealProcessIds = new HashSet<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        // 报表单在审批界面被驳回，重新被提交前
        sqlBuilder.append(
            "select fprocessid from t_eb_approverejectopinion where fdiscard = '0' and fmustreject = '1' and "
                + "frejectstatus = '0' and fiscurinstance = '1' and ");
        // The where clause keeps rows not discarded, flagged must-reject, with reject status '0'
        // and the current instance.
        sqlBuilder.appendIn("fprocessid", processIds.toArray());
        // 没有审批单时只按填报表过滤
        if (approveBillIds.size() != 0) {
            // Without bill ids, opinions for these processes under any bill count.
            sqlBuilder.append(" and ").appendIn("fapprovebillid", approveBillIds.toArray());
        }
        // Each matching process id is added once, however many rows it has.
        try (DataSet ds = DB.queryDataSet("checkIsNotAllDeal_opinion", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long processId = row.getLong("fprocessid");
                notDealProcessIds.add(processId);
            }
        }
        return notDealProcessIds;
    }

    /**
     * 获取被退回的审批单
     *
     * @param approveBillIds 审批单id
     * @return 审批单id
     */
    public List<Long> getInRejectApproveBills(Collection<Long> approveBillIds, Collection<Long> processIds) {
        // Empty input returns an immutable empty list and leaves the caller's process collection
        // untouched.
        if (approveBillIds.isEmpty()) {
            return Collections.emptyList();
        }
        // Reads status rows with fisreject '1' or '2' for the given bills.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(
            "select fapprovebillid, fprocessid from t_eb_approverejectstatus where fisreject in ('1','2') and ");
        // The caller's processIds collection receives returned process ids as a side effect.
        sqlBuilder.appendIn("fapprovebillid", approveBillIds.toArray());

        // A list, so a bill with several bill-level rows appears more than once.
        List<Long> rejectApproveBills = new ArrayList<>(approveBillIds.size());
        try (DataSet ds = DB.queryDataSet("queryRejectedApproveBill", BgBaseConstant.epm, sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // 被退回的填报表id集合
                Long processId = row.getLong("fprocessid");
                // A non-zero fprocessid marks a single returned process; it goes to the caller's
                // collection instead of the bill list.
                if (processId != 0L) {
                    processIds.add(processId);
                    continue;
                }
                // Rows with process id 0 mark a returned bill.
                rejectApproveBills.add(row.getLong("fapprovebillid"));
            }
        }
        return rejectApproveBills;
    }

    /**
     * 根据审批单获取填报表被驳回状态
     *
     * @param approveBillIds 审批单ids
     * @return 填报表id - 驳回状态
     */
    public Map<Long, String> getProcessRejectStatusByApprove(Collection<Long> approveBillIds) {
        // Null or empty input returns a fresh empty map.
        Map<Long, String> rejectProcessInfos = new HashMap<>(16);
        if (approveBillIds == null || approveBillIds.size() == 0) {
            return rejectProcessInfos;
        }
        // Covers reports of all given bills, but the workflow task and the SQL filters below use
        // only the first bill.
        Set<Long> reportProcessIds = getApproveRefReportProcessIds(approveBillIds);
        if (reportProcessIds.size() == 0) {
            return rejectProcessInfos;
        }
        // The first id in the collection's iteration order.
        Long approveBillId = approveBillIds.iterator().next();
        String businessKey = String.valueOf(approveBillId);
        // The task of the current user; a user with no task on this bill yields an empty node and
        // an empty result.
        Long taskId = WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(businessKey, UserUtils.getUserId());
        // Resolved through WorkFlowUtil, not this class's getCurNodeId.
        String curNodeId = WorkFlowUtil.getCurNodeId(taskId);
        if (StringUtils.isEmpty(curNodeId)) {
            return rejectProcessInfos;
        }

        // Holds, per process, the latest reject time recorded at the current node.
        Map<Long, Timestamp> processRejectTimeMap = new HashMap<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        // 当前节点的填报表驳回记录详情。可能存在对单个单据多次驳回。
        sqlBuilder.append(
            "select fprocessid, frejecttime from t_eb_approverejectopinion where fiscurinstance = '1' and fauditnode = ? and ",
            curNodeId);
        // Restricted to the bill's reports and, below, to the first bill.
        sqlBuilder.appendIn("fprocessid", reportProcessIds.toArray());
        sqlBuilder.append(" and fapprovebillid = ?", approveBillId);
        try (DataSet ds = DB.queryDataSet("queryCurNodeOpinion", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long processId = row.getLong("fprocessid");
                Timestamp rejectTime = row.getTimestamp("frejecttime");
                // Compared with the kept time to find the latest opinion row per process.
                Timestamp timestamp = processRejectTimeMap.get(processId);
                // Keeps the latest reject time per process at the current node. A null time is
                // stored only when no time was stored yet.
                if (timestamp == null || (rejectTime != null && timestamp.before(rejectTime))) {
                    // 获取该审批单下，同一个填报表最后一次被驳回的时间。
                    processRejectTimeMap.put(processId, rejectTime);
                }
            }
        }
        // A status row counts only if its reject time equals the latest opinion time found above.
        sqlBuilder = new SqlBuilder();
        // 填报表驳回状态记录。
        sqlBuilder.append(
            "select fisreject, fprocessid, frejecttime from t_eb_approverejectstatus where ");
        // Filtered by the same report ids and first bill as the opinion query.
        sqlBuilder.appendIn("fprocessid", reportProcessIds.toArray());
        sqlBuilder.append(" and fapprovebillid = ?", approveBillId);
        try (DataSet ds = DB.queryDataSet("queryRejectedApproveBill", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // 被退回的填报表id集合
                Long processId = row.getLong("fprocessid");
                // Bill-level status rows carry process id 0 and are skipped.
                if (processId == 0L) {
                    continue;
                }
                Timestamp rejectTime = row.getTimestamp("frejecttime");
                Timestamp timestamp = processRejectTimeMap.get(processId);
                // Example: opinions at 09:00 and 10:00 keep 10:00, so only a status row stamped
                // 10:00 sets the status; processes without an opinion at this node get nothing.
                if (timestamp != null && timestamp.equals(rejectTime)) {
                    rejectProcessInfos.put(processId, row.getString("fisreject"));
                }
            }
        }
        return rejectProcessInfos;
    }

    /**
     * 保存审批单的驳回操作信息，以及所影响的报表
     *
     * @param params 相关信息
     */
    public void saveApproveBillRejectStatus(List<Object[]> params) {
        // Column order is id, bill, reject flag, process, user, time; a process id of 0 marks a
        // bill-level row.
        String sql =
            "insert into t_eb_approverejectstatus(fid,fapprovebillid,fisreject,fprocessid,frejectuser,frejecttime) "
                + "values(?,?,?,?,?,?)";
        // Executed as one batch on the epm route.
        DB.executeBatch(DBRoute.of("epm"), sql, params);
    }

    /**
     * 获取审批单的当前节点id（存在一个人可能处理多张审批单的情况，通过业务key进行过滤）
     *
     * @param approveBillId 业务key
     * @return 当前节点id
     */
    public String getCurNodeIdByApproveBill(Long approveBillId) {
        // Looks up the current user's task on this bill and returns its node id, or whatever
        // WorkFlowUtil returns for a missing task.
        Long taskId = WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(String.valueOf(approveBillId), UserUtils.getUserId());
        return WorkFlowUtil.getCurNodeId(taskId);
    }

    /**
     * 根据taskId获取当前节点ID
     *
     * @param taskId 任务id
     * @return 节点id
     */
    public String getCurNodeId(Long taskId) {
        // A null or zero task id returns an empty node id without a workflow call.
        if (taskId == null || taskId == 0L) {
            return "";
        }
        TaskInfo taskInfo = WorkflowServiceHelper.findTaskById(taskId);
        String curNodeId = "";
        // Only TaskEntityImpl exposes the backing object; any other task implementation gives an
        // empty node id.
        if (taskInfo instanceof TaskEntityImpl) {
            TaskEntityImpl taskEntity = (TaskEntityImpl)taskInfo;
            DynamicObject dynamicObject = taskEntity.getDynamicObject();
            // The task definition key is what the other node checks compare against.
            curNodeId = dynamicObject.getString("taskdefinitionkey");
        }
        return curNodeId;
    }

    /**
     * 检查相关报表是否有权限处理驳回
     *
     * @param processId 填报表id
     * @param approveBillId 相关审批单（驳回节点上）
     * @return true，可处理驳回；false，否则
     */
    public boolean isNeedToDealReject(Long processId, Long approveBillId) {
        // Delegates to the full reject-status check for this process and bill.
        RejectStatus processRejectStatus = getProcessRejectStatus(processId, approveBillId);
        // The answer is whatever RejectStatus.getCanEdit derives from the flags set there.
        return processRejectStatus.getCanEdit();
    }

    /**
     * 根据填报表获取被驳回状态
     *
     * @param reportProcessId 填报表ID
     * @return 驳回状态
     */
    public RejectStatus getProcessRejectStatus(Long reportProcessId) {
        // Starts at 0 so that a process with no stored bill is resolved by
        // ApproveBillServiceHelper in the two-argument overload.
        long approveBillId = 0L;
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("eb_reportprocess", "approvebill",
          new QFilter[] {new QFilter("id", "=", reportProcessId)});
        // A missing process or an empty bill reference both leave the id at 0.
        if (dy != null) {
            DynamicObject approvebill = dy.getDynamicObject("approvebill");
            if (approvebill != null) {
                approveBillId = approvebill.getLong("id");
            }
        }

        return getProcessRejectStatus(reportProcessId, approveBillId);
    }

    /**
     * 判断审批单针对填报表的驳回状态
     *
     * @param processId 填报表id
     * @param approveBillInfo 相关审批单（驳回节点上）
     * @return 驳回相关信息
     */
    public RejectStatus getProcessRejectStatus(Long processId, ApproveBillInfo approveBillInfo) {
        // A null bill info returns null, not an empty status.
        if (approveBillInfo == null) {
            return null;
        }
        RejectStatus processRejectStatus = getProcessRejectStatus(processId, approveBillInfo.getBillId());
        // For a child central bill whose report status is INCOMPLETE, processes not in its
        // not-submitted list lose the auditor, submit-node and reject-on-report flags.
        if (CentralBillType.Child == approveBillInfo.getCentralBillType() && BgTaskStateEnum.INCOMPLETE.getNumber().equals(approveBillInfo.getStatus4Rpt())) {
            if (!CentralBillRptSubmitHelper.getNotSubmitRptProcessIds(approveBillInfo.getBillId()).contains(processId)) {
                processRejectStatus.setAuditor(false);
                processRejectStatus.setSubmitNode(false);
                processRejectStatus.setRejectOnReport(false);
            }
        }
        return processRejectStatus;
    }

    /**
     * 判断审批单针对填报表的驳回状态
     *
     * @param processId 填报表id
     * @param approveBillId 相关审批单（驳回节点上）
     * @return 驳回相关信息
     */
    public RejectStatus getProcessRejectStatus(Long processId, Long approveBillId) {
        // All flags start unset; each check below only turns flags on.
        RejectStatus rejectStatus = new RejectStatus();
        // Filled by getInRejectApproveBills with processes that were returned individually.
        List<Long> processIds = new ArrayList<>(16);
        // 未传审批单时，查询当前填报表所属审批单。
        if (approveBillId == 0L) {
            // A bill id of 0 is resolved from the process; the parameter is unboxed, so a null
            // bill id throws NullPointerException before this point.
            Map<Long, Set<Long>> approveMap = ApproveBillServiceHelper.getReportBillMap(Sets.newHashSet(processId));
            if (approveMap.containsKey(processId) && !approveMap.get(processId).isEmpty()) {
                // When several bills reference the process, whichever the set yields first is
                // used.
                approveBillId = approveMap.get(processId).iterator().next();
            }
        }
        Long userId = UserUtils.getUserId();
        // The bill id as a string is the workflow business key.
        String businessKey = String.valueOf(approveBillId);
        List<Long> auditors = WorkflowServiceHelper.getApproverByBusinessKey(businessKey);
        // Being any approver of the bill sets the auditor flag.
        if (auditors.contains(userId)) {
            // 当前用户是审批人
            rejectStatus.setAuditor(true);
        }
        // The current user's own task decides the current node.
        Long taskId = WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(businessKey, userId);
        String curNodeId = WorkFlowUtil.getCurNodeId(taskId);

        List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(businessKey);
        // Submit node id of the last "submit" record group, or "" when there is none.
        String submitNodeId = getSubmitNodeId(allApprovalRecord);

        // 当前节点为提交节点
        if (StringUtils.isNotEmpty(submitNodeId) && submitNodeId.equals(curNodeId)) {
            // Set when the current user's node is the bill's submit node.
            rejectStatus.setSubmitNode(true);
        }

        // 审批单在被退回中
        List<Long> inRejectApproveBills = getInRejectApproveBills(Collections.singleton(approveBillId), processIds);
        // Filled by the call above with every returned process of this bill.
        if (processIds.size() != 0) {
            rejectStatus.setProcessIds(new ArrayList<>(processIds));
        }
        // processIds包括了所有展示驳回的数据
        if (processIds.contains(processId)) {
            // A process not returned individually keeps the flags gathered so far.
            rejectStatus.setRejectOnReport(true);
            // 是否处于退回中的审批单
            if (inRejectApproveBills.size() != 0) {
                if (!rejectStatus.isRejectOnReport()) {
                    rejectStatus.setRejectOnApprove(true);
                }

                rejectStatus.setApproveBills(inRejectApproveBills);
                processIds.addAll(getApproveRefReportProcessIds(inRejectApproveBills));
            }
            if (!processIds.contains(processId)) {
                return rejectStatus;
            }
            // 查找最后一次驳回的驳回节点
            String rejectNode = "";
            // Latest reject time seen for this process; null until a row with a time is read.
            Timestamp timestamp = null;
            // Loads every non-discarded current-instance opinion of the returned processes for
            // this bill; rows of other processes are skipped in the loop.
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append(
                "select fprocessid, frejectnode, frejecttime from t_eb_approverejectopinion where fdiscard = '0' "
                    + "and fiscurinstance = '1' and ");
            sqlBuilder.appendIn("fprocessid", processIds.toArray());
            sqlBuilder.append(" and fapprovebillid = ?", approveBillId);
            // Scans all rows so the latest reject node can be picked.
            try (DataSet ds = DB.queryDataSet("queryRejectNode", DBRoute.of("epm"), sqlBuilder)) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    Long prtId = row.getLong("fprocessid");
                    // processId is a Long, so equals compares values rather than references.
                    if (!processId.equals(prtId)) {
                        continue;
                    }
                    // 驳回节点#驳回至的用户
                    String _rejectNode = row.getString("frejectnode");
                    // Rows with no reject node are ignored.
                    if (StringUtils.isEmpty(_rejectNode)) {
                        continue;
                    }
                    // The stored value has the form "node#user_user", for example "N3#100_200".
                    String[] split = _rejectNode.split("#");
                    // Values without exactly one "#" separator are ignored.
                    if (split.length != 2) {
                        continue;
                    }
                    String rejectToUsers = split[1];
                    // Target users are separated by "_", so "100_200" gives users 100 and 200.
                    List<String> rejectUserIds = Arrays.asList(rejectToUsers.split("_"));
                    // Any row, not only the latest, naming the current user marks them as an
                    // auditor.
                    if (rejectUserIds.contains(userId.toString())) {
                        // 退回至当前用户
                        rejectStatus.setAuditor(true);
                    }

                    // Rows without a time never become the latest reject node.
                    Timestamp rejectTime = row.getTimestamp("frejecttime");
                    // 可能存在多次退回的情况。
                    if (rejectTime != null && (timestamp == null || timestamp.before(rejectTime))) {
                        timestamp = rejectTime;
                        rejectNode = _rejectNode;
                    }
                }
            }
            // With no qualifying row the node stays "", so split gives one element and no flag is
            // set.
            String[] split = rejectNode.split("#");
            if (split.length == 2) {
                // Returned to the submit node sets the submit-node flag; otherwise the report
                // becomes editable for the users listed in the latest row.
                if (split[0].equals(submitNodeId)) {
                    // 在提交节点
                    rejectStatus.setSubmitNode(true);
                } else {
                    // Example: a latest node "N3#100_200" makes the report editable for users 100
                    // and 200.
                    List<String> userSplit = Arrays.asList(split[1].split("_"));
                    if (userSplit.contains(String.valueOf(userId))) {
                        // 退回至当前用户，可填报
                        rejectStatus.setReportCurDeal(true);
                    }
                }
            }
            return rejectStatus;

        } else {
            // 该填报表未被退回
            return rejectStatus;
        }
    }

    /**
     * Null or empty records give "".
     */
    public String getSubmitNodeId(List<IApprovalRecordGroup> allApprovalRecord) {
        if (allApprovalRecord == null || allApprovalRecord.size() == 0) {
            return "";
        }
        String submitNodeId = "";
        // Scans every group; the last "submit" group with children decides the result.
        for (IApprovalRecordGroup approvalRecordGroup : allApprovalRecord) {
            String groupDecisionType = approvalRecordGroup.getGroupDecisionType();
            // Only groups with decision type "submit" are read.
            if (!"submit".equals(groupDecisionType)) {
                continue;
            }
            List<IApprovalRecordItem> children = approvalRecordGroup.getChildren();
            if (children == null || children.size() == 0) {
                continue;
            }
            // The first child's activity id stands for the whole group.
            submitNodeId = children.get(0).getActivityId();
        }
        return submitNodeId;
    }

    /**
     * 更新填报表的驳回意见为已处理状态，审批单id为0时按维度推算出所属的审批单id
     *
     * @param processId 填报表 id （重新提交的填报表）
     * @param approveBillId 相关审批单
     */
    public void updateRejectOpinionStatus(long processId, long approveBillId) {
        // Process id 0 returns at once.
        if (processId == 0L) {
            return;
        }
        // Without a bill, the newest non-child bill matching the process's dimensions is used.
        if (approveBillId == 0L) {
            Map<Long, Long> map = getProcessRefMainApproveBillIdsByDim(Collections.singleton(processId), true);
            // Stays 0 when no bill matches; the edit check below is then skipped and opinions
            // stored under bill 0 are updated.
            approveBillId = map.getOrDefault(processId, 0L);
        }
        // 无需处理驳回
        if (approveBillId != 0L && !isNeedToDealReject(processId, approveBillId)) {
            // With a known bill, nothing changes unless the current user may handle the return.
            return;
        }

        // 当前填报表被提交，把目前被驳回的填报表改为已处理
        List<Long> opinionIds = new ArrayList<>(16);
        // Ids are fetched first so the update touches exactly the open opinions of this process
        // and bill.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(
            "select fid from t_eb_approverejectopinion where fdiscard = '0' and fiscurinstance = '1' and fprocessid = ? and "
                + "fapprovebillid = ?", processId, approveBillId);
        try (DataSet ds = DB.queryDataSet("queryOpinion", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                opinionIds.add(row.getLong("fid"));
            }
        }
        // No open opinions means no update statement.
        if (opinionIds.size() == 0) {
            return;
        }
        sqlBuilder = new SqlBuilder();
        sqlBuilder.append(
            "update t_eb_approverejectopinion set frejectstatus = '1' where fiscurinstance = '1' and ");
        sqlBuilder.appendIn("fid", opinionIds.toArray());
        // Status '1' marks the opinions handled; rows that stopped being current since the select
        // are not touched.
        DB.execute(DBRoute.of("epm"), sqlBuilder);
    }

    /**
     * 获取对应填报表处理所关联的主审批单
     *
     * @param processId 填报表的id
     * @return 对应填报表处理所关联的审批单
     */
    public Long getProcessRefMainApproveBillId(Long processId) {
        // A null process id returns 0 without a query.
        if (IDUtils.isNull(processId)) {
            return 0L;
        }
        Map<Long, Long> processRefApproveBillIds =
            getProcessRefMainApproveBillIds(Lists.newArrayList(processId));
        Long approveBillId = processRefApproveBillIds.get(processId);
        // The stored bill reference is converted to a Long.
        return ConvertUtils.toLong(approveBillId);
    }

    /**
     * 获取填报表处理所关联的审批单
     *
     * @param processIds 填报表处理的id
     * @return 对应填报表处理所关联的审批单
     */
    public Map<Long, Long> getProcessRefMainApproveBillIds(Collection<Long> processIds) {
        // Null or empty input returns an immutable empty map.
        if (processIds == null || processIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, Long> processRefApproveBillIds = new HashMap<>(16);
        String fields = "id, approvebill";
        // Reads the bill reference stored on each process, not a dimension match.
        DynamicObjectCollection processes =
            QueryServiceHelper.query("eb_reportprocess", fields,
                new QFilter[] {new QFilter("id", "in", processIds)});
        for (DynamicObject process : processes) {
            // Processes without a bill map to 0.
            processRefApproveBillIds.put(process.getLong("id"), process.getLong("approvebill"));
        }
        return processRefApproveBillIds;
    }

    /**
     * 获取填报表处理所关联的主审批单
     *
     * @param processIds 填报表
     * @param sortLastBill true 选重复数据的最后一个单子
     * @return 填报表处理所关联的主审批单
     */
    public Map<Long, Long> getProcessRefMainApproveBillIdsByDim(Collection<Long> processIds, boolean sortLastBill) {
        // Maps each process to a non-child bill with the same template, version, data type, period
        // and entity.
        Map<Long, Long> processRefApproveBillIds = new HashMap<>(16);
        String fields = "id, template, version, datatype, period, entity";
        Set<Long> templates = new HashSet<>(16);
        Set<Long> versions = new HashSet<>(16);
        Set<Long> dataTypes = new HashSet<>(16);
        Set<Long> periods = new HashSet<>(16);
        Set<Long> entities = new HashSet<>(16);
        // Key is "template!version!datatype!period!entity"; two processes with the same key leave
        // only the last one read.
        Map<String, Long> dimRangeMap = new HashMap<>(16);
        DynamicObjectCollection processes =
          QueryServiceHelper.query("eb_reportprocess", fields,
            new QFilter[] {new QFilter("id", "in", processIds)});
        // Each process adds its ids to the filter sets and its joined key to the map.
        for (DynamicObject process : processes) {
            List<String> submitInfos = new ArrayList<>(16);
            templates.add(process.getLong("template"));
            submitInfos.add(process.getString("template"));
            versions.add(process.getLong("version"));
            submitInfos.add(process.getString("version"));
            dataTypes.add(process.getLong("datatype"));
            submitInfos.add(process.getString("datatype"));
            periods.add(process.getLong("period"));
            submitInfos.add(process.getString("period"));
            entities.add(process.getLong("entity"));
            submitInfos.add(process.getString("entity"));
            dimRangeMap.put(String.join("!",submitInfos), process.getLong("id"));
        }
        // The IN filters allow cross combinations; only bills whose joined key equals a process's
        // key are kept below.
        QFilter qFilter = new QFilter("dim_datatype", "in", dataTypes);
        qFilter.and("dim_period", "in", periods);
        qFilter.and("dim_version", "in", versions);
        qFilter.and("eborgid", "in", entities);
        qFilter.and("entryentity.tempid", "in", templates);
        // Child bills of a split main bill are excluded.
        qFilter.and("centralbilltype", "!=", CentralBillType.Child.getNumber());
        // Querying entryentity.tempid yields one row per template of each bill.
        fields = "id, dim_datatype, dim_period, dim_version, eborgid, entryentity.tempid as tempid";
        // Ordering by createdate lets a later bill overwrite an earlier one below, so the newest
        // matching bill wins; without ordering the winner is not fixed.
        String orderBy = sortLastBill ? "createdate" : null;
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", fields,
                        new QFilter[] {qFilter}, orderBy);
        for (DynamicObject approveBill : approveBills) {
            List<String> submitInfos = new ArrayList<>(16);
            submitInfos.add(approveBill.getString("tempid"));
            submitInfos.add(approveBill.getString("dim_version"));
            submitInfos.add(approveBill.getString("dim_datatype"));
            submitInfos.add(approveBill.getString("dim_period"));
            submitInfos.add(approveBill.getString("eborgid"));
            // Built in the same order as the process key, with eborgid in the entity place.
            String dimRangeKey = String.join("!", submitInfos);
            Long processId = dimRangeMap.get(dimRangeKey);
            if (processId == null) {
                continue;
            }
            // Example: process 11 with key "9!8!7!6!5" and bills 20 (older) and 21 (newer) sharing
            // it ends mapped to 21 when sorted.
            processRefApproveBillIds.put(processId, approveBill.getLong("id"));
        }
        return processRefApproveBillIds;
    }

    /**
     * 更新驳回的审批单的驳回状态，以及驳回意见状态
     *
     * @param businessKeyIds 审批单id
     * @param processIds 填报表id
     */
    public void updateRejectBillStatus(Collection<Long> businessKeyIds, Collection<Long> processIds) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Resets every status row of these bills to '0', bill-level and process-level alike.
        if (businessKeyIds.size() != 0) {
            sqlBuilder.append("update t_eb_approverejectstatus set fisreject = '0' where ");
            sqlBuilder.appendIn("fapprovebillid", businessKeyIds.toArray());
            DB.execute(DBRoute.of("epm"), sqlBuilder);
        }
        if (processIds.size() != 0) {
            sqlBuilder = new SqlBuilder();
            // Discards the current-instance opinions of the given processes under the same bills.
            sqlBuilder.append(
                "update t_eb_approverejectopinion set fdiscard = '1' where fiscurinstance = '1' and ");
            sqlBuilder.appendIn("fprocessid", processIds.toArray());
            // Uses the bill ids from the first step even when that step was skipped.
            sqlBuilder.append(" and ").appendIn("fapprovebillid", businessKeyIds.toArray());
            DB.execute(DBRoute.of("epm"), sqlBuilder);
        }
    }

    /**
     * 更新驳回单据的值
     *
     * @param processId 报表单 id
     * @param approveBillId 审批单id
     */
    public void updateRejectStatusByProcessId(Long processId, Long approveBillId) {
        // Wraps both ids into single-element collections.
        updateRejectStatusByProcessIds(Collections.singleton(processId), Collections.singletonList(approveBillId));
    }

    /**
     * 更新驳回单据的值
     *
     * @param processIds 填报表id
     * @param approveBillIds 审批单id
     */
    public void updateRejectStatusByProcessIds(Collection<Long> processIds, Collection<Long> approveBillIds) {
        // Either collection empty means nothing to reset.
        if (processIds.size() == 0 || approveBillIds.size() == 0) {
            return;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("update t_eb_approverejectstatus set fisreject = '0' where ");
        sqlBuilder.appendIn("fprocessid", processIds.toArray());
        sqlBuilder.append(" and ").appendIn("fapprovebillid", approveBillIds.toArray());
        // Only status rows pairing one of the processes with one of the bills are reset to '0'.
        DB.execute(DBRoute.of("epm"), sqlBuilder);
    }

    /**
     * 更新驳回意见处理状态
     *
     * @param processIds 填报表id
     * @param approveBillIds 审批单id
     */
    public void updateRejectOpinionInstance(Collection<Long> processIds, Collection<Long> approveBillIds) {
        // Null or empty input on either side does nothing.
        if (processIds == null || processIds.size() == 0 || approveBillIds == null || approveBillIds.size() == 0) {
            return;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Setting fiscurinstance to '0' hides these opinions from every query here that filters on
        // the current instance.
        sqlBuilder.append("update t_eb_approverejectopinion set fiscurinstance = '0' where ");
        sqlBuilder.appendIn("fprocessid", processIds.toArray());
        sqlBuilder.append(" and ").appendIn("fapprovebillid", approveBillIds.toArray());
        DB.execute(DBRoute.of("epm"), sqlBuilder);
    }

    /**
     * 保存本地审批意见
     *
     * @param params 保存参数
     */
    public void saveLocalApproveOpinion(List<Object[]> params) {
        // An empty list returns before the batch insert.
        if (params.size() == 0) {
            return;
        }
        // Parameter arrays follow the column order: id, process, type, opinion, time, user, main
        // job, bill, entity, submit entity, view.
        String sql =
            "insert into t_eb_localapproveopinion (fid,fprocessid,ftype,fopinion,fapprovetime,fapproveuser,fmainjob,fapprovebill,fentityid,fsubmitentityid,"
                + "fviewid) values (?,?,?,?,?,?,?,?,?,?,?)";
        DB.executeBatch(DBRoute.of("epm"), sql, params);
    }

    /**
     * 获取本地审批意见
     *
     * @param processIds 填报表id
     * @return 审批意见
     */
    public List<LocalApproveRecord> getLocalApproveRecords(Set<Long> processIds) {
        // Null or empty input returns a fresh empty list.
        if (processIds == null || processIds.size() == 0) {
            return new ArrayList<>(16);
        }
        // Records are filled first; names for users, entities and views are resolved afterwards in
        // bulk.
        List<LocalApproveRecord> records = new ArrayList<>(16);
        List<Long> userIds = new ArrayList<>(16);
        Set<Long> entityIds = new HashSet<>(16);
        Set<Long> viewIds = new HashSet<>(16);
        // Reads every opinion of the processes, in whatever order the database returns.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(
            "select ftype, fopinion, fapprovetime, fapproveuser, fmainjob, fapprovebill, fentityid, fsubmitentityid, fviewid from "
                + "t_eb_localapproveopinion where ");
        sqlBuilder.appendIn("fprocessid", processIds.toArray());
        try (DataSet ds = DB.queryDataSet("queryLocalOpinion", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                LocalApproveRecord record = new LocalApproveRecord();
                // The stored type index is turned into LocalRecordTypeEnum.
                record.setType(LocalRecordTypeEnum.getTypeByIndex(row.getString("ftype")));
                record.setOpinion(row.getString("fopinion"));
                // 审批意见时间
                Timestamp approveTime = row.getTimestamp("fapprovetime");
                // A missing approval time leaves the record's time unset.
                if (approveTime != null) {
                    record.setApproveTime(new Date(approveTime.getTime()));
                }
                Long user = row.getLong("fapproveuser");
                record.setApproveUser(user);
                userIds.add(user);
                record.setMainJob(row.getString("fmainjob"));
                // The bill column is read as a string into the bill number field.
                record.setBillNo(row.getString("fapprovebill"));

                // Both entity and submit entity ids go into one set, so one query names both.
                Long entityId = row.getLong("fentityid");
                record.setEntityId(entityId);
                entityIds.add(entityId);

                Long submitEntityId = row.getLong("fsubmitentityid");
                record.setSubmitEntityId(submitEntityId);
                entityIds.add(submitEntityId);

                // View ids are collected for one name query against eb_dimensionview.
                Long viewId = row.getLong("fviewid");
                record.setViewId(viewId);
                viewIds.add(viewId);
                records.add(record);
            }
        }
        Map<Long, String> nameMap = new HashMap<>(16);
        // User info and current main jobs are fetched once for all collected users.
        List<Map<String, Object>> userInfos = UserServiceHelper.getUserInfoByID(userIds);
        Map<Long, String> userMainJobs = UserServiceHelper.getUserMainJob(userIds);

        for (Map<String, Object> userInfo : userInfos) {
            // A user entry without "name" gets an empty name.
            String name = userInfo.getOrDefault("name", "").toString();
            nameMap.put(ConvertUtils.toLong(userInfo.get("id")), name);
        }
        Map<Long, String> entityInfos = new HashMap<>(16);
        // Entity names come from the entity member table given by SysDimensionEnum.Entity.
        DynamicObjectCollection members = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(), "id, name",
            new QFilter[] {new QFilter("id", "in", entityIds)});
        members.forEach((e) -> entityInfos.put(e.getLong("id"), e.getString("name")));
        Map<Long, String> viewInfos = new HashMap<>(16);
        DynamicObjectCollection views = QueryServiceHelper.query("eb_dimensionview", "id, name",
            new QFilter[] {new QFilter("id", "in", viewIds)});
        views.forEach((e) -> viewInfos.put(e.getLong("id"), e.getString("name")));

        // Ids with no name found get "" rather than null.
        records.forEach(e -> {
            e.setUserName(nameMap.getOrDefault(e.getApproveUser(), ""));
            if (StringUtils.isEmpty(e.getMainJob())) {
                // 记录中没有主任职时取用户当前主任职
                e.setMainJob(userMainJobs.getOrDefault(e.getApproveUser(), ""));
            }
            // Entity and submit entity names come from the same lookup map.
            e.setEntityName(entityInfos.getOrDefault(e.getEntityId(), ""));
            e.setSubmitEntityName(entityInfos.getOrDefault(e.getSubmitEntityId(), ""));
            e.setViewName(viewInfos.getOrDefault(e.getViewId(), ""));
        });
        return records;
    }

    /**
     * 批量删除审批单已读数据
     *
     * @param approveBillIds 审批单id
     */
    public void deleteApproveBillReadRecord(Collection<Long> approveBillIds) {
        // Deletes through the delete service, with no empty-input guard.
        DeleteServiceHelper.delete("eb_approve_readrecord",
            new QFilter("approvebill", "in", approveBillIds).toArray());
    }

    /**
     * 保存当前用户的审批单已读数据
     *
     * @param approveBillId 审批单id
     * @param reportProcessId 报表单id
     */
    public void saveCurApproveBillReadRecord(Long approveBillId, Long reportProcessId) {
        // Either id null or empty means no record is written.
        if (IDUtils.isEmptyLong(approveBillId) || IDUtils.isEmptyLong(reportProcessId)) {
            return;
        }
        QFilter qFilter = new QFilter("approvebill", "=", approveBillId);
        qFilter.and("reportprocess", "=", reportProcessId);
        qFilter.and("creater", "=", UserUtils.getUserId());
        // A record already stored for this user, bill and process means nothing is written, so one
        // record per triple is kept.
        if (QueryServiceHelper.exists("eb_approve_readrecord", qFilter.toArray())) {
            return;
        }
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_approve_readrecord");
        object.set("approvebill", approveBillId);
        object.set("reportprocess", reportProcessId);
        object.set("creater", UserUtils.getUserId());
        // Saved through the save service, which fills the other entity fields.
        SaveServiceHelper.save(new DynamicObject[] {object});
    }

    /**
     * 查询当前用户已读数据
     *
     * @param approveBillIds 审批单id
     * @param userId 当前用户id
     * @return 已读数据
     */
    public Map<Long, List<Long>> queryUserApproveBillReadRecords(Collection<Long> approveBillIds, Long userId) {
        // Only records created by the given user are read.
        QFilter qFilter = new QFilter("approvebill", "in", approveBillIds);
        qFilter.and("creater", "=", userId);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_approve_readrecord", "approvebill, reportprocess", qFilter.toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            Map<Long, List<Long>> records = new HashMap<>(16);
            for (DynamicObject dynamicObject : query) {
                long approveBill = dynamicObject.getLong("approvebill");
                List<Long> processIds = records.computeIfAbsent(approveBill, k -> new ArrayList<>(16));
                long reportProcess = dynamicObject.getLong("reportprocess");
                // A process read twice for one bill is listed once.
                if (!processIds.contains(reportProcess)) {
                    processIds.add(reportProcess);
                }
            }
            return records;
        }
        // No records gives a fresh empty map, as does empty input.
        return new HashMap<>(16);
    }

    /**
     * 清除提交状态，恢复未提交状态
     *
     * @param savedProcessIds 需要清除的报表单id
     */
    public void clearProcessSubmitInfo(Set<Long> savedProcessIds) {
        // An empty set returns before any query.
        if (savedProcessIds.size() == 0) {
            return;
        }
        Set<Long> unSaved = new HashSet<>(16);
        Set<Long> saved = new HashSet<>(16);

        // Processes are split by whether fmodifier is set, since the two groups get different
        // statuses.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid, fmodifier from t_eb_reportprocess where ");
        sqlBuilder.appendIn("fid", savedProcessIds.toArray());

        try (DataSet ds = DB.queryDataSet("queryProcess", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long modifier = row.getLong("fmodifier");
                // A null or 0 modifier puts the process in the never-saved group.
                if (modifier == null || modifier == 0L) {
                    unSaved.add(row.getLong("fid"));
                } else {
                    saved.add(row.getLong("fid"));
                }
            }
        }
        // Never-saved processes get status '0'; both groups lose their submit date, user, entity
        // and bill link.
        if (unSaved.size() != 0) {
            sqlBuilder = new SqlBuilder();
            sqlBuilder.append(
                "update t_eb_reportprocess set fstatus = '0', fsubmitdate = null, fsubmituser = 0, fsubmitentity = 0, fapprovebill = 0 where ");
            sqlBuilder.appendIn("fid", unSaved.toArray());
            DB.execute(DBRoute.of("epm"), sqlBuilder);
        }
        // Saved processes get status '7' instead.
        if (saved.size() != 0) {
            sqlBuilder = new SqlBuilder();
            sqlBuilder.append(
                "update t_eb_reportprocess set fstatus = '7', fsubmitdate = null, fsubmituser = 0, fsubmitentity = 0, fapprovebill = 0 where ");
            sqlBuilder.appendIn("fid", saved.toArray());
            DB.execute(DBRoute.of("epm"), sqlBuilder);
        }
        // The updates bypass the ORM, so the eb_reportprocess data-entity cache is cleared
        // afterwards.
        UpgradesTaskUtil.getInstance().clearDataEntityCache("eb_reportprocess");
    }

    /**
     * 将选中审批单转为id集合
     *
     * @param dataEntities 审批单dataEntity
     * @return 审批单id
     */
    public Set<Long> getSelectApproveIds(DynamicObject[] dataEntities) {
        // Duplicate ids collapse; an empty array gives an empty set.
        Set<Long> selectedApproveBillIds = new HashSet<>(16);
        if (dataEntities.length == 0) {
            return selectedApproveBillIds;
        }
        for (DynamicObject dataEntity : dataEntities) {
            selectedApproveBillIds.add(dataEntity.getLong("id"));
        }
        return selectedApproveBillIds;
    }

    /**
     * 保存审批单以及关联的填报表提交信息
     *
     * @param approveBillIds 审批单
     */
    public void saveSubmitInfos(Collection<Long> approveBillIds) {
        // Null or empty input returns before any query.
        if (approveBillIds == null || approveBillIds.size() == 0) {
            return;
        }
        // One timestamp is shared by every record written in this call.
        Date now = TimeServiceHelper.now();
        List<DynamicObject> submitInfos = new ArrayList<>(16);
        // One record of type "0" is written per bill, copying its approveinfo text.
        DynamicObjectCollection bills = QueryServiceHelper.query("eb_approvebill", "id, approveinfo",
                new QFilter[]{new QFilter("id", "in", approveBillIds)});

        bills.forEach(e -> {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("eb_approveinforecord");
            // 审核单据id
            record.set("relateid", e.getLong("id"));
            record.set("type", "0");
            record.set("submittime", now);
            record.set("approveinfo", e.getString("approveinfo"));
            submitInfos.add(record);
        });

        // Process records of type "1" are built only for processes that have a stored description.
        Map<Long, ReportProcess> processInfo = getApproveRefReportProcessInfo(approveBillIds);
        Map<Long, String> approveDescMap = getApproveDescMap(processInfo.keySet());
        for (Map.Entry<Long, String> approveDescEntry : approveDescMap.entrySet()) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("eb_approveinforecord");
            Long processId = approveDescEntry.getKey();
            record.set("relateid", processId);
            // A described process missing from the info map gets no other related id.
            ReportProcess reportProcess = processInfo.getOrDefault(processId, null);
            // 记录填报表关联的审批单
            if (reportProcess != null) {
                record.set("otherrelateid", reportProcess.getApproveBillId());
            }
            record.set("type", "1");
            record.set("submittime", now);
            record.set("approveinfo", approveDescEntry.getValue());
            submitInfos.add(record);
        }
        // Everything is saved in a single save call.
        if (submitInfos.size() != 0) {
            SaveServiceHelper.save(submitInfos.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 保存审批单的审核类型
     *
     * @param approveBillIds 审批单id
     */
    public void saveApproveBillAuditType(Collection<Long> approveBillIds) {
        // Bills not found are not returned, so only loaded bills are changed.
        DynamicObject[] needSaveDatas = BusinessDataServiceHelper.load(approveBillIds.toArray(),
            MetadataServiceHelper.getDataEntityType("eb_approvebill"));
        if (needSaveDatas.length == 0) {
            return;
        }
        for (DynamicObject needSaveData : needSaveDatas) {
            // Reads the bill's workflow elements for the "submit" operation.
            List<WFFlowElement> nodes = WorkflowServiceHelper.getProcessElements(needSaveData, "submit");
            // Only a non-null empty node list means local audit; a null list counts as workflow,
            // so a bill with no resolvable process is typed WORKFLOW.
            AuditTypeEnum type = nodes != null && nodes.size() == 0 ? AuditTypeEnum.LOCAL : AuditTypeEnum.WORKFLOW;
            needSaveData.set("audittype", type.getType());
        }
        // All loaded bills are saved together.
        SaveServiceHelper.save(needSaveDatas);
    }

    /**
     * 判断审批单当前节点是否为协审节点
     *
     * @param approveBillId 审核单id
     * @return true 协审节点
     */
    public boolean isJoinAuditNode(Long approveBillId) {
        // Uses the current user's task node.
        return isJoinAuditNode(approveBillId,false);
    }

    /**
     * 判断审批单当前节点是否为协审节点
     *
     * @param approveBillId 审核单id
     * @param isLeaveNode true 取最后一条审批记录的节点，false 取当前用户任务的节点
     * @return true 协审节点
     */
    public boolean isJoinAuditNode(Long approveBillId,boolean isLeaveNode) {
        // A null bill id is never a joint-audit node.
        if (approveBillId == null) {
            return false;
        }
        String businessKey = String.valueOf(approveBillId);
        String curNodeId;
        // In leave-node mode the node comes from the first child of the last approval record
        // group, so it describes the node most recently acted on.
        if (isLeaveNode) {
            List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(businessKey);
            if (allApprovalRecord == null || allApprovalRecord.size() == 0) {
                curNodeId = "";
            }else {
                // The last group in the returned list.
                IApprovalRecordGroup approvalRecordGroup = allApprovalRecord.get(allApprovalRecord.size() - 1);
                List<IApprovalRecordItem> children = approvalRecordGroup.getChildren();
                if (children == null || children.size() == 0) {
                    curNodeId = "";
                }else {
                    IApprovalRecordItem iApprovalRecordItem = children.get(0);
                    curNodeId = iApprovalRecordItem.getActivityId();
                }
            }

        }else {
            // 判断当前审批单所处的节点
            Long taskId = WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(businessKey, UserUtils.getUserId());
            // Without leave-node mode the current user's own task decides the node.
            curNodeId = WorkFlowUtil.getCurNodeId(taskId);
        }

        // An empty node id makes the check below return false.
        return isJoinAuditNode(approveBillId, curNodeId);
    }

    /**
     * 判断当前节点是否为协审节点
     *
     * @param approveBillId 审批单id
     * @param curNode 当前节点
     * @return true 协审节点
     */
    public boolean isJoinAuditNode(Long approveBillId, String curNode) {
        // Null when the bill id is null, the node is empty, or no submit-flow element has this id.
        WFFlowElement element = getElementByNodeId(approveBillId, curNode);
        if (element == null) {
            return false;
        }
        // Only a WFJointAuditTask element counts.
        return element instanceof WFJointAuditTask;
    }

    /**
     * 通过节点获取节点信息
     *
     * @param approveBillId 审批单id
     * @param curNode 当前节点
     * @return 节点详情
     */
    public WFFlowElement getElementByNodeId(Long approveBillId, String curNode) {
        // Either input missing returns null without loading the bill.
        if (approveBillId == null || StringUtils.isEmpty(curNode)) {
            return null;
        }

        // Loads the whole bill so the workflow service can resolve its flow elements.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(approveBillId, "eb_approvebill");
        // Elements come from the bill's "submit" flow.
        List<WFFlowElement> elements = WorkflowServiceHelper.getProcessElements(dynamicObject, "submit");
        if (elements == null) {
            return null;
        }
        // The first element whose id equals the node id is returned.
        for (WFFlowElement element : elements) {
            String id = element.getId();
            if (curNode.equals(id)) {
                return element;
            }
        }
        return null;
    }

    /**
     * 判断当前节点是否已经到了等待节点
     *
     * @param approveBill 审批单id
     * @return 是否已经到了等待节点
     */
    public boolean isCurWaitNode(long approveBill) {
        // Bill id 0 is never at a wait node.
        if (approveBill == 0L) {
            return false;
        }
        String node = "";
        // The bill's process window records are read in the returned order.
        List<Map<String, Object>> processWindowRecords = WorkflowServiceHelper.getProcessWindowRecords(String.valueOf(approveBill));
        for (Map<String, Object> processWindowRecord : processWindowRecords) {
            // A missing "executed" value counts as not executed.
            Boolean executed = Convert.toBool(processWindowRecord.get("executed"), false);
            if (!executed) {
                // The first not-executed record's node id is the current node; a missing "nodeId"
                // gives "".
                node = processWindowRecord.getOrDefault("nodeId","").toString();
                break;
            }
        }
        // No pending record, or one without a node id, returns false.
        if (StringUtils.isEmpty(node)) {
            return false;
        }
        WFFlowElement element = getElementByNodeId(approveBill, node);
        if (element == null) {
            return false;
        }
        // Only elements whose type string is "WaitTask" count.
        return ("WaitTask").equals(element.getType());
    }

    /**
     * 将临时驳回意见转存到正式表
     *
     * @param processIds 填报表
     * @param approveBills 审批单
     */
    public void saveTmpData(Collection<Long> processIds, Collection<Long> approveBills) {
        // Empty process ids return at once; empty bill ids are passed on to the SQL as they are.
        if (processIds.size() == 0) {
            return;
        }
        // Only temporary rows not yet moved (fisused '0') are read.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(
                "select fprocessid,fmustreject,fopinion,fauditnode,frejectuser,frejecttime,frejectnode,fapprovebillid from t_eb_approverejectopinion_tmp where fisused = '0' and ");
        sqlBuilder.appendIn("fprocessid", processIds.toArray());
        sqlBuilder.append(" and ").appendIn("fapprovebillid", approveBills.toArray());
        // Ascending reject time makes each later row for a process overwrite the fields merged
        // from earlier ones.
        sqlBuilder.append(" order by frejecttime asc");
        List<Object[]> params = new ArrayList<>(16);

        // One merged parameter array per process id; a process with rows under several bills keeps
        // the bill of its earliest row.
        Map<Long, Object[]> paramMap = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet("queryTmpOpinion", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long processId = row.getLong("fprocessid");
                Timestamp rejectTime = row.getTimestamp("frejecttime");
                // Rows without a reject time are not merged, though they are still flagged used
                // below.
                if (rejectTime == null) {
                    continue;
                }
                Object[] object = paramMap.get(processId);
                if (object == null) {
                    String mustReject = row.getString("fmustreject");
                    String opinion = row.getString("fopinion");
                    // Array slots follow saveRejectOpinion's column order; slot 0 waits for a
                    // generated id, reject status starts '0', discard '0', current instance '1'.
                    paramMap.put(processId, new Object[] {0L, processId, mustReject,
                            opinion, row.getString("fauditnode"), row.getString("frejectnode"), "0",
                            row.getLong("frejectuser"), rejectTime, "0", "1", row.getLong("fapprovebillid")});
                } else {
                    // Whichever branch runs below, slots 7 and 8 always take this row's user and
                    // time, so the merged row ends with the last user and time.
                    boolean isModifyReject = false;
                    // 意见不为空
                    String _opinion = row.getString("fopinion");
                    // A non-empty later opinion replaces the earlier one; an empty one keeps the
                    // earlier text.
                    if (StringUtils.isNotEmpty(_opinion)) {
                        object[3] = _opinion;
                        object[7] = row.getLong("frejectuser");
                        object[8] = rejectTime;
                        isModifyReject = true;
                    }

                    // A later row with a true must-reject flag sets it; a false flag never clears
                    // one set earlier.
                    String mustReject = row.getString("fmustreject");
                    if (Convert.toBool(mustReject, false)) {
                        object[2] = mustReject;
                        if (!isModifyReject) {
                            object[7] = row.getLong("frejectuser");
                            object[8] = rejectTime;
                            isModifyReject = true;
                        }
                    }

                    if (!isModifyReject) {
                        object[7] = row.getLong("frejectuser");
                        object[8] = rejectTime;
                    }
                }
            }
        }

        // No mergeable rows means nothing is inserted and no temporary rows are flagged.
        if (paramMap.size() == 0) {
            return;
        }
        // Ids are generated only after merging, one per process.
        long[] pkIds = DB.genGlobalLongIds(paramMap.size());
        int index = -1;
        for (Object[] param : paramMap.values()) {
            param[0] = pkIds[++index];
            params.add(param);
        }
        // Merged rows are inserted into the formal opinion table in one batch.
        getInstance().saveRejectOpinion(params);
        sqlBuilder = new SqlBuilder();
        // Every temporary row for these processes and bills is then flagged used, so a second call
        // finds nothing to move.
        sqlBuilder.append("update t_eb_approverejectopinion_tmp set fisused = '1' where ");
        sqlBuilder.appendIn("fprocessid", processIds.toArray());
        sqlBuilder.append(" and ").appendIn("fapprovebillid", approveBills.toArray());
        DB.execute(DBRoute.of("epm"), sqlBuilder);
    }

    /**
     * Returns when no selected bill has a parent.
     */
    public void updateMainApproveStatus(Set<Long> selBillIds) {
        // Maps the selected child bills to their main bills.
        Map<Long, Long> parentApproveBills = ApproveBillHelper.getParentApproveBills(selBillIds);
        if (parentApproveBills.size() == 0) {
            return;
        }
        // Loads every child of those main bills.
        Map<Long, List<ApproveBillInfo>> subApproveBillLists =
                ApproveBillHelper.getSubApproveBillLists(new HashSet<>(parentApproveBills.values()), false);
        if (subApproveBillLists.size() == 0) {
            return;
        }
        // Collects main bills whose children are all passed.
        Set<Long> toUpdateApproves = new HashSet<>(16);
        for (Map.Entry<Long, List<ApproveBillInfo>> entry : subApproveBillLists.entrySet()) {
            Long approveBillId = entry.getKey();
            List<ApproveBillInfo> bills = entry.getValue();
            // A child counts as passed when it is in the selection or already in AUDIT status; one
            // other status stops the check for that main bill.
            boolean isAllPass = true;
            for (ApproveBillInfo bill : bills) {
                Long id = bill.getBillId();
                // 选中的单据视为审核通过
                if (selBillIds.contains(id)) {
                    continue;
                }
                // Status of a child outside the selection, compared with AUDIT.
                String billStatus = bill.getBillStatus();
                if (!ApproveBillStatus.AUDIT.getNumber().equals(billStatus)) {
                    isAllPass = false;
                    break;
                }
            }
            // Example: children A (selected), B (AUDIT) and C (SUBMIT) keep the main bill as it
            // is; without C it becomes Normal.
            if (isAllPass) {
                toUpdateApproves.add(approveBillId);
            }
        }
        if (toUpdateApproves.size() == 0) {
            return;
        }
        // Those main bills are turned back into Normal bills.
        updateApproveBillType(toUpdateApproves, false);
    }

    /**
     * 更新审批单类型
     *
     * @param billIds id
     * @param isMainBill 是否为主单据
     */
    public void updateApproveBillType(Collection<Long> billIds, boolean isMainBill) {
        // Empty or null input returns before loading.
        if (CollectionUtils.isEmpty(billIds)) {
            return;
        }
        // Bills not found are not returned and stay unchanged.
        DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(),
                EntityMetadataCache.getDataEntityType("eb_approvebill"));
        for (DynamicObject bill : bills) {
            // isMainBill chooses the Main type; otherwise Normal.
            bill.set("centralbilltype", isMainBill ? CentralBillType.Main.getNumber() : CentralBillType.Normal.getNumber());
        }
        // All loaded bills are saved together.
        SaveServiceHelper.save(bills);
    }

    /**
     * An unknown bill id returns without changes.
     */
    public void checkAndRejectMainBill(Long billId, String currentWFNodeNumber) {
        ApproveBillInfo approveBillInfo = ApproveBillHelper.queryBill(billId);
        if (approveBillInfo == null) {
            return;
        }
        // For a child bill, the main bill is returned only when no sibling at the same node is
        // still active.
        if (approveBillInfo.getCentralBillType() == CentralBillType.Child) {
            List<ApproveBillInfo> subApproveBillList = ApproveBillHelper.getSubApproveBillList(approveBillInfo.getParentBillId());
            // Stays true unless a sibling blocks the return.
            boolean allReject = true;
            for (ApproveBillInfo bill : subApproveBillList) {
                // The bill being rejected is skipped.
                if (bill.getBillId().equals(billId)) {
                    continue;
                }
                // A sibling at the same node whose status is neither DISCARD nor REJECT keeps the
                // main bill as it is.
                if ((StringUtils.equals(approveBillInfo.getNodeId(), bill.getNodeId())
                        && !bill.getBillStatus().equals(ApproveBillStatus.DISCARD.getNumber()))
                        && !bill.getBillStatus().equals(ApproveBillStatus.REJECT.getNumber())) {
                    allReject = false;
                    break;
                }
            }
            // The submit record is built for the child bill before the main bill is checked.
            CentralBillRptSubmitHelper.buildSubmitRecord(approveBillInfo);
            if (allReject) {
                // Finds the first node the main bill can be returned to; nothing changes if none
                // is available.
                RejectNodeInfo firstRejectNodeInfo = WorkFlowUtil.getFirstRejectNodeInfo(approveBillInfo.getParentBillId());
                if (firstRejectNodeInfo.isAvailable()) {
                    // 同节点的子单据都被驳回，主审批单改为普通单据类型
                    updateApproveBillType(Collections.singletonList(approveBillInfo.getParentBillId()), false);
                    // 退回主单据
                    WorkFlowUtil.reject2FirstEnableNode(firstRejectNodeInfo);
                    log.info(String.format("rejectMainBill--cBill:%s,mBill:%s", billId, approveBillInfo.getParentBillId()));
                }
            }
        } else {
            // For a main or normal bill, its children are discarded first.
            discardAllChildBills(approveBillInfo, currentWFNodeNumber);
            Set<Long> billIds = new HashSet<>(1);
            billIds.add(billId);
            // Then the bill's split type is corrected if it has no children left.
            ApproveUtils.getInstance().updateApproveSplitBillType(billIds);
        }
    }

    public void discardAllChildBills(ApproveBillInfo approveBillInfo, String currentNodeNumber) {
        // Passing null lets the next nodes be worked out from the current node.
        discardAllChildBills(approveBillInfo, currentNodeNumber, null);
    }

    public void discardAllChildBills(ApproveBillInfo approveBillInfo, String currentNodeNumber, Set<String> nextNodeNumbers) {
        // The main bill id whose children are loaded.
        Long billId = approveBillInfo.getBillId();
        log.info("discardAllChildBills--mainBillId:{}", billId);
        // Children whose splitversion is lower than this are from an earlier split.
        int newSplitVersion = approveBillInfo.getSplitVersion();
        // Loads only the child bills of this main bill with the fields needed to choose and
        // discard them.
        DynamicObject[] objs = ApproveBillHelper.loadCentralBillObj(billId, "billstatus,auditnode,splitversion");
        if (objs != null && objs.length > 0) {
            // Next nodes are computed only when a current node is given and the caller passed
            // none; the helper fills the new set.
            if (StringUtils.isNotEmpty(currentNodeNumber) && nextNodeNumbers == null) {
                nextNodeNumbers = new HashSet<>(16);
                WorkFlowUtil.selFlowSignNodes("eb_approvebill", billId, currentNodeNumber,
                        true, null, nextNodeNumbers);
            }

            // Without any next-node set every loaded child is discarded.
            if (nextNodeNumbers != null) {
                List<DynamicObject> matchObjs = new LinkedList<>();
                for (DynamicObject obj : objs) {
                    String auditNode = obj.getString("auditnode");
                    int splitVersion = obj.getInt("splitversion");
                    // Example: next nodes {N2, N3} with current N2 discard children at N3 and
                    // those at N2 whose splitversion is below the bill's.
                    if (nextNodeNumbers.contains(auditNode) && (!StringUtils.equals(currentNodeNumber, auditNode)
                            || splitVersion < newSplitVersion)) {
                        matchObjs.add(obj);
                    }
                }
                // When no child matches, the method returns without changing the main bill's type.
                if (matchObjs.isEmpty()) {
                    return;
                }
                // The array is filled from the matched list, which is known to be non-empty here.
                objs = matchObjs.toArray(new DynamicObject[1]);
            }
            discardApproveBills(objs);
        }
        // The main bill becomes a Normal bill after its children are discarded.
        updateApproveBillType(Collections.singletonList(approveBillInfo.getBillId()), false);
    }

    /**
     * Empty input returns before loading.
     */
    public void discardApproveBills(Long mainBillId, Collection<Long> billIds) {
        if (CollectionUtils.isEmpty(billIds)) {
            return;
        }
        // Only id and status are loaded because only the status is changed.
        DynamicObject[] objs = BusinessDataServiceHelper.load("eb_approvebill", "id,billstatus",
                new QFilter("id", "in", billIds).toArray());
        if (objs != null && objs.length > 0) {
            discardApproveBills(objs);
            // The main bill is switched to Normal only when no child of it is still in SUBMIT or
            // REJECT status.
            if (!hasCentralBillNotPass(mainBillId)) {
                // 没有未通过的子单据时，主审批单改为普通审批单
                updateApproveBillType(Collections.singletonList(mainBillId), false);
            }
        }
    }

    /**
     * Discards the given bills in one save, then stops their workflows, then removes their report
     * submit records.
     */
    public void discardApproveBills(DynamicObject[] objs) {
        List<String> billIdsStr = new ArrayList<>(objs.length);
        List<Long> billIdList = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            // Every given bill gets DISCARD status, whatever its current one.
            obj.set("billstatus", ApproveBillStatus.DISCARD.getNumber());
            billIdsStr.add(obj.getString("id"));
            billIdList.add(obj.getLong("id"));
        }
        // The status is saved before the workflow is stopped.
        SaveServiceHelper.save(objs);
        // Business keys are the bill ids as strings.
        WorkFlowUtil.stopWorkFlowProcess(billIdsStr);
        // 删除填报表提交记录
        CentralBillRptSubmitHelper.delSubmitRecord(billIdList);
        log.info("discardApproveBills--billIds:{}", billIdsStr);
    }

    /**
     * True only when this bill exists and is typed Main.
     */
    public boolean hasCentralBillOnAudit(Long mainBillId) {
        QFilter qFilter = new QFilter("id", "=", mainBillId);
        qFilter.and("centralbilltype", "=", CentralBillType.Main.getNumber());
        // Answered with an exists query, without loading the bill.
        return QueryServiceHelper.exists("eb_approvebill", qFilter.toArray());
    }

    /**
     * True when at least one child of the main bill is still in SUBMIT or REJECT status.
     */
    public boolean hasCentralBillNotPass(Long mainBillId) {
        QFilter qFilter = new QFilter("parentbillid", "=", mainBillId);
        qFilter.and("centralbilltype", "=", CentralBillType.Child.getNumber());
        // Other statuses, such as AUDIT or DISCARD, do not count.
        qFilter.and("billstatus", "in", new Object[]{ApproveBillStatus.SUBMIT.getNumber(),
                ApproveBillStatus.REJECT.getNumber()});
        return QueryServiceHelper.exists("eb_approvebill", qFilter.toArray());
    }

    /**
     * 批量结束关联审批单
     *
     * @param billIds 需要结束的审批单id
     */
    public void stopBillFlowInstance(Collection<Long> billIds) {
        // Empty input skips the workflow call.
        if (billIds.size() > 0) {
            List<String> billIdsStr = new ArrayList<>(billIds.size());
            billIds.forEach(id -> billIdsStr.add(id.toString()));
            WorkFlowUtil.stopWorkFlowProcess(billIdsStr);
        }
    }

    /**
     * Example: template "Sales" with org "East" gives "Sales【East】"; a null org leaves the name as
     * given.
     */
    public String buildCentralBillRptName(String tempName, String orgName) {
        if (orgName != null) {
            tempName = tempName + "【" + orgName + "】";
        }
        return tempName;
    }

    /**
     * Reads the bill and then its central range.
     */
    public List<Map<String, List<MemberCondition>>> getCentralDimRange(Long billId) {
        ApproveBillInfo approveBillInfo = ApproveBillHelper.queryBill(billId);
        return getCentralDimRange(approveBillInfo);
    }

    /**
     * Returns a list of ranges, each mapping dimension numbers to member conditions.
     */
    public List<Map<String, List<MemberCondition>>> getCentralDimRange(ApproveBillInfo approveBillInfo) {
        List<Map<String, List<MemberCondition>>> filters = new ArrayList<>(16);
        // A null bill or a non-central bill yields an empty list.
        if (approveBillInfo == null || !approveBillInfo.isCentralBill()) {
            return filters;
        }
        // Ranges come from the central relation snapshot stored for the bill.
        filters.addAll(CentralRelationShotService.getInstance().getCentralRelShotDimMemberInfo(approveBillInfo.getBillId()));
        return filters;
    }

    /**
     * Expands each range to member numbers and then unions them per dimension.
     */
    public Map<String,Set<String>> getMembersByRange(List<Map<String,List<MemberCondition>>> memberConditions, Long datasetId,
                                                     IModelCacheHelper modelCacheHelper) {
        List<Map<String, Set<String>>> membersListByRange = getMembersListByRange(memberConditions, datasetId, modelCacheHelper);
        return mergeList(membersListByRange);
    }

    /**
     * Unions the member numbers of every range per dimension.
     */
    public Map<String, Set<String>> mergeList(List<Map<String, Set<String>>> membersList) {
        Map<String,Set<String>> rangeMembers = new HashMap<>(16);
        // Example: [{Entity:{A}}, {Entity:{B}, Account:{X}}] becomes {Entity:{A,B}, Account:{X}}.
        membersList.forEach((rangeMember) ->
            rangeMember.forEach((dimNum, members) ->
                rangeMembers.computeIfAbsent(dimNum, key -> new HashSet<>(16)).addAll(members)));
        return rangeMembers;
    }

    /**
     * Produces one map per range, and each map covers every dimension named in any range.
     */
    public List<Map<String, Set<String>>> getMembersListByRange(List<Map<String, List<MemberCondition>>> memberConditions, Long datasetId, IModelCacheHelper modelCacheHelper) {
        List<Map<String,Set<String>>> rangeMemberList = new ArrayList<>(16);
        // View per dimension for the data set, looked up once and shared by all ranges.
        Map<String, Long> viewMap = new HashMap<>(16);
        // Union of dimension numbers over all ranges, used to fill dimensions a range leaves out.
        Set<String> allDimNumbers = new HashSet<>(16);
        memberConditions.forEach(rangeMap -> allDimNumbers.addAll(rangeMap.keySet()));

        // Each range is expanded on its own so ranges stay separate in the result.
        memberConditions.forEach(rangeMap -> {
            Map<String,Set<String>> rangeMembers = new HashMap<>(16);
            Set<String> dimNums = new HashSet<>(16);
            // Each condition is expanded from its number and range code through the model cache.
            rangeMap.forEach((dimNum1, conditionList) -> {
                Long viewId1 = viewMap.computeIfAbsent(dimNum1, key ->
                    modelCacheHelper.getViewByDataSetAndDimNumber(datasetId, key));
                conditionList.forEach(condition -> {
                    // The condition's range must be an integer string, or Integer.parseInt throws
                    // NumberFormatException.
                    List<Member> members = modelCacheHelper.getMember(dimNum1, viewId1, condition.getNumber(), Integer.parseInt(condition.getRange()));
                    // A null member list adds nothing, so a dimension can end up with no entry in
                    // this range.
                    if (members != null) {
                        Set<String> memberNums1 = rangeMembers.computeIfAbsent(dimNum1, key -> new HashSet<>(16));
                        members.forEach(member -> memberNums1.add(member.getNumber()));
                    }
                });
                dimNums.add(dimNum1);
            });
            // A dimension another range names but this one does not is filled with every member of
            // its view, so it does not narrow this range.
            for (String dimNum : allDimNumbers) {
                if (!dimNums.contains(dimNum)) {
                    Long viewId = viewMap.computeIfAbsent(dimNum, key ->
                        modelCacheHelper.getViewByDataSetAndDimNumber(datasetId, key));
                    Set<String> memberNums = rangeMembers.computeIfAbsent(dimNum, key -> new HashSet<>(16));
                    // All members of the view for that dimension.
                    modelCacheHelper.getMembers(viewId, dimNum).forEach(member -> memberNums.add(member.getNumber()));
                }
            }
            // Added in the input order of the ranges.
            rangeMemberList.add(rangeMembers);
        });
        return rangeMemberList;
    }

    public void filterExamineRangeByCentralBill(ReportCheckRange reportCheckRange, Long approveBillId,
                                                IModelCacheHelper modelCacheHelper) {
        // A null or empty bill id leaves the check range as it is.
        if (IDUtils.isNotNull(approveBillId)) {
            List<Map<String, List<MemberCondition>>> memberConditions = getCentralDimRange(approveBillId);
            // No central range means no filtering.
            if (memberConditions.size() > 0) {
                filterExamineRangeByBillRange(reportCheckRange, memberConditions, modelCacheHelper);
            }
        }
    }

    /**
     * A null check range is left alone.
     */
    public void filterExamineRangeByBillRange(ReportCheckRange reportCheckRange, List<Map<String, List<MemberCondition>>> memberConditions, IModelCacheHelper modelCacheHelper) {
        if (reportCheckRange != null) {
            // Ranges are expanded with the check range's own data set.
            List<Map<String, Set<String>>> membersByRangeList = getMembersListByRange(memberConditions, reportCheckRange.getDatasetId(), modelCacheHelper);
            if (membersByRangeList.size() > 0) {
                // The union over ranges filters plain member lists; the separate ranges filter
                // relation tuples below.
                Map<String,Set<String>> memberFilters = mergeList(membersByRangeList);
                // Each check range is filtered in place.
                for (CheckRange checkRange : reportCheckRange.getCheckRangeList()) {
                    Map<String, Set<String>> dimMembers = checkRange.getCheckRange();
                    if (dimMembers != null) {
                        // Members outside the union for their dimension are removed; dimensions
                        // not in any range keep all members.
                        dimMembers.forEach((dimNum, members) -> {
                            Set<String> filterMembers = memberFilters.get(dimNum);
                            if (filterMembers != null && members != null) {
                                members.removeIf((member) -> !filterMembers.contains(member));
                            }
                        });
                    }

                    // Relation lists are filtered tuple by tuple.
                    List<ReportRelation> relationList = checkRange.getRelationList();
                    if (relationList != null) {
                        for (ReportRelation relation : relationList) {
                            String[] dimNumbers = relation.getDimNumbers();
                            List<String[]> memberRelationList = relation.getMemberRelationList();
                            // A tuple is kept only when one single range holds every member of it;
                            // matching different dimensions in different ranges is not enough.
                            memberRelationList.removeIf(members -> {
                                boolean remove = true;
                                // The labeled continue moves to the next range as soon as one
                                // member falls outside this one.
                                l1: for (Map<String, Set<String>> memberRange : membersByRangeList) {
                                    for (int index = 0; index < dimNumbers.length; index++) {
                                        Set<String> memberNums = memberRange.get(dimNumbers[index]);
                                        // A dimension this range does not list does not block the
                                        // tuple.
                                        if (memberNums != null && !memberNums.contains(members[index])) {
                                            continue l1;
                                        }
                                    }
                                    // The first range holding the whole tuple keeps it and stops
                                    // the search.
                                    remove = false;
                                    break;
                                }
                                return remove;
                            });

                        }
                    }
                }
            }
        }
    }

    /**
     * An empty or null node set does nothing.
     */
    public void finishPreCentralBill(Long approveBillId, Set<String> preNodeNumbers) {
        if (CollectionUtils.isNotEmpty(preNodeNumbers)) {
            // Only the main bill's child bills are loaded.
            DynamicObject[] objs = ApproveBillHelper.loadCentralBillObj(approveBillId, "billstatus,auditnode,splitversion");
            if (objs != null && objs.length > 0) {
                List<DynamicObject> toUpdateObjs = new LinkedList<>();
                // Set when an unfinished child sits at a node outside the given set.
                boolean hasNotDoneBill = false;
                // Children already discarded or audited are ignored.
                for (DynamicObject billObj : objs) {
                    String billStatus = billObj.getString("billstatus");
                    String nodeNumber = billObj.getString("auditnode");
                    if (ApproveBillStatus.DISCARD.getNumber().equals(billStatus)
                        || ApproveBillStatus.AUDIT.getNumber().equals(billStatus)) {
                        continue;
                    }

                    // Children at a given node are finished; any other unfinished child keeps the
                    // main bill central.
                    if (!preNodeNumbers.contains(nodeNumber)) {
                        hasNotDoneBill = true;
                    } else {
                        toUpdateObjs.add(billObj);
                    }
                }
                // Nothing happens when no child sits at a given node.
                if (toUpdateObjs.size() > 0) {
                    Set<Long> billIdSet = new HashSet<>(toUpdateObjs.size());
                    for (DynamicObject billObj : toUpdateObjs) {
                        Long billId = billObj.getLong("id");
                        try {
                            // Each child's workflow is moved on first; a failure is logged and the
                            // child is still marked audited.
                            WorkFlowUtil.dumpToSubmitOrEnd("eb_approvebill", billId, true);
                        } catch (Exception e) {
                            log.error("dump4FinishPreCentralBill", e);
                        }

                        // The child is collected for the report update even if the workflow step
                        // failed.
                        billIdSet.add(billId);
                        billObj.set("billstatus", ApproveBillStatus.AUDIT.getNumber());
                    }
                    // Save, report status update, record deletion and type change run in one
                    // transaction.
                    try (TXHandle tx = TX.required()) {
                        try {
                            // The list is non-empty here, so the array is filled from it.
                            SaveServiceHelper.save(toUpdateObjs.toArray(new DynamicObject[1]));
                            // Reports of the finished children are set to COMPLETED.
                            ApproveBillSubmitHelper.getInstance().updateRptProcess(billIdSet, BgTaskStateEnum.COMPLETED,
                                    OperateOption.create(), new OperationResult());
                            CentralBillRptSubmitHelper.delSubmitRecord(billIdSet);
                            // Only when no other child is outstanding does the main bill turn back
                            // into a Normal bill.
                            if (!hasNotDoneBill) {
                                // 所有子单据都已处理完，主审批单改为普通审批单
                                updateApproveBillType(Collections.singletonList(approveBillId), false);
                            }
                        } catch (Exception e) {
                            // Any failure marks the transaction for rollback and is rethrown to
                            // the caller.
                            tx.markRollback();
                            throw e;
                        }
                    }
                    // Logs the main bill, nodes, finished children and whether any child is still
                    // open.
                    log.info("finishPreCentralBill--mBill:{},preNode:{},cBill:{},hasNotDoneBill:{}",
                            approveBillId, preNodeNumbers, billIdSet, hasNotDoneBill);
                }
            }
        }
    }

    /**
     * Bills not found are absent from the map.
     */
    public Map<Long,Long> queryApproveBillCreateId(Collection<Long> approveBillIds) {
        DynamicObjectCollection bills = QueryServiceHelper.query("eb_approvebill",
                "id, createrid", new QFilter[]{new QFilter("id", "in", approveBillIds)});
        Map<Long, Long> resultMap = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            resultMap.put(bill.getLong("id"),bill.getLong("createrid"));
        }
        return resultMap;
    }

    /**
     * 判断是否存在父级已在提交过。（是否存在重复提交）
     *
     * @param dimMembers 提交维度
     * @param templateIds 提交的模板信息
     * @param modelId 模型id
     * @param viewId 提交比对时的维度视图
     * @return 如果存在则返回存在的单据编号。
     */
    public String isParentEntityInApprove(Map<String, Long> dimMembers, List<Long> templateIds, Long modelId, Long viewId) {
        // 相同模板，相同期间，相同版本，相同类型，相同组织，代表重复提交
        if (dimMembers == null || dimMembers.size() == 0) {
            // Without dimensions there is nothing to compare, so null is returned.
            return null;
        }
        // A missing model or view also returns null.
        if (modelId == null || viewId == null) {
            return null;
        }
        // Other bills on the same model, period, version and data type sharing at least one
        // template are candidates.
        QFilter qFilter = new QFilter("modelid", "=", modelId);
        qFilter.and("dim_period", "=", dimMembers.get(SysDimensionEnum.BudgetPeriod.getNumber()));
        qFilter.and("dim_version", "=", dimMembers.get(SysDimensionEnum.Version.getNumber()));
        qFilter.and("dim_datatype", "=", dimMembers.get(SysDimensionEnum.DataType.getNumber()));
        qFilter.and("entryentity.tempid", "in", templateIds);
        // Only bills whose status is "B", "D" or "E" are read.
        qFilter.and("billstatus", "in", Arrays.asList("B", "D", "E"));
        // One row per template of each candidate bill.
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill",
                "eborgid, billno, entryentity.tempid as temp", qFilter.toArray());
        // No candidates means no duplicate.
        if (approveBills.size() == 0) {
            return null;
        }
        // The entity must be present: it is unboxed in equals below, and a missing one throws
        // NullPointerException.
        Long orgId = dimMembers.get(SysDimensionEnum.Entity.getNumber());
        // 填充所有审批单信息
        Map<String, String> orgBillMap = new HashMap<>(16);
        // 相关组织id
        Set<Long> ebOrgIds = new HashSet<>(16);
        // Bills of the same org are not compared; other orgs are stored under "org!template".
        approveBills.stream().filter(e -> !orgId.equals(e.getLong("eborgid")))
                .forEach(e -> {
                    // Example: org 30 with template 5 and bill number "B-1" give "30!5" → "B-1";
                    // the same key twice keeps the last bill number.
                    orgBillMap.put(e.getLong("eborgid") + "!" + e.getLong("temp"), e.getString("billno"));
                    ebOrgIds.add(e.getLong("eborgid"));
                });
        // A copy of the keys, scanned by the ancestor check.
        Set<String> ebOrgStr = new HashSet<>(orgBillMap.keySet());

        // The entity dimension is read from the model cache.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Dimension entity = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
        // 首先比较当前视图的上下级
        String refOrg = checkOrgRefInViews(entity, ebOrgStr, Collections.singleton(viewId), orgId, templateIds);
        // An ancestor found in the submit view returns that bill's number.
        if (StringUtils.isNotEmpty(refOrg)) {
            return orgBillMap.getOrDefault(refOrg, "");
        }
        // 获取所有的非自己视图。判断上下级关系。
        Set<Long> allViewIds = DimensionViewServiceHelper.getViewsByViewId(viewId);
        // The other views are checked only after the submit view found nothing.
        allViewIds.remove(viewId);
        // Same ancestor check, now in every other view linked to the submit view.
        refOrg = checkOrgRefInViews(entity, ebOrgStr, allViewIds, orgId, templateIds);
        if (StringUtils.isNotEmpty(refOrg)) {
            return orgBillMap.getOrDefault(refOrg, "");
        }
        // 利用当前视图获取相关组织
        Set<Long> entityIdSetByView = MemberHelper.getEntityIdSetByView(modelCacheHelper, viewId, orgId, RangeEnum.VALUE_50.getValue());
        // Related entities of the org in its view, minus orgs that already hold a bill, are
        // searched for processes.
        entityIdSetByView.removeAll(ebOrgIds);
        // Loads report processes of these entities for the same templates, period, data type and
        // version.
        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessList(modelId, viewId,
                entityIdSetByView, new HashSet<>(templateIds), dimMembers.get(SysDimensionEnum.BudgetPeriod.getNumber()),
                dimMembers.get(SysDimensionEnum.DataType.getNumber()),
                dimMembers.get(SysDimensionEnum.Version.getNumber()));

        // Only processes submitted by this org are checked.
        List<ReportProcess> processes = reportProcessList.stream().filter(e -> orgId.equals(e.getSubmitEntity()))
                .collect(Collectors.toList());
        // Each such process's own entity and template are checked against the other views.
        for (ReportProcess reportProcess : processes) {
            refOrg = checkOrgRefInViews(entity, ebOrgStr, allViewIds, reportProcess.getEntityId(),
                    Lists.newArrayList(reportProcess.getTemplateId()));
            if (StringUtils.isNotEmpty(refOrg)) {
                return orgBillMap.getOrDefault(refOrg, "");
            }
        }
        return null;
    }

    /**
     * Returns the first "org!template" key whose org is an ancestor of orgId in a view, or "" if
     * none.
     */
    private String checkOrgRefInViews(Dimension entity, Set<String> ebOrgStr, Set<Long> allViewIds, Long orgId, List<Long> templateIds) {
        // Any null input or an empty template list returns "".
        if (entity == null || ebOrgStr == null || allViewIds == null || orgId == null || templateIds == null
                || templateIds.size() == 0) {
            return "";
        }
        // The key set is a HashSet, so when several ancestors exist the one returned is not fixed.
        for (String ebOrg : ebOrgStr) {
            // Keys without exactly one "!" are skipped.
            String[] split = ebOrg.split("!");
            if (split.length != 2) {
                continue;
            }
            Long ebOrgId = ConvertUtils.toLong(split[0]);
            Long templateId = ConvertUtils.toLong(split[1]);
            // Only keys for the templates being checked are compared.
            if (!templateIds.contains(templateId)) {
                continue;
            }
            // Both orgs must exist in the same view to be compared.
            for (Long allViewId : allViewIds) {
                Member member = entity.getMember(allViewId, orgId);
                if (member == null) {
                    continue;
                }
                Member mem = entity.getMember(allViewId, ebOrgId);
                if (mem == null) {
                    continue;
                }
                // 级别相同跳过，只比上级
                if (mem.getLevel() == member.getLevel()) {
                    // Members on the same level cannot be ancestors.
                    continue;
                }
                // ebOrgId 为 orgId 的上级组织
                if (member.getLongNumber().contains(mem.getLongNumber() + "!")) {
                    // Example: orgId's long number "A!B!C" contains ebOrg's "A!B" plus "!", so
                    // ebOrg is an ancestor and its key is returned.
                    return ebOrg;
                }
            }
        }
        // "" means no ancestor holds a bill for these templates.
        return "";
    }

    /**
     * 判断是否存在父级已在提交过。（是否存在重复提交）
     *
     * @param approveBillId 审批单id
     * @return 如果存在则返回存在的单据编号。
     */
    public String isParentEntityInApprove(Long approveBillId) {
        // Filled from the first bill row only.
        Map<String, Long> dimMembers = new HashMap<>(16);
        String fields = "modelid, dim_period, dim_version, dim_datatype, entryentity.tempid as tempid, orgviewid, eborgid";
        // One row per template entry of the bill.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_approvebill", fields,
                new QFilter[]{new QFilter("id", "=", approveBillId)});
        Long modelId = null;
        Long viewId = null;
        List<Long> templateIds = new ArrayList<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Header fields repeat on every row, so they are read once.
            if (dimMembers.size() == 0) {
                dimMembers.put(SysDimensionEnum.BudgetPeriod.getNumber(), dynamicObject.getLong("dim_period"));
                dimMembers.put(SysDimensionEnum.Version.getNumber(), dynamicObject.getLong("dim_version"));
                dimMembers.put(SysDimensionEnum.DataType.getNumber(), dynamicObject.getLong("dim_datatype"));
                dimMembers.put(SysDimensionEnum.Entity.getNumber(), dynamicObject.getLong("eborgid"));
                modelId = dynamicObject.getLong("modelid");
                viewId = dynamicObject.getLong("orgviewid");
            }
            // Templates are collected from all rows.
            templateIds.add(dynamicObject.getLong("tempid"));
        }
        // A missing bill leaves the map empty, so the overload returns null.
        return isParentEntityInApprove(dimMembers, templateIds, modelId, viewId);
    }

    /**
     * 校验前端填报报表是否重复
     * @param needSaveDatas 前端实体数据
     * @return true 存在重复
     */
    public boolean validateRepeat(List<DynamicObject> needSaveDatas) {
        // A template used twice anywhere in the given bills counts as a repeat, even across
        // different bills.
        Set<Long> templateIds = new HashSet<>(16);
        // Each bill's template entries are read.
        for (DynamicObject needSaveData : needSaveDatas) {
            DynamicObjectCollection entryEntity = needSaveData.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : entryEntity) {
                long id = dynamicObject.getLong("id");
                long tempId = 0;
                // A new entry with an empty id holds the template as a plain id; a saved entry
                // holds it as a reference.
                if (IDUtils.isNull(id)) {
                    tempId = dynamicObject.getLong("tempid");
                }else {
                    tempId = dynamicObject.getLong("tempid.id");
                }
                // Set.add returns false on a repeated template, which ends the check at once.
                if (!templateIds.add(tempId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 校验查询结果是否有重复
     * @param approveBills  库里存的实体
     * @return true 存在重复
     */
    public boolean validateApproveBillReportRepeat(DynamicObject[] approveBills) {
        // Templates are grouped per org, period, version and data type, so only repeats within one
        // group count.
        Map<String,Set<Long>> templateMap = new HashMap<>(approveBills.length);
        for (DynamicObject approveBill : approveBills) {
            long orgId = approveBill.getLong("eborgid.id");
            long periodId = approveBill.getLong("dim_period.id");
            long versionId = approveBill.getLong("dim_version.id");
            long datatypeId = approveBill.getLong("dim_datatype.id");
            // Example: org 1, period 2, version 3, data type 4 give "1_2_3_4".
            String key = orgId + "_" + periodId + "_" + versionId + "_" + datatypeId;
            Set<Long> templateIds = templateMap.computeIfAbsent(key, v -> new HashSet<>(16));
            DynamicObjectCollection entryentity = approveBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : entryentity) {
                // A template seen twice in the same group returns true at once.
                if (!templateIds.add(dynamicObject.getLong("tempid.id"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 校验审批单关联的报表是否已被其他审批单提交
     * @param approveIds 审批单id
     * @return 校验信息；已被提交的报表id
     */
    public Pair<String, Set<Long>> validateApproveBillCanSubmit(Collection<Long> approveIds) {
        // Checks every report linked to the bills.
        Set<Long> approveReportProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(approveIds);
        // Full process objects are loaded to read the status, submitter and template.
        DynamicObject[] reportProcesses = BusinessDataServiceHelper.load(approveReportProcessIds.toArray(),
                EntityMetadataCache.getDataEntityType("eb_reportprocess"));
        StringBuilder stringBuilder = new StringBuilder();
        // Ids of reports that another bill already holds.
        Set<Long> hasSubmitReportProcessIds = new HashSet<>(16);
        for (DynamicObject reportProcess : reportProcesses) {
            String status = reportProcess.getString("status");
            // Only statuses "3" and "5" are checked.
            if ("3".equals(status) || "5".equals(status)) {
                // 报表关联的审批单不在本次审批单中
                long approveId = reportProcess.getLong("approvebill.id");
                // A report held by a bill inside the same batch is not a conflict.
                if (!approveIds.contains(approveId)) {
                    hasSubmitReportProcessIds.add(reportProcess.getLong("id"));
                    String userName = reportProcess.getString("submituser.name");
                    String templateName = reportProcess.getString("template.name");
                    // The message names the template and the submitting user.
                    String tips = ResManager.loadResFormat("报表%1已经被用户%2提交", "", "epm-eb-formplugin",templateName, userName);
                    stringBuilder.append(tips).append("、");
                }
            }
        }
        // Non-empty text and ids both mean a conflict was found.
        if (!StringUtils.isEmpty(stringBuilder.toString()) && CollectionUtils.isNotEmpty(hasSubmitReportProcessIds)) {
            // The trailing "、" is cut off, so "X、Y、" becomes "X、Y".
            return new Pair<>(stringBuilder.substring(0,stringBuilder.length() - 1), hasSubmitReportProcessIds);
        }
        // null, not an empty pair, means every report can be submitted.
        return null;
    }

    /**
     * 从审批单中删除已被提交的报表
     * @param reportProcessIds 已被提交的报表id
     * @param approveBillIds 审批单id
     */
    public void deleteHasSubmitReport(Set<Long> reportProcessIds, Set<Object> approveBillIds) {
        // Either set empty does nothing.
        if (CollectionUtils.isEmpty(reportProcessIds) || CollectionUtils.isEmpty(approveBillIds)) {
            return;
        }

        // Reports are read from the cache and matched by their dimensions.
        Map<Object, DynamicObject> reportProcess = BusinessDataServiceHelper.loadFromCache(reportProcessIds.toArray(),
            EntityMetadataCache.getDataEntityType("eb_reportprocess"));

        // Bills are loaded fully so their entry rows can be edited.
        DynamicObject[] load = BusinessDataServiceHelper.load(approveBillIds.toArray(),
            EntityMetadataCache.getDataEntityType("eb_approvebill"));

        // Report keys are "entity_period_version_datatype_template".
        Set<String> entityTempStr = new HashSet<>(reportProcess.size());
        for (Map.Entry<Object, DynamicObject> entry : reportProcess.entrySet()) {
            DynamicObject value = entry.getValue();
            long entityId = value.getLong("entity.id");
            long periodId = value.getLong("period.id");
            long versionId = value.getLong("version.id");
            long datatypeId = value.getLong("datatype.id");
            long templateId = value.getLong("template.id");
            // Example: entity 1, period 2, version 3, data type 4, template 5 give "1_2_3_4_5".
            String key = entityId + "_" + periodId + "_" + versionId + "_" + datatypeId + "_" + templateId;
            entityTempStr.add(key);
        }

        // A bill key plus an entry's template is compared with those report keys.
        for (DynamicObject dynamicObject : load) {
            long orgId = dynamicObject.getLong("eborgid.id");
            long periodId = dynamicObject.getLong("dim_period.id");
            long versionId = dynamicObject.getLong("dim_version.id");
            long datatypeId = dynamicObject.getLong("dim_datatype.id");
            // The bill's org takes the entity place in the key.
            String key = orgId + "_" + periodId + "_" + versionId + "_" + datatypeId;
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            // 迭代器遍历，并移除元素
            Iterator<DynamicObject> iterator = entryentity.iterator();
            // Removing through the iterator avoids ConcurrentModificationException while looping.
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                long tempid = next.getLong("tempid.id");
                // Entries whose template and bill dimensions match a held report are removed.
                if (entityTempStr.contains(key + "_" + tempid)) {
                    iterator.remove();
                }
            }
        }
        // Every loaded bill is saved, changed or not.
        SaveServiceHelper.save(load);

    }

    /**
     * 修正审批单拆分类型
     * @param billIds 审批单id
     */
    public void updateApproveSplitBillType(Set<Long> billIds) {
        // Empty or null input returns before loading.
        if (CollectionUtils.isEmpty(billIds)) {
            return;
        }
        // Looks up each bill's child bills.
        Map<Long, List<ApproveBillInfo>> billMap = ApproveBillHelper.getSubApproveBillLists(billIds, false);
        DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(),
                EntityMetadataCache.getDataEntityType("eb_approvebill"));
        for (DynamicObject bill : bills) {
            Long billId = bill.getLong("id");
            String billType = bill.getString("splitbilltype");
            List<ApproveBillInfo> subBillList = billMap.get(billId);
            // 审批单不存在子单据且不是退回类型，那么改为普通单据
            if (CollectionUtils.isEmpty(subBillList)) {
                // A bill with no children becomes a Normal split type unless it is the Reject
                // type.
                if (!CentralBillType.Reject.getNumber().equals(billType)) {
                    bill.set("splitbilltype", CentralBillType.Normal.getNumber());
                }
            }
        }
        // All loaded bills are saved together.
        SaveServiceHelper.save(bills);
    }

    /**
     * 添加历史审批记录
     * @param approveBillIds  审批单实体id
     * @param operation 审批操作
     * @param opName 操作名
     */
    public void addHistoryApproveRecord(Set<Long> approveBillIds, String operation, ILocaleString opName) {
        // Null or empty input writes nothing.
        if (approveBillIds == null || approveBillIds.size() == 0) {
            return;
        }
        // Reads number, org, view and model of each bill.
        QFilter qFilter = new QFilter("id", "in", approveBillIds);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_approvebill",
                "id, billno, eborgid, orgviewid,modelid", new QFilter[]{qFilter});

        // Entities under the bills' orgs, used to limit which reports get records.
        Set<Long> entitySet = new HashSet<>(16);

        // The model cache is built from the first bill only; all bills are expected to share its
        // model.
        IModelCacheHelper orCreate = null;
        for (DynamicObject dynamicObject : query) {
            if (orCreate == null) {
                orCreate = ModelCacheContext.getOrCreate(dynamicObject.getLong("modelid"));
            }
            // The bill's org is looked up in its own view; an org not found adds no entities.
            Member member = orCreate.getMember("Entity", dynamicObject.getLong("orgviewid"), dynamicObject.getLong("eborgid"));
            if (member != null) {
                // Members returned by getChildren with the flag true are added for this org.
                List<Member> children = orCreate.getChildren(member, true);

                entitySet.addAll(children.stream().map(BaseCache::getId).collect(Collectors.toSet()));
            }

        }

        // Reports of each bill are matched by dimensions and limited to the collected entities.
        Map<Long, List<Long>> refProcessIds = getRefReportProcessInfoMapWithAllEntity(approveBillIds, null, entitySet);
        List<DynamicObject> toSaves = new ArrayList<>(16);
        // One record per report of each bill; bills with no reports are skipped.
        for (DynamicObject dynamicObject : query) {
            long billId = dynamicObject.getLong("id");
            List<Long> processIds = refProcessIds.get(billId);
            if (processIds == null || processIds.size() == 0) {
                continue;
            }
            // The process ids are copied into a set, so a repeated id gets one record.
            toSaves.addAll(getToAddHistoryApproveRecord(dynamicObject, operation, opName, new HashSet<>(processIds)));
        }
        // All records are saved in one call.
        if (toSaves.size() != 0) {
            SaveServiceHelper.save(toSaves.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 按已有的历史审批记录添加历史审批记录
     * @param approveBillIds 审批单
     * @param bills 审批单数据
     * @param operation 操作
     * @param opName 操作名
     */
    public void addHistoryApproveRecordWithoutRefer(Set<Long> approveBillIds, DynamicObjectCollection bills, String operation, ILocaleString opName) {
        // Null or empty bill ids or null bill data write nothing.
        if (approveBillIds == null || approveBillIds.size() == 0 || bills == null) {
            return;
        }
        // Bill numbers keep the order of the given bill data.
        List<String> billNos = new ArrayList<>(16);
        Map<String, DynamicObject> map = new HashMap<>(16);
        for (DynamicObject dynamicObject : bills) {
            String billNo = dynamicObject.getString("billno");
            billNos.add(billNo);
            map.put(billNo, dynamicObject);
        }
        // Reports are taken from the history already stored for these bills, not from the current
        // bill link.
        QFilter qFilter = new QFilter("approvebill", "in", approveBillIds);
        // The bills variable is reused to hold the history rows.
        bills = QueryServiceHelper.query("eb_historyapproverecord", "billno, process", new QFilter[]{qFilter});
        // Groups stored report ids by bill number; a report stored twice is listed twice.
        Map<String, List<Long>> processMap = new HashMap<>(16);
        bills.forEach(e -> {
            List<Long> hItems = processMap.computeIfAbsent(e.getString("billno"), k -> new ArrayList<>(16));
            hItems.add(e.getLong("process"));
        });
        List<DynamicObject> toSaves = new ArrayList<>(16);

        // A bill number with no stored history is skipped.
        for (String billNo : billNos) {
            DynamicObject dynamicObject = map.get(billNo);
            if (dynamicObject == null) {
                continue;
            }
            List<Long> processIds = processMap.get(billNo);
            if (processIds == null) {
                continue;
            }
            // A set removes repeated report ids.
            toSaves.addAll(getToAddHistoryApproveRecord(dynamicObject, operation, opName, new HashSet<>(processIds)));
        }
        if (toSaves.size() != 0) {
            SaveServiceHelper.save(toSaves.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 将审批历史的保存信息转化为业务实体
     * @param approve 审批单
     * @param operation 审批操作
     * @param opName   审批操作名称
     * @param processIds 审批单关联的填报表id
     * @return 历史审批记录
     */
    public List<DynamicObject> getToAddHistoryApproveRecord(DynamicObject approve, String operation, ILocaleString opName, Set<Long> processIds) {
        // A null bill or no reports gives a fresh empty list.
        if (approve == null || processIds == null || processIds.size() == 0) {
            return new ArrayList<>(16);
        }
        // One record per report is built; nothing is saved here.
        List<DynamicObject> toSaves = new ArrayList<>(16);
        // Every record gets the current user and is stamped with the time when it is built.
        for (Long processId : processIds) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("eb_historyapproverecord");
            record.set("billno", approve.getString("billno"));
            record.set("approvebill", approve.getLong("id"));
            // 操作名称
            record.set("operationname", opName);
            // 操作类型
            record.set("operation", operation);
            // 执行操作用户
            record.set("user", UserUtils.getUserId());
            // 组织
            record.set("entity", approve.getLong("eborgid"));
            // 组织视图
            record.set("view", approve.getLong("orgviewid"));
            // 关联填报表
            record.set("process", processId);
            // 审核时间
            record.set("audittime", TimeServiceHelper.now());
            // The caller saves the returned records.
            toSaves.add(record);
        }
        return toSaves;
    }

    public void saveReportStatusRecord(Set<Long> approveBillIds) {
    }

    public void deleteReportStatusRecord(Set<Long> approveBillIds) {
    }

    public void updateReportStatusForUnSubmit(Set<Long> approveBillIds) {
    }

    /**
     * Static, unlike the other methods; duplicate bill numbers collapse.
     */
    public static Set<String> getApproveBillNumber(Collection<Long> billIds) {
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", "billno",
                new QFilter("id", "in", billIds).toArray());
        // No rows gives a fresh empty set.
        if (CollectionUtils.isNotEmpty(approveBills)) {
            return approveBills.stream().map(e -> e.getString("billno")).collect(Collectors.toSet());
        }
        return new HashSet<>(0);
    }

    /**
     * 批量获取审批单关联的填报表id
     *
     * @param approveBillIds 审批单id
     * @param includePassive 是否包括被动合并
     * @return <审批单id, List<相关报表id>>
     */
    public Map<Long, List<Long>> getReportProcessIdsByBillIds(Collection<Long> approveBillIds, boolean includePassive) {
        // Loads full bills because the org view and the entry templates are needed.
        DynamicObject[] approveBills = BusinessDataServiceHelper.load(approveBillIds.toArray(),
                EntityMetadataCache.getDataEntityType("eb_approvebill"));
        // Uses the project's CollectionUtils, which takes an array.
        if (kd.epm.eb.common.utils.CollectionUtils.isEmpty(approveBills)) {
            return new HashMap<>(16);
        }
        // Model and its cache come from the first bill; all bills are expected to share that
        // model.
        Long modelId = approveBills[0].getLong("modelid.id");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Set<Long> periodIds = new HashSet<>(16);
        Set<Long> versionIds = new HashSet<>(16);
        Set<Long> datatypeIds = new HashSet<>(16);
        Set<Long> entityIds = new HashSet<>(16);
        Set<Long> tempIds = new HashSet<>(16);

        // Key "period!version!datatype!entity!template" maps to the bills that asked for it.
        Map<String, Set<Long>> dimBillIdMap = new HashMap<>(approveBills.length);
        // One builder reused for every key and cleared after each.
        StringBuilder dimStr = new StringBuilder();
        for (DynamicObject approveBill : approveBills) {
            Long billId = approveBill.getLong("id");

            Long orgId = approveBill.getLong("eborgid.id");
            Long orgViewId = approveBill.getLong("orgviewid.id");
            Set<Long> orgIds;
            // With includePassive, the org is widened to its related entities in the bill's view,
            // so reports of those entities also match.
            if (includePassive) {
                orgIds = MemberHelper.getEntityIdSetByView(modelCacheHelper,
                    orgViewId, orgId, RangeEnum.VALUE_50.getValue());
            } else {
                // Otherwise only the bill's own org is used.
                orgIds = new HashSet<>(1);
                orgIds.add(orgId);
            }
            // All orgs go into the entity IN filter.
            entityIds.addAll(orgIds);

            Long periodId = approveBill.getLong("dim_period.id");
            Long versionId = approveBill.getLong("dim_version.id");
            Long datatypeId = approveBill.getLong("dim_datatype.id");

            periodIds.add(periodId);
            versionIds.add(versionId);
            datatypeIds.add(datatypeId);

            DynamicObjectCollection tempColl = approveBill.getDynamicObjectCollection("entryentity");
            // Each template of the bill is combined with each of its orgs.
            for (DynamicObject tempObj : tempColl) {
                Long tempId = tempObj.getLong("tempid.id");
                tempIds.add(tempId);

                // Example: org 10 widened to {10, 11} with template 5 gives two keys ending
                // "!10!5" and "!11!5".
                for (Long budgetOrgId : orgIds) {
                    dimStr.append(periodId).append('!').append(versionId).append('!')
                        .append(datatypeId).append('!').append(budgetOrgId).append('!').append(tempId);

                    // A set per key so bills that share a combination each get the report.
                    Set<Long> billIds = dimBillIdMap.computeIfAbsent(dimStr.toString(), v -> new HashSet<>(16));
                    billIds.add(billId);

                    dimStr.setLength(0);
                }
            }
        }

        // The IN filters allow cross combinations, removed by the key lookup below.
        QFilter reportFilter = new QFilter("model", "=", modelId);
        reportFilter.and("period", "in", periodIds);
        reportFilter.and("version", "in", versionIds);
        reportFilter.and("datatype", "in", datatypeIds);
        reportFilter.and("entity", "in", entityIds);
        reportFilter.and("template", "in", tempIds);

        // The stored approvebill is read but matching uses only the dimensions.
        DynamicObjectCollection reportProcessList = QueryServiceHelper.query("eb_reportprocess",
            "id,approvebill,period,version,datatype,entity,template", reportFilter.toArray());

        // Bill id to the ids of reports whose dimensions match.
        Map<Long, List<Long>> billReportMap = new HashMap<>(16);
        for (DynamicObject reportProcess : reportProcessList) {
            Long rptId = reportProcess.getLong("id");
            // 报表关联的审批单id可能与当前审批单不同，所以根据维度匹配。
            Long refBillId = reportProcess.getLong("approvebill");
            // The key must be built in the same order as when it was stored.
            Long periodId = reportProcess.getLong("period");
            Long versionId = reportProcess.getLong("version");
            Long datatypeId = reportProcess.getLong("datatype");
            Long entityId = reportProcess.getLong("entity");
            Long tempId = reportProcess.getLong("template");

            dimStr.append(periodId).append('!').append(versionId).append('!')
                .append(datatypeId).append('!').append(entityId).append('!').append(tempId);
            // Rows matching only a cross combination find no bills and are skipped.
            Set<Long> billIds = dimBillIdMap.get(dimStr.toString());
            if (CollectionUtils.isNotEmpty(billIds)) {
                for (Long id : billIds) {
                    List<Long> process = billReportMap.computeIfAbsent(id, key -> new ArrayList<>(16));
                    process.add(rptId);
                }
            }
            // Cleared so the next row starts an empty key.
            dimStr.setLength(0);
        }

        // Bills with no matching report have no entry.
        return billReportMap;
    }
}
