/*
 * Holds the report process entity name and field list that the other services of this package
 * share. Reads report processes either by id, or by model, orgs, templates and an optional period,
 * data type and version, and maps each row to a ReportProcess. The package-private helpers addEq,
 * toProcesses and toProcess are also used by the aggregation service, so changing the field list
 * or the mapping changes its results too. A separate read returns raw apply bill rows from another
 * entity.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;

/**
 * Reads report processes (entity {@value #ENTITY}): one per report of a template for an org, period, data type
 * and version, with its status and the approval bill it is in.
 */
public class ReportProcessServiceImpl {

    public static final String ENTITY = "eb_reportprocess";
    /**
     * Every column that toProcess reads must be listed here, or the query rows will not contain
     * it.
     */
    static final String FIELDS = "id,model,entity,template,period,datatype,version,status,approvebill,submitentity";

    private static final ReportProcessServiceImpl INSTANCE = new ReportProcessServiceImpl();

    private ReportProcessServiceImpl() {
    }

    public static ReportProcessServiceImpl getInstance() {
        return INSTANCE;
    }

    /** The report processes of those ids. */
    public List<ReportProcess> getReportProcess(List<Long> ids) {
        // A null or empty id list returns an empty list without running a query.
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>(0);
        }
        return toProcesses(QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{new QFilter("id", "in", ids)}));
    }

    /** The apply bills of those ids (their org, year, data type, version). */
    public DynamicObjectCollection getApplyBill(List<Long> ids) {
        // Reads the apply bill entity and returns the raw rows rather than mapped objects.
        return QueryServiceHelper.query("eb_bgapplybill", "id,billno,org,year,datatype,version",
                new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** The report processes of the orgs and templates for one model, period, data type and version. */
    public List<ReportProcess> getReportProcessList(Long modelId, Long viewId, Set<Long> entityIds, Set<Long> templateIds,
                                                    Long periodId, Long dataTypeId, Long versionId) {
        // An empty org or template set returns nothing instead of querying; the view id is not
        // used in the filters.
        if (entityIds == null || entityIds.isEmpty() || templateIds == null || templateIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("model", "=", modelId));
        filters.add(new QFilter("entity", "in", entityIds));
        filters.add(new QFilter("template", "in", templateIds));
        addEq(filters, "period", periodId);
        addEq(filters, "datatype", dataTypeId);
        addEq(filters, "version", versionId);
        return toProcesses(QueryServiceHelper.query(ENTITY, FIELDS, filters.toArray(new QFilter[0])));
    }

    /**
     * Null and 0 both mean "not given": a periodId of 0 adds no filter, so all periods match,
     * while 5 adds period = 5.
     */
    static void addEq(List<QFilter> filters, String field, Long value) {
        if (value != null && value != 0L) {
            filters.add(new QFilter(field, "=", value));
        }
    }

    static List<ReportProcess> toProcesses(Collection<DynamicObject> rows) {
        // Sized to the row count; the output keeps the row order.
        List<ReportProcess> list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            list.add(toProcess(row));
        }
        return list;
    }

    /**
     * Copies the id columns one to one; the status column is not carried over into the
     * ReportProcess.
     */
    static ReportProcess toProcess(DynamicObject row) {
        ReportProcess p = new ReportProcess();
        p.setId(row.getLong("id"));
        p.setModelId(row.getLong("model"));
        p.setEntityId(row.getLong("entity"));
        p.setTemplateId(row.getLong("template"));
        p.setPeriodId(row.getLong("period"));
        p.setDataTypeId(row.getLong("datatype"));
        p.setVersionId(row.getLong("version"));
        p.setApproveBillId(row.getLong("approvebill"));
        p.setSubmitEntity(row.getLong("submitentity"));
        return p;
    }
}
