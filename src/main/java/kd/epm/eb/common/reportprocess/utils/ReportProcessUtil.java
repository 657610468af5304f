package kd.epm.eb.common.reportprocess.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.task.PreTaskMonitorLogic;

/**
 * Queries over the processes of reports: task processes (eb_taskprocess: task, org, template, status) and
 * report processes (eb_reportprocess).
 */
public class ReportProcessUtil {

    private static final String TASK_PROCESS = "eb_taskprocess";
    private static final String REPORT_PROCESS = "eb_reportprocess";

    private ReportProcessUtil() {
    }

    /** Receives one report process: its template, org, data type, period, version and id. */
    public interface ProcessConsumer {
        /**
         * Argument order is the one queryProcess uses when calling: template, org, data type,
         * period, version, then process id.
         */
        void accept(Long templateId, Long entityId, Long dataTypeId, Long periodId, Long versionId, Long processId);
    }

    /**
     * Process id (as text) to status, for the processes the filter selects in the model: task processes, or
     * report processes when reportProcess is set.
     */
    public static Map<String, String> getReportProcessStatus(Long modelId, QFilter filter, boolean reportProcess) {
        // Keys are process ids as decimal text, for example 1024 becomes "1024".
        Map<String, String> result = new HashMap<>(16);
        List<QFilter> filters = new ArrayList<>(2);
        if (filter != null) {
            filters.add(filter);
        }
        // A null or 0 model adds no model filter. With a null filter as well, the query has no
        // filter at all.
        if (modelId != null && modelId != 0L) {
            filters.add(new QFilter("model", "=", modelId));
        }
        for (DynamicObject row : QueryServiceHelper.query(reportProcess ? REPORT_PROCESS : TASK_PROCESS, "id,status",
                filters.toArray(new QFilter[0]))) {
            String status = row.getString("status");
            // Rows with a null or empty status are left out. A missing key therefore does not
            // prove the process is absent.
            if (status != null && !status.isEmpty()) {
                result.put(String.valueOf(row.getLong("id")), status);
            }
        }
        return result;
    }

    /** Task id to the ids of its processes; with the by-org logic only those of the given org. */
    public static Map<Long, Set<Long>> getSubTaskRelTaskProcess(Set<Long> taskIds, PreTaskMonitorLogic logic, Long orgId) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        if (taskIds == null || taskIds.isEmpty()) {
            return result;
        }
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("task", "in", taskIds));
        // The org filter applies only under BY_ORG with a non-null org. Any other logic returns
        // the processes of every org.
        if (logic == PreTaskMonitorLogic.BY_ORG && orgId != null) {
            filters.add(new QFilter("org", "=", orgId));
        }
        for (DynamicObject row : QueryServiceHelper.query(TASK_PROCESS, "id,task", filters.toArray(new QFilter[0]))) {
            // Tasks with no process get no key, not an empty set.
            result.computeIfAbsent(row.getLong("task"), k -> new HashSet<>(16)).add(row.getLong("id"));
        }
        return result;
    }

    /** Hands every report process of the model matching the given members (an empty set: any) to the consumer. */
    public static void queryProcess(Long modelId, Set<Long> entityIds, Set<Long> periodIds, Set<Long> dataTypeIds,
                                    Set<Long> versionIds, Set<Long> templateIds, ProcessConsumer consumer) {
        List<QFilter> filters = new ArrayList<>(6);
        // The model filter is always added; the other members narrow the query only when given.
        filters.add(new QFilter("model", "=", modelId));
        addIn(filters, "entity", entityIds);
        addIn(filters, "period", periodIds);
        addIn(filters, "datatype", dataTypeIds);
        addIn(filters, "version", versionIds);
        addIn(filters, "template", templateIds);
        for (DynamicObject row : QueryServiceHelper.query(REPORT_PROCESS, "id,template,entity,datatype,period,version",
                filters.toArray(new QFilter[0]))) {
            // consumer must not be null. It is called once per matching row, in query order.
            consumer.accept(row.getLong("template"), row.getLong("entity"), row.getLong("datatype"),
                    row.getLong("period"), row.getLong("version"), row.getLong("id"));
        }
    }

    private static void addIn(List<QFilter> filters, String field, Set<Long> ids) {
        // A null or empty set adds no filter, so it matches any value, not none.
        if (ids != null && !ids.isEmpty()) {
            filters.add(new QFilter(field, "in", ids));
        }
    }
}
