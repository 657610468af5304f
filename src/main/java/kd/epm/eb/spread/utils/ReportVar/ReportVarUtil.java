package kd.epm.eb.spread.utils.ReportVar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.enums.ProcessTypeEnum;

/**
 * Values of report variables (members numbered "@..."). A variable's value is set per scheme
 * assignment (t_eb_schemevariable, by assignment id) or per task list (t_eb_taskvariableset, by
 * task list id); the variables themselves are eb_periodvariable. Values are given by dimension
 * number, then variable number, as member numbers.
 */
public class ReportVarUtil {

    /**
     * All SQL reads in this class go through the "epm" route.
     */
    private static final DBRoute ROUTE = DBRoute.of("epm");

    protected ReportVarUtil() {
    }

    /**
     * The member a template member stands for: itself, or the value of the variable; a variable
     * without a value fails with {@link VarException}.
     */
    public static String getRealDimByVar(Long modelId, String memberNumber, String dimNumber, Map<String, Map<String, String>> varValues) {
        // Only the "@" prefix decides whether a member is a variable.
        if (!TemplateVarCommonUtil.checkIsVar(memberNumber, dimNumber)) {
            return memberNumber;
        }
        // The message is built before the lookup, even when the variable turns out to have a
        // value.
        String msg = ResManager.loadResFormat("%1维度变量%2没有设置值，请在方案中设置。", "ReportVarUtil_1", "epm-eb-spread", dimNumber, memberNumber);
        return transVarNumToRealNum(modelId, dimNumber, memberNumber, varValues, msg);
    }

    /**
     * The value of a variable, failing with the message given when it has none.
     */
    public static String transVarNumToRealNum(Long modelId, String dimNumber, String varNumber, Map<String, Map<String, String>> varValues, String msg) {
        // A null map, a missing dimension, a missing variable and an empty value all fail in the
        // same way.
        Map<String, String> values = varValues == null ? null : varValues.get(dimNumber);
        String value = values == null ? null : values.get(varNumber);
        if (value == null || value.isEmpty()) {
            throw new VarException(msg);
        }
        return value;
    }

