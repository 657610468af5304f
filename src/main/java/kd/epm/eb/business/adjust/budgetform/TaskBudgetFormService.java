/*
 * Serves budget tasks for the BudgetFormService contract. getAssignSchemaTask joins task, task
 * list, process, executor and supervisor tables in plain SQL and returns one AssignSchemaTaskDto
 * per task, tagged TASK. Unless the request asks for all tasks, it keeps only tasks where the
 * current user is an executor or a supervisor of a process. For one task, passed as sourceId, it
 * returns organizations from that user's eb_taskprocess rows, narrowed by read permission for
 * non-managers. It returns templates from t_eb_taskreftemplate without any permission check, and
 * process ids matched through the task list's year, version and data type.
 */
package kd.epm.eb.business.adjust.budgetform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.common.adjust.budgetform.AssignSchemaTaskDto;
import kd.epm.eb.common.adjust.budgetform.SchemaTaskEnum;
import kd.epm.eb.common.adjust.budgetform.SchemaTaskReq;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 任务实现
 */
public class TaskBudgetFormService implements BudgetFormService {
    /**
     * Used by getAssignOrgIds to record the collected org set and the permitted org set.
     */
    private static final Log log = LogFactory.getLog(TaskBudgetFormService.class);

    private static TaskBudgetFormService taskBudgetFormService = null;

    /**
     * Private, so code outside this class gets an instance only through getInstance.
     */
    private TaskBudgetFormService() {
    }

    public static TaskBudgetFormService getInstance() {
        if (null == taskBudgetFormService) {
            return new TaskBudgetFormService();
        }
        return taskBudgetFormService;
    }

    @Override
    public List<AssignSchemaTaskDto> getAssignSchemaTask(SchemaTaskReq schemaTaskReq) {
        List<AssignSchemaTaskDto> schemaTaskDtoList = new ArrayList<>(16);

        SqlBuilder sqlBuilder = new SqlBuilder();
        // The executor and supervisor joins can repeat a task on several rows. distinct, plus the
        // id check in the loop, reduce the output to one DTO per task.
        sqlBuilder.append(
                "select distinct t.fid,a.fnumber,t.fisclosed,tl.fname,a.fbizmodelid,a.fyearid,a.fdatetypeid,a.fversionid,b.fcreatedate,b.forgviewid,al.fname as listname from t_eb_task t");
        sqlBuilder.append("join t_eb_task_l tl on t.fid = tl.fid");
        sqlBuilder.append("join t_eb_tasklist a on t.ftasklistid = a.fid");
        sqlBuilder.append("join t_eb_tasklist_l al on t.ftasklistid = al.fid");
        sqlBuilder.append("join t_eb_taskprocess b on t.fid = b.ftaskid");
        sqlBuilder.append("left join t_eb_taskproces_executors c on b.fid = c.fid");
        sqlBuilder.append("left join t_eb_taskprosupervisor s on b.fid =s.fid");
        // Every condition after this one is appended with and, so the model filter is always
        // applied.
        sqlBuilder.append("where a.fmodelid = ?", schemaTaskReq.getModelId());

        // Same business-model and default-org-view narrowing as the scheme service, applied here
        // to the process's org view.
        if (IDUtils.isNotNull(schemaTaskReq.getBizModelId())) {
            sqlBuilder.append("and a.fbizmodelid = ?", schemaTaskReq.getBizModelId());
            sqlBuilder.append("and b.forgviewid = ?",
                    AdjustHelper.getDefaultOrgViewId(schemaTaskReq.getModelId(),
                            schemaTaskReq.getBizModelId()));
        }
        if (CollectionUtils.isNotEmpty(schemaTaskReq.getPeriodIds())) {
            sqlBuilder.append("and ");
            // The year condition applies only when period ids are given; an empty list means every
            // year.
            sqlBuilder.appendIn("fyearid", schemaTaskReq.getPeriodIds().toArray());
        }
        // Both localized name joins are inner joins limited to the current language. A task or
        // task list with no name row in that language is left out.
        sqlBuilder.append("and tl.flocaleid = ?", Lang.get().toString());
        sqlBuilder.append("and al.flocaleid = ?", Lang.get().toString());
        // When isAll is false, a task appears only if the current user executes or supervises at
        // least one of its processes.
        if (!schemaTaskReq.isAll()) {
            sqlBuilder.append("and ( c.fbasedataid = ?", UserUtils.getUserId());
            sqlBuilder.append("or s.fsupervisorid = ? )", UserUtils.getUserId());
        }
        // Newest process first. Because a task keeps only its first row, its org view and assign
        // time come from its most recently created matching process.
        sqlBuilder.append("order by b.fcreatedate desc");

        Set<Long> sourceIds = new HashSet<>(16);

        try (DataSet ds = DB.queryDataSet("queryTask", DBRoute.of("epm"), sqlBuilder)) {
            if (ds != null) {
                for (Row row : ds) {
                    // Set.add returns false for an id already seen, so later rows of the same task
                    // are skipped.
                    if (!sourceIds.add(row.getLong("fid"))) {
                        continue;
                    }
                    String closed = row.getString("fisclosed");
                    AssignSchemaTaskDto schemaTaskDto = new AssignSchemaTaskDto();
                    schemaTaskDto.setId(row.getLong("fid"));
                    schemaTaskDto.setOrgViewId(row.getLong("forgviewid"));
                    schemaTaskDto.setNumber(row.getString("fnumber"));
                    // name holds the task list's localized name, and assignName holds the task's
                    // own name.
                    schemaTaskDto.setName(row.getString("listname"));
                    schemaTaskDto.setAssignName(row.getString("fname"));
                    // A fisclosed value of "0" is reported as status "2"; any other value passes
                    // through unchanged, for example "1" stays "1".
                    schemaTaskDto.setStatus("0".equals(closed) ? "2" : closed);
                    schemaTaskDto.setPeriodId(row.getLong("fyearid"));
                    schemaTaskDto.setAssignTime(row.getDate("fcreatedate"));
                    schemaTaskDto.setType(SchemaTaskEnum.TASK.getCode());
                    schemaTaskDto.setBizModelId(row.getLong("fbizmodelid"));
                    schemaTaskDto.setDataTypeId(row.getLong("fdatetypeid"));
                    schemaTaskDto.setVersionId(row.getLong("fversionid"));
                    schemaTaskDtoList.add(schemaTaskDto);
                }
            }
        }
        return schemaTaskDtoList;
    }

