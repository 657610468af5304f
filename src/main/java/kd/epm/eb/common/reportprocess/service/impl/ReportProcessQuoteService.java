/*
 * Reads the task, scheme and org view of the given report processes within one model, and groups
 * the results by whether a task or a scheme feeds each process. The second source id holds the
 * task id or the scheme id, and the third holds the org view.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;

/**
 * Where report processes come from: a task (sourceId2 = the task list) or a report scheme (sourceId2 = the
 * scheme), with the org view they use (sourceId3).
 */
public class ReportProcessQuoteService {

    private static final ReportProcessQuoteService INSTANCE = new ReportProcessQuoteService();

    private ReportProcessQuoteService() {
    }

    public static ReportProcessQuoteService getInstance() {
        return INSTANCE;
    }

    public Map<ProcessTypeEnum, Set<ReportProcessQuote>> getReportProcessQuote(Set<Long> processIds, Long modelId) {
        // Keeps the types in first-seen order; a null or empty id set returns this map empty
        // without running a query.
        Map<ProcessTypeEnum, Set<ReportProcessQuote>> result = new LinkedHashMap<>(4);
        if (processIds == null || processIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query(ReportProcessServiceImpl.ENTITY, "id,task,scheme,orgview",
                new QFilter[]{new QFilter("id", "in", processIds), new QFilter("model", "=", modelId)})) {
            ReportProcessQuote quote = new ReportProcessQuote();
            quote.setReportProcessId(row.getLong("id"));
            long task = row.getLong("task");
            // A non-zero task id marks a task process; a task id of 0 falls back to REPORT and the
            // scheme id. Example: task 0 and scheme 42 give REPORT with sourceId2 42.
            ProcessTypeEnum type = task != 0L ? ProcessTypeEnum.TASK : ProcessTypeEnum.REPORT;
            quote.setSourceId2(task != 0L ? task : row.getLong("scheme"));
            quote.setSourceId3(row.getLong("orgview"));
            quote.setProcessTypeEnum(type);
            // Quotes go into a hash set per type, so duplicates are decided by
            // ReportProcessQuote's equals and hashCode.
            result.computeIfAbsent(type, k -> new HashSet<>(16)).add(quote);
        }
        return result;
    }
}
