/*
 * Works out, for a batch of templates, which dimension members each template covers, and returns
 * the result as TemplateTaskDto objects. The listing methods read template-to-task-list,
 * template-to-scheme and scheme-to-assignment links from the epm database in pages of 300 ids. The
 * two scope methods build on those maps. getApplyTemplateScope walks the templates in turn on the
 * caller's thread. getTemplateOrTaskScope hands each template to a shared thread pool and waits on
 * a latch, so the caches its workers share are concurrent maps. Both read the model id from the
 * first template only, so every template in one call is expected to belong to one model.
 */
package kd.epm.eb.business.template;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.template.entity.TemplateTaskDto;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.relation.pojo.TemplateTaskMemberDto;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TemplateTaskService {

    private static final Log log = LogFactory.getLog(TemplateTaskService.class);

    /**
     * Holder class: the JVM initializes it, and so creates the single instance, on the first call
     * to getInstance. Class initialization runs once, even when several threads call getInstance
     * at the same time.
     */
    private static class InnerClass {
        private static TemplateTaskService instance = new TemplateTaskService();
    }

    public static TemplateTaskService getInstance() {
        return TemplateTaskService.InnerClass.instance;
    }

    /**
     * A private constructor leaves getInstance as the only way to obtain the service.
     */
    private TemplateTaskService() {

    }

    /**
     * K：模板ID，V：任务列表ID
     *
     * @param templateIds 模板ID集合
     * @return 模板与任务列表的对应关系
     */
    public Map<Long, Set<Long>> listTaskIds(Set<Long> templateIds) {
        // A null or empty input still yields a new mutable concurrent map, not a shared immutable
        // one, because callers call computeIfAbsent on the returned map.
        if (CollectionUtils.isEmpty(templateIds)) {
            return Maps.newConcurrentMap();
        }
        Map<Long, Set<Long>> taskIdMap =Maps.newConcurrentMap() ;
        long pageSize = 300;
        // Paging by 300: for 650 ids, pages 1, 2 and 3 start at offsets 0, 300 and 600, all below
        // 650, so three queries run with 300, 300 and 50 ids. Page 4 would start at 900 and stops
        // the loop.
        for (int page = 1; ((page - 1) * pageSize) < templateIds.size(); page++) {
            pageQueryToTaskMap(templateIds, taskIdMap, pageSize, page);
        }
        return taskIdMap;
    }

    private void pageQueryToTaskMap(Set<Long> templateIds, Map<Long, Set<Long>> taskIdMap, long pageSize, int page) {
        // skip and limit page over the set's iteration order, so the set must iterate in the same
        // order on every pass and must not change between pages.
        Set<Long> subSet = templateIds.stream().skip((page - 1) * pageSize).limit(pageSize).collect(Collectors.toSet());
        // Joins each task-template link to its task row to reach the task list. A template
        // referenced by several tasks of one list collapses to one list id in its set.
        String sql ="select t.ftasklistid,templ.ftemplateid from t_eb_taskreftemplate templ, t_eb_task t where templ.fid = t.fid and templ.ftemplateid in (" + StringUtils.join(subSet,",") + ")";
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long tasklistid = row.getLong("ftasklistid");
                Long templateid = row.getLong("ftemplateid");
                // Templates with no matching row get no key at all, not an empty set.
                taskIdMap.computeIfAbsent(templateid, v -> Sets.newHashSet()).add(tasklistid);
            }
        }
    }

    /**
     * K：模板ID，V：schemeId
     * @param templateIds 模板ID集合
     * @return 模板与scheme的对应关系
     */
    public Map<Long, Set<Long>> listRptSchemaIds(Set<Long> templateIds) {
        if (CollectionUtils.isEmpty(templateIds)) {
            return Maps.newConcurrentMap();
        }
        Map<Long, Set<Long>> schemaIdMap = Maps.newConcurrentMap();
        long pageSize = 300;
        for (int page = 1; ((page - 1) * pageSize) < templateIds.size(); page++) {
            pageQueryToMap(templateIds, schemaIdMap, pageSize, page);
        }
        return schemaIdMap;
    }


    private void pageQueryToMap(Set<Long> templateIds, Map<Long, Set<Long>> schemaIdMap, long pageSize, int page) {
        Set<Long> subSet = templateIds.stream().skip((page - 1) * pageSize).limit(pageSize).collect(Collectors.toSet());
        // Each t_eb_templateorg row links a template to a scheme. Repeated pairs collapse in the
        // per-template set.
        String sql = "select fschemeid,ftemplateid from t_eb_templateorg where ftemplateid in(" + StringUtils.join(subSet,",") + ")";
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long schemeid = row.getLong("fschemeid");
                Long templateid = row.getLong("ftemplateid");
                schemaIdMap.computeIfAbsent(templateid, v -> Sets.newHashSet()).add(schemeid);
            }
        }
    }

    /**
     * 获取所有申报模板的使用范围
     *
     * @param templates 申报模板列表
     * @return 模板范围列表
     */
    public List<TemplateTaskDto> getApplyTemplateScope(Collection<DynamicObject> templates) {
        if (CollectionUtils.isEmpty(templates)) {
            return Collections.emptyList();
        }
        // The model cache is taken from the first template and reused for the view and member
        // lookups of every template.
        DynamicObject firstTemplate = templates.iterator().next();
        long modelId = firstTemplate.getLong("model.id");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        //所有申报模板ID
        Set<Long> tIds = templates.stream()
                .map(t -> t.getLong("id")).collect(Collectors.toSet());
        //K：模板ID，V：schemaId，一个模板可能关联多个schema模板
        Map<Long, Set<Long>> schemaIdMap = listRptSchemaIds(tIds);
        //所有schemeId
        Set<Long> schemeIds = new HashSet<>(16);
        for (Set<Long> schemeIdSet : schemaIdMap.values()) {
            schemeIds.addAll(schemeIdSet);
        }
        //K:schemaId V:schemeassignId
        Map<Long, Set<Long>> schemaAssignIdMap = listSchemaAssignIds(schemeIds);
        // Caches assignment variable values for this call only, so an assignment shared by several
        // templates is read once.
        Map<Long, Map<String, Map<String, String>>> schemaAssignVarMap = Maps.newHashMap();
        List<TemplateTaskDto> dtos = Lists.newArrayList();
        //遍历每个模板
        for (DynamicObject template : templates) {
            long templateId = template.getLong("id");
            String number = template.getString("number");
            String name = template.getString("name");
            long datasetId = template.getLong("dataset.id");
            //取得此模板对应的schemaId
            Set<Long> schemaIds = schemaIdMap.computeIfAbsent(templateId, v -> Sets.newHashSet());
            //此模板数据集下各维度对应的视图
            Map<String, Long> viewMap = modelCache.getViewsByDataSet(datasetId);
            // Any exception while parsing or resolving one template is logged with its number, and
            // that template is left out of the result. The remaining templates are still
            // processed.
            try {
                Map<String, Set<String>> memberMap = new HashMap<>(16);
                //一：获取成员页签中的数据范围
                String cachedataJson = template.getString("cachedata_tag");
                List<TempDimConfig> allDimConfig = SerializationUtils.fromJsonStringToList(cachedataJson, TempDimConfig.class);
                // Only configs whose key starts with "hid" are used. Each one pins its dimension
                // to exactly one member, as a mutable set.
                List<TempDimConfig> hidDims = allDimConfig.stream().filter(e -> StringUtils.startsWith(e.getKey(), "hid"))
                        .collect(Collectors.toList());
                for (TempDimConfig hidDim : hidDims) {
                    memberMap.put(hidDim.getDimensionNumber(), Sets.newHashSet(hidDim.getMemberNumber()));
                }
                //二：获取行维度和数据维度
                String entrycfgJson = template.getString("entrycfgjson_tag");
                ColumnList columnList = SerializationUtils.fromJsonString(entrycfgJson, ColumnList.class);
                // Only columns with category "h" that are row-dimension or dimension-data columns
                // count. Other columns add nothing to the scope.
                List<BaseColumn> columns = columnList.getColumns().stream().filter(e ->
                        "h".equals(e.getCategory()) &&
                                (e instanceof RowDimensionColumn || e instanceof DimensionDataColumn)
                ).collect(Collectors.toList());
                // 如果申报模板无维度数据列，则这里不处理
                if (columns.stream().filter(e -> e instanceof DimensionDataColumn).count() < 1) {
                    log.warn("无维度数据列，不做绑定:" + number);
                    continue;
                }
                for (BaseColumn col : columns) {
                    //1.行维度分析
                    if (col instanceof RowDimensionColumn) {
                        RowDimensionColumn col2 = (RowDimensionColumn) col;
                        String dimNumber = col2.getDimNumber();
                        // Each member range is expanded through the model cache with the view
                        // bound to the dataset. Expanded numbers are added to any members already
                        // recorded for the dimension, including a "hid" member.
                        col2.getDimensionMemberRanges().forEach(c -> {
                            // If a "hid" config already put a set under this dimension,
                            // computeIfAbsent returns that set and the addAll below extends it.
                            Set<String> memberSet = memberMap.computeIfAbsent(dimNumber, v -> Sets.newHashSet());
                            // The column's scope value is converted to a RangeEnum index, so the
                            // member expands to the range that the scope selects within the
                            // dataset's view.
                            List<Member> members = modelCache.getMember(dimNumber, viewMap.get(dimNumber), c.getNumber(), RangeEnum.getRangeByVal(c.getScope()).getIndex());
                            memberSet.addAll(members.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                        });
                    }
                    //2.数据维度分析
                    else if (col instanceof DimensionDataColumn) {
                        DimensionDataColumn col2 = (DimensionDataColumn) col;
                        // Each data-map dimension adds one literal member number, with no range
                        // expansion.
                        col2.getDataMapDimensions().forEach(c -> {
                            String dimNum = c.getDimNum();
                            Set<String> memberSet = memberMap.computeIfAbsent(dimNum, v -> Sets.newHashSet());
                            memberSet.add(c.getMembNum());
                        });
                    }
                }

                //三、实例分配页签
                Map<String, Set<String>> resolvedMap = new HashMap<>(16);
                for (Long schemeId : schemaIds) {
                    Set<Long> schemeAssignIds = schemaAssignIdMap.get(schemeId);
                    // A scheme with no assignment adds nothing, so its variables stay unresolved
                    // unless another scheme resolves them.
                    if (CollectionUtils.isEmpty(schemeAssignIds)) {
                        continue;
                    }
                    for (Long schemeAssignId : schemeAssignIds) {
                        Map<String, Map<String, String>> varValues = schemaAssignVarMap.computeIfAbsent(schemeAssignId, v -> ReportVarUtil.getVarValues(ProcessTypeEnum.REPORT.getNumber(),
                                modelId, schemeAssignId, "1"));
                        // Each dimension's original set is read with variable members resolved
                        // to real member numbers and other members kept. memberMap is not
                        // changed until the putAll below, so every assignment reads the original
                        // sets, and the members from every assignment are merged per dimension.
                        for (Map.Entry<String, Set<String>> entry : memberMap.entrySet()) {
                            String dimNumber = entry.getKey();
                            Set<String> resolvedSet = resolvedMap.computeIfAbsent(dimNumber, v -> Sets.newHashSet());
                            for (String member : entry.getValue()) {
                                // Example: memberMap Entity = {v, E1}, where v is a variable, and
                                // assignments A and B resolve v to E2 and E3. resolvedMap Entity
                                // becomes {E1, E2, E3}, because the non-variable E1 is kept once
                                // and each assignment adds its own value.
                                if (TemplateVarCommonUtil.checkIsVar(member, dimNumber)) {
                                    String realDimByVar = ReportVarUtil.getRealDimByVar(modelId, member, dimNumber, varValues);
                                    resolvedSet.add(realDimByVar);
                                } else {
                                    resolvedSet.add(member);
                                }
                            }
                        }
                    }
                }
                // The resolved sets replace the original ones only after all assignments are
                // processed.
                memberMap.putAll(resolvedMap);
                TemplateTaskDto dto = new TemplateTaskDto(templateId, name, memberMap);
                dtos.add(dto);
            } catch (Exception ignore) {
                log.error("申报模板范围解析失败：" + number, ignore);
            }
        }
        // The list follows the input order, minus the templates that were skipped or failed.
        return dtos;
    }

    /**
     * 获取所有模板的使用范围
     *
     * @param templates 模板列表
     * @return 模板范围列表
     */
    public List<TemplateTaskDto> getTemplateOrTaskScope(Collection<DynamicObject> templates, long businessModelId, boolean needAnalyzeVar) {

        if (CollectionUtils.isEmpty(templates)) {
            return Collections.emptyList();
        }

        DynamicObject firstTemplate = templates.iterator().next();
        long modelId = firstTemplate.getLong("model.id");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        // Worker threads add to this list concurrently. Its order follows the order in which the
        // workers finish, not the input order.
        List<TemplateTaskDto> dtos =new CopyOnWriteArrayList<>();

        //只有组织上的子节点的缓存
        Map<String,Set<TemplateTaskMemberDto>> entityChildCache = Maps.newConcurrentMap();

        //变量分析 缓存
        Map<Long, Map<String, Map<String, String>>> taskScopeMap =  Maps.newConcurrentMap() ;
        // Caches variable values per scheme id, shared by all worker threads.
        Map<Long, Map<String, Map<String, String>>> schemaScopeMap = Maps.newConcurrentMap();

        //所有模板ID
        Set<Long> tIds = templates.stream()
                .map(t -> t.getLong("id")).collect(Collectors.toSet());
        //K：模板ID，V：任务列表ID，一个模板可能关联多个任务
        Map<Long, Set<Long>> taskIdMap = listTaskIds(tIds);
        //K：模板ID，V：schemaId，一个模板可能关联多个schema模板
        Map<Long, Set<Long>> schemaIdMap = listRptSchemaIds(tIds);
        //所有schemeId
        Set<Long> schemeIds = new HashSet<>(16);
        for (Set<Long> schemeIdSet : schemaIdMap.values()) {
            schemeIds.addAll(schemeIdSet);
        }
        //K：scheme：V：schemeAssignId
        Map<Long, Set<Long>> schemaAssignIdMap = listSchemaAssignIds(schemeIds);
        //所有任务列表ID
        Set<Long> taskIds = new HashSet<>(16);
        for (Set<Long> taskIdSet : taskIdMap.values()) {
            taskIds.addAll(taskIdSet);
        }
        // The ids passed are task list ids. The returned map is keyed by template id, taken from
        // each task-process row.
        Map<Long, List<Map<String,Object>>> taskOrgMap = listTaskOrgs(taskIds);
        // Keyed by template id as well, so both org lookups inside a worker use the template id.
        Map<Long, List<DynamicObject>> schemaOrgMap = listSchemaOrgs(schemeIds);

        //实例分配变量分析
        Map<Long, Map<String, Map<String, String>>> schemaAssignVarMap = Maps.newConcurrentMap();

        // One count per template. Each worker counts down in its finally block, including on an
        // early return or an exception, so await returns only after every worker has ended.
        CountDownLatch latch = new CountDownLatch(templates.size());

        //遍历每个模板
        for (DynamicObject template : templates) {

            // Every map that workers read or change is a concurrent map, including the lookup
            // maps, because computeIfAbsent below may insert into them from several threads.
            EpmThreadPools.EVENT_POOL.execute(() -> {
                try{
                    long templateId = template.getLong("id");
                    String name = template.getString("name");
                    // A template with no task-process or scheme-org rows gets an empty list,
                    // stored in the shared map by computeIfAbsent.
                    List<Map<String,Object>> taskOrgs = taskOrgMap.computeIfAbsent(templateId,v -> Lists.newArrayList());
                    List<DynamicObject> schemas =  schemaOrgMap.computeIfAbsent(templateId,v -> Lists.newArrayList());

                    // A template whose data parses to no model is skipped with a warning and adds
                    // no dto.
                    ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(template.getString("data"));
                    if (templateModel == null) {
                        log.warn("模板对应的templateModel为空:" + name);
                        return ;
                    }

                    String varbaseforeb = template.getString("varbaseforeb");
                    // When varbaseforeb is "1", the scope is either resolved against each variable
                    // source or built without variables. For any other value it is read with no
                    // variable values, and the entity members come from the orgs.
                    if ("1".equals(varbaseforeb)) {
                        List<Map<String, Set<TemplateTaskMemberDto>>> memberScopeList = new ArrayList<>(16);
                        Set<TemplateTaskMemberDto> entityMember = new HashSet<>(16);

                        // With analysis on, each task list, each scheme assignment and each scheme
                        // of the template supplies its own variable values. Each one adds its own
                        // per-column scope maps to memberScopeList.
                        if (needAnalyzeVar) {
                            //变量基于eb
                            //基础数据 (任务)
                            Set<Long> taskListIds = taskIdMap.computeIfAbsent(templateId, v -> Sets.newHashSet());
                            for (Long taskListId : taskListIds) {
                                try {
                                    // Variable values are computed once per task list id and
                                    // shared by every worker through taskScopeMap.
                                    Map<String, Map<String, String>> varValues = taskScopeMap.computeIfAbsent(taskListId,
                                            v -> ReportVarUtil.getVarValueByTaskList(modelId, taskListId, templateId));
                                    List<Map<String, Set<TemplateTaskMemberDto>>> memberMapList = templateModel.retrieveQuoteMembersWithChildrenByColumn(modelId, memberPropCache, varValues);
                                    memberScopeList.addAll(memberMapList);
                                } catch (Exception e) {
                                    log.warn("taskListId not variable,id:" + taskListId, e);
                                }
                            }

                            //基础数据 (实例分配)
                            Set<Long> schemaIds = schemaIdMap.computeIfAbsent(templateId, v -> Sets.newHashSet());
                            for (Long schemeId : schemaIds) {
                                Set<Long> schemeAssignIds = schemaAssignIdMap.get(schemeId);
                                if (CollectionUtils.isNotEmpty(schemeAssignIds)) {
                                    for (Long schemeAssignId : schemeAssignIds) {
                                        try {
                                            // Assignment values are cached per assignment id in
                                            // schemaAssignVarMap and shared across workers.
                                            Map<String, Map<String, String>> varValues = schemaAssignVarMap.computeIfAbsent(schemeAssignId,
                                                    v -> ReportVarUtil.getVarValues(ProcessTypeEnum.REPORT.getNumber(), modelId, schemeAssignId, "1"));
                                            templateModel.retrieveQuoteMembersWithChildren(modelId, memberPropCache, varValues);
                                            List<Map<String, Set<TemplateTaskMemberDto>>> memberMapList = templateModel.retrieveQuoteMembersWithChildrenByColumn(modelId, memberPropCache, varValues);
                                            memberScopeList.addAll(memberMapList);
                                        } catch (Exception e) {
                                            log.warn("schemeAssign not variable,id:" + schemeAssignId, e);
                                        }
                                    }
                                }
                                // Scheme-level variable values are added for every scheme, whether
                                // or not it has assignments.
                                try {
                                    Map<String, Map<String, String>> varValues = schemaScopeMap.computeIfAbsent(schemeId,
                                            v -> ReportVarUtil.getVarValuesByScheme(modelId, schemeId));
                                    List<Map<String, Set<TemplateTaskMemberDto>>> memberMapList = templateModel.retrieveQuoteMembersWithChildrenByColumn(modelId, memberPropCache, varValues);
                                    memberScopeList.addAll(memberMapList);
                                } catch (Exception e) {
                                    log.warn("scheme not variable,schemeId:" + schemeId, e);
                                }
                            }
                            //只有组织上的子节点
                            entityMember = getTaskAndSchemeEntityMember(modelCache, taskOrgs, schemas, entityChildCache, templateModel);

                        } else {
                            //不对变量做分析
                            memberScopeList = getTemplateScopeNoVar(template, memberPropCache);

                            for (Map<String, Set<TemplateTaskMemberDto>> map : memberScopeList) {

                                Set<TemplateTaskMemberDto> entityNumbers = map.get(SysDimensionEnum.Entity.getNumber());
                                // An Entity key whose set is empty is removed, so an Entity key in
                                // a map always holds members. Maps without an Entity key are left
                                // unchanged.
                                if (entityNumbers != null) {
                                    if (entityNumbers.isEmpty()) {

                                        map.remove(SysDimensionEnum.Entity.getNumber());
                                    }
                                }
                            }
                        }

                        dtos.add(new TemplateTaskDto(templateId, name, memberScopeList, entityMember));
                    } else {
                        // In this branch the column scopes are read with null variable values, and
                        // the entity members come from the task and scheme orgs.
                        List<Map<String, Set<TemplateTaskMemberDto>>> templateScopeList = getTemplateScope(template, memberPropCache);
                        Set<TemplateTaskMemberDto> entityMember = getTaskAndSchemeEntityMember(modelCache, taskOrgs, schemas, entityChildCache, templateModel);
                        dtos.add(new TemplateTaskDto(templateId, name, templateScopeList, entityMember));
                    }
                }finally {
                    latch.countDown();
                }

            });
        }

        try {
            // An interruption while waiting ends the call with a KDBizException. Workers that are
            // still running may keep adding to dtos.
            latch.await();
        } catch (InterruptedException e) {
            throw new KDBizException("error getTemplateOrTaskScope");

        }

        return dtos;
    }

    /**
     * Selects the org, org view and template of every task process whose task belongs to one of
     * the given task lists, and groups these rows by template id.
     */
    private Map<Long,List<Map<String,Object>>> listTaskOrgs(Set<Long> taskIds) {

        if (CollectionUtils.isEmpty(taskIds)) {
            return Maps.newConcurrentMap();
        }
        Map<Long,List<Map<String,Object>>> taskOrgs = Maps.newConcurrentMap();

        List<Map<String,Object>> rowMapList = DbUtils.getRowMapList(
                getClass().getName(),
                DBRoute.of("epm"),
                StrUtils.format("select forgid,forgviewid,ftemplateid from t_eb_taskprocess where ftaskid in " +
                        "(select fid from t_eb_task where ftasklistid in {})", DbUtils.getInValueString(taskIds))
                , null);
        // No rows yields a new mutable concurrent map, which workers later fill through
        // computeIfAbsent.
        if (CollectionUtils.isEmpty(rowMapList)) {
            return taskOrgs;
        }

        // 结果会被多个线程并发读写，需使用并发Map
        taskOrgs = rowMapList.stream().collect(Collectors.groupingByConcurrent(e -> ObjUtils.getLong(e.get("ftemplateid"))));

        return taskOrgs;
    }

    /**
     * Loads the eb_templateorg rows of the given schemes from the cache and groups them by
     * template id. The scheme and org stay reachable on each row.
     */
    private Map<Long,List<DynamicObject>> listSchemaOrgs(Set<Long> schemeIds) {
        if (CollectionUtils.isEmpty(schemeIds)) {
            return Maps.newConcurrentMap();
        }

        Map<Long,List<DynamicObject>> schemaOrgs = Maps.newConcurrentMap();

        QFilter filter = new QFilter("scheme_id", "in", schemeIds);

        Map<Object, DynamicObject> templateOrg = BusinessDataServiceHelper.loadFromCache("eb_templateorg",filter.toArray());
        if (templateOrg == null ||templateOrg.size() == 0 ) {
            return schemaOrgs;
        }

        // 结果会被多个线程并发读写，需使用并发Map
        schemaOrgs = templateOrg.values().stream().filter(e->e.getDynamicObject("template") != null).collect(Collectors.groupingByConcurrent(e -> e.getDynamicObject("template").getLong("id")));

        return schemaOrgs;

    }

    /**
     * k:schemeId,v: schemeAssignIds
     * @param schemeIds schemeId集合
     * @return scheme与实例分配的对应关系
     */
    private Map<Long, Set<Long>> listSchemaAssignIds(Set<Long> schemeIds) {
        // Pages through the scheme ids 300 at a time, like listTaskIds, and maps each scheme to
        // its assignment ids.
        if (CollectionUtils.isEmpty(schemeIds)) {
            return Maps.newConcurrentMap();
        }
        Map<Long, Set<Long>> schemaAssignIdMap = Maps.newConcurrentMap();
       long pageSize =300 ;
        for (int page = 1; ((page - 1) * pageSize) < schemeIds.size(); page++) {
            pageQuerySchemeAssignToMap(schemeIds, schemaAssignIdMap, pageSize, page);
        }
        return schemaAssignIdMap;
    }


    private void pageQuerySchemeAssignToMap(Set<Long> schemeIds, Map<Long, Set<Long>> schemaAssignIdMap, long pageSize, int page) {
        Set<Long> subSet = schemeIds.stream().skip((page - 1) * pageSize).limit(pageSize).collect(Collectors.toSet());
        // Each t_eb_schemeassign row is one assignment. Its fid becomes the value and its
        // fschemeid the key.
        String sql = "select fid,fschemeid from t_eb_schemeassign where fschemeid in(" + StringUtils.join(subSet, ",") + ")";
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long schemeAssignId  = row.getLong("fid");
                Long schemeid = row.getLong("fschemeid");
                schemaAssignIdMap.computeIfAbsent(schemeid, v -> Sets.newHashSet()).add(schemeAssignId);
            }
        }
    }

    /**
     * 获取模板引用的维度范围
     *
     * @param template 模板
     * @return 所有模板范围列表
     */
    public List<Map<String, Set<TemplateTaskMemberDto>>> getTemplateScope(DynamicObject template, MemberPropCache memberPropCache) {
        // A blank data field yields an empty list.
        String data = template.getString("data");
        if (StringUtils.isBlank(data)) {
            log.warn("老的固定报表不处理");
            return Collections.emptyList();
        }
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        if (templateModel == null) {
            log.warn("报表模板为空");
            return Collections.emptyList();
        }
        long modelId = template.getLong("model.id");
        // Variable values are passed as null here, so no variable is resolved against a task or
        // scheme.
        List<Map<String, Set<TemplateTaskMemberDto>>> dimScopeList = templateModel.retrieveQuoteMembersWithChildrenByColumn(modelId, memberPropCache, null);
        // A null or empty scope is turned into an empty list, so callers never receive null.
        if (dimScopeList == null || dimScopeList.isEmpty()) {
            log.warn("维度范围为空");
            return Collections.emptyList();
        }
        return dimScopeList;
    }

    /**
     * 不对变量做分析，获取模板中不含变量的维度范围
     *
     * @param template 模板
     * @return 维度范围
     */
    public List<Map<String, Set<TemplateTaskMemberDto>>> getTemplateScopeNoVar(DynamicObject template,
                                                                               MemberPropCache memberPropCache) {
        String data = template.getString("data");
        if (StringUtils.isBlank(data)) {
            log.warn("老的固定报表不处理");
            return Collections.emptyList();
        }
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        if (templateModel == null) {
            log.warn("报表模板为空");
            return Collections.emptyList();
        }
        long modelId = template.getLong("model.id");
        List<Map<String, Set<TemplateTaskMemberDto>>> dimScopeList = templateModel.retrieveQuoteMembersWithChildrenByColumn(modelId, memberPropCache, null);
        if (dimScopeList == null || dimScopeList.isEmpty()) {
            log.warn("维度范围为空");
            return Collections.emptyList();
        }
        // Collects each dimension in which at least one quoted member is a variable. One variable
        // is enough to exclude the whole dimension.
        Set<String> hasVarDim = Sets.newHashSetWithExpectedSize(10);
        Map<String, Collection<String>> quoteMembers = templateModel.retrieveQuoteMembers();
        for (Map.Entry<String, Collection<String>> entry : quoteMembers.entrySet()) {
            String dimNumber = entry.getKey();
            Collection<String> members = entry.getValue();
            for (String memNumber : members) {
                if (TemplateVarCommonUtil.checkIsVar(memNumber, dimNumber)) {
                    hasVarDim.add(dimNumber);
                    // The first variable already marks the dimension, so the rest of its members
                    // are not checked.
                    break;
                }
            }
        }
        //去掉引用了变量的维度
        List<Map<String, Set<TemplateTaskMemberDto>>> templateDimMapList = new ArrayList<>(16);
        // Example: quoted members Account = {A1, v}, Entity = {E1}, with v a variable. hasVarDim =
        // {Account}, so every column map keeps only Entity. A column map may end up empty and is
        // still added.
        for (Map<String, Set<TemplateTaskMemberDto>> map : dimScopeList) {
            Map<String, Set<TemplateTaskMemberDto>> templateDimMap = new HashMap<>(16);
            map.forEach((key, value) -> {
                if (!hasVarDim.contains(key)) {
                    // Each kept set is copied into a new HashSet, so removing keys or members
                    // later does not change the lists built by the template model.
                    templateDimMap.put(key, new HashSet<>(value));
                }
            });
            templateDimMapList.add(templateDimMap);
        }
        return templateDimMapList;
    }

    /**
     * Merges the entity members reached from task-process orgs and from scheme orgs into one set.
     */
    private Set<TemplateTaskMemberDto> getTaskAndSchemeEntityMember(IModelCacheHelper modelCache,
                                                                    List<Map<String, Object>> taskOrgs,
                                                                    List<DynamicObject> schemas,
                                                                    Map<String, Set<TemplateTaskMemberDto>> entityChildCache,
                                                                    ITemplateModel templateModel) {
        Long modelId = modelCache.getModelobj().getId();
        Set<TemplateTaskMemberDto> entityMemberSet = new HashSet<>(16);
        // A missing model, or page members with no Entity dimension, yields an empty set, and no
        // org is looked up.
        if (templateModel == null || templateModel.getPagemembentry() == null || templateModel.getPagemembentry().stream()
                .noneMatch(e -> SysDimensionEnum.Entity.getNumber().equals(e.getDimension().getNumber()))) {
            return entityMemberSet;
        }

        if (CollectionUtils.isNotEmpty(taskOrgs)) {

            Set<TemplateTaskMemberDto> taskOrg = getTaskOrg(modelId, taskOrgs, entityChildCache, modelCache);
            if(CollectionUtils.isNotEmpty(taskOrg)){
                entityMemberSet.addAll(taskOrg);

            }
        }
        if (CollectionUtils.isNotEmpty(schemas)) {
            Set<TemplateTaskMemberDto> schemeOrg = getSchemeOrg(modelCache, schemas, entityChildCache);
            if (CollectionUtils.isNotEmpty(schemeOrg)) {
                entityMemberSet.addAll(schemeOrg);
            }
        }
        return entityMemberSet;
    }

    /**
     * Expands each task-process org, within its org view, to its RangeEnum.ALL member list and
     * merges the results. Long numbers are tracked per view so that repeated orgs are skipped.
     */
    private Set<TemplateTaskMemberDto> getTaskOrg(long modelId, List<Map<String, Object>> taskOrgs,
                                                   Map<String, Set<TemplateTaskMemberDto>> entityChildCache,
                                                   IModelCacheHelper modelCacheHelper) {
        Set<TemplateTaskMemberDto> orgNumberStringSet = Sets.newLinkedHashSet();

        //K:组织所在的orgviewid，V：已处理组织的长编码
        Map<Long, Set<String>> memberMap = Maps.newHashMap();

        for (Map<String, Object> org : taskOrgs) {

            Long forgidLong = ConvertUtils.toLong(org.get("forgid"));
            Long forgviewidLong = ConvertUtils.toLong(org.get("forgviewid"));

            // The org is looked up by id in its view. An org not found in the model cache is
            // skipped.
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), forgviewidLong, forgidLong);
            if(member == null){
                continue;
            }
            Set<String> longNumberSets = memberMap.computeIfAbsent(forgviewidLong,f->Sets.newLinkedHashSet());
            // If includeByStarts reports a match for this long number plus "!" among those already
            // recorded for the view, the org is skipped. Otherwise it is recorded and expanded.
            if (!kd.epm.eb.common.utils.CollectionUtils.includeByStarts(member.getLongNumber()+'!',longNumberSets)) {
                longNumberSets.add(member.getLongNumber()+'!');
            }else {
                continue;
            }

            // The cache key is view id, "_" and member number, the same format getSchemeOrg uses.
            // An org reached from tasks and from schemes in the same view is expanded once for the
            // whole call, across all workers.
            Set<TemplateTaskMemberDto> memberSet = entityChildCache.computeIfAbsent(forgviewidLong + "_" + member.getNumber(), v -> {
                List<Member> entityList = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), forgviewidLong, member.getNumber(), RangeEnum.ALL.getIndex());
                return entityList.stream().map(e -> new TemplateTaskMemberDto(forgviewidLong, e.getNumber())).collect(Collectors.toSet());
            });

            orgNumberStringSet.addAll(memberSet);
        }

        return orgNumberStringSet;

    }

    /**
     * 实例分配的组织维度成员
     *
     * @param modelCache  模型缓存
     * @param schemas 模板与实例分配组织的关联数据
     * @return entity组织维度算好的编码信息
     */
    private Set<TemplateTaskMemberDto> getSchemeOrg(IModelCacheHelper modelCache, List<DynamicObject> schemas , Map<String, Set<TemplateTaskMemberDto>> entityChildCache) {
        Long modelId = modelCache.getModelobj().getId();
        // An empty model id, or no scheme rows, yields an empty mutable set.
        if (IDUtils.isEmptyLong(modelId) || CollectionUtils.isEmpty(schemas)) {
            return Sets.newHashSet();
        }
        Set<TemplateTaskMemberDto> orgSet = Sets.newLinkedHashSet();
        for(DynamicObject object:schemas){

            DynamicObject scheme = object.getDynamicObject("scheme");
            DynamicObject org1 = object.getDynamicObject("org");
            // A row whose org is missing is logged and skipped. The remaining rows still
            // contribute.
            if(org1 == null){
                log.info("scheme对应组织不存在！对应对象：" + object);
                continue;
            }
            String orgNumber = org1.getString("number");
            // The org view comes from the row's scheme, so one org number under two schemes with
            // different views is expanded separately.
            Long orgViewId = scheme.getLong("orgview.id");
            Set<TemplateTaskMemberDto> memberSet = entityChildCache.computeIfAbsent(orgViewId + "_" + orgNumber, v -> {
                // Expansion uses RangeEnum.ALL in the scheme's view. Each result is tagged with
                // that view id.
                List<Member> entityList = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, orgNumber, RangeEnum.ALL.getIndex());
                return entityList.stream().map(e -> new TemplateTaskMemberDto(orgViewId, e.getNumber())).collect(Collectors.toSet());
            });
            orgSet.addAll(memberSet);
        }

        return orgSet;
    }
}
