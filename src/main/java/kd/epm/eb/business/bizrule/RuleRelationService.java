package kd.epm.eb.business.bizrule;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.template.TemplateTaskService;
import kd.epm.eb.business.template.entity.TemplateTaskDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.relation.pojo.TemplateTaskMemberDto;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.LeafFeature;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 规则与申报模板、预算模板关系处理
 *
 */
public class RuleRelationService {
    private static final Log log = LogFactory.getLog(RuleRelationService.class);


    /**
     * Holder idiom: the instance is built on the first getInstance call, and class loading makes
     * that creation happen once per class loader.
     */
    private static class InnerClass {
        private static RuleRelationService instance = new RuleRelationService();
    }

    public static RuleRelationService getInstance() {
        return InnerClass.instance;
    }

    private RuleRelationService() {

    }

    /**
     * 规则重新分配到申报模版
     */
    public void reassignRuleToApplyTemplate(long bizModelId, long modelId) {
        log.info("规则重新分配到申报模板start");
        List<Long> datasetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelId);

        String field = "id,number,name,dataset.id,model.id,cachedata_tag,entrycfgjson_tag";
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dataset", "in", datasetIds);
        filter.and("templatestatus", "=", "1");
        DynamicObjectCollection templateList = QueryServiceHelper.query("eb_applytemplate", field, filter.toArray());

