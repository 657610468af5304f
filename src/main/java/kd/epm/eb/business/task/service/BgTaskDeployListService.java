/*
 * Reads budget task packages (eb_tasklist), their subtasks (eb_task), dispatch records
 * (eb_taskdispatchsave) and task process rows, and turns them into maps, name strings, sequence
 * numbers and validation messages. Most methods are one query plus light reshaping, and they share
 * no state. A few chain several steps. getSubTaskRelTemplates reads the task-template link table,
 * then adds template names and variable text through getTemplateVariable. checkVarInTemplate
 * gathers the task's variables, merges the templates' variables and compares them through
 * checkVarAndRetErrMessage. checkTaskMonitor loads subtasks, collects their predecessor tasks and
 * checks those tasks' report process statuses against the required predecessor state.
 */
package kd.epm.eb.business.task.service;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.task.entity.RelTemplateDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.MonitorOperationEnum;
import kd.epm.eb.common.enums.task.PreTaskMonitorLogic;
import kd.epm.eb.common.enums.task.PreTaskStatusEnum;
import kd.epm.eb.common.enums.task.ReportOperationEnum;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Has no instance fields. Each method builds its own filters and reads the database or the model
 * cache on every call, so results are never held between calls.
 */
public class BgTaskDeployListService {

    private static final Log log = LogFactory.getLog(BgTaskDeployListService.class);

    /**
     * Builds a new object on each call rather than returning a shared one, so callers must not
     * rely on instance identity.
     */
    public static BgTaskDeployListService getInstance(){
        return new BgTaskDeployListService();
    }

    /**
     * Field list used by both getTaskPackageData overloads. Any property read from the returned
     * package objects must appear in this list.
     */
    public static String TASK_PACKAGE_SELECT_FIELD
            ="id,name,number,datatype,year,version,orgview,creater,createdate,modifier,modifydate,group,catalog,bizmodel,"
            +"model,description,org,state,taskprocessshow,commitcheck";

    /**
     * 查询任务包数据
     */
    public DynamicObject[] getTaskPackageData(List<QFilter> qFilters){
       // A null or empty filter list returns an empty array at once, so the load is never issued
       // without a filter.
       if(qFilters==null||qFilters.size()<1){
           return new DynamicObject[0];
       }
       // Results are ordered by tpseq, the same package sequence that getTaskPackageOrderList
       // sorts by and getTaskPackageMaxSeq reads.
       return BusinessDataServiceHelper.load("eb_tasklist",TASK_PACKAGE_SELECT_FIELD,qFilters.toArray(new QFilter[0]),"tpseq");
    }


    /**
     * Filters on the model as well as the id, so a package id that belongs to another model
     * matches nothing.
     */
    public DynamicObject getTaskPackageData(Long model, Long taskPackageId) {
        QFBuilder qf = new QFBuilder("model", "=", model);
        qf.add("id", "=", taskPackageId);
        return BusinessDataServiceHelper.loadSingle("eb_tasklist", TASK_PACKAGE_SELECT_FIELD, qf.toArrays());

    }
    /**
     * 获取任务包的子任务数据
     *
     */

    public DynamicObject[] getSubTaskData(long model,long taskPackage){

        // Uses the default field list from getSubTaskSelectFiled, which includes the monitor and
        // predecessor fields that checkTaskMonitorComplete reads.
        return getSubTaskData(model,taskPackage,getSubTaskSelectFiled());

    }
    /**
     * 获取任务包的子任务数据
     *
     */
    public DynamicObject[] getSubTaskData(long model,long taskPackage,String selectFiled){
        // Filters on both model and package, and orders by taskseq so subtasks come back in their
        // display sequence.
        QFBuilder qf = new QFBuilder("model", "=", model);
        qf.add("tasklist", "=", taskPackage);
        return BusinessDataServiceHelper.load("eb_task", selectFiled, qf.toArrays(),"taskseq");
    }


    /**
     * With onlyEnable set, only subtasks whose isclosed equals the ENABLE value are counted. The
     * method returns an empty set, never null, when nothing matches.
     */
    public Set<Long> getSubTaskIds(long model,long taskPackage,boolean onlyEnable) {
        QFBuilder qf = new QFBuilder("model", "=", model);
        qf.add("tasklist", "=", taskPackage);
        if(onlyEnable) {
            qf.add("isclosed", "=", SubTaskStatusEnum.ENABLE.getValue());
        }
        // A plain row query that reads only the id column, lighter than a full entity load.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_task","id" ,qf.toArray());
        if(CollectionUtils.isNotEmpty(query)) {
            return query.stream().map(e->e.getLong("id")).collect(Collectors.toSet());
        }
        return new HashSet<>(0);
    }

    /**
     * 获取任务包的子任务数据
     *  一级缓存  key 是子任务id
     */
    public Map<Object, DynamicObject> getSubTaskDataMap(long model,long taskPackage){
        // The map is keyed by subtask primary key, as produced by loadFromCache.
        QFBuilder qf = new QFBuilder("model", "=", model);
        qf.add("tasklist", "=", taskPackage);
        Map<Object,DynamicObject> tasks = BusinessDataServiceHelper.loadFromCache("eb_task", qf.toArrays());
        // A null or empty cache result is replaced by an empty LinkedHashMap, so callers can
        // iterate without a null check.
        if(tasks==null||tasks.size()==0){
            return new LinkedHashMap<>(16);
        }else {
            return tasks;
        }

    }

    /**
     * 获取任务包的子任务数据
     *
     */
    public DynamicObject getSubTaskData(long subTaskId){
        QFBuilder qf = new QFBuilder("id", "=", subTaskId);
        return BusinessDataServiceHelper.loadSingle("eb_task", getSubTaskSelectFiled(), qf.toArrays());
    }

    /**
     * 获取任务包下最大的子任务序号
     */
    public Integer getSubMaxSeq(long model,long taskPackage) {
        // Sorts taskseq descending and takes the first row as the maximum. For example, sequences
        // 1, 2 and 5 return 5, and a package with no subtasks returns 0.
        QFBuilder qf = new QFBuilder("model", "=", model);
        qf.add("tasklist", "=", taskPackage);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_task", "taskseq", qf.toArrays(), "taskseq desc");
        if (query != null && query.size() > 0) {
            return query.get(0).getInt("taskseq");
        }
        return 0;
    }

    /**
     * 指定子任务是否存在
     */
    public boolean existCurSubTask(long subTaskId) {
        // Checks by primary key only; neither model nor package is checked.
        QFBuilder qf = new QFBuilder("id", "=", subTaskId);
        return QueryServiceHelper.exists("eb_task", qf.toArrays());
    }