    /**
     * The value of a variable in a variable-to-member map, or null when it has none.
     */
    public static String getVarValueNoError(Long modelId, String varNumber, Map<String, String> varValues, String dimNumber) {
        // An empty string counts as no value, the same as a missing key.
        if (varValues == null || varNumber == null) {
            return null;
        }
        String value = varValues.get(varNumber);
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * The variable values of a report (scheme assignment) or task (task list) source.
     */
    public static Map<String, Map<String, String>> getVarValues(Integer processType, Long modelId, Long sourceId) {
        // Only REPORT reads scheme-assignment values; any other type, including null, reads
        // task-list values.
        boolean report = processType != null && processType == ProcessTypeEnum.REPORT.getIndex();
        return readValues(report ? "t_eb_schemevariable" : "t_eb_taskvariableset", sourceId);
    }

    /**
     * As {@link #getVarValues(Integer, Long, Long)}, the process type given by number ("report",
     * "task").
     *
     * @param varFlag "1" when variables are in use
     */
    public static Map<String, Map<String, String>> getVarValues(String processType, Long modelId, Long sourceId, String varFlag) {
        // Compared by number; anything other than the REPORT number, including null, reads
        // task-list values.
        boolean report = ProcessTypeEnum.REPORT.getNumber().equals(processType);
        return readValues(report ? "t_eb_schemevariable" : "t_eb_taskvariableset", sourceId);
    }

    private static Map<String, Map<String, String>> readValues(String table, Long sourceId) {
        Map<String, Map<String, String>> result = new HashMap<>(8);
        // A null source id, as when no scheme assignment is found, gives an empty map without a
        // query.
        if (sourceId == null) {
            return result;
        }
        Map<Long, String> varValue = new LinkedHashMap<>(8);
        // The table name comes only from the two literals in this class; the source id is passed
        // as a bind parameter.
        String sql = "select fvariablenumber,fvariable from " + table + " where fid = ? order by fseq";
        // try-with-resources closes the DataSet even when reading a row fails.
        try (DataSet ds = DB.queryDataSet("ReportVarUtil.readValues", ROUTE, sql, new Object[]{sourceId})) {
            for (Row row : ds) {
                Long varId = row.getLong("fvariablenumber");
                String value = row.getString("fvariable");
                // Rows without a variable id or value are dropped. For a repeated id the last row
                // by fseq wins.
                if (varId != null && value != null) {
                    varValue.put(varId, value);
                }
            }
        }
        // Skips the entity query when the source has no values.
        if (varValue.isEmpty()) {
            return result;
        }
        // Ids no longer in eb_periodvariable drop out silently.
        DynamicObjectCollection vars = QueryServiceHelper.query("eb_periodvariable", "id,number,dimension.number",
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(varValue.keySet()))});
        for (DynamicObject var : vars) {
            String dim = var.getString("dimension.number");
            // Grouped by the variable's dimension number. Two variables of one dimension with the
            // same number keep the one read last.
            result.computeIfAbsent(dim, k -> new HashMap<>(8)).put(var.getString("number"), varValue.get(var.getLong("id")));
        }
        return result;
    }

    /**
     * The latest scheme assignment of a model for a data type, version, year and scheme; null when
     * there is none.
     */
    public static Long querySchemeAssign(Long modelId, Long dataTypeId, Long versionId, Long yearId, Long schemeId) {
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("model", "=", modelId));
        filters.add(new QFilter("scheme", "=", schemeId));
        if (dataTypeId != null) {
            filters.add(new QFilter("datatype", "=", dataTypeId));
        }
        if (versionId != null) {
            filters.add(new QFilter("version", "=", versionId));
        }
        if (yearId != null) {
            filters.add(new QFilter("year", "=", yearId));
        }
        // Takes the single newest row by assigntime. Data type, version and year narrow the search
        // only when they are given.
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_schemeassign", "id", filters.toArray(new QFilter[0]), "assigntime desc", 1);
        return rows.isEmpty() ? null : rows.get(0).getLong("id");
    }

    /**
     * The variable values of the scheme assignment for a dimension group.
     */
    public static Map<String, Map<String, String>> getVarInfo(SchemeAssignDimGroup group) {
        // No matching assignment gives a null id and so an empty map.
        Long assignId = querySchemeAssign(group.getModelId(), group.getDataTypeId(), group.getVersionId(), group.getYearId(), group.getSchemeId());
        return getVarValues(ProcessTypeEnum.REPORT.getIndex(), group.getModelId(), assignId);
    }

    /**
     * The variable values of a scheme's latest assignment.
     */
    public static Map<String, Map<String, String>> getVarValuesByScheme(long modelId, Long schemeId) {
        // Only model and scheme filter here, so the newest assignment across all data types,
        // versions and years is used.
        Long assignId = querySchemeAssign(modelId, null, null, null, schemeId);
        return getVarValues(ProcessTypeEnum.REPORT.getIndex(), modelId, assignId);
    }

    /**
     * The variable values set on a task list.
     */
    public static Map<String, Map<String, String>> getVarValueByTaskList(long modelId, Long taskListId, long templateId) {
        // Always task-list values, whatever the template.
        return getVarValues(ProcessTypeEnum.TASK.getIndex(), modelId, taskListId);
    }

    /**
     * The task lists of the tasks a task process belongs to.
     */
    public static Collection<Long> getTaskListFromTaskProcess(Long modelId, Long processId) {
        Collection<Long> taskLists = new LinkedHashSet<>(2);
        if (processId == null) {
            return taskLists;
        }
        // A zero task list stands for none and is skipped. The set keeps each list once, in query
        // order.
        for (DynamicObject row : QueryServiceHelper.query("eb_taskprocess", "task.tasklist",
                new QFilter[]{new QFilter("id", "=", processId)})) {
            long taskList = row.getLong("task.tasklist");
            if (taskList != 0L) {
                taskLists.add(taskList);
            }
        }
        return taskLists;
    }
}