        if (templateList.isEmpty()) {
            return;
        }
        bindRuleToApplyTemplate(templateList, bizModelId);
        log.info("规则重新分配到申报模板end");
    }

    /**
     * 绑定规则到申报模板
     */
    public void bindRuleToApplyTemplate(List<DynamicObject> templateList, long bizModelId) {
        if (CollectionUtils.isEmpty(templateList)) {
            return;
        }
        // The marker key includes the business model id, so rebinding for different business
        // models uses separate keys. It is set before the scope and rules are read and cleared
        // only after the rows are written.
        setBindRuleToTemplateCache("CACHE_BIND_RULE_TO_APPLY_TEMPLATE" + bizModelId);

        List<TemplateTaskDto> templateTaskDtos = TemplateTaskService.getInstance().getApplyTemplateScope(templateList);
        List<RuleDto> ruleDtos = RuleCacheService.getInstance().listRuleFromLocalCache(bizModelId).getRuleDtoList();

        // The model id comes from the first template only, so all templates in the list must share
        // one model. The reassign path guarantees this by filtering the query on model.
        long modelId = templateList.get(0).getLong("model.id");

        updateRuleApplyTemplateRelation(templateTaskDtos, ruleDtos, modelId);

        removeBindRuleToTemplateCache("CACHE_BIND_RULE_TO_APPLY_TEMPLATE" + bizModelId);
    }

    /**
     * 更新模板与规则关联实现
     */
    private void updateRuleApplyTemplateRelation(List<TemplateTaskDto> templateTaskDtos, List<RuleDto> ruleDtoList, long modelId) {
        if (CollectionUtils.isEmpty(templateTaskDtos)) {
            return;
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<String> dimNumbers = modelCacheHelper.getDimensionList().stream().map(BaseCache::getNumber).collect(Collectors.toList());

        // A failure while matching one template is logged and skipped. That template keeps
        // whatever rule ids were added before the exception, and its old rows are still deleted
        // below.
        for (TemplateTaskDto dto : templateTaskDtos) {
            try {
                for (RuleDto ruleDto : ruleDtoList) {
                    boolean relate = checkRelate(dto.getDimScope(), (ruleDto.getLeftMembers()), dimNumbers);
                    if (relate) {
                        dto.getRuleIds().add(ruleDto.getId());
                    }
                }
            } catch (Exception ex) {
                log.warn("申报模板绑定规则报错：" + JSON.toJSONString(dto), ex);
            }

        }

        // templateTaskDtos is non-empty here, so the IN list is never "()". For example, ids 11
        // and 12 give "(11,12)".
        Set<Long> templateIds = templateTaskDtos.stream().map(TemplateTaskDto::getTemplateId).collect(Collectors.toSet());
        String inSql = templateIds.stream().map(e -> e + "").collect(Collectors.joining(",", "(", ")"));

        //先清除对应模板数据
        String delSql = "delete from t_eb_applytemplaterule where ftemplate in " + inSql;
        // Every listed template loses all its rows before the insert. A template that matched no
        // rule therefore ends with no relation rows.
        DB.execute(BgBaseConstant.epm, delSql);

        //再保存新数据
        List<TemplateTaskDto> ruleTplList = templateTaskDtos.stream()
                .filter(e -> !e.getRuleIds().isEmpty())
                .collect(Collectors.toList());

        String templateSql = "insert into t_eb_applytemplaterule(fid,ftemplate,fbizrule) values(?,?,?)";
        List<Object[]> templateParams = new ArrayList<>(10);
        for (TemplateTaskDto dto : ruleTplList) {
            for (Long ruleId : dto.getRuleIds()) {
                // Each template and rule pair gets a fresh global id.
                templateParams.add(new Object[]{DBServiceHelper.genGlobalLongId(), dto.getTemplateId(), ruleId});
            }
        }

        if (!templateParams.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, templateSql, templateParams);
        }
    }

    /**
     * 规则重新分配到模版
     */
    public void reassignRuleToTemplateByBizctrlrange(long bizctrlrangeid, Set<Long> ruleIdLongSet){
        log.info("规则重新分配到预算模板start:"+bizctrlrangeid);

        // The control range id is used as the business model id when looking up datasets.
        List<Long> datasetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizctrlrangeid);
        List<DynamicObject> templateList = DatasetServiceHelper.getInstance().getTemplate(datasetIds);

        if (templateList.isEmpty()) {
            return;
        }
        bindRuleToTemplate(templateList,bizctrlrangeid,ruleIdLongSet);
        log.info("规则重新分配到预算模板end:"+bizctrlrangeid);
    }

    /**
     * 规则重新分配到模版
     */
    public void reassignRuleToTemplateByTasklist(long modelId, long tasklistId, long bizmodelId) {
        QFilter qf = new QFilter("tasklist.id", "=", tasklistId);
        DynamicObjectCollection tasks = QueryServiceHelper.query("eb_task", "id", new QFilter[]{qf});
        if(tasks.isEmpty()){
            return;
        }

        Set<Long> taskIds = tasks.stream().map(task -> task.getLong("id")).collect(Collectors.toSet());
        // tasks is non-empty at this point, so the IN list always has at least one id.
        String sql = "select ftemplateid  from t_eb_taskreftemplate where fid in (" + taskIds
                .stream().map(Object::toString).collect(Collectors.joining(",")) + ")";

        Set<Long> templateIds = new HashSet<>(16);
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), sql)) {
            while (ds.hasNext()) {
                Row r = ds.next();
                templateIds.add(r.getLong("ftemplateid"));
            }
        }

        // templateIds may be empty. The bind step then gets an empty template list and returns
        // without writing.
        reassignRuleToTemplateIds(modelId, templateIds, bizmodelId);
    }

    /**
     * 规则重新分配到模版
     */
    public void reassignRuleToTemplateIds(Long modelId, Set<Long> templateIds, long bizmodelId){
        // Errors are not rethrown. They are logged and sent as a message to the model. If the
        // model row is missing, the message shows an empty number.
        try {
            List<DynamicObject> templateList = DatasetServiceHelper.getInstance().getTemplateByIds(templateIds);
            bindRuleToTemplate(templateList,bizmodelId,null);
        } catch(Exception e){
            log.error("任务下达及编制方案规则重新分配到模板出错", e);

            String title = ResManager.loadKDString("规则重新分配到模板出错通知", "RuleExecutionService_11", "epm-eb-business", new Object[0]);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model",
                    "shownumber",
                    new QFilter("id","=",modelId).toArray());
            String shownumber = "";
            if(dynamicObject!=null){
                shownumber = dynamicObject.getString("shownumber");
            }
            String messageDate = ResManager.loadResFormat("体系：%1,规则重新分配到模板出错,请重新保存规则或升级规则依赖","RuleRelationService_0","epm-eb-business",new Object[]{shownumber});

            RuleExecutionService.getInstance().sendMessage(modelId, Collections.singletonList(ThrowableHelper.printError(e)), title,messageDate);
        }
    }

    /**
     * 规则与单个模板绑定
     */
    public void bindRuleToTemplate(long templateId) {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity");
        $bindRuleToTemplate(template);
    }

    public void asycBindRuleToTemplate(long templateId) {
        // The caller returns before binding finishes, and exceptions from the pooled task never
        // reach the caller.
        EpmThreadPools.CommPools.execute(() -> {
            DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity");
            $bindRuleToTemplate(template);
        });
    }

    /**
     * 获取与模板有关联的规则列表
     */
    public List<Long> getTemplateRelationRuleWithNoVar(long templateId
            , Map<Long, Set<String>> assignTemplateAndEntityNumberMap) {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity");
        DynamicObject dataset = template.getDynamicObject("dataset");
        long bizmodelId = dataset.getLong("businessmodel.id");


        List<TemplateTaskDto> templateTaskDtos;
        //指定实体范围重算
        if (assignTemplateAndEntityNumberMap != null
                && !assignTemplateAndEntityNumberMap.isEmpty()
                && CollectionUtils.isNotEmpty(assignTemplateAndEntityNumberMap.get(templateId))) {
            templateTaskDtos = TemplateTaskService.getInstance().getTemplateOrTaskScope(Collections.singleton(template),
                    bizmodelId, true);
        } else {
            templateTaskDtos = TemplateTaskService.getInstance().getTemplateOrTaskScope(Collections.singleton(template),
                    bizmodelId, false);
            //实体维度成员为空时移除该维度
            List<Map<String, Set<TemplateTaskMemberDto>>> dimScopeList = templateTaskDtos.get(0).getDimScopeList();
            for (Map<String, Set<TemplateTaskMemberDto>> map : dimScopeList) {
                Set<TemplateTaskMemberDto> entityNumbers = map.get(SysDimensionEnum.Entity.getNumber());
                if (entityNumbers != null && entityNumbers.isEmpty()) {
                    map.remove(SysDimensionEnum.Entity.getNumber());
                }
            }
        }

        RuleCacheContext ruleCacheContext = RuleCacheService.getInstance().listRuleFromLocalCache(bizmodelId);
        List<RuleDto> ruleDtoList = ruleCacheContext.getRuleDtoList();

        DynamicObject model = template.getDynamicObject("model");
        // The model id stays 0 when the template has no model.
        long modelId = 0L;
        if(model!=null){
            modelId = model.getLong("id");
        }

        List<TemplateTaskDto> bindRuleTemplateTaskDtos = getBindRuleTemplateTaskDtos(templateTaskDtos, ruleDtoList, modelId);

        // Ids are concatenated across all entries without de-duplication, so a rule can appear
        // more than once.
        List<Long> relationRuleId = Lists.newLinkedList();
        if (CollectionUtils.isNotEmpty(bindRuleTemplateTaskDtos)) {
            for (TemplateTaskDto bindRuleTemplateTaskDto : bindRuleTemplateTaskDtos) {
                relationRuleId.addAll(bindRuleTemplateTaskDto.getRuleIds());
            }
        }
        return relationRuleId;
    }

    private void $bindRuleToTemplate(@NotNull DynamicObject template) {
        DynamicObject dataset = template.getDynamicObject("dataset");
        long bizmodelId = dataset.getLong("businessmodel.id");

        setBindRuleToTemplateCache("CACHE_BIND_RULE_TO_TEMPLATE" + bizmodelId);

        List<TemplateTaskDto> templateTaskDtos = TemplateTaskService.getInstance().getTemplateOrTaskScope(Collections.singleton(template),
                bizmodelId, true);

        List<RuleDto> ruleDtos = RuleCacheService.getInstance().listRuleFromLocalCache(bizmodelId).getRuleDtoList();

        long modelId = 0L;
        DynamicObject model = template.getDynamicObject("model");
        if(model!=null){
            modelId = model.getLong("id");
        }
        updateRuleTemplateRelation(templateTaskDtos, ruleDtos, modelId);

        removeBindRuleToTemplateCache("CACHE_BIND_RULE_TO_TEMPLATE" + bizmodelId);
    }

    /**
     * 规则与模板绑定
     */
    public void bindRuleToTemplate(List<DynamicObject> templateList, long bizmodelId, Set<Long> ruleIdLongSet) {
        if (CollectionUtils.isEmpty(templateList)) {
            return;
        }
        setBindRuleToTemplateCache("CACHE_BIND_RULE_TO_TEMPLATE" + bizmodelId);

        List<RuleDto> ruleDtos = RuleCacheService.getInstance().listRuleFromLocalCache(bizmodelId).getRuleDtoList();
        // A null or empty rule set means all cached rules are matched and all rows of the
        // templates are deleted.
        if(CollectionUtils.isNotEmpty(ruleIdLongSet)){
            ruleDtos = ruleDtos.stream().filter(e->ruleIdLongSet.contains(e.getId())).collect(Collectors.toList());
        }
        // Scope is built three templates at a time. Parameters from every page accumulate and are
        // written only after the single delete below.
        List<List<DynamicObject>> pageList = Lists.partition(templateList, 3);
        List<Object[]> templateParams = new ArrayList<>(10);
        List<Object[]> taskParams = new ArrayList<>(10);

        for (List<DynamicObject> sub : pageList) {
            List<TemplateTaskDto> templateTaskDtos = TemplateTaskService.getInstance().getTemplateOrTaskScope(sub,
                    bizmodelId, true);
            long modelId = 0L;
            if(CollectionUtils.isNotEmpty(sub)){
                // Each page takes its model id from its first template.
                modelId = sub.get(0).getLong("model.id");
            }
            templateTaskDtos = getBindRuleTemplateTaskDtos(templateTaskDtos, ruleDtos,modelId);


            for (TemplateTaskDto dto : templateTaskDtos) {
                for (Long ruleId : dto.getRuleIds()) {
                    Long tasklistId = dto.getTasklistId();
                    // Entries without a task list are written without ftasklist. Entries with one
                    // use the four-column insert.
                    if (tasklistId == null) {
                        templateParams.add(new Object[]{DBServiceHelper.genGlobalLongId(), dto.getTemplateId(), ruleId});
                    } else {
                        taskParams.add(new Object[]{DBServiceHelper.genGlobalLongId(), dto.getTemplateId(), ruleId, tasklistId});
                    }
                }
            }
        }

        //先清除对应模板数据
        String inSql = templateList.stream().map(e -> e.getLong("id") + "").collect(Collectors.joining(",", "(", ")"));

        String delSql;
        // With a rule set, only rows for those rules are deleted, so bindings of other rules to
        // these templates are kept.
        if(CollectionUtils.isNotEmpty(ruleIdLongSet)){
            String inSqlRule = ruleIdLongSet.stream().map(e -> e + "").collect(Collectors.joining(",", "(", ")"));
            delSql = "delete from t_eb_leafbizruletempdis where ftemplate in "
                    + inSql + " and fbizrule in " + inSqlRule;
        }else{
            delSql = "delete from t_eb_leafbizruletempdis where ftemplate in " + inSql;
        }
        DB.execute(BgBaseConstant.epm, delSql);

        //再保存新数据
        String templateSql = "insert into t_eb_leafbizruletempdis(fid,ftemplate,fbizrule) values(?,?,?)";
        String tasklistSql = "insert into t_eb_leafbizruletempdis(fid,ftemplate,fbizrule,ftasklist) values(?,?,?,?)";

        if (!templateParams.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, templateSql, templateParams);

        }
        if (!taskParams.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, tasklistSql, taskParams);
        }

        removeBindRuleToTemplateCache("CACHE_BIND_RULE_TO_TEMPLATE" + bizmodelId);
    }

    /**
     * 只绑定一个模板
     */
    public void bindRuleToOneTemplate(TemplateTaskDto templateTaskDto, long datasetId, boolean containsLeaf, Long modelId) {
        // Without a model id, the dimension list cannot be read, so the dto is left unchanged.
        if(IDUtils.isEmptyLong(modelId)){
            log.warn("单模板绑定规则无体系id");
            return;
        }
        Long bizModelId = DatasetServiceHelper.getBusModelIdByDataset(datasetId);
        List<RuleDto> ruleDtoList = RuleCacheService.getInstance().listRuleFromLocalCache(bizModelId).getRuleDtoList();

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        List<String> dimNumbers = modelCacheHelper.getDimensionList().stream().map(BaseCache::getNumber).collect(Collectors.toList());
        for (RuleDto ruleDto : ruleDtoList) {
            // When leaves are not wanted, rules whose leaf feature is LEAF are skipped.
            if (!containsLeaf && ruleDto.getNewLeafFeature() == LeafFeature.LEAF) {
                continue;
            }

            boolean relate = checkRelate(templateTaskDto.getDimScope(), (ruleDto.getLeftMembers()), dimNumbers);
            if (relate) {
                // Matches are added into the caller's dto. Nothing is written to the database
                // here.
                templateTaskDto.getRuleIds().add(ruleDto.getId());
            }
        }
    }

}