    /**
     * Default subtask field list. relytasks, monitorop, pretaskstatus and pretasklogic must stay
     * here for the monitor checks, and entryentity.templateid must stay for callers that read
     * template entries.
     */
    private String getSubTaskSelectFiled() {
        return "id,name,number,tasklist,model,begintime,time,deadline,creater,createdate,modifier,modifydate,relytasks,isclosed,approvaltype,"
                +"description,tasktemplate,entryentity,entryentity.templateid,group,taskseq,monitorop,pretaskstatus,pretasklogic";
    }

    /**
     * 获取存在子任务的任务包id
     */
    public Set<Long> getExistSubTask(DynamicObject[] taskPackageData) {
        // Despite its name, this set collects package ids (the tasklist value of each subtask),
        // not subtask ids.
        Set<Long> existSubTaskId = new HashSet<>(10);
        // 任务包id集合
        List<Long> taskPackageIds = new ArrayList<>(10);
        if (taskPackageData != null && taskPackageData.length > 0) {
            for (DynamicObject taskPackage : taskPackageData) {
                taskPackageIds.add(taskPackage.getLong("id"));
            }
        }
        // The query is skipped when there are no package ids, so an empty IN list is never sent.
        if (taskPackageIds.size() > 0) {
            DynamicObjectCollection query = QueryServiceHelper.query("eb_task", "id,tasklist",
                    new QFilter("tasklist", "in", taskPackageIds).toArray());
            if (query != null && query.size() > 0) {
                for (DynamicObject subTask : query) {
                    // Several subtasks under one package collapse into a single package id in the
                    // set.
                    existSubTaskId.add(subTask.getLong("tasklist"));
                }
            }
        }
        return existSubTaskId;
    }

    public Boolean existSubTask(Long model, Long taskPackageId) {
        // True as soon as one subtask of the package exists in the given model.
        QFilter qFilter = new QFilter("model", "=", model);
        qFilter.and("tasklist", "=", taskPackageId);
        return QueryServiceHelper.exists("eb_task", qFilter.toArray());
    }

    public DynamicObject[] getTaskDisPatchSaveData(Long taskPackageId) {
        // Dispatch records are matched on their task field, which holds the package id here. The
        // taskid field holds the subtask.
        QFilter qFilter = new QFilter("task", "=", taskPackageId);
        return BusinessDataServiceHelper.load("eb_taskdispatchsave", "id,taskid,executors,supervisor,distorg", qFilter.toArray());
    }

    /**
     * Returns, per subtask, the comma-joined names of dispatch orgs, executors and supervisors,
     * built from all dispatch records of the package.
     */
    public Map<Long, Map<String, String>> getSubTaskDisPatchInfo(Long taskPackageId) {
        Map<Long, Map<String, String>> subTaskDisPatchInfo = new HashMap<>(16);
        DynamicObject[] taskDisPatchSaveData = getTaskDisPatchSaveData(taskPackageId);
        if (taskDisPatchSaveData == null || taskDisPatchSaveData.length == 0) {
            return subTaskDisPatchInfo;
        }
        // Records are grouped by the subtask they point to. Each subtask that appears in at least
        // one record gets an entry.
        Map<Long, List<DynamicObject>> subTaskGroup = Arrays.stream(taskDisPatchSaveData)
                .collect(Collectors.groupingBy(e -> e.getLong("taskid.id")));

        subTaskGroup.forEach((subTaskId, disPatchInfos) -> {
            // Each id set removes duplicates while the matching list keeps names in first-seen
            // order. For example, two records for subtask 7 with orgs A and A and executors X, Y
            // and Y give disPatchOrg "A" and executor "X,Y".
            Set<Long> orgIds = new HashSet<>(16);
            Set<Long> executorIds = new HashSet<>(16);
            Set<Long> supervisorIds = new HashSet<>(16);
            List<String> orgNames = new ArrayList<>(16);
            List<String> executorNames = new ArrayList<>(16);
            List<String> supervisorNames = new ArrayList<>(16);
            for (DynamicObject disPatchInfo : disPatchInfos) {
                // A record without a dispatch org still adds its executors and supervisors. Only
                // the org column skips it.
                if (disPatchInfo.get("distorg") != null) {
                    long orgId = disPatchInfo.getLong("distorg.id");
                    if (orgIds.add(orgId)) {
                        orgNames.add(disPatchInfo.getString("distorg.name"));
                    }
                }
                DynamicObjectCollection executors = disPatchInfo.getDynamicObjectCollection("executors");
                if (CollectionUtils.isNotEmpty(executors)) {
                    for (DynamicObject executor : executors) {
                        // Executors are a multi-select base data field, so the id is read from
                        // fbasedataid_id and the name from fbasedataid.name.
                        long executorId = executor.getLong("fbasedataid_id");
                        if (executorIds.add(executorId)) {
                            executorNames.add(executor.getString("fbasedataid.name"));
                        }
                    }
                }
                // Supervisors come from the record's entry rows, not from the supervisor field
                // selected in getTaskDisPatchSaveData.
                DynamicObjectCollection entryEntity = disPatchInfo.getDynamicObjectCollection("entryentity");
                if (CollectionUtils.isNotEmpty(entryEntity)) {
                    for (DynamicObject object : entryEntity) {
                        long supervisorId = object.getLong("supervisor.id");
                        if (supervisorIds.add(supervisorId)) {
                            supervisorNames.add(object.getString("supervisor.name"));
                        }
                    }
                }
            }
            // All three keys are always present. A key holds an empty string when the subtask's
            // records carry no value for it.
            Map<String, String> info = new HashMap<>(3);
            info.put("disPatchOrg", String.join(",", orgNames));
            info.put("executor", String.join(",", executorNames));
            info.put("supervisor", String.join(",", supervisorNames));
            subTaskDisPatchInfo.put(subTaskId, info);
        });

        return subTaskDisPatchInfo;
    }

