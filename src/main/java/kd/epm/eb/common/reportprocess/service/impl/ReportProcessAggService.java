/*
 * Gathers report processes for batches of requests, sets their status and approval bill in one
 * save, and checks whether an org's reports may be submitted or withdrawn given the reports of
 * related orgs. Every query goes to the entity named by ReportProcessServiceImpl.ENTITY. The
 * filters are built the same way each time: model and org are compared directly, while period,
 * data type and version are compared only when addEq sees a non-null, non-zero id. Query rows
 * become ReportProcess objects through ReportProcessServiceImpl.toProcesses; rows that are to be
 * changed are loaded as full objects instead. The class holds no mutable state, and callers reach
 * it through its single instance.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.entity.request.UpdateRptProcessStatusRequest;

/**
 * Queries and status changes of report processes across several requests.
 */
public class ReportProcessAggService {

    /**
     * Eagerly created single instance; the private constructor keeps it the only one.
     */
    private static final ReportProcessAggService INSTANCE = new ReportProcessAggService();

    /** statuses of a report that has been submitted (under approval or done) */
    private static final Set<String> SUBMITTED = new HashSet<>(Arrays.asList(
            BgTaskStateEnum.UNDERWAY.getNumber(), BgTaskStateEnum.COMPLETED.getNumber()));

    private ReportProcessAggService() {
    }

    public static ReportProcessAggService getInstance() {
        return INSTANCE;
    }

    /** The report processes of every template / org pair of the requests. */
    public List<ReportProcess> getReportProcessList(List<BaseRptProcessRequest> requests) {
        // Results of all requests and all their template/org pairs collect here in request order;
        // a null request list yields this empty list.
        List<ReportProcess> result = new ArrayList<>(16);
        if (requests == null) {
            return result;
        }
        for (BaseRptProcessRequest request : requests) {
            // A request without a template/org list adds nothing instead of failing.
            if (request.getTemplateEntityDtoList() == null) {
                continue;
            }
            // One query runs per pair: a request with three pairs issues three queries, each
            // narrowed to its own template and org.
            for (TemplateEntityDto dto : request.getTemplateEntityDtoList()) {
                List<QFilter> filters = new ArrayList<>(8);
                filters.add(new QFilter("model", "=", request.getModelId()));
                filters.add(new QFilter("template", "=", dto.getTemplateId()));
                filters.add(new QFilter("entity", "=", dto.getEntityId()));
                // Period, data type and version narrow the query only when set; a null or 0 id
                // leaves that dimension open, so processes of every period, data type or version
                // match.
                ReportProcessServiceImpl.addEq(filters, "period", request.getPeriodId());
                ReportProcessServiceImpl.addEq(filters, "datatype", request.getDataTypeId());
                ReportProcessServiceImpl.addEq(filters, "version", request.getVersionId());
                // Rows are read with the shared field list, so each mapped ReportProcess carries
                // the columns that toProcess copies.
                result.addAll(ReportProcessServiceImpl.toProcesses(QueryServiceHelper.query(ReportProcessServiceImpl.ENTITY,
                        ReportProcessServiceImpl.FIELDS, filters.toArray(new QFilter[0]))));
            }
        }
        return result;
    }