    @Override
    public Set<Long> getAssignOrgIds(Long sourceId, Long modelId, Long bizModelId, Long orgViewId, Long templateId){
        // Only processes of this task and template where the current user is an executor or a
        // supervisor are read.
        QFilter qFilter = new QFilter("task", "=", sourceId);
        qFilter.and(new QFilter("template", "=", templateId));
        qFilter.and(new QFilter("executors.fbasedataid_id", "=", UserUtils.getUserId())
                .or(new QFilter("entryentity.supervisor.id", "=", UserUtils.getUserId())));
        // 获取需要分配的实体成员
        DynamicObjectCollection assignTaskColl = QueryServiceHelper.query("eb_taskprocess", "org.id",
                qFilter.toArray());
        // Unlike the scheme service, there is no range expansion here; each process contributes
        // exactly its own org.
        Set<Long> orgIds = new HashSet<>(assignTaskColl.size());

        for (DynamicObject assignTask : assignTaskColl) {
            Long orgId = assignTask.getLong("org.id");
            orgIds.add(orgId);
        }
        log.info("TaskBudgetFormService#getAssignOrgIds sourceId={}, orgIds={}", sourceId, orgIds);
        boolean modelManager = ModelServiceHelper.isModelManager(modelId);
        // bizModelId and orgViewId are used only for this permission lookup.
        if (!modelManager) {
            // 有当前成员及子级的读权限
            Set<Long> hasPermOrgIdSet = DimMembPermHelper.getPermMembIds(
                    SysDimensionEnum.Entity.getNumber(), modelId, bizModelId, orgViewId,
                    DimMembPermType.READ, true);
            log.info("TaskBudgetFormService#getAssignOrgIds sourceId={}, hasPermOrgIdSet={}", sourceId,
                    hasPermOrgIdSet);
            // A null or empty permission set leaves the collected orgs unfiltered.
            if (CollectionUtils.isNotEmpty(hasPermOrgIdSet)) {
                orgIds.retainAll(hasPermOrgIdSet);
            }
        }
        return orgIds;
    }

    @Override
    public Set<Long> getAssignTemplateIds(Long sourceId, Long modelId){
        Set<Long> templateIds = new HashSet<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Returns every template linked to the task in t_eb_taskreftemplate, with no model-manager
        // or user permission check.
        sqlBuilder.append("select ftemplateid from t_eb_taskreftemplate");
        sqlBuilder.append("where fid = ?", sourceId);

        try (DataSet ds = DB.queryDataSet("queryTaskTemplate", DBRoute.of("epm"), sqlBuilder)) {
            if (ds != null) {
                for (Row row : ds) {
                    templateIds.add(row.getLong("ftemplateid"));
                }
            }
        }
        return templateIds;
    }

    @Override
    public Set<Long> getAssignProcessIds(Map<String, Long> idMap, Long entityId, Long templateId) {
        // idMap must carry sourceId, periodId, versionId and datatypeId; modelId is not read. A
        // missing key yields null in its filter.
        Long sourceId = idMap.get("sourceId");
        Long periodId = idMap.get("periodId");
        Long versionId = idMap.get("versionId");
        Long datatypeId = idMap.get("datatypeId");

        QFilter qFilter = new QFilter("org", "=", entityId);
        qFilter.and("template", "=", templateId);
        // Period, version and data type are matched on the task's task list, and the task itself
        // must equal sourceId.
        qFilter.and("task.tasklist.year", "=", periodId);
        qFilter.and("task.tasklist.version", "=", versionId);
        qFilter.and("task.tasklist.datatype", "=", datatypeId);
        qFilter.and("task.id", "=", sourceId);

        DynamicObjectCollection taskProcessColl = QueryServiceHelper.query("eb_taskprocess", "id", qFilter.toArray());
        Set<Long> processIds = new HashSet<>(taskProcessColl.size());
        taskProcessColl.forEach(e -> processIds.add(e.getLong("id")));
        return processIds;
    }
}