    /**
     * Returns subtask id mapped to template id mapped to a DTO, in link-table order. The link
     * query supplies the template type, and eb_templateentity supplies the names, numbers and
     * variable text.
     */
    public Map<Long, Map<Long, RelTemplateDto>> getSubTaskRelTemplates(Set<Long> subTaskIds, Long modelId) {
        Map<Long, Map<Long, RelTemplateDto>> taskRelTemplateDtos = new LinkedHashMap<>(16);
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        Set<Long> templateIds = new HashSet<>(16);
        if (subTaskIds.isEmpty()) {
            return taskRelTemplateDtos;
        }
        // Subtask ids are joined straight into the IN list; an empty set returns early above. Rows
        // come back grouped by task and ordered by fseq, which fixes the insertion order of the
        // nested LinkedHashMaps.
        try (DataSet ds = DB.queryDataSet("getSubTaskRelTemplates", DBRoute.of("epm"),
                "select fid,fentryid,ftemplatetype,ftemplateid from t_eb_taskreftemplate where fid in ("
                        + StringUtils.join(subTaskIds.toArray(), ",")+") order by fid,fseq")) {
            while (ds.hasNext()) {
                Row next = ds.next();
                Long taskId = next.getLong("fid");
                Long templateId = next.getLong("ftemplateid");
                String templateType = next.getString("ftemplatetype");

                RelTemplateDto relTemplateDto = new RelTemplateDto();
                relTemplateDto.setTaskId(taskId);
                relTemplateDto.setId(templateId);
                relTemplateDto.setType(templateType);
                // Creates the per-task map on first sight. If one task links the same template
                // twice, the later row replaces the DTO but keeps the key's original position, as
                // LinkedHashMap.put does for existing keys.
                Map<Long, RelTemplateDto> relTemplateDtos = taskRelTemplateDtos.computeIfAbsent(taskId, (e) -> new LinkedHashMap<>(16));
                relTemplateDtos.put(templateId, relTemplateDto);
                // Template ids are gathered across all tasks, so names and variables are fetched
                // once for the whole batch.
                templateIds.add(templateId);
            }
        }
        // Returns before any template query when the link table has no rows for these subtasks.
        if (taskRelTemplateDtos.size() < 1) {
            return taskRelTemplateDtos;
        }
        Map<Long, String> templateNames = new HashMap<>(16);
        Map<Long, String> templateNumbers = new HashMap<>(16);
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("id", "in", templateIds));
        // Only name and number are taken from this load. The type already set on each DTO comes
        // from the link row.
        DynamicObject[] templates = BusinessDataServiceHelper.load("eb_templateentity", "id, name, number,templatetype", builder.toArrays());
        if (templates != null && templates.length > 0) {
            for (DynamicObject template : templates) {
                long templateId = template.getLong("id");
                templateNames.put(templateId, template.getString("name"));
                templateNumbers.put(templateId, template.getString("number"));
            }
        }

        // Variable info is keyed by template id, then by dimension number, and is turned into
        // display text by getTemplateVariable.
        Map<Long, Map<String, List<String>>> templateVarInfo = TemplateVarCommonUtil.getTemplateVarInfo(templateIds);