    /** The given fields of the report processes of those ids. */
    public DynamicObjectCollection queryReportProcessDynamicList(Set<Long> ids, String fields) {
        // The caller chooses the field list, and the ids go into one "in" filter; no model filter
        // is added, so the ids alone select the rows.
        return QueryServiceHelper.query(ReportProcessServiceImpl.ENTITY, fields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** Sets the status (and approval bill) of the report processes each request names. */
    public void updateReportProcessStatus(List<UpdateRptProcessStatusRequest> requests) {
        // A null list changes and saves nothing.
        if (requests == null) {
            return;
        }
        // Holds the loaded objects of every request, so a single save call at the end writes them
        // all.
        List<DynamicObject> changed = new ArrayList<>(16);
        for (UpdateRptProcessStatusRequest request : requests) {
            // A request without template ids is skipped, so an empty list cannot widen the load to
            // every template of the org.
            if (request.getTempIds() == null || request.getTempIds().isEmpty()) {
                continue;
            }
            List<QFilter> filters = new ArrayList<>(8);
            filters.add(new QFilter("model", "=", request.getModelId()));
            filters.add(new QFilter("entity", "=", request.getOrgId()));
            filters.add(new QFilter("template", "in", request.getTempIds()));
            ReportProcessServiceImpl.addEq(filters, "period", request.getPeriodId());
            ReportProcessServiceImpl.addEq(filters, "datatype", request.getDataTypeId());
            ReportProcessServiceImpl.addEq(filters, "version", request.getVersionId());
            // Full objects are loaded rather than query rows because only these can be changed and
            // saved; just id, status and approval bill are loaded.
            for (DynamicObject process : BusinessDataServiceHelper.load(ReportProcessServiceImpl.ENTITY, "id,status,approvebill",
                    filters.toArray(new QFilter[0]))) {
                // A null status leaves the current status as it is, so a request may change only
                // the approval bill.
                if (request.getStatus() != null) {
                    process.set("status", request.getStatus().getNumber());
                }
                // A given approval bill id takes precedence over the clear flag. Only when no id
                // is given does the flag reset the bill to 0; with neither, the bill is kept.
                if (request.getApproveBillId() != null) {
                    process.set("approvebill", request.getApproveBillId());
                } else if (request.isClearApproveBill()) {
                    process.set("approvebill", 0L);
                }
                // Every matched process is added even if neither field changed, so it is still
                // part of the save.
                changed.add(process);
            }
        }
        // Skips the save when no request matched any process.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Whether the orgs' reports of the scheme can be submitted or withdrawn: each org maps to the orgs whose
     * reports decide it (its subordinates on submit: all of theirs are submitted; its superiors on withdraw: none
     * of theirs is submitted).
     */
    public boolean checkCurrentSchemeCanOperation(Long viewId, Long periodId, Long dataTypeId, Long versionId, Long modelId,
                                                  Long schemeId, Map<Long, Set<Long>> orgRanges, boolean isSubmit) {
        // The view id is not passed on. The scheme id filters the scheme field, and a null or 0
        // scheme id adds no such filter.
        return canOperate("scheme", periodId, dataTypeId, versionId, modelId, schemeId, orgRanges, isSubmit);
    }

    /** The same check for the reports of a task. */
    public boolean checkCurrentTaskCanOperation(Long viewId, Long periodId, Long dataTypeId, Long versionId, Long modelId,
                                                Long taskListId, Map<Long, Set<Long>> orgRanges, boolean isSubmit) {
        // Same as the scheme check, but the task list id filters the task field.
        return canOperate("task", periodId, dataTypeId, versionId, modelId, taskListId, orgRanges, isSubmit);
    }

    private boolean canOperate(String sourceField, Long periodId, Long dataTypeId, Long versionId, Long modelId, Long sourceId,
                               Map<Long, Set<Long>> orgRanges, boolean isSubmit) {
        // With no org ranges, nothing constrains the operation, so it is allowed.
        if (orgRanges == null || orgRanges.isEmpty()) {
            return true;
        }
        // Each org is checked on its own. Only the org set is used in the query; the map key is
        // not.
        for (Map.Entry<Long, Set<Long>> entry : orgRanges.entrySet()) {
            List<QFilter> filters = new ArrayList<>(8);
            filters.add(new QFilter("model", "=", modelId));
            filters.add(new QFilter("entity", "in", entry.getValue()));
            ReportProcessServiceImpl.addEq(filters, sourceField, sourceId);
            ReportProcessServiceImpl.addEq(filters, "period", periodId);
            ReportProcessServiceImpl.addEq(filters, "datatype", dataTypeId);
            ReportProcessServiceImpl.addEq(filters, "version", versionId);
            Collection<DynamicObject> rows = QueryServiceHelper.query(ReportProcessServiceImpl.ENTITY, "id,status",
                    filters.toArray(new QFilter[0]));
            for (DynamicObject row : rows) {
                // Any status other than UNDERWAY or COMPLETED, including a null status, counts as
                // not submitted.
                boolean submitted = SUBMITTED.contains(row.getString("status"));
                // On submit every related report must be submitted, and on withdraw none may be;
                // the first mismatch returns false. Example: submitting for org A whose set holds
                // B (COMPLETED) and C (another status) returns false at C's row.
                if (isSubmit != submitted) {
                    return false;
                }
            }
        }
        // Also true when the related orgs have no report processes at all.
        return true;
    }
}