        taskRelTemplateDtos.forEach((taskId, taskTemplates) -> {
            if (taskTemplates != null && taskTemplates.size() > 0) {
                taskTemplates.forEach((templateId, relTemplateDto) -> {
                    // A linked template that eb_templateentity no longer returns leaves its name
                    // and number null on the DTO.
                    relTemplateDto.setName(templateNames.get(templateId));
                    relTemplateDto.setNumber(templateNumbers.get(templateId));
                    relTemplateDto.setTemplateVar(getTemplateVariable(orCreate,templateVarInfo.get(templateId)));
                });
            }
        });
        return taskRelTemplateDtos;
    }

    /**
     * Builds DTOs straight from eb_templateentity, limited to the given ids and model. Ids from
     * another model or not found are simply absent, and the map follows the order of the loaded
     * array. Unlike the batch overload, the type here comes from the template's own templatetype.
     */
    public Map<Long, RelTemplateDto> getSubTaskRelTemplates(IModelCacheHelper orCreate, Long modeId, List<Long> tempIds,Long taskId) {
        Map<Long,RelTemplateDto> relTemplateDtoMap=new LinkedHashMap<>(16);
        Map<Long, Map<String, List<String>>> templateVarInfo = TemplateVarCommonUtil.getTemplateVarInfo(new HashSet<>(tempIds));
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("id", "in", tempIds));
        builder.add(new QFilter("model","=",modeId));
        DynamicObject[] templates = BusinessDataServiceHelper.load("eb_templateentity", "id, name, number,templatetype", builder.toArrays());
        if (templates != null && templates.length > 0) {
            for (DynamicObject template : templates) {
                long templateId = template.getLong("id");
                // computeIfAbsent reuses an existing DTO if the same template id appears twice, so
                // each id keeps one entry.
                RelTemplateDto relTemplateDto = relTemplateDtoMap.computeIfAbsent(templateId, (e) -> new RelTemplateDto());

                relTemplateDto.setId(templateId);
                relTemplateDto.setTaskId(taskId);
                relTemplateDto.setType(template.getString("templatetype"));
                relTemplateDto.setName(template.getString("name"));
                relTemplateDto.setNumber(template.getString("number"));
                relTemplateDto.setTemplateVar(getTemplateVariable(orCreate,templateVarInfo.get(templateId)));
            }

        }

        return relTemplateDtoMap;

    }

    /**
     * Formats variables as "DimensionName:var1,var2;" for each dimension. Null or empty input
     * gives "", and dimensions whose list is empty are skipped.
     */
    public String getTemplateVariable(IModelCacheHelper orCreate,Map<String, List<String>> templateVars ) {
        StringBuilder variable=new StringBuilder();
        if(templateVars==null||templateVars.size()==0){
            return variable.toString();
        }
        for (Map.Entry<String, List<String>> entry : templateVars.entrySet()
        ) {
            String dimNumber = entry.getKey();
            List<String> varList = entry.getValue();
            if(CollectionUtils.isEmpty(varList)){
                continue;
            }
            // Copying into a HashSet drops repeated variable numbers, but the order within a
            // dimension becomes unspecified. For example, ["@a","@a","@b"] prints two variables in
            // either order.
            Set<String> varSet = new HashSet<>(varList);
            // The dimension number is resolved through the model cache so the text shows the
            // dimension's name rather than its number.
            Dimension dimension = orCreate.getDimension(dimNumber);
            variable.append(dimension.getName())
                    .append(":")
                    .append(String.join(",", varSet))
                .append(";");

        }
        return variable.toString();
    }

    /**
     * Merges the variables of all given templates into one dimension-to-variables map. It returns
     * an empty map when the utility yields null.
     */
    public Map<String,List<String>> getTemplateVars(List<Long> templateIds) {
        Map<String,List<String>> variables = new HashMap<>(16);
        Map<Long, Map<String, List<String>>> variablesInDataset = TemplateVarCommonUtil.getVarDimFromTemplateIds(templateIds);
        if (variablesInDataset==null){
            return  variables;
        }
        TemplateVarUtil.mergeVariables(variablesInDataset , variables );
        return  variables;

    }

    // 判断同一模型、年份、版本、数据类型下是否存在同名的任务包目录
    public boolean existSameTaskCatLogName(Long modelId, Long year, Long version, Long datatype, String catLogName, Long id) {
        // Matches a package with the same catalog value in the same model, year, version and data
        // type. The id != filter keeps a package being edited from matching itself.
        QFBuilder qb = new QFBuilder();
        qb.add("model", "=", modelId);
        qb.add("year", "=", year);
        qb.add("version", "=", version);
        qb.add("datatype", "=", datatype);
        qb.add("catalog", "=", catLogName);
        qb.add(new QFilter("id", "!=", id));
        return QueryServiceHelper.exists("eb_tasklist", qb.toArrays());
    }

    //获取子任务修改前的开始时间
    public Date getOldBeginTime(Long taskId){
        // Reads the stored begin time before an edit is saved. It returns null when no subtask has
        // that id.
        DynamicObject oldTask = QueryServiceHelper.queryOne("eb_task", "id,number,begintime", new QFilter[] {new QFilter("id", "=", taskId)});
        if(oldTask != null){
            return oldTask.getDate("begintime");
        }else{
            return null;
        }
    }

    /**
     * Name uniqueness is checked within one package of one model, excluding the record itself
     * through its id.
     */
    public boolean existSameSubTaskName(Long modelId, Long taskPackId, String name, Long id) {
        QFBuilder qb = new QFBuilder();
        qb.add("model", "=", modelId);
        qb.add("tasklist", "=", taskPackId);
        qb.add("name", "=", name);
        qb.add(new QFilter("id", "!=", id));
        return QueryServiceHelper.exists("eb_task", qb.toArrays());
    }

    /**
     * 校验过程模板的变量设置是否有缺省
     */
    public String checkVarInTemplate(BizModel model, DynamicObjectCollection varListEntries,List<Long> templateIds){
        //判断是否开启了变量管理，否则跳过校验
        if (!TemplateVarCommonUtil.checkIsVar("isNeedVar", "")) {
            // A null result means the check was skipped because variable management is off. An
            // empty string further down means the check ran and found nothing missing.
            return null;
        }
        // 获取任务配置的变量map
        Map<String, List<String>> taskVariable = new HashMap<>(16);
        // For Account-dimension variables, maps each variable number to its deserialized member
        // JSON. This map is passed to checkAccountVarByMember.
        Map<String, Map<String, Object>> accountVarMember=new HashMap<>(16);
        for(DynamicObject entry:varListEntries){
            // An entry counts only when dimension, variable number and a non-empty value are all
            // set. A variable listed without a value is therefore treated as not configured.
            if(entry.get("dimension")!=null&&entry.get("variablenumber")!=null&&entry.get("variable")!=null
            &&!StringUtils.isEmpty(entry.get("variable").toString())){
                String dimension = entry.getString("dimension.number");
                String varNum = entry.getDynamicObject("variablenumber").getString("number");
                if(SysDimensionEnum.Account.getNumber().equals(dimension)){
                    String memberJson = entry.getString("variablejson");
                    accountVarMember.put(varNum,SerializationUtils.fromJsonString(memberJson, Map.class));
                }
                // Builds a map from dimension number to configured variable numbers. A duplicate
                // entry adds the number again, which does not affect the contains checks
                // downstream.
                List<String> var = taskVariable.get(dimension);
                if (var == null) {
                    var = new ArrayList<>(16);
                }
                var.add(varNum);
                taskVariable.put(dimension, var);
            }

        }

        // 根据模板id从报表查询设置里查询所有设置的所有变量
        Map<String, List<String>> variables = new HashMap<>(16);
        // When the templates yield no variable data, the method returns "", so the check passes
        // rather than being skipped.
        Map<Long, Map<String, List<String>>> variablesInDataset = TemplateVarCommonUtil.getVarDimFromTemplateIds(templateIds);
        if (variablesInDataset==null){
            return  "";
        }
        // Combines the per-template maps into one dimension-to-variables map that the task's
        // variables must cover.
        TemplateVarUtil.mergeVariables(variablesInDataset , variables);
        // 比对上述变量之间的差集，只要在报表配置里的变量不在任务variableSetField中，就抛提示
        Map<String, Set<String>> needFillValueVariableMes = checkVarAndRetErrMessage(taskVariable, variables);

        //错误消息格式
        // dim1:m1,m2;dim2:m1,m2
        String checkVar = TemplateVarCommonUtil.getErrorMessage(needFillValueVariableMes,false);
        //科目变量若缺省且表间计算参数带有当前科目，需要显示在错误提示："xxx科目参与维度变量级公式，无法取值，请在变量设置补充维度变量"
        String checkAccount = TemplateVarCommonUtil.checkAccountVarByMember(accountVarMember, variablesInDataset, model.getId());

        // Returns "" only when both the missing-variable text and the account check text are
        // empty.
        if(StringUtils.isEmpty(checkVar)&&StringUtils.isEmpty(checkAccount)){
            return "";
        }
        String errInfo = null;
        if(StringUtils.isEmpty(checkVar)){
            errInfo = checkAccount;
        }else if(StringUtils.isEmpty(checkAccount)){
            errInfo = checkVar;
        }else {
            // When both messages exist, the last character of checkVar is dropped and a full-width
            // semicolon joins the two. For example, checkVar "X;" and checkAccount "Y" give "X；Y".
            errInfo = checkVar.substring(0,checkVar.length()-1)+"；"+checkAccount;
        }
        return errInfo;
    }


    // 模板变量配置必须要是 任务配置的变量子集
    public Map<String, Set<String>> checkVarAndRetErrMessage(Map<String, List<String>> taskListVariable, Map<String, List<String>> taskVariable) {
        //判断是否开启了变量管理，否则跳过校验
        if (!TemplateVarCommonUtil.checkIsVar("isNeedVar", "")) {
            // Returns null when variable management is off. The first parameter holds the task's
            // configured variables and the second holds the template variables that must be
            // covered.
            return null;
        }

        // The result maps each dimension to the template variables the task does not configure. An
        // empty map means everything is covered.
        Map<String, Set<String>> needFillValueVariable = new HashMap<>(16);
        // With no template variables there is nothing to cover, so the result is an empty map.
        if (taskVariable == null || taskVariable.size() == 0) {
            return needFillValueVariable;
        }

        for (Map.Entry<String, List<String>> variable : taskVariable.entrySet()) {
            String dimension = variable.getKey();
            // Collects the variables missing for this one dimension and is added to the result
            // only when non-empty.
            Set<String> tmp = new HashSet<>(variable.getValue().size());
            // 某个维度，任务配置的变量集合
            List<String> taskVarList = taskListVariable.get(dimension);
            // dimension维度下，报表配置好的每一个变量
            for (String varNumber : variable.getValue()) {
                // On the BudgetPeriod dimension, any variable starting with @NextY, @BaseY or
                // @LastY is satisfied by a single @BaseY task variable. For example, a template
                // using variables starting with @NextY and @LastY, on a task without @BaseY,
                // reports only "@BaseY" for that dimension.
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension) && (varNumber.startsWith("@NextY") || varNumber.startsWith("@BaseY") || varNumber.startsWith("@LastY"))) {
                    // 期间维度下，变量是跟年的集合
                    if(taskVarList!=null&&taskVarList.contains("@BaseY")){
                        continue;
                    }else {
                        tmp.add("@BaseY");
                        continue;
                    }
                } else if (taskVarList == null || !taskVarList.contains(varNumber)) {
                    // 任务配置的该维度下没有该变量
                    tmp.add(varNumber);
                }
            }
            // Dimensions with nothing missing are left out, so callers can test the map for
            // emptiness.
            if (!tmp.isEmpty()) {
                needFillValueVariable.put(dimension, tmp);
            }
        }
        return needFillValueVariable;
    }

    /**
     * 获取需要填值的变量错误信息
     */
    public String getNeedFillValueVariableMes(Map<String, Set<String>> needFillValueVariableMes, IModelCacheHelper modelCache){
        // Null or empty input gives an empty message.
        if (needFillValueVariableMes == null || needFillValueVariableMes.size() == 0){
            return "";
        }
        StringBuilder mes = new StringBuilder();
        for (Map.Entry<String, Set<String>> entry : needFillValueVariableMes.entrySet()){
            String dimNumber = entry.getKey();
            Set<String> varNumbers = entry.getValue();

            // Each dimension is shown by its model-cache name, followed by its comma-joined
            // variables and "; " with two trailing spaces. The order of dimensions and variables
            // follows the hash-based map and set.
            String dimName = modelCache.getDimension(dimNumber).getName();
            mes.append(dimName).append(":").append(StringUtils.join(varNumbers.toArray(), ",")).append(";  ");
        }
        return mes.toString();
    }

    //查询当前任务包的变量设置
    public List<Map<String, Object>> getCurVariableInfo(Long curTaskPackageId){
        // Returns the package's variable rows in fseq order. Each row is a map with the keys
        // dimension, variable, variableValue and variableJson, holding the raw column values.
        List<Map<String, Object>> datas = new ArrayList<>(16);
        // The package id is bound as a parameter rather than joined into the SQL text.
        String sqlPart = "select fdimension,fvariablenumber,fvariable,fvariablejsontext from t_eb_taskvariableset where fid = ? order by fseq;";
        try(DataSet rows = DB.queryDataSet("getCurVariableInfo", DBRoute.of("epm"), sqlPart, new Object[]{curTaskPackageId})){
            while(rows.hasNext()){
                Map<String, Object> data = new HashMap<>(16);
                Row memberRow = rows.next();
                data.put("dimension", memberRow.get("fdimension"));
                data.put("variable", memberRow.get("fvariablenumber"));
                data.put("variableValue", memberRow.getString("fvariable"));
                data.put("variableJson", memberRow.getString("fvariablejsontext"));
                datas.add(data);
            }
        }
        return datas;
    }

    /**
     * Returns eb_periodvariable ids keyed as "dimensionNumber_variableNumber", for example
     * "<dim>_@BaseY".
     */
    public Map<String, Long> getVariablesId(Set<String> varNumbers, Long modelId){
        Map<String, Long> variableIdMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("model", "=", modelId);
        Set<String> varNumbers1 = varNumbers.stream().map(varNumber -> {
            // Year-relative numbers are folded into @BaseY, the same rule checkVarAndRetErrMessage
            // applies. Several such inputs therefore turn into a single query value.
            if (varNumber.startsWith("@NextY") || varNumber.startsWith("@BaseY") || varNumber.startsWith("@LastY")) {
                varNumber = "@BaseY";
            }
            return varNumber;
        }).collect(Collectors.toSet());
        qFilter.and("number", "in", varNumbers1);
        try(DataSet ds = QueryServiceHelper.queryDataSet("getVariablesId", "eb_periodvariable", "id,number,dimension.number", qFilter.toArray(), "dimension")){
            if(ds != null){
                while(ds.hasNext()){
                    Row row = ds.next();
                    variableIdMap.put(row.getString("dimension.number") + "_" +row.getString("number"), row.getLong("id"));
                }
            }
        }
        return variableIdMap;
    }

    public Long getUserInItDefaultPeriod(Long modelId, Long bizModelId) {
        //获得空的模型、业务模型时，直接跳过查询
        if(IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(bizModelId)) return null;

        // Orders by modify date descending, so the first row is the most recently modified
        // package. Its year is returned.
        String sqlPart = "select fyearid from t_eb_tasklist where fmodelid = ? and fbizmodelid = ? order by fmodifydate desc;";

        try(DataSet rows = DB.queryDataSet("getUserInItDefaultPeriod", DBRoute.of("epm"), sqlPart,new Object[]{modelId, bizModelId})) {
            // Returns null when the model and business model have no package.
            if (!rows.hasNext()) {
                return null;
            }
            Row next = rows.next();
            // Reads column 0, the only selected column, fyearid.
            return next.getLong(0);
        }
    }

    public DynamicObjectCollection getHasDataTaskPagePeriods(Long modelId, Long bizModelId) {
        //获得空的模型、业务模型时，直接跳过查询
        if(IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(bizModelId)){
            // Returns null rather than an empty collection for an empty model or business model
            // id.
            return null;
        }
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("bizmodel","=", bizModelId);
        // One row per package, so a year can repeat. The modify-date order matches the one
        // getUserInItDefaultPeriod uses to pick its year.
        return QueryServiceHelper.query("eb_tasklist", "year.id,year.name", qFilter.toArray(),"modifydate desc");
    }


    /**
     * 获取任务的所有过程模板id
     */

    public Set<Long> getTaskProcessTemplateIds(Long taskId){
        // A null or zero task id returns an empty set without querying.
        Set<Long> templateIds = new HashSet<>(16);
        if(taskId == null || taskId==0){
            return templateIds;
        }
        // GROUP BY returns each template once, however many process rows use it.
        String sql = "select ftemplateid from t_eb_taskprocess where ftaskid = ? group by ftemplateid";
        try(DataSet rst = DB.queryDataSet("queryTaskProcess", DBRoute.of("epm"), sql, new Object[]{taskId});) {
            while (rst.hasNext()){
                Row row = rst.next();
                // Rows with template id 0 are left out of the set.
                if(row.getLong("ftemplateid")!=0){
                    templateIds.add(row.getLong("ftemplateid"));
                }
            }
        }
        return templateIds;
    }


    // 判断是否存在循环依赖
    public boolean checkCircle(Object headNode, Map<Object, Set<Object>> relMap, Set<Object> relNodes) {
        // Depth-first walk from relNodes through relMap that reports whether headNode can be
        // reached. For example, head A with relMap {B:{C}, C:{A}} and relNodes {B} reaches A
        // through C and returns true.
        if (relNodes == null || relNodes.size() <= 0) {
            return false;
        }
        // A direct hit ends the walk with true before any deeper recursion.
        if (relNodes.contains(headNode)) {
            return true;
        }
        for (Object relNode : relNodes) {
            // relMap.get returns null for a node with no dependencies, and the empty check above
            // turns that into false.
            if (checkCircle(headNode, relMap, relMap.get(relNode))) {
                return true;
            }
        }
        return false;
    }


    /**
     * 获取默认的组织视图ID的方法
     * @param modelId 模型id
     * @param bizModelId 业务模型id
     * @param taskListId 任务包id
     * @return 组织视图id
     */
    public Long getDefaultViewId(Long modelId, Long bizModelId, Long taskListId) {
        //1.如果组织视图有值，则使用组织视图
        Long taskListOrgViewId = getTaskListOrgViewId(taskListId);
        // Order of choice: the package's own org view, then the newest dispatched record ("1"),
        // then the newest staged record ("0"), then the business model's view. Each step runs only
        // when the one before finds nothing.
        if(IDUtils.isNotEmptyLong(taskListOrgViewId)){
            return taskListOrgViewId;
        }
        //查询当前业务模型关联的组织视图
        Long bizModelRelOrgViewId = BusinessModelServiceHelper.getInstance().getViewId(bizModelId, SysDimensionEnum.Entity.getNumber(), modelId);
        //2.任务单组织不是空的，则使用
        DynamicObjectCollection taskDisPatchData = getSubTaskDisPatchData(taskListId, bizModelRelOrgViewId, "1");
        // At most one row comes back because getSubTaskDisPatchData limits its query to 1, ordered
        // by latest modify date.
        if(CollectionUtils.isNotEmpty(taskDisPatchData)){
            return taskDisPatchData.get(0).getLong("orgview");
        }
        //3.任务单暂存组织不是空的，则使用
        DynamicObjectCollection taskDisPatchStashData = getSubTaskDisPatchData(taskListId, bizModelRelOrgViewId, "0");
        if(CollectionUtils.isNotEmpty(taskDisPatchStashData)){
            return taskDisPatchStashData.get(0).getLong("orgview");
        }
        //4.跟随业务模型上的组织视图
        return bizModelRelOrgViewId;
    }

    /**
     * Finds the most recent dispatch record of the package with the given status and a non-zero
     * org, whose org view equals the business model's view or has it as parent.
     */
    public DynamicObjectCollection getSubTaskDisPatchData(Long taskListId, Long bizModelRelOrgViewId, String taskStatus) {
        QFilter qFilter = new QFilter("task", "=", taskListId);
        qFilter.and("taskstatus", "=", taskStatus);
        qFilter.and("distorg", "!=", 0L );
        qFilter.and(new QFilter("orgview", "=", bizModelRelOrgViewId).or("orgview.parent", "=", bizModelRelOrgViewId));
        // The query is ordered by modify date descending, then by org view, and capped at one row.
        return QueryServiceHelper.query("eb_taskdispatchsave", "orgview", qFilter.toArray(), "modifydate desc,orgview", 1);
    }

    public Long getTaskListOrgViewId(Long taskListId) {
        // Reads the package's org view id.
        DynamicObject query = QueryServiceHelper.queryOne("eb_tasklist", "orgview", new QFilter("id", "=", taskListId).toArray());
        if(query != null){
            return query.getLong("orgview");
        }
        // Returns 0L when no package with that id exists.
        return 0L;
    }

    public boolean isOpenTaskPermControl(Long modelId) {
        // An empty model id returns true. Otherwise the model's BG032 parameter decides.
        if(IDUtils.isEmptyLong(modelId)){
            return true;
        }else{
            //字段存在切获取字段为false，则不开启
            return ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG032);
        }
    }

    public boolean isAssigned (Long subTaskId){
        // A subtask counts as assigned as soon as any eb_taskprocess row refers to it.
        return QueryServiceHelper.exists("eb_taskprocess", new QFilter("task","=",subTaskId).toArray());
    }

    /**
     * Returns the names of the package's subtasks whose monitor settings checkTaskMonitorComplete
     * flags. Subtasks with the same name count once.
     */
    public Set<String> checkSubTaskMonitorComplete (Long modelId,Long taskPackageId){
        Set<String> subTaskName = new HashSet<>(16);
        DynamicObject[] subTaskData = getSubTaskData(modelId, taskPackageId);
        if(subTaskData!=null&&subTaskData.length>0){
            for(DynamicObject subTaskDatum : subTaskData){
                 if(checkTaskMonitorComplete(subTaskDatum)){
                     subTaskName.add(subTaskDatum.getString("name"));
                 }
            }
        }
        return subTaskName;
    }

    public boolean checkTaskMonitorComplete(DynamicObject subTaskData){
        if(subTaskData==null){
            return false;
        }
        MonitorOperationEnum monitorOp = MonitorOperationEnum.getEnumByValue(subTaskData.getString("monitorop"));
        PreTaskStatusEnum preTaskStatus = PreTaskStatusEnum.getEnumByValue(subTaskData.getString("pretaskstatus"));
        DynamicObjectCollection relyTasks = subTaskData.getDynamicObjectCollection("relytasks");
        // Returns true only when the three monitor settings (monitor operation, required
        // predecessor status, predecessor tasks) are partly filled. For example, operation and
        // status set with no predecessors gives true. All three set or none set gives false.
        if(monitorOp==null&&preTaskStatus==null&&CollectionUtils.isEmpty(relyTasks)){
            return false;
        }else if(preTaskStatus==null||monitorOp==null||CollectionUtils.isEmpty(relyTasks)){
            return true;
        }else {
            return false;
        }
    }

    /**
     * 根据id获取其他实体的名称
     * @param id 实体id
     * @param entityName 实体名称
     * @return 实体name
     */
    public String getNameByIdAndEntityName (Long id, String entityName){
        // Returns an empty string when no row of the named entity has that id.
        String name = "";
        DynamicObject query = QueryServiceHelper.queryOne(entityName, "name", new QFilter("id", "=", id).toArray());
        if (query != null){
            return query.getString("name");
        }
        return name;
    }

    public Map<Long, String> getSubTaskName (Set<Long> taskIds){
        // An empty or null id set returns an empty map without querying.
        if(CollectionUtils.isNotEmpty(taskIds)){
            DynamicObjectCollection query = QueryServiceHelper.query("eb_task", "id,name", new QFilter("id","in",taskIds).toArray());
            if(CollectionUtils.isNotEmpty(query)){
                // Keys are primary-key ids, so no two rows share a key.
                return query.stream().collect(Collectors.toMap(e->e.getLong("id"),e->e.getString("name")));
            }
        }
        return new HashMap<>(0);
    }

    /**
     * 查询任务下发组织和状态
     * @param subTaskIds 子任务id集合
     * @return key 为 子任务id_下发组织id，value 为状态
     */
    public Map<String,String> getSubTaskDispatchOrgStatus(Set<Long> subTaskIds){
        // Keys join subtask id and org id, for example "101_205". If two records share a key, the
        // later one's status overwrites the earlier.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_taskdispatchsave", "taskid,distorg,taskstatus", new QFilter("taskid", "in", subTaskIds).toArray());
        if(CollectionUtils.isEmpty(query)){
            return new HashMap<>(0);
        }else{
            Map<String, String> subTaskDispatchOrgStatus = new HashMap<>(query.size());
            for(DynamicObject object:query){
                long distOrg = object.getLong("distorg");
                long subTaskId = object.getLong("taskid");
                String status = object.getString("taskstatus");
                subTaskDispatchOrgStatus.put(subTaskId+"_"+distOrg,status);
            }
            return subTaskDispatchOrgStatus;
        }
    }



    /**
     * 报表编辑或者直接报表提交时，根据前置任务依赖关系，监控前置任务的进度
     *
     * @param modelId 模型id
     * @param subTaskIds 子任务id集合
     * @param reportOperation 报表操作
     * @param submitOrgId 提交组织
     * @param entityViewId 组织树id
     * @return 不能操作时返回提示信息，可以操作时返回null
     */
    public String checkTaskMonitor(Long modelId, Set<Long> subTaskIds, ReportOperationEnum reportOperation, Long submitOrgId, Long entityViewId){
        // A null result means the report operation may go ahead. Empty subtask ids allow it at
        // once.
        if(CollectionUtils.isEmpty(subTaskIds)){
            return null;
        }
        // Loads only the fields the check needs: name, predecessor tasks and the three monitor
        // settings.
        DynamicObject[] query = BusinessDataServiceHelper.load("eb_task",
                "name,relytasks,monitorop,pretaskstatus,pretasklogic", new QFilter("id", "in", subTaskIds).toArray());
        if(query==null||query.length==0){
            return null;
        }
        // The predecessors of all subtasks are gathered into one set so their process statuses are
        // fetched in a single call.
        Set<Long> preTaskIds = new HashSet<>(16);
        // 获取所有的前置任务id
        for(DynamicObject object : query){
            DynamicObjectCollection relyTasks = object.getDynamicObjectCollection("relytasks");
            if(CollectionUtils.isNotEmpty(relyTasks)){
                for(DynamicObject relyTask : relyTasks){
                    preTaskIds.add(relyTask.getLong("fbasedataid_id"));
                }
            }
        }

        //没有前置任务，直接进入报表操作
        if(preTaskIds.isEmpty()){
            return null;
        }

        //获取前置任务对应的填报过程集合
        QFilter taskProcessQFilter = new QFilter("task", "in", preTaskIds);
        // The statuses are keyed by process id as a string, which is why the lookup below uses
        // String.valueOf.
        Map<String, String> reportProcessStatus = ReportProcessUtil.getReportProcessStatus(modelId, taskProcessQFilter, false);

        // When no predecessor has any process, nothing can block the operation.
        if(reportProcessStatus.isEmpty()){
            return null;
        }

        for (DynamicObject subTask : query) {
            DynamicObjectCollection preTasks = subTask.getDynamicObjectCollection("relytasks");
            MonitorOperationEnum monitorOp = MonitorOperationEnum.getEnumByValue(subTask.getString("monitorop"));
            PreTaskStatusEnum preTaskStatus = PreTaskStatusEnum.getEnumByValue(subTask.getString("pretaskstatus"));
            // A subtask whose monitor settings are incomplete is ignored rather than blocking the
            // operation.
            if(CollectionUtils.isEmpty(preTasks)||monitorOp==null||preTaskStatus==null){
                continue;
            }
            PreTaskMonitorLogic preTaskMonitorLogic = PreTaskMonitorLogic.getEnumByValue(subTask.getString("pretasklogic"));

            //当前任务配置的监控操作是编辑且提交，或者监控提交且当前报表操作是提交
            boolean case1 = (monitorOp == MonitorOperationEnum.EDIT_AND_SUBMIT);
            // EDIT_AND_SUBMIT blocks both edit and submit. SUBMIT blocks only when the current
            // operation is submit, so editing stays allowed.
            boolean case2 = (monitorOp == MonitorOperationEnum.SUBMIT && reportOperation == ReportOperationEnum.SUBMIT);

            if (!(case1 || case2)) {
                continue;
            }

            //获取当前子任务所配置的前置任务id
            Set<Long> curTaskRelPreTaskIds = preTasks.stream().map(e->e.getLong("fbasedataid_id")).collect(Collectors.toSet());

            //根据前置完成逻辑，获取前置任务对应的填报过程
            Map<Long, Set<Long>> subTaskRelTaskProcess = ReportProcessUtil.getSubTaskRelTaskProcess(curTaskRelPreTaskIds, preTaskMonitorLogic, submitOrgId);

            //遍历前置任务
            for (DynamicObject preTask : preTasks) {
                // Process ids for each predecessor come from getSubTaskRelTaskProcess, which takes
                // the predecessor logic and the submitting org. A predecessor with no matching
                // process does not block.
                Set<Long> preTaskProcessIds = subTaskRelTaskProcess.get(preTask.getLong("fbasedataid_id"));
                if (CollectionUtils.isEmpty(preTaskProcessIds)) {
                    continue;
                }
                //获取当前过程的状态集合
                Set<String> preTaskRelProcessStatus = new HashSet<>(16);
                // Processes missing from the status map are skipped. If none of a predecessor's
                // processes has a status, that predecessor does not block.
                for (Long processId : preTaskProcessIds) {
                    String processStatus = reportProcessStatus.get(String.valueOf(processId));
                    if(processStatus!=null){
                        preTaskRelProcessStatus.add(processStatus);
                    }
                }
                if (CollectionUtils.isEmpty(preTaskRelProcessStatus)) {
                    continue;
                }

                // SUBMITTED passes only when every status is underway, completed or read-only. For
                // example, {UNDERWAY, COMPLETED} passes, but any other status returns a message at
                // once. Only the first failing predecessor is reported.
                if (PreTaskStatusEnum.SUBMITTED == preTaskStatus) {
                    Set<String> matchStatus = Sets.newHashSet(BgTaskStateEnum.UNDERWAY.getNumber(), BgTaskStateEnum.COMPLETED.getNumber(),BgTaskStateEnum.READONLY.getNumber());
                    if (matchStatus.containsAll(preTaskRelProcessStatus)) {
                        continue;
                    }
                    //按组织判断时，提示中带上组织名称
                    if(preTaskMonitorLogic==PreTaskMonitorLogic.BY_ORG){
                        // With BY_ORG logic the message also names the submitting org, taken from
                        // the Entity dimension under entityViewId. The name is empty when the
                        // cache has no such member.
                        Member member = ModelCacheContext.getOrCreate(modelId).getMember("Entity", entityViewId, submitOrgId);
                        return ResManager.loadResFormat("前置任务%1下的%2组织存在报表未提交，不能%3当前报表。","BgTaskDeployListService_2", "epm-eb-business",preTask.getString("fbasedataid.name"),member!=null?member.getName():"",reportOperation.getName().loadKDString());
                    }
                    return ResManager.loadResFormat("前置任务%1存在报表未提交，不能%2当前报表。", "BgTaskDeployListService_0", "epm-eb-business",preTask.getString("fbasedataid.name"),reportOperation.getName().loadKDString());

                } else if (PreTaskStatusEnum.COMPLETED == preTaskStatus) {
                    // COMPLETED is stricter than SUBMITTED: an underway process now fails, and
                    // only completed or read-only passes.
                    Set<String> matchStatus = Sets.newHashSet(BgTaskStateEnum.COMPLETED.getNumber(),BgTaskStateEnum.READONLY.getNumber());
                    if (matchStatus.containsAll(preTaskRelProcessStatus)) {
                        continue;
                    }
                    if(preTaskMonitorLogic==PreTaskMonitorLogic.BY_ORG){
                        Member member = ModelCacheContext.getOrCreate(modelId).getMember("Entity", entityViewId, submitOrgId);
                        return ResManager.loadResFormat( "前置任务%1下的%2组织存在报表未审核，不能%3当前报表。","BgTaskDeployListService_3", "epm-eb-business",preTask.getString("fbasedataid.name"),member!=null?member.getName():"",reportOperation.getName().loadKDString());
                    }
                    return ResManager.loadResFormat("前置任务%1存在报表未审核，不能%2当前报表。","BgTaskDeployListService_1", "epm-eb-business", preTask.getString("fbasedataid.name"), reportOperation.getName().loadKDString());
                }
            }
        }
        // Reached when no predecessor blocks the operation.
        return null;
    }

    // 任务包下是否不存在启用状态的子任务
    public boolean isTaskPackageNotExistEnableTask(Long taskPackageId) {
        // Also returns true when the package has no subtasks at all, because the check only looks
        // for an enabled one.
        QFilter qFilter = new QFilter("tasklist", "=", taskPackageId)
                .and("isclosed", "=", SubTaskStatusEnum.ENABLE.getValue());
        return !QueryServiceHelper.exists("eb_task", qFilter.toArray());
    }

    /**
     * 判断当前子任务是否的启用的
     * @param taskId 子任务id
     * @return true 当前的任务是停用状态
     */
    public  boolean isTaskNotEnable(Long taskId){
        // Returns false for an id that matches no subtask, since the query then finds no row.
        QFilter qFilter = new QFilter("id", "=", taskId)
                .and("isclosed", "!=", SubTaskStatusEnum.ENABLE.getValue());
        return QueryServiceHelper.exists("eb_task", qFilter.toArray());
    }


    /**
     * 查询子任务的启用状态
     * @param taskIds 子任务id集合
     * @return 子任务id与启用状态的映射
     */
    public Map<Long, SubTaskStatusEnum> getSubTasksStatus(Collection<Long> taskIds){
        // Maps each found subtask id to the enum for its isclosed value. Ids not found are absent
        // from the map.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_task", "id,isclosed", new QFilter("id", "in", taskIds).toArray());
        if(CollectionUtils.isEmpty(query)){
            return new HashMap<>(0);
        }
        return query.stream().collect(Collectors.toMap(e->e.getLong("id"),e-> SubTaskStatusEnum.getEnumByValue(e.getString("isclosed"))));
    }

    /**
     * 获取排序的任务包的ids
     * @param packageIds 任务包ids
     * @return 排序ids
     */

    public List<Long> getTaskPackageOrderList(Collection<Long> packageIds){
        // Returns the ids sorted by package sequence. Ids with no matching package are dropped.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_tasklist", "id", new QFilter("id", "in", packageIds).toArray(), "tpseq");
        if(CollectionUtils.isNotEmpty(query)){
            return query.stream().map(e->e.getLong("id")).collect(Collectors.toList());
        }
        return new ArrayList<>(0);
    }


    /**
     * 获取任务包的最大的序号
     * @param modelId 模型id
     * @return 最大序号
     */
    public Integer getTaskPackageMaxSeq(Long modelId){
        // Same pattern as getSubMaxSeq, applied to packages across the whole model. It returns 0
        // when the model has none.
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_tasklist", "tpseq", qf.toArrays(), "tpseq desc");
        if (query != null && query.size() > 0) {
            return query.get(0).getInt("tpseq");
        }
        return 0;
    }

    /**
     * 查询模型下存在非停用状态子任务的任务包
     * @param modelId 模型id
     * @return 任务包id集合
     */
    public  Set<Long> getExistNoUnableTaskPackageIds(Long modelId){
        // A package is included when at least one of its subtasks has an isclosed value other than
        // UNABLE. Several such subtasks still add the package once.
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("isclosed", "!=", SubTaskStatusEnum.UNABLE.getValue());
        DynamicObjectCollection query = QueryServiceHelper.query("eb_task", "tasklist",qf.toArrays());
        if(CollectionUtils.isEmpty(query)){
            return new HashSet<>(0);
        }
        return query.stream().map(e->e.getLong("tasklist")).collect(Collectors.toSet());

    }

    /**
     * 获取子任务的所有执行组织的名称
     * @param modelId 模型id
     * @param subTaskIds 子任务集合
     * @return 子任务的所有执行组织map
     */
    public Map<Long,Set<String>> getSubTaskExecuteOrgNames(Long modelId,Collection<Long> subTaskIds){
        // Each process row is resolved to an org name through the model cache, using the row's org
        // view and org.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_taskprocess", "task,org,orgview",
                new QFilter("task", "in", subTaskIds).toArray());
        if(CollectionUtils.isNotEmpty(query)){
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            Map<Long,Set<String>> subTaskExecuteOrgNames=new HashMap<>(query.size());
            for (DynamicObject object : query) {
                Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), object.getLong("orgview"), object.getLong("org"));
                // Rows whose org is not found in the cache are dropped. A subtask with no
                // resolvable org is left out of the map, and repeated names per subtask collapse
                // in the set.
                if(member!=null){
                    Set<String> orgNames = subTaskExecuteOrgNames.computeIfAbsent(object.getLong("task"), (e) -> new HashSet<>(10));
                    orgNames.add(member.getName());
                }

            }
            return subTaskExecuteOrgNames;
        }
        return new HashMap<>(0);
    }
}
