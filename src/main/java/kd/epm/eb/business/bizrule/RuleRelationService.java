/*
 * Decides which business rules apply to which budget templates, task lists and apply templates,
 * and keeps the relation tables t_eb_leafbizruletempdis and t_eb_applytemplaterule in step with
 * that decision. Template scopes come from TemplateTaskService and rules from the local rule cache
 * of a business model. A rule applies when its left-hand member scope intersects the template
 * scope on every model dimension; budget templates are matched on a thread pool. Old pairs are
 * then deleted and new ones batch-inserted, with each bind run bracketed by a five-minute cache
 * key per business model. The same singleton also works out succession between rules, rebuilds
 * right-hand rule scopes, and runs a data upgrade that rewrites stored rules, rule functions,
 * member relation rows and rule batches so their views and aggregation types match the model
 * cache.
 */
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

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import com.google.common.collect.Sets;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import kd.bos.exception.KDBizException;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import org.apache.commons.lang3.BooleanUtils;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.f7.FormulaCondition;
import com.google.common.collect.Maps;
import java.lang.reflect.Method;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.utils.base.StrUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import java.util.concurrent.ConcurrentHashMap;
import kd.epm.eb.common.utils.Builder;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.convert.Convert;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import kd.epm.eb.common.utils.cache.Cache;

/**
 * 规则与申报模板、预算模板关系处理
 *
 */
public class RuleRelationService {
    private static final Log log = LogFactory.getLog(RuleRelationService.class);


    /**
     * Holder idiom: the JVM initializes this nested class, and so creates the single instance,
     * only on the first getInstance call, and class initialization is thread-safe without explicit
     * locking.
     */
    private static class InnerClass {
        private static RuleRelationService instance = new RuleRelationService();
    }

    /**
     * Every caller shares this one object, including the instance fields accGroupMap and indexMap
     * used by the upgrade step, so their contents persist across calls for as long as the class
     * stays loaded.
     */
    public static RuleRelationService getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private so that the holder's instance stays the only one.
     */
    private RuleRelationService() {

    }

    /**
     * 规则重新分配到申报模版
     */
    public void reassignRuleToApplyTemplate(long bizModelId, long modelId) {
        log.info("规则重新分配到申报模板start");
        // Only templates of datasets that belong to this business model are considered, so
        // relation rows of templates in other business models are never touched by this run.
        List<Long> datasetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelId);

        String field = "id,number,name,dataset.id,model.id,cachedata_tag,entrycfgjson_tag";
        // Three conditions together: the same model, one of the datasets above, and templatestatus
        // "1". Apply templates in any other status keep their existing relation rows, because the
        // later delete covers only the templates found here.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dataset", "in", datasetIds);
        filter.and("templatestatus", "=", "1");
        DynamicObjectCollection templateList = QueryServiceHelper.query("eb_applytemplate", field, filter.toArray());

        // With no matching template the method returns before binding, so existing relation rows
        // stay as they are and the end log line is not written.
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
        // An empty list returns before the cache key is set, so no marker is left behind and no
        // rows are deleted.
        if (CollectionUtils.isEmpty(templateList)) {
            return;
        }
        // Marks a bind in progress for this business model for up to five minutes. The key is
        // removed at the end only on a normal return; if a step below throws, the key stays until
        // it expires.
        setBindRuleToTemplateCache("CACHE_BIND_RULE_TO_APPLY_TEMPLATE" + bizModelId);

        // Turns each apply template row into a TemplateTaskDto that holds its dimension scope
        // (dimension number to member numbers) and a rule-id collection that the matching step
        // fills.
        List<TemplateTaskDto> templateTaskDtos = TemplateTaskService.getInstance().getApplyTemplateScope(templateList);
        // Rules are read from the local cache of the business model, so the binding reflects the
        // cached rule set at this moment, not a fresh database read.
        List<RuleDto> ruleDtos = RuleCacheService.getInstance().listRuleFromLocalCache(bizModelId).getRuleDtoList();

        // The model id comes from the first row only. Callers are expected to pass templates of a
        // single model, because the model cache chosen from this id supplies the dimension list
        // for every template.
        long modelId = templateList.get(0).getLong("model.id");

        updateRuleApplyTemplateRelation(templateTaskDtos, ruleDtos, modelId);

        removeBindRuleToTemplateCache("CACHE_BIND_RULE_TO_APPLY_TEMPLATE" + bizModelId);
    }

    /**
     * 更新模板与规则关联实现
     */
    private void updateRuleApplyTemplateRelation(List<TemplateTaskDto> templateTaskDtos, List<RuleDto> ruleDtoList, long modelId) {
        // No scopes means nothing to match and nothing to delete: existing apply-template
        // relations stay untouched.
        if (CollectionUtils.isEmpty(templateTaskDtos)) {
            return;
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // checkRelate compares only these dimensions, so a dimension that appears in a scope but
        // not in the model is ignored.
        List<String> dimNumbers = modelCacheHelper.getDimensionList().stream().map(BaseCache::getNumber).collect(Collectors.toList());

        for (TemplateTaskDto dto : templateTaskDtos) {
            // Each template is matched on its own. An exception is logged and stops only that
            // template, which keeps the rule ids gathered before the failure and still has its old
            // rows deleted below.
            try {
                for (RuleDto ruleDto : ruleDtoList) {
                    // A rule is related when, for every model dimension, the template scope and
                    // the rule's left-hand members intersect as defined in checkIntersect. For
                    // example, scope {Account:[A1,A2]} and rule left {Account:[A2]} intersect on
                    // Account.
                    boolean relate = checkRelate(dto.getDimScope(), (ruleDto.getLeftMembers()), dimNumbers);
                    if (relate) {
                        dto.getRuleIds().add(ruleDto.getId());
                    }
                }
            } catch (Exception ex) {
                log.warn("申报模板绑定规则报错：" + JSON.toJSONString(dto), ex);
            }

        }

        Set<Long> templateIds = templateTaskDtos.stream().map(TemplateTaskDto::getTemplateId).collect(Collectors.toSet());
        // Builds an SQL IN list from the ids; for example, templates 11 and 12 give "(11,12)". The
        // set cannot be empty here because templateTaskDtos was checked above.
        String inSql = templateIds.stream().map(e -> e + "").collect(Collectors.joining(",", "(", ")"));

        //先清除对应模板数据
        String delSql = "delete from t_eb_applytemplaterule where ftemplate in " + inSql;
        // All old rows of these templates are removed before inserting, including those of
        // templates that end up with no rule, so such templates lose every apply relation. This
        // delete and the insert below run as separate statements.
        DB.execute(BgBaseConstant.epm, delSql);

        //再保存新数据
        List<TemplateTaskDto> ruleTplList = templateTaskDtos.stream()
                .filter(e -> !e.getRuleIds().isEmpty())
                .collect(Collectors.toList());

        // Only templates with at least one matched rule contribute insert rows, one row per entry
        // in the template's rule-id collection.
        String templateSql = "insert into t_eb_applytemplaterule(fid,ftemplate,fbizrule) values(?,?,?)";
        List<Object[]> templateParams = new ArrayList<>(10);
        for (TemplateTaskDto dto : ruleTplList) {
            for (Long ruleId : dto.getRuleIds()) {
                // Each template-rule pair gets a fresh global id as its primary key.
                templateParams.add(new Object[]{DBServiceHelper.genGlobalLongId(), dto.getTemplateId(), ruleId});
            }
        }

        // executeBatch is skipped when there is nothing to insert.
        if (!templateParams.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, templateSql, templateParams);
        }
    }

    /**
     * 规则重新分配到模版
     */
    public void reassignRuleToTemplateByBizctrlrange(long bizctrlrangeid, Set<Long> ruleIdLongSet){
        log.info("规则重新分配到预算模板start:"+bizctrlrangeid);

        // The bizctrlrange id is used as the business model id when looking up datasets, so both
        // name the same record here.
        List<Long> datasetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizctrlrangeid);
        // Loads the templates of those datasets. The ruleIdLongSet passed on below narrows both
        // the rules matched and the rows deleted.
        List<DynamicObject> templateList = DatasetServiceHelper.getInstance().getTemplate(datasetIds);

        // No template means nothing is deleted or inserted.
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
        // Finds the tasks of the task list. A list with no task returns at once and leaves all
        // relation rows alone.
        DynamicObjectCollection tasks = QueryServiceHelper.query("eb_task", "id", new QFilter[]{qf});
        if(tasks.isEmpty()){
            return;
        }

        Set<Long> taskIds = tasks.stream().map(task -> task.getLong("id")).collect(Collectors.toSet());
        // The task ids are joined into the IN list; for example, tasks 5 and 7 give "fid in
        // (5,7)". Each row of t_eb_taskreftemplate for those tasks yields one template id, and the
        // set drops repeats.
        String sql = "select ftemplateid  from t_eb_taskreftemplate where fid in (" + taskIds
                .stream().map(Object::toString).collect(Collectors.joining(",")) + ")";

        Set<Long> templateIds = new HashSet<>(16);
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), sql)) {
            while (ds.hasNext()) {
                Row r = ds.next();
                templateIds.add(r.getLong("ftemplateid"));
            }
        }

        // Rebinds every cached rule to each referenced template.
        reassignRuleToTemplateIds(modelId, templateIds, bizmodelId);
    }

    /**
     * 规则重新分配到模版
     */
    public void reassignRuleToTemplateIds(Long modelId, Set<Long> templateIds, long bizmodelId){
        try {
            // Loads the template rows by id and binds all cached rules. The null rule filter makes
            // the delete in bindRuleToTemplate cover every rule pair of these templates.
            List<DynamicObject> templateList = DatasetServiceHelper.getInstance().getTemplateByIds(templateIds);
            bindRuleToTemplate(templateList,bizmodelId,null);
        } catch(Exception e){
            // Failures are not rethrown. They are logged, and a message carrying the stack trace
            // is sent through RuleExecutionService, so callers cannot tell success from failure by
            // the return.
            log.error("任务下达及编制方案规则重新分配到模板出错", e);

            String title = ResManager.loadKDString("规则重新分配到模板出错通知", "RuleExecutionService_11", "epm-eb-business", new Object[0]);
            // The model's shownumber is put into the message text; if the model row is not found,
            // an empty string is used.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model",
                    "shownumber",
                    new QFilter("id","=",modelId).toArray());
            String shownumber = "";
            if(dynamicObject!=null){
                shownumber = dynamicObject.getString("shownumber");
            }
            String messageDate = ResManager.loadResFormat("体系：%1,规则重新分配到模板出错,请重新保存规则或升级规则依赖","RuleRelationService_0","epm-eb-business",new Object[]{shownumber});

            // Sends one message whose detail list holds the printed stack trace of the failure.
            RuleExecutionService.getInstance().sendMessage(modelId, Collections.singletonList(ThrowableHelper.printError(e)), title,messageDate);
        }
    }

    /**
     * 规则与单个模板绑定
     */
    public void bindRuleToTemplate(long templateId) {
        // Loads the full template entity, because $bindRuleToTemplate reads its dataset and model
        // references, then rebinds synchronously.
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity");
        $bindRuleToTemplate(template);
    }

    public void asycBindRuleToTemplate(long templateId) {
        // Runs the same work on the shared CommPools thread pool and returns at once. An exception
        // stays on the pool thread and the caller is not told of it.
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
        // Loads the template. Its dataset must reference a business model, whose id selects the
        // rule cache.
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity");
        DynamicObject dataset = template.getDynamicObject("dataset");
        long bizmodelId = dataset.getLong("businessmodel.id");


        List<TemplateTaskDto> templateTaskDtos;
        //指定实体范围重算
        if (assignTemplateAndEntityNumberMap != null
                && !assignTemplateAndEntityNumberMap.isEmpty()
                && CollectionUtils.isNotEmpty(assignTemplateAndEntityNumberMap.get(templateId))) {
            // When this template has a non-empty entity set in the map, the scope is built with
            // the flag true. Only the presence of entries is checked; the entity numbers
            // themselves are not read here.
            templateTaskDtos = TemplateTaskService.getInstance().getTemplateOrTaskScope(Collections.singleton(template),
                    bizmodelId, true);
        } else {
            // Otherwise the scope is built with the flag false.
            templateTaskDtos = TemplateTaskService.getInstance().getTemplateOrTaskScope(Collections.singleton(template),
                    bizmodelId, false);
            //实体维度成员为空时移除该维度
            List<Map<String, Set<TemplateTaskMemberDto>>> dimScopeList = templateTaskDtos.get(0).getDimScopeList();
            for (Map<String, Set<TemplateTaskMemberDto>> map : dimScopeList) {
                Set<TemplateTaskMemberDto> entityNumbers = map.get(SysDimensionEnum.Entity.getNumber());
                // An empty Entity set never intersects a rule (see checkIntersect), whereas a
                // missing key lets any non-empty rule entity range match. Removing the key
                // therefore turns "no entity selected" into "no entity restriction". In
                // getBindRuleTemplateTaskDtos a missing entity may still be filled from the page
                // members.
                if (entityNumbers != null && entityNumbers.isEmpty()) {
                    map.remove(SysDimensionEnum.Entity.getNumber());
                }
            }
        }

        // Rules come from the local cache of the template's business model.
        RuleCacheContext ruleCacheContext = RuleCacheService.getInstance().listRuleFromLocalCache(bizmodelId);
        List<RuleDto> ruleDtoList = ruleCacheContext.getRuleDtoList();

        DynamicObject model = template.getDynamicObject("model");
        // Without a model reference the id stays 0; getBindRuleTemplateTaskDtos then returns an
        // empty list, and the result is empty.
        long modelId = 0L;
        if(model!=null){
            modelId = model.getLong("id");
        }

        // Matches on the thread pool without writing anything to the database.
        List<TemplateTaskDto> bindRuleTemplateTaskDtos = getBindRuleTemplateTaskDtos(templateTaskDtos, ruleDtoList, modelId);

        // Ids are collected per task entry, so a rule matched by several entries of the same
        // template appears more than once in the list.
        List<Long> relationRuleId = Lists.newLinkedList();
        if (CollectionUtils.isNotEmpty(bindRuleTemplateTaskDtos)) {
            for (TemplateTaskDto bindRuleTemplateTaskDto : bindRuleTemplateTaskDtos) {
                relationRuleId.addAll(bindRuleTemplateTaskDto.getRuleIds());
            }
        }
        return relationRuleId;
    }

    /**
     * Shared by the synchronous and asynchronous single-template binds. The template must not be
     * null and must reference a dataset that has a business model.
     */
    private void $bindRuleToTemplate(@NotNull DynamicObject template) {
        DynamicObject dataset = template.getDynamicObject("dataset");
        long bizmodelId = dataset.getLong("businessmodel.id");

        // Same five-minute marker as the list bind for this business model. It stays until it
        // expires if a step below throws.
        setBindRuleToTemplateCache("CACHE_BIND_RULE_TO_TEMPLATE" + bizmodelId);

        // Scope of this one template, including its task entries, built with the flag true.
        List<TemplateTaskDto> templateTaskDtos = TemplateTaskService.getInstance().getTemplateOrTaskScope(Collections.singleton(template),
                bizmodelId, true);

        List<RuleDto> ruleDtos = RuleCacheService.getInstance().listRuleFromLocalCache(bizmodelId).getRuleDtoList();

        // A template without a model leaves modelId 0, and updateRuleTemplateRelation then returns
        // without deleting or inserting.
        long modelId = 0L;
        DynamicObject model = template.getDynamicObject("model");
        if(model!=null){
            modelId = model.getLong("id");
        }
        // Unlike the list bind, the delete here covers only the rules currently in the cache, so
        // pairs with rules absent from the cache survive.
        updateRuleTemplateRelation(templateTaskDtos, ruleDtos, modelId);

        removeBindRuleToTemplateCache("CACHE_BIND_RULE_TO_TEMPLATE" + bizmodelId);
    }

    /**
     * 规则与模板绑定
     */
    public void bindRuleToTemplate(List<DynamicObject> templateList, long bizmodelId, Set<Long> ruleIdLongSet) {
        // Empty input returns before the marker is set and before any delete.
        if (CollectionUtils.isEmpty(templateList)) {
            return;
        }
        setBindRuleToTemplateCache("CACHE_BIND_RULE_TO_TEMPLATE" + bizmodelId);

        List<RuleDto> ruleDtos = RuleCacheService.getInstance().listRuleFromLocalCache(bizmodelId).getRuleDtoList();
        // A non-empty ruleIdLongSet restricts matching to those rules; a null or empty set means
        // every cached rule.
        if(CollectionUtils.isNotEmpty(ruleIdLongSet)){
            ruleDtos = ruleDtos.stream().filter(e->ruleIdLongSet.contains(e.getId())).collect(Collectors.toList());
        }
        // Templates are processed in groups of three, each with its own scope call and model
        // lookup; for example, seven templates give groups of 3, 3 and 1. Rows from all groups
        // accumulate in the two parameter lists, and nothing is written until every group has been
        // matched.
        List<List<DynamicObject>> pageList = Lists.partition(templateList, 3);
        List<Object[]> templateParams = new ArrayList<>(10);
        List<Object[]> taskParams = new ArrayList<>(10);

        for (List<DynamicObject> sub : pageList) {
            List<TemplateTaskDto> templateTaskDtos = TemplateTaskService.getInstance().getTemplateOrTaskScope(sub,
                    bizmodelId, true);
            // The group's model id comes from its first template; a value of 0 makes the matcher
            // return an empty list for the group.
            long modelId = 0L;
            if(CollectionUtils.isNotEmpty(sub)){
                modelId = sub.get(0).getLong("model.id");
            }
            // Keeps only the task entries that matched at least one rule.
            templateTaskDtos = getBindRuleTemplateTaskDtos(templateTaskDtos, ruleDtos,modelId);


            for (TemplateTaskDto dto : templateTaskDtos) {
                for (Long ruleId : dto.getRuleIds()) {
                    Long tasklistId = dto.getTasklistId();
                    // Entries without a task list id are template-level and go to the three-column
                    // insert; entries with one also store the task list.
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

        // The delete runs only after scopes were built and matched for all groups, so an exception
        // raised while building scopes leaves the table unchanged.
        String delSql;
        // With a rule filter, only pairs of these templates and these rules are removed, for
        // example "ftemplate in (1,2) and fbizrule in (10)"; pairs of the same templates with
        // other rules stay. Without a filter, every pair of these templates is removed.
        if(CollectionUtils.isNotEmpty(ruleIdLongSet)){
            String inSqlRule = ruleIdLongSet.stream().map(e -> e + "").collect(Collectors.joining(",", "(", ")"));
            delSql = "delete from t_eb_leafbizruletempdis where ftemplate in "
                    + inSql + " and fbizrule in " + inSqlRule;
        }else{
            delSql = "delete from t_eb_leafbizruletempdis where ftemplate in " + inSql;
        }
        // Old pairs are deleted before new ones are inserted, so a template that matched no rule
        // ends with no row for the deleted rules.
        DB.execute(BgBaseConstant.epm, delSql);

        //再保存新数据
        String templateSql = "insert into t_eb_leafbizruletempdis(fid,ftemplate,fbizrule) values(?,?,?)";
        String tasklistSql = "insert into t_eb_leafbizruletempdis(fid,ftemplate,fbizrule,ftasklist) values(?,?,?,?)";

        // Template-level and task-level pairs go to separate batch inserts, and empty lists are
        // skipped.
        if (!templateParams.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, templateSql, templateParams);

        }
        if (!taskParams.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, tasklistSql, taskParams);
        }

        // The marker is removed only after both inserts succeed.
        removeBindRuleToTemplateCache("CACHE_BIND_RULE_TO_TEMPLATE" + bizmodelId);
    }

    /**
     * 只绑定一个模板
     */
    public void bindRuleToOneTemplate(TemplateTaskDto templateTaskDto, long datasetId, boolean containsLeaf, Long modelId) {
        // Without a model id there is no dimension list to compare on, so the dto is left
        // unchanged.
        if(IDUtils.isEmptyLong(modelId)){
            log.warn("单模板绑定规则无体系id");
            return;
        }
        // The business model comes from the dataset, and it selects the rule cache.
        Long bizModelId = DatasetServiceHelper.getBusModelIdByDataset(datasetId);
        List<RuleDto> ruleDtoList = RuleCacheService.getInstance().listRuleFromLocalCache(bizModelId).getRuleDtoList();

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        List<String> dimNumbers = modelCacheHelper.getDimensionList().stream().map(BaseCache::getNumber).collect(Collectors.toList());
        for (RuleDto ruleDto : ruleDtoList) {
            // When containsLeaf is false, rules whose new leaf feature is LEAF are skipped; rules
            // with any other leaf feature are still matched.
            if (!containsLeaf && ruleDto.getNewLeafFeature() == LeafFeature.LEAF) {
                continue;
            }

            // Matches against the single getDimScope map and appends matching rule ids to the
            // caller's dto. Nothing is written to the database, so the caller is responsible for
            // persisting the result.
            boolean relate = checkRelate(templateTaskDto.getDimScope(), (ruleDto.getLeftMembers()), dimNumbers);
            if (relate) {
                templateTaskDto.getRuleIds().add(ruleDto.getId());
            }
        }
    }

    /**
     * 重建与模板相关的规则
     */
    private void updateRuleTemplateRelation(List<TemplateTaskDto> templateTaskDtos, List<RuleDto> ruleDtoList, long modelId) {
        // Any empty input, or model id 0, returns before the delete, so existing rows stay.
        if (CollectionUtils.isEmpty(templateTaskDtos) || CollectionUtils.isEmpty(ruleDtoList) || IDUtils.isEmptyLong(modelId)) {
            return;
        }
        List<TemplateTaskDto> ruleDtos = getBindRuleTemplateTaskDtos(templateTaskDtos, ruleDtoList, modelId);

        // 批量生成与模板相关的规则数据
        Set<Long> templateIds = templateTaskDtos.stream().map(TemplateTaskDto::getTemplateId).collect(Collectors.toSet());
        String inSql = templateIds.stream().map(e -> e + "").collect(Collectors.joining(",", "(", ")"));

        Set<Long> ruleIds = ruleDtoList.stream().map(RuleDto::getId).collect(Collectors.toSet());
        String inSqlRule = ruleIds.stream().map(e -> e + "").collect(Collectors.joining(",", "(", ")"));

        // Only pairs of these templates with the currently cached rules are deleted; for example,
        // templates {1} and rules {10,11} give "ftemplate in (1) and fbizrule in (10,11)".
        String delSql = "delete from t_eb_leafbizruletempdis where ftemplate in " + inSql + " and fbizrule in " + inSqlRule;

        DB.execute(BgBaseConstant.epm, delSql);

        // 重新添加
        String templateSql = "insert into t_eb_leafbizruletempdis(fid,ftemplate,fbizrule) values(?,?,?)";
        String tasklistSql = "insert into t_eb_leafbizruletempdis(fid,ftemplate,fbizrule,ftasklist) values(?,?,?,?)";
        List<Object[]> templateParams = new ArrayList<>(10);
        List<Object[]> taskParams = new ArrayList<>(10);
        // Only dtos returned by the matcher, that is, those with at least one rule, produce
        // inserts.
        for (TemplateTaskDto dto : ruleDtos) {
            for (Long ruleId : dto.getRuleIds()) {
                Long tasklistId = dto.getTasklistId();
                if (tasklistId == null) {
                    templateParams.add(new Object[]{DBServiceHelper.genGlobalLongId(), dto.getTemplateId(), ruleId});
                } else {
                    taskParams.add(new Object[]{DBServiceHelper.genGlobalLongId(), dto.getTemplateId(), ruleId, tasklistId});
                }
            }
        }
        if (!templateParams.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, templateSql, templateParams);
        }
        if (!taskParams.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, tasklistSql, taskParams);
        }
    }

    /**
     * 获取每个模板绑定多个规则集
     */
    private List<TemplateTaskDto> getBindRuleTemplateTaskDtos(List<TemplateTaskDto> templateTaskDtos, List<RuleDto> ruleDtoList, long modelId) {
        // Empty inputs or model id 0 return an immutable empty list, so callers must not add to
        // the result in that case.
        if (CollectionUtils.isEmpty(templateTaskDtos) || CollectionUtils.isEmpty(ruleDtoList) || IDUtils.isEmptyLong(modelId)) {
            return Collections.emptyList();
        }
        // Dtos with no dimension scope are dropped here and never appear in the result.
        List<TemplateTaskDto> notEmpList = templateTaskDtos.stream().filter(e -> CollectionUtils.isNotEmpty(e.getDimScopeList()))
                .collect(Collectors.toList());

        // The model cache supplies the dimension list for checkRelate and the member lookups for
        // the leaf check.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<String> dimNumbers = modelCache.getDimensionList().stream().map(BaseCache::getNumber).collect(Collectors.toList());
        // One count per submitted task. Each task counts down in finally, so the await below
        // returns even when a task fails.
        CountDownLatch latch = new CountDownLatch(notEmpList.size());
        for (TemplateTaskDto dto : notEmpList) {
            // Each dto is matched on HALF_CORE_POOL. A task writes only to its own dto's rule ids,
            // while ruleDtoList, dimNumbers and the model cache are only read.
            EpmThreadPools.HALF_CORE_POOL.execute(() -> {
                try {
                    // Entity members placed on the template's page. Their numbers stand in for the
                    // entity dimension of any scope area that has no entity members of its own.
                    Set<TemplateTaskMemberDto> entityInPageMemberSet = dto.getEntityInPageMemberSet();
                    Set<String> entityPageMemberSet = new HashSet<>(16);
                    if (CollectionUtils.isNotEmpty(entityInPageMemberSet)) {
                        entityPageMemberSet = entityInPageMemberSet.stream().map(TemplateTaskMemberDto::getMemberNumber)
                                .collect(Collectors.toSet());
                    }
                    // 判断模板是否包含了规则集左侧成员
                    for (Map<String, Set<TemplateTaskMemberDto>> map : dto.getDimScopeList()) {
                        // Converts one scope area into dimension number to member numbers, the
                        // form checkRelate expects. View ids are not used for matching.
                        Map<String, Set<String>> dataScope = new HashMap<>(16); // 数据范围
                        for (Map.Entry<String, Set<TemplateTaskMemberDto>> entry : map.entrySet()) {
                            Set<String> collect = entry.getValue().stream().map(TemplateTaskMemberDto::getMemberNumber).collect(Collectors.toSet());
                            dataScope.put(entry.getKey(), collect);
                        }

                        // 处理实体维度
                        String entityNumber = SysDimensionEnum.Entity.getNumber();
                        // Entity counts as empty when the key is missing or its set is empty. For
                        // example, area {Account:[A1]} with page entities {E1} is matched as
                        // {Account:[A1], Entity:[E1]}.
                        boolean isEmptyEntity = !dataScope.containsKey(entityNumber) || dataScope.get(entityNumber).isEmpty();
                        if (isEmptyEntity && CollectionUtils.isNotEmpty(entityPageMemberSet)) {
                            dataScope.put(entityNumber, entityPageMemberSet);
                        }
                        for (RuleDto ruleDto : ruleDtoList) {
                            // Each rule is tested against every scope area, and its id is added on
                            // each area it relates to.
                            boolean relate = checkRelate(dataScope, ruleDto.getLeftMembers(), dimNumbers);
                            // 针对非末级规则且已关联的，再判断下是否所有范围都为末级
                            if (ruleDto.getLeafFeature() == LeafFeature.NOTLEAF && relate) {
                                // A non-leaf rule is kept only when the area has at least one
                                // non-leaf member in some dimension; if every member is a leaf,
                                // the relation is dropped. For example, area {Account:[A1 leaf],
                                // Entity:[E1 leaf]} drops it, while a non-leaf A1 keeps it. The
                                // scan uses the original area, not the page-entity substitution.
                                boolean scopeIsLeaf = true;
                                for (Map.Entry<String, Set<TemplateTaskMemberDto>> entry : map.entrySet()) {
                                    String dimNumber = entry.getKey();
                                    Set<TemplateTaskMemberDto> memberSet = entry.getValue();
                                    for (TemplateTaskMemberDto memberDto : memberSet) {
                                        // Members are looked up in the view stored with each scope
                                        // member.
                                        Member member = modelCache.getMember(dimNumber, memberDto.getViewId(), memberDto.getMemberNumber());
                                        if (!member.isLeaf()) {
                                            scopeIsLeaf = false;
                                            break;
                                        }
                                    }
                                    if (!scopeIsLeaf) {
                                        break;
                                    }
                                }
                                // relate was true to reach this point, so it now means "some
                                // member is not a leaf".
                                relate = !scopeIsLeaf;
                            }
                            if (relate) {
                                dto.getRuleIds().add(ruleDto.getId());
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception stops matching for this dto only. Ids added before it remain,
                    // and the dto is still returned if it has any.
                    log.warn("模板绑定规则报错：" + JSON.toJSONString(dto), e);
                } finally {
                    // Counting down in finally keeps await from blocking forever after a failed
                    // task.
                    latch.countDown();
                }
            });
        }
        try {
            // Blocks the caller until every task has finished, so each dto's rule ids are complete
            // before they are read below.
            latch.await();
        } catch (InterruptedException e) {
            log.error(e);
            // An interruption while waiting aborts with a business exception; tasks already
            // submitted keep running in the pool.
            throw new KDBizException(ResManager.loadKDString("规则绑定模板多线程处理出错。", "RuleRelationService_1", "epm-eb-business"));
        }
        // Only dtos with at least one matched rule are returned.
        List<TemplateTaskDto> ruleDtos = notEmpList.stream().filter(e -> !e.getRuleIds().isEmpty()).collect(Collectors.toList());
        return ruleDtos;
    }

    /**
     * 获取模板关联的规则
     */
    public List<Long> listRuleByTemplateId(Long templateId) {
        List<Long> ruleIds = new ArrayList<>(10);
        // Returns only rules whose fstatus is '1' and that have a relation row for the template.
        // The template id is a bind parameter.
        String sql = "select fid from t_eb_bizruleset where fstatus = '1' and fid in (select fbizrule from t_eb_leafbizruletempdis where ftemplate = ?)";
        // The callback fills the outer list directly, and the method returns that same list.
        DB.query(BgBaseConstant.epm, sql, new Object[]{templateId}, rs -> {
            while (rs.next()) {
                Long ruleId = rs.getLong("fid");
                ruleIds.add(ruleId);
            }
            return ruleIds;
        });
        return ruleIds;
    }

    /**
     * 获取齿轮模板关联的规则
     * @param templateIds 模板ids
     */
    public List<Long> listRuleByApplyTemplateId(Collection<Long> templateIds) {
        List<Long> ruleIds = Lists.newArrayList();
        // Null or empty input yields an empty mutable list without running a query.
        if (CollectionUtils.isEmpty(templateIds)) {
            return ruleIds;
        }
        QFilter filter = new QFilter("template", "in", templateIds);
        DynamicObjectCollection ruleList = QueryServiceHelper.query("eb_applytemplaterule", "bizrule.id", filter
                .toArray());
        // One id per relation row, so a rule bound to several of the given templates appears
        // several times.
        ruleIds = ruleList.stream().map(e -> e.getLong("bizrule.id")).collect(Collectors.toList());
        return ruleIds;
    }

    /**
     * 获取已关联规则的模板
     * @param templateIds 模板ids
     */
    public Set<Long> listTemplateByTemplateId(Collection<Long> templateIds) {
        // Empty input returns an immutable empty set.
        if (CollectionUtils.isEmpty(templateIds)) {
            return Collections.emptySet();
        }
        Set<Long> templateIdList = new HashSet<>(10);
        // Ids are joined into an IN list; for example, [3,4] gives "(3,4)".
        String str = templateIds.stream().map(e -> e + "").collect(Collectors.joining(",", "(", ")"));
        // The result is the subset of the given templates that have at least one rule relation
        // row; repeats collapse in the set.
        String sql = "select ftemplate from t_eb_leafbizruletempdis where ftemplate in " + str;
        DB.query(BgBaseConstant.epm, sql, rs -> {
            while (rs.next()) {
                Long templateId = rs.getLong("ftemplate");
                templateIdList.add(templateId);
            }
            return templateIdList;
        });
        return templateIdList;
    }

    /**
     * 获取已关联规则的应用模板
     * @param templateIds 模板ids
     */
    public Set<Long> listApplyTemplateByTemplateId(Collection<Long> templateIds) {
        if (CollectionUtils.isEmpty(templateIds)) {
            return Collections.emptySet();
        }
        Set<Long> templateIdList = new HashSet<>(10);
        String str = templateIds.stream().map(e -> e + "").collect(Collectors.joining(",", "(", ")"));
        // Same as listTemplateByTemplateId, but against the apply-template relation table.
        String sql = "select ftemplate from t_eb_applytemplaterule where ftemplate in " + str;
        DB.query(BgBaseConstant.epm, sql, rs -> {
            while (rs.next()) {
                Long templateId = rs.getLong("ftemplate");
                templateIdList.add(templateId);
            }
            return templateIdList;
        });
        return templateIdList;
    }

    /**
     * 判断下游是否为上游后续节点
     * @param preNode    上游规则
     * @param nextNode   下游规则
     * @param dimNumbers 有序的维度列表
     * @return 0:当前节点; Integer.MAX_VALUE:不是后续节点; 其他 : 年度偏移值
     */
    public int isRuleSuccessor(RuleDto preNode, RuleDto nextNode, List<String> dimNumbers,
                                Map<Long, Map<String, Boolean>> ruleRightMemberNotLeafMap) {
        // 如果上游是非末级，下游是末级的话，再根据下游右侧成员是否非末级来进一步判断
        boolean handleLeafAndNotLeaf = preNode.getLeafFeature() == LeafFeature.NOTLEAF
                && nextNode.getLeafFeature() == LeafFeature.LEAF;

        // The next rule's year offset per right-hand member key. A key missing from this map
        // counts as offset 0.
        Map<String, Integer> nextOffSetMap = nextNode.getOffsetMap();
        Map<String, Map<String, Set<String>>> nextRightMembers = nextNode.getRightMembers();
        // For each right-hand member key, the original right scope is used instead of the rebuilt
        // one when present, so the comparison uses what the rule itself stated rather than what
        // rebuildRightMember filled in.
        Map<String, Map<String, Set<String>>> oriRightMembers = nextNode.getOriRightMembers();
        Map<String, Set<String>> preLeftMembers = preNode.getLeftMembers();

        // Per right-hand member key, this map says whether the next rule's right side is non-leaf.
        // The outer map must not be null, but a missing entry for this rule is allowed.
        Map<String, Boolean> rightMemberNotLeafMap = ruleRightMemberNotLeafMap.get(nextNode.getId());
        // Holds the offset of the last related member key that had a non-zero offset.
        int markOffset = 0;
        for (Map.Entry<String, Map<String, Set<String>>> entry : nextRightMembers.entrySet()) {
            String memberKey = entry.getKey();
            Integer nextOffset = 0;
            if (nextOffSetMap != null && nextOffSetMap.containsKey(memberKey)) {
                nextOffset = nextOffSetMap.get(memberKey);
            }
            Map<String, Set<String>> nextRightMember = entry.getValue();
            if (oriRightMembers.containsKey(memberKey)) {
                nextRightMember = oriRightMembers.get(memberKey);
            }
            // The previous rule's left scope acts as the data scope and the next rule's right
            // scope as the rule scope, so this tests whether the next rule reads what the previous
            // rule writes.
            boolean relate = checkRelate(preLeftMembers, nextRightMember, dimNumbers);
            // For a non-leaf previous rule and a leaf next rule, a relation stays only if the
            // key's right side is marked non-leaf. Boolean.FALSE removes it, while a missing entry
            // (null) keeps it, since BooleanUtils.isFalse(null) is false.
            if (relate && handleLeafAndNotLeaf && rightMemberNotLeafMap != null) {
                Boolean isNotLeaf = rightMemberNotLeafMap.get(memberKey);
                if (BooleanUtils.isFalse(isNotLeaf)) {
                    relate = false;
                }
            }
            if (relate) {
                // 无年度偏移的关联，直接返回
                if (nextOffset == 0) {
                    // A related key without an offset ends the search with 0 at once, whatever
                    // other keys would give.
                    return nextOffset;
                }
                // 还没找到前一条，先赋值再继续找
                markOffset = nextOffset;
            }
        }
        // Worked cases: keys k1 (offset -1, related) and k2 (offset 0, unrelated) give -1. If k2
        // were related, the result is 0. No related key gives Integer.MAX_VALUE. With several
        // related keys of different non-zero offsets, the one met last in map iteration order
        // wins.
        if (markOffset == 0) { // 没有链接关系，不是上下游关系
            return Integer.MAX_VALUE;
        } else {
            return markOffset;
        }
    }

    /**
     * Rewrites each rule's right-hand member scopes in place and returns the same list. Dimensions
     * present on the left but missing on a right-hand key are filled from the left, with three
     * exceptions. Dimensions that a rule function references for that key become an empty set. A
     * budget period with a year offset is shifted. For non-leaf rules with an aggregatable metric,
     * the filled dimensions are expanded to their descendants.
     */
    public List<RuleDto> rebuildRightMember(List<RuleDto> rules, IModelCacheHelper modelCache) {
        // rightMembers重组：右侧缺少的维度，使用左侧维度补充（函数引用的维度置空）；预算期间根据年度偏移重新取值
        for (RuleDto rule : rules) {
            Map<String, Integer> offsetMap = rule.getOffsetMap();
            List<RuleFunction> ruleFunctions = rule.getFunctions();
            // Maps each right-hand member key to the dimension numbers that rule functions
            // reference through refMemKey and the dimension-list item.
            Map<String, Set<String>> ruleFunctionRefDimNumMemKeyMap = new HashMap<>(16);
            if (CollectionUtils.isNotEmpty(ruleFunctions)) {
                for (RuleFunction ruleFunction : ruleFunctions) {
                    Map<String, Object> allValues = ruleFunction.getAllValues();
                    // Only functions carrying both a dimension list and a refMemKey contribute.
                    // Both values are cast to String, so both must be stored as strings.
                    if (allValues.containsKey(FunctionItemEnum.DIMENSIONLIST.getKey()) && allValues.containsKey("refMemKey")) {
                        String refMemKey = (String) allValues.get("refMemKey");
                        String dimNum = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                        Set<String> ruleFunctionRefDimNumSet = ruleFunctionRefDimNumMemKeyMap.computeIfAbsent(refMemKey, k -> new HashSet<>(16));
                        ruleFunctionRefDimNumSet.add(dimNum);
                    }
                }
            }
            for (Map.Entry<String, Map<String, Set<String>>> rightItem : rule.getRightMembers().entrySet()) {
                String memberKey = rightItem.getKey();
                // This map is the rule's own right scope, so every put below changes the rule
                // directly.
                Map<String, Set<String>> rightMemberScope = rightItem.getValue(); // 直接反映到rule上
                Integer offset = 0;
                if (offsetMap != null && offsetMap.containsKey(memberKey)) {
                    offset = offsetMap.get(memberKey);
                }
                Integer finalOffset = offset;

                // Dimensions copied from the left; these are the only ones the expansion step
                // later touches.
                Set<String> movDimSet = Sets.newHashSetWithExpectedSize(10); // 从左侧补充的维度
                Set<String> bgMembers = new HashSet<>(16);
                // 以下处理，右侧缺少的维度取左侧范围、预算期间取左侧偏移后的值
                rule.getLeftMembers().forEach((k, v) -> {
                    // Dimensions already on the right are never overwritten.
                    if (!rightMemberScope.containsKey(k)) {
                        // A function-referenced dimension gets an empty set. checkIntersect treats
                        // an empty rule set as never intersecting, so this key cannot relate on
                        // that dimension.
                        if(ruleFunctionRefDimNumMemKeyMap.containsKey(memberKey) && ruleFunctionRefDimNumMemKeyMap.get(memberKey).contains(k)) {
                            rightMemberScope.put(k, new HashSet<>(16));
                        } else {
                            movDimSet.add(k);
                            // Only the budget period is shifted, and only for a non-zero offset.
                            // For example, left {P1, P2} with offset -1 becomes the members
                            // getMemberOffset returns for P1 and P2 at -1; a period without such a
                            // member is left out.
                            if (finalOffset != 0 && SysDimensionEnum.BudgetPeriod.getNumber().equals(k)) {
                                bgMembers.clear();
                                for (String memberNumber : v) {
                                    Member memberOffset = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), memberNumber, finalOffset);
                                    // 没有偏移后的成员则跳过
                                    if (memberOffset != null) {
                                        bgMembers.add(memberOffset.getNumber());
                                    }
                                }
                                // bgMembers is cleared before filling and is created anew per
                                // right-hand key, so each key gets its own shifted set.
                                rightMemberScope.put(SysDimensionEnum.BudgetPeriod.getNumber(), bgMembers);
                            } else {
                                // The left set object itself is put, not a copy. The expansion
                                // below replaces it with a new set rather than changing it, so the
                                // left scope is not altered.
                                rightMemberScope.put(k, v);
                            }
                        }
                    }
                });
                // By this point each right scope must hold a Metric entry with at least one
                // member, otherwise this line throws. Only the first metric member decides whether
                // the scope aggregates.
                String metNumber = rightMemberScope.get(SysDimensionEnum.Metric.getNumber()).iterator().next();
                Member metMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metNumber);
                // 非末级规则且指标可汇总时，将补充维度的非末级成员展开为其全部下级
                if (rule.getLeafFeature() != LeafFeature.LEAF && metMember.hasAgg()) {
                    for (Map.Entry<String, Set<String>> entry : rightMemberScope.entrySet()) {
                        Set<String> rMemSet = entry.getValue();
                        String dimNumber = entry.getKey();

                        if (!movDimSet.contains(dimNumber)) {
                            continue;
                        }
                        Set<String> newSet = Sets.newHashSetWithExpectedSize(10);
                        for (String rMem : rMemSet) {
                            // Members are looked up in the rule's view for that dimension. Leaves
                            // stay as they are; non-leaf members are replaced by the members
                            // returned for the range RangeEnum.ALL.
                            if (modelCache.getMember(dimNumber, rule.getViewMap().get(dimNumber), rMem).isLeaf()) {
                                newSet.add(rMem);
                            } else {
                                newSet.addAll(modelCache.getMember(dimNumber, rule.getViewMap().get(dimNumber),
                                        rMem, RangeEnum.ALL.getIndex()).stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                            }
                        }
                        // Replacing the value of an existing key while iterating the entry set is
                        // not a structural change, so the iteration continues normally.
                        rightMemberScope.put(dimNumber, newSet);
                    }
                }
            }
        }
        return rules;
    }

    /**
     * Returns true only if every listed dimension passes checkIntersect. Dimensions outside
     * dimNumbers are ignored, and an empty dimNumbers list always returns true.
     */
    public boolean checkRelate(Map<String, Set<String>> dataScope, Map<String, Set<String>> ruleScope, List<String> dimNumbers) {
        // 判断每个维度的范围是否有交集，如果有一个不满足，那么就不相交
        for (String dimNumber : dimNumbers) {
            // Either side may have no entry for the dimension; null means unrestricted (see
            // checkIntersect).
            Set<String> dataCurrentDimMembers = dataScope.get(dimNumber);
            Set<String> ruleCurrentDimMembers = ruleScope.get(dimNumber);

            boolean intersect = checkIntersect(dataCurrentDimMembers, ruleCurrentDimMembers);
            if (!intersect) {
                return false;
            }

        }
        return true;
    }

    /**
     * Null stands for "no restriction" and an empty set for "nothing". Cases: two nulls match;
     * null against an empty set does not; null against a non-empty set matches; two non-null sets
     * match only if they share a member. For example, {A1,A2} and {A2} match, while {A1} and {} do
     * not.
     */
    private static boolean checkIntersect(Set<String> dataCurrentDimMembers, Set<String> ruleCurrentDimMembers) {
        if (dataCurrentDimMembers == null) {
            if (ruleCurrentDimMembers == null) {
                return true; // 此维度完全匹配
            }
            // 规则此维度范围为空，视为不相交
            if (ruleCurrentDimMembers.isEmpty()) {
                return false;
            }
            // 范围有值
            return true; // 此维度先匹配
        } else {
            // The rule side is unrestricted, so the dimension matches unless the data side is
            // empty.
            if (ruleCurrentDimMembers == null) {
                if (dataCurrentDimMembers.isEmpty()) {
                    return false;
                }
                return true;
            }
            // 判断数据范围是否与规则范围有相交
            if (checkIntersection(dataCurrentDimMembers, ruleCurrentDimMembers)) {
                return true;// 此维度匹配
            }
        }
        return false;
    }
    /**
     * The smaller set is iterated and lookups go to the larger one, so with hash-based sets the
     * cost follows the smaller size. For example, 3 members against 1000 cost at most 3 lookups.
     */
    private static boolean checkIntersection(Set<String> smallerSet, Set<String> largerSet) {
        // 确保smallerSet是较小的集合
        if (smallerSet.size() > largerSet.size()) {
            Set<String> temp = smallerSet;
            smallerSet = largerSet;
            largerSet = temp;
        }
        // 遍历较小的集合，检查是否有元素在较大的集合中存在
        for (String element : smallerSet) {
            if (largerSet.contains(element)) {
                return true; // 有相交的元素
            }
        }
        return false; // 没有相交的元素
    }

    /**
     * Runs the stored-data upgrade for one model in two independent new transactions: first the
     * six rewrite steps, then the view update. A failure rolls back only its own transaction, and
     * the second transaction still runs after the first has failed.
     */
    public void updateOldData(long modelId, boolean hasModelTrans) {

        // Holds the stack trace of the last failure; if both transactions fail, the second
        // overwrites the first.
        String errMsg = "";
        try (TXHandle tx = TX.requiresNew(this.getClass().getName())) {

            try {
                // Order matters. upMainTable fills fbizctrlrangeid and fmaindimensionid, which
                // upMembTable and updateRuleView read. upMembTable sets fmemberid, which
                // upFunctionTable copies. upFunctionTable stores accountmemberkey, which
                // updateYearValueFun and updateShowRuleFuncAggType look up.
                upMainTable(modelId);
                upMembTable(modelId);
                upFunctionTable(modelId);
                updateYearValueFun(modelId);
                updateShowRuleFuncAggType(modelId);
                updatePeriodShiftAggType(modelId);
            } catch (Exception e) {
                log.error("updateRuleOldDataError:", e);
                // Rolls back all six steps together, so nothing from this transaction is kept.
                tx.markRollback();
                errMsg = ExceptionUtils.getStackTrace(e);
            }
        }

        // 在单独事务中更新规则视图
        try (TXHandle tx = TX.requiresNew(this.getClass().getName())) {
            try {

                // updateRuleView reports per-rule failures only through its return value, which is
                // not checked here; only exceptions count as failures.
                updateRuleView(modelId, hasModelTrans);
            } catch (Exception e) {
                log.error("updateRuleView:", e);
                tx.markRollback();
                errMsg = ExceptionUtils.getStackTrace(e);
            }
        }

        // Any captured failure is thrown after both transactions have closed, with the stack trace
        // as its message.
        if (StringUtils.isNotBlank(errMsg)) {
            throw new IllegalArgumentException(errMsg);
        }
    }


    /**
     * Rewrites the stored view references of every rule and rule batch of the model so they point
     * at views valid in the rule's business model. It also records, per rule, the view number used
     * for each dimension in fruleview. All changes are collected first and written as batch
     * updates at the end. A failure in one rule is logged, marks the result false, and skips the
     * rest of that rule.
     */
    public boolean updateRuleView(long modelId, boolean hasModelTrans) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // 业务模型
        DynamicObjectCollection businessModels = QueryServiceHelper.query("eb_businessmodel", "id", new QFilter[]{new QFilter("model", "=", modelId)});
        // A model without business models has nothing to update and counts as success.
        if (businessModels.isEmpty()) {
            return true;
        }
        boolean updateSuccess = true;

        // Business model id to dimension number to that dimension's default view.
        Map<Long, Map<String, View>> businessDefaultViewMap = new HashMap<>(16);
        // Business model id to dimension number to view number to view, that is, all views
        // available to that business model.
        Map<Long, Map<String, Map<String, View>>> businessDimViewsMap = new HashMap<>(16);

        // Fills both maps from the model cache.
        getBusinessModelView(modelCacheHelper, businessModels, businessDefaultViewMap, businessDimViewsMap);

        // 查所有变动视图-Dto
        Map<String, Long> ctMemberNumViewMap = new HashMap<>(16);
        Map<Long, Long> ctMemberIdViewMap = new HashMap<>(16);
        // Change-type members each carry their own view; these maps give the view id by member
        // number or by member id.
        getCtMemberViewMap(modelCacheHelper, ctMemberNumViewMap, ctMemberIdViewMap);

        // 业务规则
        String sql = "select fid,fmodel,fbizctrlrangeid,fusescope,fmaindimensionid,fnumber,fruleview from t_eb_bizruleset where fmodel = ?";
        // Rules are read as plain row maps. fid is cast to Long, so the driver must return it as
        // Long.
        List<Map<String, Object>> ruleMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"), sql, new Object[]{modelId});

        if (CollectionUtils.isNotEmpty(ruleMapList)) {

            // A repeated fid keeps its first row.
            Map<Long, Map<String, Object>> ruleMap = ruleMapList.stream().collect(Collectors.toMap(e -> (Long) e.get("fid"), v -> v, (v1, v2) -> v1));
            String sqlGetRuleFuncFormula = "select fid,fruleid,ffunctiontype,ffunctioninfostr from t_eb_rulefunction where fruleid in (select fid from t_eb_bizruleset where fmodel = ?)";
            List<Map<String, Object>> ruleFuncMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"), sqlGetRuleFuncFormula, new Object[]{modelId});
            // Function rows grouped by rule id and looked up per rule in the loop.
            Map<Long, List<Map<String, Object>>> ruleFuncMapGroupRuleId = ruleFuncMapList.stream().collect(Collectors.groupingBy(e -> (Long) e.get("fruleid")));


            // 规则关键字类
            String sqlGetRuleAccFormula = "select fpkid,fruleid,fdimenstionjsonfix,fisleft from t_eb_bizruleformulaacc where fruleid in (select fid from t_eb_bizruleset where fmodel = ?)";
            List<Map<String, Object>> ruleAccFuncMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"), sqlGetRuleAccFormula, new Object[]{modelId});
            Map<Long, List<Map<String, Object>>> ruleAccMapGroupRuleId = ruleAccFuncMapList.stream().collect(Collectors.groupingBy(e -> (Long) e.get("fruleid")));

            // Per-table update rows across all rules. Each rule's rows are added right after its
            // step succeeds, so a rule that fails midway still has its earlier steps written.
            List<Object[]> allRuleFuncValues = new ArrayList<>(16);
            List<Object[]> allRuleValues = new ArrayList<>(16);
            List<Object[]> allRuleAccValues = new ArrayList<>(16);
            List<Object[]> allRuleViewValues = new ArrayList<>(16);

            for (Map.Entry<Long, Map<String, Object>> entry : ruleMap.entrySet()) {

                List<Object[]> ruleFuncValues = new ArrayList<>(16);
                List<Object[]> ruleValues = new ArrayList<>(16);
                List<Object[]> ruleAccValues = new ArrayList<>(16);
                List<Object[]> ruleViewValues = new ArrayList<>(16);
                Long ruleId = entry.getKey();
                Map<String, Object> rule = entry.getValue();
                String number = (String) rule.get("fnumber");
                try {

                    Long bizModel = (Long) rule.get("fbizctrlrangeid");
                    Long mainDimId = (Long) rule.get("fmaindimensionid");
                    // Rules without a business model or main dimension are skipped; upMainTable
                    // fills these columns for older rows.
                    if (IDUtils.isEmptyLong(bizModel) || IDUtils.isEmptyLong(mainDimId)) {
                        continue;
                    }
                    // Collects dimension number to view number for this rule. Each handler
                    // overwrites per dimension, so the last view met wins.
                    Map<String, String> ruleViewMap = new HashMap<>(16);
                    String mainDimNumber = modelCacheHelper.getDimension(mainDimId).getNumber();

                    Map<String, View> defaultViewMap = businessDefaultViewMap.get(bizModel);
                    Map<String, Map<String, View>> tempDimViewMap = businessDimViewsMap.get(bizModel);

                    //函数类
                    List<Map<String, Object>> ruleFuncList = ruleFuncMapGroupRuleId.get(ruleId);
                    // Function JSON is handled first, then the use scope, then the member relation
                    // rows; all three share ruleViewMap.
                    handleRuleFunctionViewUpdate(hasModelTrans, ruleFuncValues, mainDimNumber, defaultViewMap, tempDimViewMap, ruleFuncList, ruleViewMap, ctMemberNumViewMap, ctMemberIdViewMap);
                    allRuleFuncValues.addAll(ruleFuncValues);

                    // 关键字类
                    List<Map<String, Object>> ruleAccList = ruleAccMapGroupRuleId.get(ruleId);
                    // Main-dimension member from a left relation row, used as the account fallback
                    // when the use scope has no Account condition.
                    FormulaMemberDto firstFormulaMember = getFirstFormulaMemberByRule(ruleAccList, mainDimNumber);
                    handleRuleRangeViewUpdate(hasModelTrans, ruleValues, ruleId, rule, defaultViewMap, tempDimViewMap, modelCacheHelper, firstFormulaMember, ruleViewMap, mainDimNumber, ctMemberNumViewMap);
                    allRuleValues.addAll(ruleValues);

                    handleRuleAccViewUpdate(hasModelTrans, ruleAccValues, defaultViewMap, tempDimViewMap, ruleAccList, ruleViewMap, ctMemberNumViewMap);
                    allRuleAccValues.addAll(ruleAccValues);

                    // A fruleview row is written whenever any view was recorded, even if nothing
                    // was changed.
                    if (!ruleViewMap.isEmpty()) {
                        Object[] oneRowRuleViewVal = new Object[2];
                        oneRowRuleViewVal[1] = ruleId;
                        oneRowRuleViewVal[0] = JSON.toJSONString(ruleViewMap);
                        ruleViewValues.add(oneRowRuleViewVal);
                        allRuleViewValues.addAll(ruleViewValues);
                    }
                } catch (Exception e) {
                    // The exception is logged with the rule number, and the loop moves on to the
                    // next rule.
                    log.error("updateRuleViewFail_" + number + ":", e);
                    updateSuccess = false;
                }
            }

            // Each batch update runs only when it has rows.
            if (allRuleFuncValues.size() > 0) {
                String funcUpdateSql = "update t_eb_rulefunction set ffunctioninfostr = ? where fid = ?";
                DB.executeBatch(BgFormConstant.DBROUTE, funcUpdateSql, allRuleFuncValues);
            }

            if (allRuleValues.size() > 0) {
                String ruleUpdateSql = "update t_eb_bizruleset set fusescope = ? where fid = ?";
                DB.executeBatch(BgFormConstant.DBROUTE, ruleUpdateSql, allRuleValues);
            }

            if (allRuleAccValues.size() > 0) {
                String accUpdateSql = "update t_eb_bizruleformulaacc set fdimenstionjsonfix = ? where fpkid = ?";
                DB.executeBatch(BgFormConstant.DBROUTE, accUpdateSql, allRuleAccValues);
            }

            if (allRuleViewValues.size() > 0) {
                String ruleViewUpdateSql = "update t_eb_bizruleset set fruleview = ? where fid = ?";
                DB.executeBatch(BgFormConstant.DBROUTE, ruleViewUpdateSql, allRuleViewValues);
            }
        }


        // 规则批量
        String queryRuleBatchSql = "select fid,fmodel,fbizctrlrange,fruletemplate,fnumber,fruleview,fdataset from t_eb_rulebatch where fmodel = ?";
        // Rule batches of the model, each with its rule template JSON and its dataset.
        List<Map<String, Object>> ruleBatchMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"), queryRuleBatchSql, new Object[]{modelId});
        if (CollectionUtils.isNotEmpty(ruleBatchMapList)) {

            // A repeated batch id keeps its first row.
            Map<Long, Map<String, Object>> ruleBatchMap = ruleBatchMapList.stream().collect(Collectors.toMap(e -> (Long) e.get("fid"), v -> v, (v1, v2) -> v1));
            String ruleBatchRelationSql = "select fid,frulebatch,fscope from t_eb_rulebatchrelation where frulebatch in (select fid from t_eb_rulebatch where fmodel = ?)";
            List<Map<String, Object>> ruleBatchRelationMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"), ruleBatchRelationSql, new Object[]{modelId});

            List<Object[]> allRuleBatchValues = new ArrayList<>(16);
            List<Object[]> allRuleBatchViewValues = new ArrayList<>(16);
            List<Object[]> allRuleBatchRelationValues = new ArrayList<>(16);

            // Relation rows grouped by batch id.
            Map<Long, List<Map<String, Object>>> ruleBatchRelationMapGroupRuleId = ruleBatchRelationMapList.stream().collect(Collectors.groupingBy(e -> (Long) e.get("frulebatch")));

            for (Map.Entry<Long, Map<String, Object>> entry : ruleBatchMap.entrySet()) {
                List<Object[]> ruleBatchValues = new ArrayList<>(16);
                List<Object[]> ruleBatchViewValues = new ArrayList<>(16);
                List<Object[]> ruleBatchRelationValues = new ArrayList<>(16);
                Map<String, Object> ruleBatch = entry.getValue();
                String number = (String) ruleBatch.get("fnumber");
                // Per batch, collects dimension number to view number across the template and all
                // its relation rows.
                Map<String, String> ruleViewMap = new HashMap<>(16);
                try {
                    Long ruleBatchId = entry.getKey();
                    Long bizModel = (Long) ruleBatch.get("fbizctrlrange");
                    Long dataSet = (Long) ruleBatch.get("fdataset");
                    Long batchId = (Long) ruleBatch.get("fid");
                    // 统一获取维度默认视图
                    Map<String, View> defaultViewMap = businessDefaultViewMap.get(bizModel);
                    // 统一获取维度自定义视图
                    Map<String, Map<String, View>> tempDimViewMap = businessDimViewsMap.get(bizModel);

                    // 更新规则模板
                    String ruleTemplate = (String) ruleBatch.get("fruletemplate");
                    // Becomes true once any of the three template handlers changes a view; only
                    // then is the template JSON written back.
                    boolean batchHasSetView = false;
                    // The rule template is parsed into a RuleManageRowPojo, and the handlers edit
                    // this object in place.
                    RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(ruleTemplate, RuleManageRowPojo.class);
                    String mainDimNumber = ruleManageRowPojo.getDimensionNumberString();
                    // The lookup maps must have an entry for the batch's business model; a missing
                    // entry throws here, and the batch is counted as failed.
                    View mainDimDefaultView = defaultViewMap.get(mainDimNumber);
                    Map<String, View> mainViewMapByNumber = tempDimViewMap.get(mainDimNumber);
                    // Dimensions listed in View.NoViewDimNums carry no view.
                    boolean mainDimHasView = !View.NoViewDimNums.contains(mainDimNumber);
                    // Each handler takes the flag and returns it, possibly set, so a true from an
                    // earlier handler is never lost.
                    batchHasSetView = handleRuleBatchMainViewUpdate(hasModelTrans, batchHasSetView, ruleManageRowPojo, mainDimDefaultView, mainViewMapByNumber, mainDimHasView, mainDimNumber, ruleViewMap);
                    batchHasSetView = handleRuleBatchFormulaPojoListViewUpdate(hasModelTrans, modelCacheHelper, defaultViewMap, tempDimViewMap, batchHasSetView, ruleManageRowPojo, mainDimNumber, mainDimDefaultView, mainViewMapByNumber, mainDimHasView, ruleViewMap, ctMemberNumViewMap, ctMemberIdViewMap);
                    batchHasSetView = handleRuleBatchRuleRangeViewUpdate(hasModelTrans, defaultViewMap, tempDimViewMap, batchHasSetView, ruleManageRowPojo, modelCacheHelper, ruleViewMap, ctMemberNumViewMap, dataSet);

                    if (batchHasSetView) {
                        Object[] oneRowRuleBatchVal = new Object[2];
                        oneRowRuleBatchVal[1] = batchId;
                        oneRowRuleBatchVal[0] = SerializationUtils.toJsonString(ruleManageRowPojo);
                        ruleBatchValues.add(oneRowRuleBatchVal);
                        allRuleBatchValues.addAll(ruleBatchValues);
                    }

                    // Each relation row's scope is rewritten through its left range and then its
                    // right range, and the row's own flag decides whether it is written.
                    List<Map<String, Object>> ruleBatchRelations = ruleBatchRelationMapGroupRuleId.get(ruleBatchId);
                    if (CollectionUtils.isNotEmpty(ruleBatchRelations)) {
                        for (Map<String, Object> ruleBatchRelation : ruleBatchRelations) {
                            boolean batchRelationHasSetView = false;
                            String scope = (String) ruleBatchRelation.get("fscope");
                            RuleBatchPlanRowPojo ruleBatchPlanRowPojo = JsonUtils.readValue(scope, RuleBatchPlanRowPojo.class);
                            // The left pass also adds ALL-range scopes for individual-range
                            // dimensions that the left side lacks.
                            batchRelationHasSetView = handleRuleBatchRelationLeftRangeViewUpdate(hasModelTrans, defaultViewMap, tempDimViewMap, batchRelationHasSetView, ruleBatchPlanRowPojo, ruleManageRowPojo, modelCacheHelper, ruleViewMap, ctMemberNumViewMap);
                            batchRelationHasSetView = handleRuleBatchRelationRightRangeViewUpdate(hasModelTrans, defaultViewMap, tempDimViewMap, batchRelationHasSetView, ruleBatchPlanRowPojo, ruleViewMap, ctMemberNumViewMap);
                            if (batchRelationHasSetView) {
                                Object[] oneRowRuleBatchRelationVal = new Object[2];
                                oneRowRuleBatchRelationVal[1] = (Long) ruleBatchRelation.get("fid");
                                oneRowRuleBatchRelationVal[0] = JsonUtils.getJsonString(ruleBatchPlanRowPojo);
                                ruleBatchRelationValues.add(oneRowRuleBatchRelationVal);
                            }
                        }
                        allRuleBatchRelationValues.addAll(ruleBatchRelationValues);
                    }

                    // fruleview for the batch is written whenever any view was recorded, even if
                    // nothing was changed.
                    if (!ruleViewMap.isEmpty()) {
                        Object[] oneRowRuleBatchViewVal = new Object[2];
                        oneRowRuleBatchViewVal[1] = ruleBatchId;
                        oneRowRuleBatchViewVal[0] = JSON.toJSONString(ruleViewMap);
                        ruleBatchViewValues.add(oneRowRuleBatchViewVal);
                        allRuleBatchViewValues.addAll(ruleBatchViewValues);
                    }
                } catch (Exception e) {
                    log.error("updateRuleViewFailBatch_" + number + ":", e);
                    updateSuccess = false;
                }
            }

            if (allRuleBatchValues.size() > 0) {
                String ruleBatchUpdateSql = "update t_eb_rulebatch set fruletemplate = ? where fid = ?";
                DB.executeBatch(BgFormConstant.DBROUTE, ruleBatchUpdateSql, allRuleBatchValues);
            }

            if (allRuleBatchViewValues.size() > 0) {
                String ruleBatchViewUpdateSql = "update t_eb_rulebatch set fruleview = ? where fid = ?";
                DB.executeBatch(BgFormConstant.DBROUTE, ruleBatchViewUpdateSql, allRuleBatchViewValues);
            }

            if (allRuleBatchRelationValues.size() > 0) {
                String ruleBatchRelationUpdateSql = "update t_eb_rulebatchrelation set fscope = ? where fid = ?";
                DB.executeBatch(BgFormConstant.DBROUTE, ruleBatchRelationUpdateSql, allRuleBatchRelationValues);
            }

        }

        return updateSuccess;
    }

    /**
     * Scans every view of the change-type dimension. Members whose source is an inner or outer
     * reference are skipped, so each member maps to the view in which it is defined. A member
     * number found in several views maps to the view met last.
     */
    private void getCtMemberViewMap(IModelCacheHelper modelCacheHelper, Map<String, Long> ctMemberNumViewMap, Map<Long, Long> ctMemberIdViewMap) {
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.ChangeType.getNumber());
        List<Long> viewList = dimension.getViewList();

        for (Long viewId : viewList) {
            View view = dimension.getView(viewId);
            if (view == null) {
                continue;
            }
            List<Member> allMembers = view.getAllMembers();
            for (Member member : allMembers) {
                if (member.getSource().equals(ViewMemberSourceEnum.INNER_REF.getIndex())
                        || member.getSource().equals(ViewMemberSourceEnum.OUTER_REF.getIndex())) {
                    continue;
                }

                // Only ViewMember instances carry a view id; other members are not mapped.
                if ((Object) member instanceof ViewMember) {
                    Long _viewId = ((ViewMember) (Object) member).getViewId();
                    ctMemberNumViewMap.put(member.getNumber(), _viewId);
                    ctMemberIdViewMap.put(member.getId(), _viewId);
                }
            }
        }
    }

    /**
     * Rewrites member views in each right-hand formula scope of a batch relation row. Change-type
     * members take their own view. With model transfer, a stored view is replaced by the
     * same-numbered view of this business model, or else by the default view. Without transfer, a
     * missing or foreign view id is replaced by the default view, and a kept view gets its number
     * filled when blank. Returns true if any member changed.
     */
    private boolean handleRuleBatchRelationRightRangeViewUpdate(boolean hasModelTrans, Map<String, View> defaultViewMap, Map<String, Map<String, View>> tempDimViewMap, boolean batchRelationHasSetView, RuleBatchPlanRowPojo ruleBatchPlanRowPojo, Map<String, String> ruleViewMap, Map<String, Long> ctMemberNumViewMap) {
		List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
        if (CollectionUtils.isNotEmpty(rightRuleBatchPlanFormulaPojoList)) {
            for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : rightRuleBatchPlanFormulaPojoList) {
                // 根据跨模型情况修改规则关联的范围，默认视图，成员视图的idstring。
                for (RuleBatchPlanScopePojo ruleBatchPlanScopePojo : ruleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList()) {
                    String scopeDimensionNumberStr = ruleBatchPlanScopePojo.getDimensionNumberString();
                    // Dimensions without views are skipped entirely.
                    if (View.NoViewDimNums.contains(scopeDimensionNumberStr)) {
                        continue;
                    }
                    for (MemberPojo memberPojo : ruleBatchPlanScopePojo.getMemberPojoList()) {
                        Long viewId = IDUtils.toLong(memberPojo.getViewIdString());
                        String viewNumberString = memberPojo.getViewNumberString();
                        String viewNameString = memberPojo.getViewNameString();
                        View defaultView = defaultViewMap.get(scopeDimensionNumberStr);
                        Map<String, View> viewMapByNumber = tempDimViewMap.get(scopeDimensionNumberStr);
                        // Valid views are the default view plus every view of the business model
                        // for this dimension.
                        Set<Long> viewIdSet = new HashSet<>(16);
                        if (defaultView != null) {
                            viewIdSet.add(defaultView.getId());
                        }
                        if (viewMapByNumber == null || viewMapByNumber.isEmpty()) {
                        } else {
                            Set<Long> collect = viewMapByNumber.values().stream().map(BaseCache::getId).collect(Collectors.toSet());
                            viewIdSet.addAll(collect);
                        }
                        // Change-type members with no defined view are left as they are.
                        if (isCtDim(scopeDimensionNumberStr)) {
                            Long ctViewId = ctMemberNumViewMap.get(memberPojo.getMemberNumberString());
                            if (IDUtils.isNotEmptyLong(ctViewId)) {
                                memberPojo.setViewIdString(IDUtils.toString(ctViewId));
                                viewNameString = getViewNameByBusinessAndDim(ctViewId, viewNameString, viewMapByNumber);
                                memberPojo.setViewNameString(viewNameString);
                                viewNumberString = getViewNumberByBusinessAndDim(ctViewId, viewNumberString, viewMapByNumber);
                                memberPojo.setViewNumberString(viewNumberString);
                                batchRelationHasSetView = true;
                                this.putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, viewNumberString);
                            }
                        } else if (hasModelTrans) {
                            // With transfer and a stored view id, the stored view number is looked
                            // up among this business model's views. On a match only the id is
                            // replaced; the name and number stay.
                            if (IDUtils.isNotEmptyLong(viewId)) {
                                // 如果本模型下有和source同number的视图，替换成本模型下的视图
                                if (viewMapByNumber != null && viewMapByNumber.containsKey(viewNumberString)) {
                                    View view = viewMapByNumber.get(viewNumberString);
                                    memberPojo.setViewIdString(IDUtils.toString(view.getId()));
                                    batchRelationHasSetView = true;
                                    this.putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, view.getNumber());
                                } else {
                                    if (defaultView != null) {
                                        memberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                        memberPojo.setViewNameString(defaultView.getName());
                                        memberPojo.setViewNumberString(defaultView.getNumber());
                                        batchRelationHasSetView = true;
                                        this.putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, defaultView.getNumber());
                                    }
                                }
                            } else {
                                // 修改跨模型复制的成员视图为分类对应的默认视图
                                if (defaultView != null) {
                                    memberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                    memberPojo.setViewNameString(defaultView.getName());
                                    memberPojo.setViewNumberString(defaultView.getNumber());
                                    batchRelationHasSetView = true;
                                    this.putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, defaultView.getNumber());
                                }
                            }
                        } else if (defaultView != null && (IDUtils.isEmptyLong(viewId) || !viewIdSet.contains(viewId))) {
                            // Without transfer, for example, a member stored with view 300 while
                            // the valid views are {100 default, 200} is moved to 100; a member
                            // stored with 200 is kept.
                            memberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                            memberPojo.setViewNameString(defaultView.getName());
                            memberPojo.setViewNumberString(defaultView.getNumber());
                            batchRelationHasSetView = true;
                            this.putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, defaultView.getNumber());
                        } else {
                            // A kept view with a blank number gets the number from its id, and
                            // this counts as a change, so the row is rewritten.
                            if (StringUtils.isBlank(viewNumberString)) {
                                viewNumberString = getViewNumberByBusinessAndDim(viewId, viewNumberString, viewMapByNumber);
                                memberPojo.setViewNumberString(viewNumberString);
                                batchRelationHasSetView = true;
                            }
                            this.putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, viewNumberString);
                        }
                    }
                }
            }
        }
        return batchRelationHasSetView;
	}

    /**
     * Finds the number of the view with this id among the business model's views for one
     * dimension. A null map returns "" and discards the passed number; no match returns the passed
     * number unchanged. For example, views {V1:100, V2:200} and id 200 give "V2", while id 300
     * gives the input.
     */
    private String getViewNumberByBusinessAndDim(Long viewId, String viewNumberString, Map<String, View> viewMapByNumber) {
        if (viewMapByNumber == null) {
            return "";
        }
        for (Map.Entry<String, View> entry : viewMapByNumber.entrySet()) {
            View view = entry.getValue();
            if (view.getId().equals(viewId)) {
                viewNumberString = view.getNumber();
                break;
            }
        }
        return viewNumberString;
    }

    /**
     * Same lookup as the number variant, but for the view name, with the same "" result for a null
     * map.
     */
    private String getViewNameByBusinessAndDim(Long viewId, String viewNameString, Map<String, View> viewMapByNumber) {
        if (viewMapByNumber == null) {
            return "";
        }
        for (Map.Entry<String, View> entry : viewMapByNumber.entrySet()) {
            View view = entry.getValue();
            if (view.getId().equals(viewId)) {
                viewNameString = view.getName();
                break;
            }
        }
        return viewNameString;
    }

    /**
     * Rewrites member views on the left range of a batch relation row the same way as for the
     * right range. Then, for each individual-range dimension of the rule template that the left
     * side does not mention, it adds a scope covering the whole dimension.
     */
    private boolean handleRuleBatchRelationLeftRangeViewUpdate(boolean hasModelTrans, Map<String, View> defaultViewMap, Map<String, Map<String, View>> tempDimViewMap, boolean batchRelationHasSetView, RuleBatchPlanRowPojo ruleBatchPlanRowPojo, RuleManageRowPojo ruleManageRowPojo, IModelCacheHelper modelCacheHelper, Map<String, String> ruleViewMap, Map<String, Long> ctMemberNumViewMap) {
        // 将单独维度范围设置进对象；根据跨模型情况修改规则关联的范围，默认视图，成员视图的idstring
        Set<String> individualRuleRangeDimSet = new HashSet<>(16);
        List<RuleRangePojo> individualRuleRangePojoList = ruleManageRowPojo.getIndividualRuleRangePojoList();
        if (CollectionUtils.isNotEmpty(individualRuleRangePojoList)) {
            // Dimension numbers of the rule template's individual ranges.
            individualRuleRangeDimSet = individualRuleRangePojoList.stream().map(RuleRangePojo::getNumberString).collect(Collectors.toSet());
        }
        // 左范围中有成员的维度
        Set<String> leftIndividualRuleRangeHasMemDimSet = new HashSet<>(16);
        RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
        // 遍历规则批量关联的左范围，给没有的维度增加跟单独维度范围一样的维度，设置成员范围-all，并更新默认视图和成员视图
        List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = new ArrayList<>(16);
        if (leftRuleBatchPlanFormulaPojo != null) {
            // When the left formula exists, its own scope list is edited, so additions below go
            // straight into it.
            ruleBatchPlanScopePojoList = leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
            for (RuleBatchPlanScopePojo ruleBatchPlanScopePojo : ruleBatchPlanScopePojoList) {
                String scopeDimensionNumberStr = ruleBatchPlanScopePojo.getDimensionNumberString();
                // 记录左侧有成员的维度
                leftIndividualRuleRangeHasMemDimSet.add(scopeDimensionNumberStr);
                if (View.NoViewDimNums.contains(scopeDimensionNumberStr)) {
                    continue;
                }
                View defaultView = defaultViewMap.get(scopeDimensionNumberStr);
                Map<String, View> viewMapByNumber = tempDimViewMap.get(scopeDimensionNumberStr);
                Set<Long> viewIdSet = new HashSet<>(16);
                if (defaultView != null) {
                    viewIdSet.add(defaultView.getId());
                }
                if (viewMapByNumber == null || viewMapByNumber.isEmpty()) {
                } else {
                    Set<Long> collect = viewMapByNumber.values().stream().map(BaseCache::getId).collect(Collectors.toSet());
                    viewIdSet.addAll(collect);
                }
                for (MemberPojo memberPojo : ruleBatchPlanScopePojo.getMemberPojoList()) {
                    Long viewId = IDUtils.toLong(memberPojo.getViewIdString());
                    String viewNumberString = memberPojo.getViewNumberString();
                    String viewNameString = memberPojo.getViewNameString();
                    if (isCtDim(scopeDimensionNumberStr)) {
                        Long ctViewId = ctMemberNumViewMap.get(memberPojo.getMemberNumberString());
                        if (IDUtils.isNotEmptyLong(ctViewId)) {
                            memberPojo.setViewIdString(IDUtils.toString(ctViewId));
                            viewNameString = getViewNameByBusinessAndDim(ctViewId, viewNameString, viewMapByNumber);
                            memberPojo.setViewNameString(viewNameString);
                            viewNumberString = getViewNumberByBusinessAndDim(ctViewId, viewNumberString, viewMapByNumber);
                            memberPojo.setViewNumberString(viewNumberString);
                            batchRelationHasSetView = true;
                            this.putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, viewNumberString);
                        }
                    } else if (hasModelTrans) {
                        if (IDUtils.isNotEmptyLong(viewId)) {
                            // 如果本模型下有和source同number的视图，替换成本模型下的视图
                            if (viewMapByNumber != null && viewMapByNumber.containsKey(viewNumberString)) {
                                View view = viewMapByNumber.get(viewNumberString);
                                memberPojo.setViewIdString(IDUtils.toString(view.getId()));
                                batchRelationHasSetView = true;
                                this.putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, view.getNumber());
                            } else {
                                if (defaultView != null) {
                                    memberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                    memberPojo.setViewNameString(defaultView.getName());
                                    memberPojo.setViewNumberString(defaultView.getNumber());
                                    batchRelationHasSetView = true;
                                    this.putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, defaultView.getNumber());
                                }
                            }
                        } else {
                            // 修改跨模型复制的成员视图为分类对应的默认视图
                            if (defaultView != null) {
                                memberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                memberPojo.setViewNameString(defaultView.getName());
                                memberPojo.setViewNumberString(defaultView.getNumber());
                                batchRelationHasSetView = true;
                                this.putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, defaultView.getNumber());
                            }
                        }
                    } else if (defaultView != null && (IDUtils.isEmptyLong(viewId) || !viewIdSet.contains(viewId))) {
                        memberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                        memberPojo.setViewNameString(defaultView.getName());
                        memberPojo.setViewNumberString(defaultView.getNumber());
                        batchRelationHasSetView = true;
                        this.putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, defaultView.getNumber());
                    } else {
                        if (StringUtils.isBlank(viewNumberString)) {
                            viewNumberString = getViewNumberByBusinessAndDim(viewId, viewNumberString, viewMapByNumber);
                            memberPojo.setViewNumberString(viewNumberString);
                            batchRelationHasSetView = true;
                        }
                        this.putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, viewNumberString);
                    }
                }
            }
        } else {
            // Without a left formula a new one is created; it is attached to the row only if some
            // dimension is added below.
            leftRuleBatchPlanFormulaPojo = new RuleBatchPlanFormulaPojo();
        }
        // Leaves the individual-range dimensions that the left side lacks; for example, individual
        // {Entity, Version} and left {Entity} leave {Version}.
        individualRuleRangeDimSet.removeAll(leftIndividualRuleRangeHasMemDimSet);
        // 如果不为0，则将规则批量关联对象没有对应范围的维度设置成ALL
        if (CollectionUtils.isNotEmpty(individualRuleRangeDimSet)) {
            // 左范围中不能选择根成员的维度：实体/变动类型/往来组织，改为取根成员下的成员
            Set<String> cannotSelDimRootSet = Sets.newHashSet(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.InternalCompany.getNumber());
            for (String dimNum : individualRuleRangeDimSet) {
                if (View.NoViewDimNums.contains(dimNum)) {
                    continue;
                }
                // Adding a scope changes the row, so the flag is set before any member is looked
                // up.
                batchRelationHasSetView = true;
                // With no default view, the root is looked up with view id 0 and the new members
                // carry no view.
                Long viewId = 0L;
                View view = defaultViewMap.get(dimNum);
                if (view != null) {
                    viewId = view.getId();
                    this.putRuleViewMap(dimNum, ruleViewMap, view.getNumber());
                }
                Dimension dimension = modelCacheHelper.getDimension(dimNum);
                Member rootMember = modelCacheHelper.getRootMember(dimNum, viewId);
                RuleBatchPlanScopePojo ruleBatchPlanScopePojo = new RuleBatchPlanScopePojo();
                ruleBatchPlanScopePojo.setDimensionNumberString(dimension.getNumber());
                ruleBatchPlanScopePojoList.add(ruleBatchPlanScopePojo);
                List<MemberPojo> memberPojoList = new ArrayList<>(16);
                ruleBatchPlanScopePojo.setMemberPojoList(memberPojoList);
                // Entity, change type and internal company take the members that getMember returns
                // for the root with range argument 20 instead of the root itself. Every other
                // dimension gets its root with range ALL.
                if (cannotSelDimRootSet.contains(dimNum)) {
                    List<Member> members = modelCacheHelper.getMember(dimNum, viewId, rootMember.getNumber(), 20);
                    if (CollectionUtils.isNotEmpty(members)) {
                        for (Member member : members) {
                            addRuleBatchLeftIndMemberPojo2Scope(view, memberPojoList, member);
                        }
                    }
                } else {
                    addRuleBatchLeftIndMemberPojo2Scope(view, memberPojoList, rootMember);
                }
            }
            // Writing the list back attaches it to the left formula and the left formula to the
            // row; for an existing left formula this reassigns the same list.
            leftRuleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);
            ruleBatchPlanRowPojo.setLeftRuleBatchPlanFormulaPojo(leftRuleBatchPlanFormulaPojo);
        }
        return batchRelationHasSetView;
    }

    /**
     * Each added member covers range ALL, is neither a property nor a variable, and carries the
     * view's id, number and name only when a view is given.
     */
    private void addRuleBatchLeftIndMemberPojo2Scope(View view, List<MemberPojo> memberPojoList, Member member) {
        MemberPojo memberPojo = new MemberPojo();
        memberPojo.setMemberIdLong(member.getId());
        memberPojo.setMemberNameString(member.getName());
        memberPojo.setMemberNumberString(member.getNumber());
        memberPojo.setRangeString("ALL");
        memberPojo.setPropBoolean(false);
        memberPojo.setVariableBoolean(false);
        if (view != null) {
            memberPojo.setViewIdString(IDUtils.toString(view.getId()));
            memberPojo.setViewNumberString(view.getNumber());
            memberPojo.setViewNameString(view.getName());
        }
        memberPojoList.add(memberPojo);
    }

    /**
     * 批量规则范围部分新增口径默认视图
     */
    private boolean handleRuleBatchRuleRangeViewUpdate(boolean hasModelTrans, Map<String, View> defaultViewMap,
                                                       Map<String, Map<String, View>> tempDimViewMap, boolean batchHasSetView,
                                                       RuleManageRowPojo ruleManageRowPojo,IModelCacheHelper modelCacheHelper,
                                                       Map<String,String> ruleViewMap,Map<String,Long> ctMemberNumViewMap,
                                                       Long dataSet) {
        // Rewrites views in the batch template's rule ranges, including the removed-member lists.
        // It then adds an ALL range for every dataset dimension not covered by the row dimension,
        // the rule ranges or the individual ranges. The dataset comes from the account member of
        // the Account range, else from the first formula when the row dimension is Account, else
        // from the batch's own dataset column.
        List<RuleRangePojo> ruleRangePojoList=new ArrayList<>(16);
        Set<String> useScopeDimNumSet=new HashSet<>(16);
        RuleRangMemberPojo accRuleRangeMember = null;
        if(CollectionUtils.isNotEmpty(ruleManageRowPojo.getRuleRangePojoList())){
            ruleRangePojoList= ruleManageRowPojo.getRuleRangePojoList();
            useScopeDimNumSet = ruleRangePojoList.stream().map(RuleRangePojo::getNumberString).collect(Collectors.toSet());
            for(RuleRangePojo ruleRangePojo:ruleRangePojoList){
                String dimNumStr=ruleRangePojo.getNumberString();
                List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
                // If several Account ranges exist, the last one with members supplies the account.
                if(SysDimensionEnum.Account.getNumber().equals(dimNumStr) && CollectionUtils.isNotEmpty(ruleRangMemberPojoList)){
                    accRuleRangeMember = ruleRangMemberPojoList.get(0);
                }
                if(View.NoViewDimNums.contains(dimNumStr)){
                    continue;
                }
                View defaultView = defaultViewMap.get(dimNumStr);
                Map<String, View> viewMapByNumber = tempDimViewMap.get(dimNumStr);
                Set<Long> viewIdSet=new HashSet<>(16);
                if(defaultView != null){
                    viewIdSet.add(defaultView.getId());
                }
                if(viewMapByNumber != null && !viewMapByNumber.isEmpty()){
                    Set<Long> collect = viewMapByNumber.values().stream().map(View::getId).collect(Collectors.toSet());
                    viewIdSet.addAll(collect);
                }
                if(CollectionUtils.isNotEmpty(ruleRangMemberPojoList)){
                    for(RuleRangMemberPojo ruleRangMemberPojo:ruleRangMemberPojoList){
                        Long viewId = IDUtils.toLong(ruleRangMemberPojo.getViewIdString());
                        String viewNumberString = ruleRangMemberPojo.getViewNumberString();
                        String viewNameString = ruleRangMemberPojo.getViewNameString();
                        // Change-type members take their member's own view, and this branch always
                        // ends processing of the member, whether or not a view was found.
                        if(isCtDim(dimNumStr)){
                            Long ctViewId =ctMemberNumViewMap.get(ruleRangMemberPojo.getNumberString());
                            if(IDUtils.isNotEmptyLong(ctViewId)){
                                ruleRangMemberPojo.setViewIdString(IDUtils.toString(ctViewId));
                                viewNameString = getViewNameByBusinessAndDim(ctViewId,viewNameString,viewMapByNumber);
                                ruleRangMemberPojo.setViewNameString(viewNameString);
                                viewNumberString = getViewNumberByBusinessAndDim(ctViewId, viewNumberString,viewMapByNumber);
                                ruleRangMemberPojo.setViewNumberString(viewNumberString);
                                batchHasSetView = true;
                                putRuleViewMap(dimNumStr,ruleViewMap,viewNumberString);
                            }
                            continue;
                        }
                        if(hasModelTrans){
                            if(IDUtils.isNotEmptyLong(viewId)){
                                if(viewMapByNumber!=null && viewMapByNumber.containsKey(viewNumberString)){
                                    View view = viewMapByNumber.get(viewNumberString);
                                    ruleRangMemberPojo.setViewIdString(IDUtils.toString(view.getId()));
                                    ruleRangMemberPojo.setViewNameString(view.getName());
                                    ruleRangMemberPojo.setViewNumberString(view.getNumber());
                                    batchHasSetView = true;
                                    putRuleViewMap(dimNumStr,ruleViewMap,view.getNumber());
                                }else{
                                    if(defaultView != null){
                                        ruleRangMemberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                        ruleRangMemberPojo.setViewNameString(defaultView.getName());
                                        ruleRangMemberPojo.setViewNumberString(defaultView.getNumber());
                                        batchHasSetView = true;
                                        putRuleViewMap(dimNumStr,ruleViewMap,defaultView.getNumber());
                                    }
                                }
                            }else{
                                if(defaultView != null){
                                    ruleRangMemberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                    ruleRangMemberPojo.setViewNameString(defaultView.getName());
                                    ruleRangMemberPojo.setViewNumberString(defaultView.getNumber());
                                    batchHasSetView = true;
                                    putRuleViewMap(dimNumStr,ruleViewMap,defaultView.getNumber());
                                }
                            }
                        }else{
                            // Without transfer, a missing view id, or one outside the default view
                            // and the business model views, is replaced by the default view.
                            if(defaultView != null &&
                                    (IDUtils.isEmptyLong(viewId) || !viewIdSet.contains(viewId))){
                                ruleRangMemberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                ruleRangMemberPojo.setViewNameString(defaultView.getName());
                                ruleRangMemberPojo.setViewNumberString(defaultView.getNumber());
                                batchHasSetView = true;
                                putRuleViewMap(dimNumStr,ruleViewMap,defaultView.getNumber());
                                continue;
                            }

                            if(StringUtils.isBlank(viewNumberString)){//补充无数据视图的编码
                                viewNumberString = getViewNumberByBusinessAndDim(viewId, viewNumberString,viewMapByNumber);
                                ruleRangMemberPojo.setViewNumberString(viewNumberString);
                                batchHasSetView = true;
                            }
                            putRuleViewMap(dimNumStr,ruleViewMap,viewNumberString);
                        }
                    }
                }
                // Members on the removed list go through the same checks as the kept members
                // above.
                List<RuleRangMemberPojo> removeRuleRangMemberPojoList = ruleRangePojo.getRemoveRuleRangMemberPojoList();
                if(CollectionUtils.isNotEmpty(removeRuleRangMemberPojoList)){
                    for(RuleRangMemberPojo ruleRangMemberPojo:removeRuleRangMemberPojoList){
                        Long viewId = IDUtils.toLong(ruleRangMemberPojo.getViewIdString());
                        String viewNumberString = ruleRangMemberPojo.getViewNumberString();
                        String viewNameString = ruleRangMemberPojo.getViewNameString();
                        if(isCtDim(dimNumStr)){
                            Long ctViewId =ctMemberNumViewMap.get(ruleRangMemberPojo.getNumberString());
                            if(IDUtils.isNotEmptyLong(ctViewId)){
                                ruleRangMemberPojo.setViewIdString(IDUtils.toString(ctViewId));
                                viewNameString = getViewNameByBusinessAndDim(ctViewId,viewNameString,viewMapByNumber);
                                ruleRangMemberPojo.setViewNameString(viewNameString);
                                viewNumberString = getViewNumberByBusinessAndDim(ctViewId, viewNumberString,viewMapByNumber);
                                ruleRangMemberPojo.setViewNumberString(viewNumberString);
                                batchHasSetView = true;
                                putRuleViewMap(dimNumStr,ruleViewMap,viewNumberString);
                            }
                            continue;
                        }
                        if(hasModelTrans){
                            if(IDUtils.isNotEmptyLong(viewId)){
                                if(viewMapByNumber!=null && viewMapByNumber.containsKey(viewNumberString)){
                                    View view = viewMapByNumber.get(viewNumberString);
                                    ruleRangMemberPojo.setViewIdString(IDUtils.toString(view.getId()));
                                    ruleRangMemberPojo.setViewNumberString(view.getNumber());
                                    ruleRangMemberPojo.setViewNameString(view.getName());
                                    batchHasSetView = true;
                                    putRuleViewMap(dimNumStr,ruleViewMap,view.getNumber());
                                }else{
                                    if(defaultView != null){
                                        ruleRangMemberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                        ruleRangMemberPojo.setViewNameString(defaultView.getName());
                                        ruleRangMemberPojo.setViewNumberString(defaultView.getNumber());
                                        batchHasSetView = true;
                                        putRuleViewMap(dimNumStr,ruleViewMap,defaultView.getNumber());
                                    }
                                }
                            }else{
                                if(defaultView != null){
                                    ruleRangMemberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                    ruleRangMemberPojo.setViewNameString(defaultView.getName());
                                    ruleRangMemberPojo.setViewNumberString(defaultView.getNumber());
                                    batchHasSetView = true;
                                    putRuleViewMap(dimNumStr,ruleViewMap,defaultView.getNumber());
                                }
                            }
                        }else{
                            if(defaultView != null &&
                                    (IDUtils.isEmptyLong(viewId) || !viewIdSet.contains(viewId))){
                                ruleRangMemberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                ruleRangMemberPojo.setViewNameString(defaultView.getName());
                                ruleRangMemberPojo.setViewNumberString(defaultView.getNumber());
                                batchHasSetView = true;
                                putRuleViewMap(dimNumStr,ruleViewMap,defaultView.getNumber());
                                continue;
                            }

                            if(StringUtils.isBlank(viewNumberString)){//补充无数据视图的编码
                                viewNumberString = getViewNumberByBusinessAndDim(viewId, viewNumberString,viewMapByNumber);
                                ruleRangMemberPojo.setViewNumberString(viewNumberString);
                                batchHasSetView = true;
                            }
                            putRuleViewMap(dimNumStr,ruleViewMap,viewNumberString);
                        }
                    }
                }
            }
        }
        //增加独有范围部分
        List<RuleRangePojo> individualRuleRangePojoList = ruleManageRowPojo.getIndividualRuleRangePojoList();
        if(CollectionUtils.isNotEmpty(individualRuleRangePojoList)){
            useScopeDimNumSet.addAll(individualRuleRangePojoList.
                    stream().map(RuleRangePojo::getNumberString).collect(Collectors.toSet()));
        }
        //补充选取范围
        FormulaPojo firstFormulaPojo = getFirstFormulaPojoByBatchRule(ruleManageRowPojo);
        // The account number comes from the Account range first, else from the first formula pojo
        // (only when the row dimension is Account); it stays empty when neither applies.
        String accountNumber="";
        if(accRuleRangeMember != null){
            accountNumber=accRuleRangeMember.getNumberString();
        }else if(firstFormulaPojo!=null){
            accountNumber=firstFormulaPojo.getNumberString();
        }
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),null,accountNumber);
        // The batch's dataset column is used only when no account member resolves.
        Long datasetId=dataSet;
        if(accountMember != null){
            datasetId=accountMember.getDatasetId();
        }
        // The row (main) dimension never gets a range, and dimensionNumberString must not be null.
        String dimensionNumberString = ruleManageRowPojo.getDimensionNumberString();//行维度
        //获取该数据集下所有维度
        Set<String> dimNumSet=modelCacheHelper.getDimensionList(datasetId).stream().map(BaseCache::getNumber).collect(Collectors.toSet());

        Set<String> cannotSelDimRootSet=Sets.newHashSet(SysDimensionEnum.Entity.getNumber(),
                SysDimensionEnum.ChangeType.getNumber(),SysDimensionEnum.InternalCompany.getNumber());

        // For example, dataset dimensions {Account, Entity, Version} with row dimension Account
        // and a range on Entity leave only Version to be added with its root.
        for(String dimNum:dimNumSet){
            if(!dimensionNumberString.equals(dimNum) && !useScopeDimNumSet.contains(dimNum) && !View.NoViewDimNums.contains(dimNum)){
                batchHasSetView = true;
                Long viewId=0L;
                View view = defaultViewMap.get(dimNum);
                if(view!=null){
                    viewId=view.getId();
                    putRuleViewMap(dimNum,ruleViewMap,view.getNumber());
                }
                Dimension dimension=modelCacheHelper.getDimension(dimNum);
                Member rootMember=modelCacheHelper.getRootMember(dimNum,viewId);
                RuleRangePojo ruleRangePojo=new RuleRangePojo();
                ruleRangePojo.setIdString(dimension.getId().toString());
                ruleRangePojo.setNameString(dimension.getName());
                ruleRangePojo.setNumberString(dimension.getNumber());
                ruleRangePojoList.add(ruleRangePojo);
                List<RuleRangMemberPojo> ruleRangMemberPojoList=new ArrayList<>(16);
                ruleRangePojo.setRuleRangMemberPojoList(ruleRangMemberPojoList);
                if(cannotSelDimRootSet.contains(dimNum)){
                    List<Member> members = modelCacheHelper.getMember(dimNum, viewId,rootMember.getNumber(),20);
                    if(CollectionUtils.isNotEmpty(members)){
                        for(int i=0;i<members.size();i++){
                            Member member = members.get(i);
                            // Only the first of several members gets the view name.
                            boolean hasViewName = i==0;
                            addRangMemberPojo2Scope(view,ruleRangMemberPojoList,member,hasViewName);
                        }
                    }
                }else{
                    addRangMemberPojo2Scope(view,ruleRangMemberPojoList,rootMember,true);
                }
            }
        }
        // Needed when the template had no range list, because the new list was built locally.
        ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);
        return batchHasSetView;
    }

    private void addRangMemberPojo2Scope(View view,List<RuleRangMemberPojo> ruleRangMemberPojoList,Member member,
                                         boolean hasViewName){
        // Builds one range member with range RangeEnum.ALL, the aggregation flag taken from the
        // member, and the view's id and number when a view exists. The view name is set only when
        // hasViewName is true.
        RuleRangMemberPojo ruleRangMemberPojo=new RuleRangMemberPojo();
        ruleRangMemberPojo.setIdString(ObjUtils.getString(member.getId()));
        ruleRangMemberPojo.setNameString(member.getName());
        ruleRangMemberPojo.setNumberString(member.getNumber());
        ruleRangMemberPojo.setShowNumberString(member.getShowNumber());
        RangeEnum allRangeEnum = RangeEnum.ALL;
        ruleRangMemberPojo.setScopeString(String.valueOf(allRangeEnum.getIndex()));
        ruleRangMemberPojo.setRangEnumNumberString(allRangeEnum.getNumber());
        ruleRangMemberPojo.setRangEnumNameString(allRangeEnum.getName());
        ruleRangMemberPojo.setHasAggBoolean(member.hasAgg());
        if(view!=null){
            ruleRangMemberPojo.setViewIdString(IDUtils.toString(view.getId()));
            ruleRangMemberPojo.setViewNumberString(view.getNumber());
            if(hasViewName){
                ruleRangMemberPojo.setViewNameString(view.getName());
            }
        }
        ruleRangMemberPojoList.add(ruleRangMemberPojo);
    }

    /**
     * Rewrites views inside the batch template's formula list. Member items get the main-dimension
     * and non-main member checks. Function items are converted to IRuleFunction; their account
     * argument, nested functions and own view are checked, and they are then converted back.
     * Converted function items replace the originals after the loop, and other item types are left
     * alone.
     */
    private boolean handleRuleBatchFormulaPojoListViewUpdate(boolean hasModelTrans, IModelCacheHelper modelCacheHelper, Map<String, View> defaultViewMap, Map<String, Map<String, View>> tempDimViewMap, boolean batchHasSetView, RuleManageRowPojo ruleManageRowPojo, String mainDimNumber, View mainDimDefaultView, Map<String, View> mainViewMapByNumber, boolean mainDimHasView, Map<String, String> ruleViewMap, Map<String, Long> ctMemberNumViewMap, Map<Long, Long> ctMemberIdViewMap) {
        // Maps a position in the formula list to the reconverted function item for that position.
        Map<Integer,FormulaPojo> replaceRuleFuncMap = new HashMap<>(16);
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        if (CollectionUtils.isNotEmpty(formulaPojoList)) {//更新视图范围
            // Valid views of the main dimension are its default view plus all business model
            // views.
            Set<Long> mainViewIdSet = new HashSet<>(16);//创建对比用set
            if (mainDimDefaultView != null){
                mainViewIdSet.add(mainDimDefaultView.getId());
            }
            if (mainViewMapByNumber != null && !mainViewMapByNumber.isEmpty()){
                Set<Long> collect = mainViewMapByNumber.values().stream().map(View::getId).collect(Collectors.toSet());
                mainViewIdSet.addAll(collect);
            }
            for (int i = 0; i < formulaPojoList.size(); i++) {
                FormulaPojo formulaPojo = formulaPojoList.get(i);
                String typeString = formulaPojo.getTypeString();
                Long viewId = IDUtils.toLong(formulaPojo.getViewIdString());
                String viewNumberString = formulaPojo.getViewNumberString();
                // typeString must not be null for any item.
                if (typeString.equals("member")){ //成员逻辑
                    // For a change-type main dimension the member's own view is taken, and no
                    // other checks run for the main member.
                    if (isCtDim(mainDimNumber)){ //核算维度特殊处理
                        //取出公式中的成员
                        String numberString = formulaPojo.getNumberString();
                        //从成员-视图map取出成员隐含视图
                        Long ctViewId = ctMemberNumViewMap.get(numberString);
                        if (IDUtils.isNotEmptyLong(ctViewId)) {
                            formulaPojo.setViewIdString(IDUtils.toString(ctViewId));
                            //隐含视图number
                            viewNumberString = getViewNumberByBusinessAndDim(ctViewId, viewNumberString, mainViewMapByNumber);
                            formulaPojo.setViewNumberString(viewNumberString);
                            batchHasSetView = true;
                            //添加到视图map
                            putRuleViewMap(mainDimNumber,ruleViewMap,viewNumberString);
                        }
                    }else if (hasModelTrans) { //模型已转内置逻辑：
                        //判断子公式维度成员：主维度成员，有视图，判断视图，保证视图存在，默认替换成默认视图
                        //主维度匹配默认视图，其它替换为默认视图，确保选择数据不为空
                        if (IDUtils.isNotEmptyLong(viewId)){
                            // With transfer, the same-numbered view of this business model wins,
                            // else the main dimension's default view is used. When only the id is
                            // replaced, the view number stays.
                            if (mainViewMapByNumber != null && mainViewMapByNumber.containsKey(viewNumberString)){
                                //主维度部分包含当前viewNumberString，继续保持不变
                                View view = mainViewMapByNumber.get(viewNumberString);
                                formulaPojo.setViewIdString(IDUtils.toString(view.getId()));
                                batchHasSetView = true;
                                //添加到视图map
                                putRuleViewMap(mainDimNumber,ruleViewMap,view.getNumber());
                            }else if (mainDimDefaultView != null) { //都不包含，默认替换成主维度默认视图
                                formulaPojo.setViewIdString(IDUtils.toString(mainDimDefaultView.getId()));
                                formulaPojo.setViewNumberString(mainDimDefaultView.getNumber());
                                batchHasSetView = true;
                                //添加到视图map
                                putRuleViewMap(mainDimNumber,ruleViewMap,mainDimDefaultView.getNumber());
                            }
                        }else {
                            //默认替换为主维度默认视图
                            if (mainDimDefaultView != null) {
                                formulaPojo.setViewIdString(IDUtils.toString(mainDimDefaultView.getId()));
                                formulaPojo.setViewNumberString(mainDimDefaultView.getNumber());
                                batchHasSetView = true;
                                //添加到视图map
                                putRuleViewMap(mainDimNumber,ruleViewMap,mainDimDefaultView.getNumber());
                            }
                        }
                    }else if (mainDimHasView && mainDimDefaultView != null
                            && (IDUtils.isEmptyLong(viewId) || !mainViewIdSet.contains(viewId))) { //模型未转内置逻辑：有默认视图，视图不在可选视图内
                        // Without transfer, the default view replaces a missing or foreign view
                        // id, provided the main dimension carries views and has a default.
                        formulaPojo.setViewIdString(IDUtils.toString(mainDimDefaultView.getId()));
                        formulaPojo.setViewNumberString(mainDimDefaultView.getNumber());
                        batchHasSetView = true;
                        //添加到视图map
                        putRuleViewMap(mainDimNumber,ruleViewMap,mainDimDefaultView.getNumber());
                    }else if (!View.NoViewDimNums.contains(mainDimNumber)){
                        //有公式有视图，看下视图number是否空，空则查询一遍
                        if (StringUtils.isBlank(viewNumberString)) {
                            viewNumberString = getViewNumberByBusinessAndDim(viewId, viewNumberString, mainViewMapByNumber);
                            formulaPojo.setViewNumberString(viewNumberString);
                            batchHasSetView = true;
                        }
                        //添加到视图map
                        putRuleViewMap(mainDimNumber,ruleViewMap,viewNumberString);
                    }
                    //判断其他子公式维度成员
                    //1.是否模型保存为内置，内置则子公式维度的成员，都检查替换为默认视图
                    //2.模型未转内置，且有默认视图，则检查子公式维度成员，视图是否在可选默认视图范围内，不在则重置为默认视图以确保保存
                    //3.模型未转内置，有公式有视图，则查看视图number是否空，空则查询一遍，有则不变
                    List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                    // Non-main members of a member item are checked against their own dimension's
                    // default view and business model views.
                    if(CollectionUtils.isNotEmpty(notMainMemberList)){
                        for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                            String dimNumber = formulaMembPojo.getDimNumber();
                            if (View.NoViewDimNums.contains(dimNumber)){
                                continue;
                            }
                            //根据dimNumber取出默认视图及可选视图
                            View view = defaultViewMap.get(dimNumber);
                            Map<String, View> viewMapByNumber = tempDimViewMap.get(dimNumber);
                            Set<Long> viewIdSet = new HashSet<>(16);//创建对比用set
                            if (view != null){
                                viewIdSet.add(view.getId());
                            }
                            if (viewMapByNumber != null && !viewMapByNumber.isEmpty()){
                                Set<Long> collect = viewMapByNumber.values().stream().map(View::getId).collect(Collectors.toSet());
                                viewIdSet.addAll(collect);
                            }
                            Long notMainViewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                            String _viewNumberString = formulaMembPojo.getViewNumberString();
                            String _viewNameString = formulaMembPojo.getViewNameString();
                            if (isCtDim(dimNumber)) {//核算维度特殊处理
                                Long ctViewId = ctMemberNumViewMap.get(formulaMembPojo.getNumberString());
                                if (IDUtils.isNotEmptyLong(ctViewId)) {
                                    formulaMembPojo.setViewIdString(IDUtils.toString(ctViewId));
                                    //隐含视图number
                                    _viewNumberString = getViewNumberByBusinessAndDim(ctViewId, _viewNumberString, viewMapByNumber);
                                    _viewNameString = getViewNameByBusinessAndDim(ctViewId, _viewNameString, viewMapByNumber);
                                    formulaMembPojo.setViewNumberString(_viewNumberString);
                                    formulaMembPojo.setViewNameString(_viewNameString);
                                    batchHasSetView = true;
                                    //添加到视图map
                                    putRuleViewMap(dimNumber,ruleViewMap,_viewNumberString);
                                }
                                // Processing of a change-type member stops here whether or not its
                                // view was found.
                                continue;
                            }
                            //模型已转内置，成员所在视图检测
                            if (hasModelTrans) {
                                if (IDUtils.isNotEmptyLong(notMainViewId)) {//判断视图是否在可选视图内
                                    if (viewMapByNumber!=null && viewMapByNumber.containsKey(_viewNumberString)){
                                        //可选视图包含当前viewNumberString，继续保持不变
                                        View view1 = viewMapByNumber.get(_viewNumberString);
                                        formulaMembPojo.setViewIdString(IDUtils.toString(view1.getId()));
                                        formulaMembPojo.setViewNameString(view1.getName());
                                        batchHasSetView = true;
                                        //添加到视图map
                                        putRuleViewMap(dimNumber,ruleViewMap,view1.getNumber());
                                    }else if (view != null) { //都不包含，默认替换成该维度默认视图
                                        formulaMembPojo.setViewIdString(IDUtils.toString(view.getId()));
                                        formulaMembPojo.setViewNumberString(view.getNumber());
                                        formulaMembPojo.setViewNameString(view.getName());
                                        batchHasSetView = true;
                                        //添加到视图map
                                        putRuleViewMap(dimNumber,ruleViewMap,view.getNumber());
                                    }
                                }else {
                                    //默认替换为该维度默认视图
                                    if (view != null) {
                                        formulaMembPojo.setViewIdString(IDUtils.toString(view.getId()));
                                        formulaMembPojo.setViewNumberString(view.getNumber());
                                        formulaMembPojo.setViewNameString(view.getName());
                                        batchHasSetView = true;
                                        //添加到视图map
                                        putRuleViewMap(dimNumber,ruleViewMap,view.getNumber());
                                    }
                                }
                            }else { //模型未转内置，成员所在视图检测
                                //有默认视图，检查视图是否在可选视图内
                                if (( IDUtils.isEmptyLong(notMainViewId) || !viewIdSet.contains(notMainViewId)) && view!=null ){
                                    formulaMembPojo.setViewIdString(IDUtils.toString(view.getId()));
                                    formulaMembPojo.setViewNumberString(view.getNumber());
                                    formulaMembPojo.setViewNameString(view.getName());
                                    batchHasSetView = true;
                                    //添加到视图map
                                    putRuleViewMap(dimNumber,ruleViewMap,view.getNumber());
                                }else {
                                    //有公式有视图，看下视图number是否空，空则查询一遍
                                    if (StringUtils.isBlank(_viewNumberString)) {
                                        _viewNumberString = getViewNumberByBusinessAndDim(notMainViewId, _viewNumberString, viewMapByNumber);
                                        formulaMembPojo.setViewNumberString(_viewNumberString);
                                        batchHasSetView = true;
                                    }
                                    //添加到视图map
                                    putRuleViewMap(dimNumber,ruleViewMap,_viewNumberString);
                                }
                            }
                        }
                    }
                }else if(typeString.equals("function")){
                    // Converts the item to a rule function through the reflective converter; a
                    // conversion failure aborts the whole batch with a business exception.
                    IRuleFunction ruleFunction = functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
                    //取出function各项需要的值
                    String functionName = ruleFunction.getFunctionName();
                    Map<String, Object> allValues = ruleFunction.getAllValues();
                    // Year-value and FI functions keep their members in a serialized account
                    // argument and may nest a relation function; all other functions are checked
                    // through their dimension-list item.
                    if (RuleFunctionEnum.isYearValueFunction(functionName) || RuleFunctionEnum.isFIFunction(functionName)){
                        //取出ACCOUNT的主维度成员及引用维度成员判断视图
                        if (allValues.containsKey(FunctionItemEnum.ACCOUNT.getKey())){
                            String accountStr = (String) allValues.get(FunctionItemEnum.ACCOUNT.getKey());
                            // The account argument is a JSON FormulaMemberPojo. Its main view and
                            // the view of each referenced dimension are checked, and it is
                            // serialized back even if unchanged.
                            FormulaMemberPojo formulaMemberPojo = SerializationUtils.fromJsonString(accountStr, FormulaMemberPojo.class);
                            Long mainViewId = formulaMemberPojo.getMainViewId();
                            String mainViewNumber = formulaMemberPojo.getMainViewNumber();
                            if (isCtDim(mainDimNumber)){ //核算维度特殊处理
                                //从成员-视图map取出成员隐含视图
                                Long ctViewId = ctMemberIdViewMap.get(formulaMemberPojo.getMainDimMemberId());
                                if (IDUtils.isNotEmptyLong(ctViewId)) {
                                    formulaMemberPojo.setMainViewId(ctViewId);
                                    //隐含视图number
                                    mainViewNumber = getViewNumberByBusinessAndDim(ctViewId, mainViewNumber, mainViewMapByNumber);
                                    formulaMemberPojo.setMainViewNumber(mainViewNumber);
                                    batchHasSetView = true;
                                    //添加到视图map
                                    putRuleViewMap(mainDimNumber,ruleViewMap,mainViewNumber);
                                }
                            }else { //常规维度逻辑
                                if (hasModelTrans) {//模型已转内置逻辑：
                                    //判断子公式维度成员：主维度成员，有视图，判断视图，保证视图存在，默认替换成默认视图
                                    if (IDUtils.isNotEmptyLong(mainViewId)){
                                        //主维度部分包含当前viewNumberString，继续保持不变
                                        if (mainViewMapByNumber != null && mainViewMapByNumber.containsKey(mainViewNumber)){
                                            View view = mainViewMapByNumber.get(mainViewNumber);
                                            formulaMemberPojo.setMainViewId(view.getId());
                                            batchHasSetView = true;
                                            //添加到视图map
                                            putRuleViewMap(mainDimNumber,ruleViewMap,view.getNumber());
                                        }else if (mainDimDefaultView != null) { //都不包含，默认替换成主维度默认视图
                                            formulaMemberPojo.setMainViewId(mainDimDefaultView.getId());
                                            formulaMemberPojo.setMainViewNumber(mainDimDefaultView.getNumber());
                                            batchHasSetView = true;
                                            //添加到视图map
                                            putRuleViewMap(mainDimNumber,ruleViewMap,mainDimDefaultView.getNumber());
                                        }
                                    }else {
                                        //默认替换为主维度默认视图
                                        if (mainDimDefaultView != null) {
                                            formulaMemberPojo.setMainViewId(mainDimDefaultView.getId());
                                            formulaMemberPojo.setMainViewNumber(mainDimDefaultView.getNumber());
                                            batchHasSetView = true;
                                            //添加到视图map
                                            putRuleViewMap(mainDimNumber,ruleViewMap,mainDimDefaultView.getNumber());
                                        }
                                    }
                                }else if (!View.NoViewDimNums.contains(mainDimNumber) && mainDimDefaultView != null
                                        && (IDUtils.isEmptyLong(mainViewId) || !mainViewIdSet.contains(mainViewId))) {
                                    //模型未转内置逻辑：有默认视图，视图不在可选视图内
                                    formulaMemberPojo.setMainViewId(mainDimDefaultView.getId());
                                    formulaMemberPojo.setMainViewNumber(mainDimDefaultView.getNumber());
                                    batchHasSetView = true;
                                    //添加到视图map
                                    putRuleViewMap(mainDimNumber,ruleViewMap,mainDimDefaultView.getNumber());
                                }else if (!View.NoViewDimNums.contains(mainDimNumber)) {
                                    //有公式有视图，看下视图number是否空，空则查询一遍
                                    if (StringUtils.isBlank(mainViewNumber)) {
                                        mainViewNumber = getViewNumberByBusinessAndDim(mainViewId, mainViewNumber, mainViewMapByNumber);
                                        formulaMemberPojo.setMainViewNumber(mainViewNumber);
                                        batchHasSetView = true;
                                    }
                                    //添加到视图map
                                    putRuleViewMap(mainDimNumber,ruleViewMap,mainViewNumber);
                                }
                            }
                            //取出某个维度赋值，直接变更或添加到  FunctionItemEnum.ACCOUNT 上
                            List<DimMemberPojo> refDimMembers = formulaMemberPojo.getRefDimMembers();
                            // Each referenced dimension member is checked against its own
                            // dimension's default view and business model views.
                            if (CollectionUtils.isNotEmpty(refDimMembers)) {
                                for (DimMemberPojo refDimMember : refDimMembers) {
                                    //取出refDimMember：refDimNumber、viewId、viewNumber
                                    String refDimNumber = refDimMember.getDimNumber();
                                    Long refDimViewId = refDimMember.getViewId();
                                    String viewNumber = refDimMember.getViewNumber();
                                    //根据refDimNumber取出默认视图及可选视图
                                    View refDefaultView = defaultViewMap.get(refDimNumber);
                                    Map<String, View> viewMapByNumber = tempDimViewMap.get(refDimNumber);
                                    Set<Long> refViewIdSet = new HashSet<>(16);//创建对比用set
                                    if (refDefaultView != null){
                                        refViewIdSet.add(refDefaultView.getId());
                                    }
                                    if (viewMapByNumber != null && !viewMapByNumber.isEmpty()){
                                        Set<Long> collect = viewMapByNumber.values().stream().map(View::getId).collect(Collectors.toSet());
                                        refViewIdSet.addAll(collect);
                                    }
                                    if (isCtDim(refDimNumber)) { //核算维度特殊处理
                                        Long ctViewId = ctMemberNumViewMap.get(refDimMember.getNumber());
                                        if (IDUtils.isNotEmptyLong(ctViewId)) {
                                            refDimMember.setViewId(ctViewId);
                                            //隐含视图number
                                            viewNumber = getViewNumberByBusinessAndDim(ctViewId, viewNumber, viewMapByNumber);
                                            refDimMember.setViewNumber(viewNumber);
                                            batchHasSetView = true;
                                            //添加到视图map
                                            putRuleViewMap(refDimNumber,ruleViewMap,viewNumber);
                                        }
                                        continue;
                                    }
                                    if (hasModelTrans) {//模型已转内置逻辑：
                                        //判断子公式维度成员：判断视图，保证视图存在，默认替换成默认视图
                                        if (IDUtils.isNotEmptyLong(refDimViewId)){
                                            if (viewMapByNumber != null && viewMapByNumber.containsKey(viewNumber)){
                                                View view = viewMapByNumber.get(viewNumber);
                                                refDimMember.setViewId(view.getId());
                                                batchHasSetView = true;
                                                //添加到视图map
                                                putRuleViewMap(refDimNumber,ruleViewMap,view.getNumber());
                                            }else if (refDefaultView != null) { //都不包含，默认替换成该维度默认视图
                                                refDimMember.setViewId(refDefaultView.getId());
                                                refDimMember.setViewNumber(refDefaultView.getNumber());
                                                batchHasSetView = true;
                                                //添加到视图map
                                                putRuleViewMap(refDimNumber,ruleViewMap,refDefaultView.getNumber());
                                            }
                                        }else {
                                            //默认替换为该维度默认视图
                                            if (refDefaultView != null) {
                                                refDimMember.setViewId(refDefaultView.getId());
                                                refDimMember.setViewNumber(refDefaultView.getNumber());
                                                batchHasSetView = true;
                                                //添加到视图map
                                                putRuleViewMap(refDimNumber,ruleViewMap,refDefaultView.getNumber());
                                            }
                                        }
                                    }else { //模型未转内置逻辑：
                                        //1.有默认视图，视图不在可选视图内则替换为默认视图
                                        if (!View.NoViewDimNums.contains(refDimNumber) && refDefaultView != null
                                                && (IDUtils.isEmptyLong(refDimViewId) || !refViewIdSet.contains(refDimViewId))) {
                                            refDimMember.setViewId(refDefaultView.getId());
                                            refDimMember.setViewNumber(refDefaultView.getNumber());
                                            batchHasSetView = true;
                                            //添加到视图map
                                            putRuleViewMap(refDimNumber,ruleViewMap,refDefaultView.getNumber());
                                        }else if (!View.NoViewDimNums.contains(refDimNumber)) {
                                            //2.其它常规维度：有公式有视图，看下视图number是否空，空则查询一遍
                                            if (StringUtils.isBlank(viewNumber)) {
                                                viewNumber = getViewNumberByBusinessAndDim(refDimViewId, viewNumber, viewMapByNumber);
                                                refDimMember.setViewNumber(viewNumber);
                                                batchHasSetView = true;
                                            }
                                            //添加到视图map
                                            putRuleViewMap(refDimNumber,ruleViewMap,viewNumber);
                                        }
                                    }
                                }
                            }
                            //把formulaMemberPojo替换回去
                            allValues.put(FunctionItemEnum.ACCOUNT.getKey(),SerializationUtils.toJsonString(formulaMemberPojo));
                        }
                        //关联公式中的子公式视图检查
                        if (allValues.containsKey(FunctionItemEnum.RELATIONFUN.getKey())){
                            String relationStr = (String) allValues.get(FunctionItemEnum.RELATIONFUN.getKey());
                            //如果是关联公式要逻辑判断下
                            RuleFunction relFunction = RuleFunctionFactory.fromJsonString(relationStr);
                            Map<String, Object> relAllValues = relFunction.getAllValues();
                            //取出relAllValues的DIMENSIONLIST
                            String relDimNum = (String) relAllValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                            if (!View.NoViewDimNums.contains(relDimNum)) {
                                //只有空维度不检查视图，其它维度都需要检查
                                String funcItemKey = FunctionItemEnum.RELATIONFUN.getKey();
                                batchHasSetView = checkChildFuncView(defaultViewMap, tempDimViewMap, allValues, funcItemKey, relAllValues, relDimNum, relFunction,hasModelTrans,ruleViewMap,ctMemberNumViewMap) || batchHasSetView;
                            }
                            allValues.put(FunctionItemEnum.RELATIONFUN.getKey(),SerializationUtils.toJsonString(relFunction));
                        }
                    }else {
                        //取出DIMENSIONLIST
                        String dimNum = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                        // Function items without a view-bearing dimension end here; they are
                        // neither reconverted nor replaced.
                        if (StringUtils.isEmpty(dimNum) || View.NoViewDimNums.contains(dimNum)){
                            //无效维度不检查视图
                            continue;
                        }
                        // No childIsFun key means the function's member argument is plain, so the
                        // function's own allvals_view_id is checked.
                        if (!allValues.containsKey("childIsFun")) { //非子公式，检查公式自身视图
                            Set<Long> viewIdSet = new HashSet<>(16);//创建对比用set
                            //取出默认视图
                            View funcDefaultView = defaultViewMap.get(dimNum);
                            Map<String, View> viewMapByNumber = tempDimViewMap.get(dimNum);
                            if (funcDefaultView != null){
                                viewIdSet.add(funcDefaultView.getId());
                            }
                            if (viewMapByNumber != null && !viewMapByNumber.isEmpty()){
                                Set<Long> collect = viewMapByNumber.values().stream().map(View::getId).collect(Collectors.toSet());
                                viewIdSet.addAll(collect);
                            }
                            Long allValViewId = IDUtils.toLong(allValues.get("allvals_view_id"));
                            String viewNumber = (String) allValues.get("allvals_view_number");

                            Long resultViewId = allValViewId;
                            String resultViewNum = "";
                            // For change type, the member is the text before the first comma of
                            // the single-member argument, overridden by the first condition of the
                            // range argument when present. For example, "CT1,CT2" gives CT1.
                            if (isCtDim(dimNum)) { //核算维度特殊处理
                                String memberNum = "";
                                if (allValues.containsKey(FunctionItemEnum.DIMEMBER.getKey())){
                                    String dimMember = (String)allValues.get(FunctionItemEnum.DIMEMBER.getKey());
                                    memberNum = dimMember;
                                    if(dimMember.contains(",")){
                                        String[] split = dimMember.split(",");
                                        memberNum = split[0];
                                    }
                                }
                                if (allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())){
                                    String dimMemberRange = (String)allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                                    List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(dimMemberRange);
                                    if(CollectionUtils.isNotEmpty(memberConditionList)){
                                        memberNum = memberConditionList.get(0).getNumber();
                                    }
                                }
                                //取出成员设置的隐含视图，替换相应的视图id、number
                                Long ctViewId = ctMemberNumViewMap.get(memberNum);
                                if (IDUtils.isNotEmptyLong(ctViewId)) {
                                    resultViewId = ctViewId;
                                    //隐含视图number
                                    resultViewNum = getViewNumberByBusinessAndDim(ctViewId, resultViewNum, viewMapByNumber);
                                    allValues.put("allvals_view_id", IDUtils.toString(resultViewId));
                                    allValues.put("allvals_view_number", resultViewNum);
                                    batchHasSetView = true;
                                    //添加到视图map
                                    putRuleViewMap(dimNum,ruleViewMap,resultViewNum);
                                }
                            } else if (hasModelTrans) {
                                //模型已转内置，校验视图是否正确
                                if (allValues.containsKey("allvals_view_id") && IDUtils.isNotEmptyLong(allValViewId)){
                                    //可选视图包含当前viewNumber，继续保持不变
                                    if (viewMapByNumber != null && viewMapByNumber.containsKey(viewNumber)){
                                        View view = viewMapByNumber.get(viewNumber);
                                        resultViewId = view.getId();
                                        resultViewNum = view.getNumber();
                                        allValues.put("allvals_view_id",IDUtils.toString(resultViewId));
                                        batchHasSetView = true;
                                        //添加到视图map
                                        putRuleViewMap(dimNum,ruleViewMap,view.getNumber());
                                    }else if (funcDefaultView != null) { //都不包含，默认替换成默认视图
                                        resultViewId = funcDefaultView.getId();
                                        resultViewNum = funcDefaultView.getNumber();
                                        allValues.put("allvals_view_id",IDUtils.toString(resultViewId));
                                        allValues.put("allvals_view_number",funcDefaultView.getNumber());
                                        batchHasSetView = true;
                                        //添加到视图map
                                        putRuleViewMap(dimNum,ruleViewMap,funcDefaultView.getNumber());
                                    }
                                }else {
                                    //默认替换为默认视图
                                    if (funcDefaultView != null) {
                                        resultViewId = funcDefaultView.getId();
                                        resultViewNum = funcDefaultView.getNumber();
                                        allValues.put("allvals_view_id",IDUtils.toString(resultViewId));
                                        allValues.put("allvals_view_number",funcDefaultView.getNumber());
                                        batchHasSetView = true;
                                        //添加到视图map
                                        putRuleViewMap(dimNum,ruleViewMap,funcDefaultView.getNumber());
                                    }
                                }
                            }else {
                                //模型未转内置，检查视图是否在可选视图内
                                if (!allValues.containsKey("allvals_view_id") ||( IDUtils.isEmptyLong(allValViewId) || !viewIdSet.contains(allValViewId)) ){
                                    if (funcDefaultView != null){
                                        resultViewId = funcDefaultView.getId();
                                        resultViewNum = funcDefaultView.getNumber();
                                        allValues.put("allvals_view_id", IDUtils.toString(resultViewId));
                                        allValues.put("allvals_view_number", funcDefaultView.getNumber());
                                        batchHasSetView = true;
                                        //添加到视图map
                                        putRuleViewMap(dimNum,ruleViewMap,funcDefaultView.getNumber());
                                    }
                                }
                            }
                            // Every condition in the member-range argument is then aligned to the
                            // chosen view.
                            batchHasSetView = checkFuncDimMemRangeView(batchHasSetView, allValues, resultViewId);
                            if(StringUtils.isNotBlank(resultViewNum)){
                                //添加到视图map
                                putRuleViewMap(dimNum,ruleViewMap,resultViewNum);
                            }
                        }else if (allValues.containsKey(FunctionItemEnum.DIMEMBER.getKey())){
                            //取出子公式单值
                            String dimMemberStr = (String) allValues.get(FunctionItemEnum.DIMEMBER.getKey());
                            RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(dimMemberStr);
                            Map<String, Object> childAllValues = childRelFunction.getAllValues();
                            batchHasSetView =checkChildFuncView(defaultViewMap, tempDimViewMap, allValues, FunctionItemEnum.DIMEMBER.getKey(), childAllValues, dimNum, childRelFunction,hasModelTrans,ruleViewMap,ctMemberNumViewMap) || batchHasSetView;
                            allValues.put(FunctionItemEnum.DIMEMBER.getKey(),SerializationUtils.toJsonString(childRelFunction));
                        }else if (allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())) { //单范围
                            //取出子公式
                            String dimMemberRangeStr = (String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                            RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(dimMemberRangeStr);
                            Map<String, Object> childAllValues = childRelFunction.getAllValues();
                            batchHasSetView =checkChildFuncView(defaultViewMap, tempDimViewMap, allValues, FunctionItemEnum.DIMEMBERRANGE.getKey(), childAllValues, dimNum, childRelFunction,hasModelTrans,ruleViewMap,ctMemberNumViewMap) || batchHasSetView;
                            allValues.put(FunctionItemEnum.DIMEMBERRANGE.getKey(),SerializationUtils.toJsonString(childRelFunction));
                        }
                        //属性取值中的子公式判断
                        if (allValues.containsKey("childIsFunByAttributeVal") && allValues.containsKey(FunctionItemEnum.ATTRIBUTEVAL.getKey())){
                            // An attribute value may also be a nested function, flagged by
                            // childIsFunByAttributeVal; it is checked independently of the
                            // branches above.
                            String attributeValStr = (String) allValues.get(FunctionItemEnum.ATTRIBUTEVAL.getKey());
                            RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(attributeValStr);
                            Map<String, Object> childAllValues = childRelFunction.getAllValues();
                            batchHasSetView =checkChildFuncView(defaultViewMap, tempDimViewMap, allValues, FunctionItemEnum.ATTRIBUTEVAL.getKey(), childAllValues, dimNum, childRelFunction,hasModelTrans,ruleViewMap,ctMemberNumViewMap) || batchHasSetView;
                            allValues.put(FunctionItemEnum.ATTRIBUTEVAL.getKey(),SerializationUtils.toJsonString(childRelFunction));
                        }
                    }
                    // Every processed function item is converted back and queued for replacement,
                    // changed or not; the flag alone decides whether the batch is written.
                    formulaPojo = ruleFunctionToFunctionFormulaPojo(modelCacheHelper, ruleFunction);
                    replaceRuleFuncMap.put(i, formulaPojo);
                }
            }
        }

        //遍历替换
        for (Map.Entry<Integer, FormulaPojo> formulaPojoEntry : replaceRuleFuncMap.entrySet()) {
            // Replacements keep their list positions, so the formula order is unchanged.
            formulaPojoList.set(formulaPojoEntry.getKey(),formulaPojoEntry.getValue());
        }
        return  batchHasSetView;
    }

    /**
     * Only a batch whose row dimension is Account yields a formula: its first formula, or a new
     * empty FormulaPojo when the list is empty. Any other row dimension returns null.
     */
    private FormulaPojo getFirstFormulaPojoByBatchRule(RuleManageRowPojo ruleManageRowPojo) {
        if (!ruleManageRowPojo.getDimensionNumberString().equals(SysDimensionEnum.Account.getNumber())) {
            return null;
        }
        FormulaPojo firstFormulaPojo = new FormulaPojo();
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        if (CollectionUtils.isNotEmpty(formulaPojoList)) {
            firstFormulaPojo = formulaPojoList.get(0);
        }
        return firstFormulaPojo;
    }

    /**
     * Checks the batch template's main-dimension view. With transfer, the same-numbered business
     * model view is used, else the default view, and a missing id gets the default. Without
     * transfer, the default replaces a missing or foreign id when the dimension carries views;
     * otherwise a blank number is filled from the id. Returns the flag, set if anything changed.
     */
    private boolean handleRuleBatchMainViewUpdate(boolean hasModelTrans, boolean batchHasSetView, RuleManageRowPojo ruleManageRowPojo, View mainDimDefaultView, Map<String, View> mainViewMapByNumber, boolean mainDimHasView, String mainDimNumber, Map<String, String> ruleViewMap) {
        Set<Long> viewIdSet = new HashSet<>(16);
        if (mainDimDefaultView != null) {
            viewIdSet.add(mainDimDefaultView.getId());
        }
        if (mainViewMapByNumber != null && !mainViewMapByNumber.isEmpty()) {
            Set<Long> collect = mainViewMapByNumber.values().stream().map(BaseCache::getId).collect(Collectors.toSet());
            viewIdSet.addAll(collect);
        }
        Long mainDimView = IDUtils.toLong(ruleManageRowPojo.getMainDimViewIdString());
        String mainDimViewNumberString = ruleManageRowPojo.getMainDimViewNumberString();
        if (hasModelTrans) {
            if (IDUtils.isNotEmptyLong(mainDimView)) {
                if (mainViewMapByNumber != null && mainViewMapByNumber.containsKey(mainDimViewNumberString)) {
                    //视图-业务建模
                    //    设置 /  变更  / 设置
                    View view = mainViewMapByNumber.get(mainDimViewNumberString);
                    ruleManageRowPojo.setMainDimViewIdString(IDUtils.toString(view.getId()));
                    batchHasSetView = true;
                    putRuleViewMap(mainDimNumber, ruleViewMap, view.getNumber());
                } else if (mainDimDefaultView != null){
                    //视图（仅特定维度）-业务建模
                    //    设置 /  变更  / 设置为默认视图，如果默认视图为空则保持不变
                    ruleManageRowPojo.setMainDimViewIdString(IDUtils.toString(mainDimDefaultView.getId()));
                    ruleManageRowPojo.setMainDimViewNumberString(mainDimDefaultView.getNumber());
                    batchHasSetView = true;
                    putRuleViewMap(mainDimNumber, ruleViewMap, mainDimDefaultView.getNumber());
                }
            } else {
                if (mainDimDefaultView != null) {
                    //未设置 /    设置    / 默认选中默认视图
                    ruleManageRowPojo.setMainDimViewIdString(IDUtils.toString(mainDimDefaultView.getId()));
                    ruleManageRowPojo.setMainDimViewNumberString(mainDimDefaultView.getNumber());
                    batchHasSetView = true;
                    putRuleViewMap(mainDimNumber, ruleViewMap, mainDimDefaultView.getNumber());
                }
            }
        } else if (mainDimHasView && mainDimDefaultView != null
                && (IDUtils.isEmptyLong(mainDimView) || !viewIdSet.contains(mainDimView))) {
            //视图-单据
            //  设置  /  未设置 / 设置为默认视图
            //    设置 /  变更  / 设置为默认视图
            ruleManageRowPojo.setMainDimViewIdString(IDUtils.toString(mainDimDefaultView.getId()));
            ruleManageRowPojo.setMainDimViewNumberString(mainDimDefaultView.getNumber());
            batchHasSetView = true;
            putRuleViewMap(mainDimNumber, ruleViewMap, mainDimDefaultView.getNumber());
        } else if (!View.NoViewDimNums.contains(mainDimNumber)) {
            //   设置   / 设置  / 保持不变
            //  未设置  / 设置  / 保持不变
            if (StringUtils.isBlank(mainDimViewNumberString)) {
                //没视图编码
                mainDimViewNumberString = getViewNumberByBusinessAndDim(mainDimView, mainDimViewNumberString, mainViewMapByNumber);
                ruleManageRowPojo.setMainDimViewNumberString(mainDimViewNumberString);
                batchHasSetView = true;
            }
            putRuleViewMap(mainDimNumber, ruleViewMap, mainDimViewNumberString);
        }
        return batchHasSetView;
    }


    /**
     * Checks the views in every member relation row of a rule and queues rows for rewriting.
     * Variable members and no-view dimensions are skipped.
     */
    private void handleRuleAccViewUpdate(boolean hasModelTrans, List<Object[]> ruleAccValues, Map<String, View> defaultViewMap, Map<String, Map<String, View>> tempDimViewMap, List<Map<String, Object>> ruleAccList, Map<String, String> ruleViewMap, Map<String, Long> ctMemberNumViewMap) {
        // Declared once for all rows of the rule, so after one row changes, each later row of the
        // same rule is queued too.
        boolean accHasSetView = false;
        if (CollectionUtils.isNotEmpty(ruleAccList)) {
            for (Map<String, Object> ruleAcc : ruleAccList) {
                String dimensionJsonFix = (String) ruleAcc.get("fdimenstionjsonfix");
                // fdimenstionjsonfix is parsed as a JSON array here. When run from updateOldData,
                // rows in the backtick format have already been converted by upMembTable.
                List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(dimensionJsonFix, FormulaMemberDto.class);
                for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
                    String dimNumber = formulaMemberDto.getDimNumber();
                    if (View.NoViewDimNums.contains(dimNumber) || formulaMemberDto.getVariable()) {
                        continue;
                    }
                    Long viewIdLong = formulaMemberDto.getViewId();
                    String viewNumber = formulaMemberDto.getViewNumber();
                    View defaultView = defaultViewMap.get(dimNumber);
                    Map<String, View> viewMapByNumber = tempDimViewMap.get(dimNumber);
                    Set<Long> viewIdSet = new HashSet<>(16);
                    if (defaultView != null) {
                        viewIdSet.add(defaultView.getId());
                    }
                    if (viewMapByNumber != null && !viewMapByNumber.isEmpty()) {
                        Set<Long> collect = viewMapByNumber.values().stream().map(BaseCache::getId).collect(Collectors.toSet());
                        viewIdSet.addAll(collect);
                    }
                    if (isCtDim(dimNumber)) {
                            String number = formulaMemberDto.getNumber();//变更类型成员number
                            Long ctViewId = ctMemberNumViewMap.get(number);
                            if (IDUtils.isNotEmptyLong(ctViewId)) {
                                formulaMemberDto.setViewId(ctViewId);
                                viewNumber = getViewNumberByBusinessAndDim(ctViewId, viewNumber, viewMapByNumber);
                                formulaMemberDto.setViewNumber(viewNumber);
                                accHasSetView = true;
                                putRuleViewMap(dimNumber, ruleViewMap, viewNumber);
                            }
                        continue;
                    }
                    if (hasModelTrans) {
                        if (IDUtils.isNotEmptyLong(viewIdLong)) {
                            //当前成员  视图id 成员     / 视图  不存在为当前维度视图  /   变更  / 设置
                            if (viewMapByNumber != null && viewMapByNumber.containsKey(viewNumber)) {
                                View view = viewMapByNumber.get(viewNumber);
                                formulaMemberDto.setViewId(view.getId());
                                accHasSetView = true;
                                putRuleViewMap(dimNumber, ruleViewMap, view.getNumber());
                            } else {
                                if(defaultView != null) {
                                    formulaMemberDto.setViewId(defaultView.getId());
                                    formulaMemberDto.setViewNumber(defaultView.getNumber());
                                    accHasSetView = true;
                                    putRuleViewMap(dimNumber, ruleViewMap, defaultView.getNumber());
                                }
                            }
                        } else {
                            if(defaultView != null) {
                                //当前成员[存在于默认]  /  变更  / 设置
                                formulaMemberDto.setViewId(defaultView.getId());
                                formulaMemberDto.setViewNumber(defaultView.getNumber());
                                accHasSetView = true;
                                putRuleViewMap(dimNumber, ruleViewMap, defaultView.getNumber());
                            }
                        }
                    } else {
                        // Precedence is (id set and valid) or (no default view): a valid view is
                        // kept, and so is any view when the dimension has no default. For example,
                        // view 300 with valid views {100, 200} and default 100 is moved to 100.
                        if (!IDUtils.isEmptyLong(viewIdLong) && viewIdSet.contains(viewIdLong) || defaultView == null) {
                            //当前成员  视图id 成员     / 存在默认  /  保持当前不变
                            if (StringUtils.isBlank(viewNumber)) {
                                viewNumber = getViewNumberByBusinessAndDim(viewIdLong, viewNumber, viewMapByNumber);
                                formulaMemberDto.setViewNumber(viewNumber);
                                accHasSetView = true;
                            }
                            putRuleViewMap(dimNumber, ruleViewMap, viewNumber);
                        } else {
                            if(defaultView != null) {
                                //当前成员[存在于默认]  /  变更  / 设置
                                formulaMemberDto.setViewId(defaultView.getId());
                                formulaMemberDto.setViewNumber(defaultView.getNumber());
                                accHasSetView = true;
                                putRuleViewMap(dimNumber, ruleViewMap, defaultView.getNumber());
                            }
                        }
                    }
                }
                if (accHasSetView) {
                    // The row is queued as the serialized list together with its fpkid.
                    ruleAccValues.add(new Object[]{JSON.toJSONString(formulaMemberDtoList), (Long) ruleAcc.get("fpkid")});
                }
            }
        }
    }

    /**
     * Looks for the main-dimension member among left rows (fisleft "1"). The break leaves only the
     * inner loop, so when several left rows hold the member, the last such row wins. Without a
     * match an empty FormulaMemberDto is returned, never null.
     */
    private FormulaMemberDto getFirstFormulaMemberByRule(List<Map<String, Object>> ruleAccList, String mainDimNumber) {
        FormulaMemberDto firstFormulaMemberDto = new FormulaMemberDto();
        if (CollectionUtils.isNotEmpty(ruleAccList)) {
            for (Map<String, Object> ruleAcc : ruleAccList) {
                String dimensionJsonFix = (String) ruleAcc.get("fdimenstionjsonfix");
                String isLeft = (String) ruleAcc.get("fisleft");
                boolean isLeftFlag = "1".equals(isLeft);
                List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(dimensionJsonFix, FormulaMemberDto.class);
                for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
                    String dimNumber = formulaMemberDto.getDimNumber();
                    if (isLeftFlag && dimNumber.equals(mainDimNumber)) {
                        firstFormulaMemberDto = formulaMemberDto;
                        break;
                    }
                }
            }
        }
        return firstFormulaMemberDto;
    }

    /**
     * Checks member views in the rule's use scope (fusescope). It then adds a full-dimension
     * condition for every dimension of the account's dataset that is in neither the scope nor the
     * main dimension. The scope JSON is queued only if something changed.
     */
    private void handleRuleRangeViewUpdate(boolean hasModelTrans, List<Object[]> ruleValues, Long ruleId, Map<String, Object> rule, Map<String, View> defaultViewMap, Map<String, Map<String, View>> tempDimViewMap, IModelCacheHelper modelCacheHelper, FormulaMemberDto firstFormulaMember, Map<String, String> ruleViewMap, String mainDimNumber, Map<String, Long> ctMemberNumViewMap) {
        String useScope = (String) rule.get("fusescope");
        List<FormulaCondition> useScopeList = JSON.parseArray(useScope, FormulaCondition.class);
        Set<String> useScopeDimNumSet = new HashSet<>(16);
        boolean scopeHasSetView = false;
        FormulaCondition accFormulaCondition = null;
        if (CollectionUtils.isNotEmpty(useScopeList)) {
            //规则应用范围列表
            useScopeDimNumSet = useScopeList.stream().map(FormulaCondition::getDimensionNumber).collect(Collectors.toSet());
            for (FormulaCondition formulaCondition : useScopeList) {
                String dimensionNumber = formulaCondition.getDimensionNumber();
                // The Account condition is kept for the dataset lookup below; a later Account
                // condition replaces an earlier one.
                if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
                    //预留科目
                    accFormulaCondition = formulaCondition;
                }
                if (View.NoViewDimNums.contains(dimensionNumber)) {
                    continue;
                }
                List<kd.epm.eb.common.f7.MemberCondition> memberList = formulaCondition.getMemberList();
                Set<Long> viewIdSet = new HashSet<>(16);
                View view = defaultViewMap.get(dimensionNumber);
                if (view != null) {
                    viewIdSet.add(view.getId());
                }
                Map<String, View> viewMapByNumber = tempDimViewMap.get(dimensionNumber);
                if (viewMapByNumber != null && !viewMapByNumber.isEmpty()) {
                    Set<Long> collect = viewMapByNumber.values().stream().map(BaseCache::getId).collect(Collectors.toSet());
                    viewIdSet.addAll(collect);
                }
                if (CollectionUtils.isNotEmpty(memberList)) {
                    for (kd.epm.eb.common.f7.MemberCondition memberCondition : memberList) {
                        // Variable members carry no fixed view and are left alone.
                        if (memberCondition.isVariable()) {
                            continue;
                        }
                        Long viewIdLong = IDUtils.toLong(memberCondition.getViewIdLong());
                        String viewNumber = memberCondition.getViewNumber();
                        if (isCtDim(dimensionNumber)) {
                                String number = memberCondition.getNumber();//变更类型成员number
                                Long ctViewId = ctMemberNumViewMap.get(number);
                                if (IDUtils.isNotEmptyLong(ctViewId)) {
                                    memberCondition.setViewIdLong(ctViewId);
                                    viewNumber = getViewNumberByBusinessAndDim(ctViewId, viewNumber, viewMapByNumber);
                                    memberCondition.setViewNumber(viewNumber);
                                    scopeHasSetView = true;
                                    putRuleViewMap(dimensionNumber, ruleViewMap, viewNumber);
                                }
                            continue;
                        }
                        if (hasModelTrans) {
                            //视图- 业务建模
                            if (IDUtils.isNotEmptyLong(viewIdLong)) {
                                //当前成员视图id 范围 视图不存在为当前维度视图 /   变更  / 设置
                                if (viewMapByNumber != null && viewMapByNumber.containsKey(viewNumber)) {
                                    View view1 = viewMapByNumber.get(viewNumber);
                                    memberCondition.setViewIdLong(view1.getId());
                                    scopeHasSetView = true;
                                    putRuleViewMap(dimensionNumber, ruleViewMap, view1.getNumber());
                                } else {
                                    if (view != null) {
                                        memberCondition.setViewIdLong(view.getId());
                                        memberCondition.setViewNumber(view.getNumber());
                                        scopeHasSetView = true;
                                        putRuleViewMap(dimensionNumber, ruleViewMap, view.getNumber());
                                    }
                                }
                            } else {
                                //当前成员[存在于默认] / 变更 / 设置
                                if (view != null) {
                                    memberCondition.setViewIdLong(view.getId());
                                    memberCondition.setViewNumber(view.getNumber());
                                    scopeHasSetView = true;
                                    putRuleViewMap(dimensionNumber, ruleViewMap, view.getNumber());
                                }
                            }
                        } else {
                            //视图（仅特定维度）  - 单据
                            if (view != null && (IDUtils.isEmptyLong(viewIdLong) || !viewIdSet.contains(viewIdLong))) {
                                //当前成员[含：无] / 未设置 / 设置
                                memberCondition.setViewIdLong(view.getId());
                                memberCondition.setViewNumber(view.getNumber());
                                scopeHasSetView = true;
                                putRuleViewMap(dimensionNumber, ruleViewMap, view.getNumber());
                            } else {
                                //当前成员[存在于默认视图]   / 已设置 / 保持不变
                                if (StringUtils.isBlank(viewNumber)) {
                                    viewNumber = getViewNumberByBusinessAndDim(viewIdLong, viewNumber, viewMapByNumber);
                                    memberCondition.setViewNumber(viewNumber);
                                    scopeHasSetView = true;
                                }
                                putRuleViewMap(dimensionNumber, ruleViewMap, viewNumber);
                            }
                        }
                    }
                }
            }
        } else {
            //规则应用范围列表为空
            useScopeList = new ArrayList<>(16);
        }
        //校验每个维度是否都存在
        String accountNumber = "";
        if (accFormulaCondition != null) {
            // The Account condition must have at least one member, and its first member names the
            // account.
            kd.epm.eb.common.f7.MemberCondition memberCondition = accFormulaCondition.getMemberList().get(0);
            accountNumber = memberCondition.getNumber();
        } else if (firstFormulaMember != null){
            accountNumber = firstFormulaMember.getNumber();
        }
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountNumber);
        // Without a resolvable account no dimension is added, since the dataset and its dimension
        // list are unknown.
        if (accountMember != null) {
            Set<String> dimNumSet = modelCacheHelper.getDimensionList(accountMember.getDatasetId()).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            Set<String> cannotSelDimRootSet = Sets.newHashSet(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.InternalCompany.getNumber());
            for (String dimNum : dimNumSet) {
                // For example, dataset dimensions {Account, Entity, Version}, main dimension
                // Account and a scope on Entity: only Version gets a new condition with its root
                // member.
                if (mainDimNumber.equals(dimNum) || useScopeDimNumSet.contains(dimNum) || View.NoViewDimNums.contains(dimNum)) {
                    continue;
                }
                scopeHasSetView = true;//缺少的维度加上默认视图
                Long viewId = 0L;
                View view = defaultViewMap.get(dimNum);
                if (view != null) {
                    viewId = view.getId();
                    putRuleViewMap(dimNum, ruleViewMap, view.getNumber());
                }
                Dimension dimension = modelCacheHelper.getDimension(dimNum);
                Member rootMember = modelCacheHelper.getRootMember(dimNum, viewId);
                FormulaCondition formulaCondition = new FormulaCondition();
                // The condition is added to the list before it is filled; it is the same object,
                // so the result is the same.
                useScopeList.add(formulaCondition);
                formulaCondition.setDimension(dimension.getId());
                formulaCondition.setDimensionNumber(dimension.getNumber());
                formulaCondition.setDimShortNumber(dimension.getShortNumber());
                List<kd.epm.eb.common.f7.MemberCondition> memberConditionList = new ArrayList<>(16);
                formulaCondition.setMemberList(memberConditionList);
                if (cannotSelDimRootSet.contains(dimNum)) {
                    //不能选根成员的维度，加入根成员下的成员
                    List<Member> members = modelCacheHelper.getMember(dimNum, viewId, rootMember.getNumber(), 20);
                    if (CollectionUtils.isNotEmpty(members)) {
                        for (Member member : members) {
                            addMemberCondition2Scope(view, memberConditionList, member);
                        }
                    }
                } else {
                    addMemberCondition2Scope(view, memberConditionList, rootMember);
                }
            }
        }
        if (scopeHasSetView) {
            ruleValues.add(new Object[]{JSON.toJSONString(useScopeList), ruleId});
        }
    }

    /**
     * Change type is the only dimension whose members carry their own view in this code.
     */
    private boolean isCtDim(String dimensionNumber) {
        return SysDimensionEnum.ChangeType.getNumber().equals(dimensionNumber);
    }

    /**
     * The condition is added first and filled afterwards. The range is RangeEnum.ALL's index as
     * text, and the view is set only when one is given.
     */
    private void addMemberCondition2Scope(View view, List<kd.epm.eb.common.f7.MemberCondition> memberConditionList, Member member) {
        kd.epm.eb.common.f7.MemberCondition memberCondition = new kd.epm.eb.common.f7.MemberCondition();
        memberConditionList.add(memberCondition);
        memberCondition.setId(member.getId());
        memberCondition.setNumber(member.getNumber());
        memberCondition.setName(member.getName());
        memberCondition.setLongnumber(member.getLongNumber());
        memberCondition.setRange(RangeEnum.ALL.getIndex() + "");
        if (view != null) {
            memberCondition.setViewIdLong(view.getId());
            memberCondition.setViewNumber(view.getNumber());
        }
    }

    /**
     * 更新公式中规则函数的视图部分
     *
     * @param hasModelTrans 是否启用视图转换
     * @param ruleFuncValues 需要更新视图的公式
     * @param mainDimNumber 主维度
     * @param defaultViewMap 各个维度对应的默认视图
     * @param tempDimViewMap 模板中维度对应的视图
     * @param ruleFuncList 该规则中所有规则函数
     * @param ruleViewMap 该规则中各个维度去重的视图
     */
    private void handleRuleFunctionViewUpdate(boolean hasModelTrans, List<Object[]> ruleFuncValues, String mainDimNumber,
                                              Map<String, View> defaultViewMap, Map<String, Map<String, View>> tempDimViewMap,
                                              List<Map<String, Object>> ruleFuncList, Map<String, String> ruleViewMap,
                                              Map<String, Long> ctMemberNumViewMap, Map<Long, Long> ctMemberIdViewMap) {
        // 主维度的默认视图对象、主维度模板中可用视图对象
        View mainDimDefaultView = defaultViewMap.get(mainDimNumber);
        // Valid main-dimension views are the default view plus all business model views; they are
        // used for the no-transfer check of account and return-period arguments.
        Map<String, View> mainDimViewMapByNumber = tempDimViewMap.get(mainDimNumber);
        // 主维度模板中可用的视图id集合
        Set<Long> mainViewIdSet = new HashSet<>(16);
        if (mainDimDefaultView != null) {
            mainViewIdSet.add(mainDimDefaultView.getId());
        }
        if (mainDimViewMapByNumber != null && !mainDimViewMapByNumber.isEmpty()) {
            Set<Long> collect = mainDimViewMapByNumber.values().stream()
                    .map(BaseCache::getId)
                    .collect(Collectors.toSet());
            mainViewIdSet.addAll(collect);
        }
        // 遍历所有规则函数
        if (CollectionUtils.isNotEmpty(ruleFuncList)) {
            for (Map<String, Object> ruleFunc : ruleFuncList) {
                boolean funcHasSetView = false;
                String functionType = (String) ruleFunc.get("ffunctiontype");
                String functionInfoStr = (String) ruleFunc.get("ffunctioninfostr");
                // ffunctioninfostr is a JSON object. Its parsed map is edited in place and
                // re-serialized when a view changed.
                Map<String, Object> allValues = SerializationUtils.fromJsonString(functionInfoStr, Map.class);
                if (RuleFunctionEnum.isYearValueFunction(functionType) || RuleFunctionEnum.isFIFunction(functionType)) {
                    // 处理年度取值函数、财务取数函数的视图
                    String accountKey = FunctionItemEnum.ACCOUNT.getKey();
                    if (allValues.containsKey(accountKey)) {
                        // Account and return-period arguments are handled the same way, each
                        // serialized back by the helper; the flag carries across both calls.
                        funcHasSetView = handleAccountOrReturnPeriodKey(hasModelTrans,
                                mainDimNumber, defaultViewMap, tempDimViewMap, ruleViewMap,
                                ctMemberNumViewMap, ctMemberIdViewMap,
                                mainDimDefaultView, mainDimViewMapByNumber, mainViewIdSet,
                                funcHasSetView, allValues, accountKey);
                    }
                    String returnPeriodKey = FunctionItemEnum.RETURNPERIOD.getKey();
                    if (allValues.containsKey(returnPeriodKey)) {
                        funcHasSetView = handleAccountOrReturnPeriodKey(hasModelTrans,
                                mainDimNumber, defaultViewMap, tempDimViewMap, ruleViewMap,
                                ctMemberNumViewMap, ctMemberIdViewMap,
                                mainDimDefaultView, mainDimViewMapByNumber, mainViewIdSet,
                                funcHasSetView, allValues, returnPeriodKey);
                    }
                    if (allValues.containsKey(FunctionItemEnum.RELATIONFUN.getKey())) {
                        String relationStr = (String) allValues.get(FunctionItemEnum.RELATIONFUN.getKey());
                        RuleFunction relFunction = RuleFunctionFactory.fromJsonString(relationStr);
                        Map<String, Object> relAllValues = relFunction.getAllValues();
                        String relDimNum = (String) relAllValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                        if (!View.NoViewDimNums.contains(relDimNum)) {
                            String funcItemKey = FunctionItemEnum.RELATIONFUN.getKey();
                            funcHasSetView = checkChildFuncView(defaultViewMap, tempDimViewMap,
                                    allValues, funcItemKey, relAllValues, relDimNum, relFunction,
                                    hasModelTrans, ruleViewMap, ctMemberNumViewMap) || funcHasSetView;
                        }
                        allValues.put(FunctionItemEnum.RELATIONFUN.getKey(), SerializationUtils.toJsonString(relFunction));
                    }
                } else {
                    // 其他规则函数解析（存在DimensionList）
                    String dimNum = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                    // Functions without a view-bearing dimension are skipped and not rewritten.
                    if (StringUtils.isEmpty(dimNum) || View.NoViewDimNums.contains(dimNum))
                        continue;

                    if (!allValues.containsKey("childIsFun")) {   // 维度成员不是函数
                        // 实例对象默认视图、模板可用视图映射
                        View funcDefaultView = defaultViewMap.get(dimNum);
                        Map<String, View> viewMapByNumber = tempDimViewMap.get(dimNum);
                        // 模板中可用的视图
                        Set<Long> funcViewIdSet = new HashSet<>(16);
                        if (funcDefaultView != null) {
                            funcViewIdSet.add(funcDefaultView.getId());
                        }
                        if (viewMapByNumber != null && !viewMapByNumber.isEmpty()) {
                            Set<Long> collect = viewMapByNumber.values().stream()
                                    .map(BaseCache::getId)
                                    .collect(Collectors.toSet());
                            funcViewIdSet.addAll(collect);
                        }
                        // 原公式中视图（包含编号和id）
                        Long allValViewId = IDUtils.toLong(allValues.get("allvals_view_id"));
                        // resultViewId starts as the stored view id, and resultViewNum stays blank
                        // unless a branch picks a view.
                        Long resultViewId = allValViewId;
                        String resultViewNum = "";
                        String viewNumber = (String) allValues.get("allvals_view_number");
                        if (isCtDim(dimNum)) {
                            // CT维度按成员取对应的视图
                            String memberNum = "";
                            if (allValues.containsKey(FunctionItemEnum.DIMEMBER.getKey())) {
                                String dimMember = (String) allValues.get(FunctionItemEnum.DIMEMBER.getKey());
                                memberNum = dimMember;
                                if (dimMember.contains(",")) {
                                    String[] split = dimMember.split(",");
                                    memberNum = split[0];
                                }
                            }
                            if (allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())) {
                                String dimMemberRange = (String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                                // The range argument is a Base64-serialized list of member
                                // conditions, and its first condition overrides the single member.
                                List<MemberCondition> memberConditionList = SerializationUtils.deSerializeFromBase64(dimMemberRange);
                                if (CollectionUtils.isNotEmpty(memberConditionList)) {
                                    memberNum = memberConditionList.get(0).getNumber();
                                }
                            }
                            Long ctViewId = ctMemberNumViewMap.get(memberNum);
                            if (IDUtils.isNotEmptyLong(ctViewId)) {
                                resultViewId = ctViewId;
                                resultViewNum = getViewNumberByBusinessAndDim(ctViewId, resultViewNum, viewMapByNumber);
                                allValues.put("allvals_view_id", IDUtils.toString(resultViewId));
                                allValues.put("allvals_view_number", resultViewNum);
                                funcHasSetView = true;
                                //该规则中存在的视图记录
                                putRuleViewMap(dimNum, ruleViewMap, resultViewNum);
                            }
                        } else {
                            if (hasModelTrans) {//启用视图转换时，依据视图映射对公式中的视图进行转换
                                if (allValues.containsKey("allvals_view_id") && IDUtils.isNotEmptyLong(allValViewId)) {
                                    if (viewMapByNumber != null && viewMapByNumber.containsKey(viewNumber)) {
                                        View view = viewMapByNumber.get(viewNumber);
                                        resultViewId = view.getId();
                                        resultViewNum = view.getNumber();
                                        allValues.put("allvals_view_id", IDUtils.toString(resultViewId));
                                        funcHasSetView = true;
                                        //该规则中存在的视图记录
                                        putRuleViewMap(dimNum, ruleViewMap, viewNumber);
                                    } else {
                                        if (funcDefaultView != null) {
                                            resultViewId = funcDefaultView.getId();
                                            resultViewNum = funcDefaultView.getNumber();
                                            allValues.put("allvals_view_id", IDUtils.toString(resultViewId));
                                            allValues.put("allvals_view_number", funcDefaultView.getNumber());
                                            funcHasSetView = true;
                                            //该规则中存在的视图记录
                                            putRuleViewMap(dimNum, ruleViewMap, funcDefaultView.getNumber());
                                        }
                                    }
                                } else {
                                    if (funcDefaultView != null) {
                                        resultViewId = funcDefaultView.getId();
                                        resultViewNum = funcDefaultView.getNumber();
                                        allValues.put("allvals_view_id", IDUtils.toString(resultViewId));
                                        allValues.put("allvals_view_number", funcDefaultView.getNumber());
                                        funcHasSetView = true;
                                        //该规则中存在的视图记录
                                        putRuleViewMap(dimNum, ruleViewMap, funcDefaultView.getNumber());
                                    }
                                }
                            } else {
                                //公式参数中的视图在模板可用视图中存在或没有默认视图时保留，否则切换为默认视图
                                if (allValues.containsKey("allvals_view_id") && !IDUtils.isEmptyLong(allValViewId) && funcViewIdSet.contains(allValViewId) ||
                                        funcDefaultView == null) {
                                    //该规则中存在的视图记录
                                    putRuleViewMap(dimNum, ruleViewMap, viewNumber);
                                } else {
                                    // Reached only when a default view exists, because a null
                                    // default takes the keep branch.
                                    resultViewId = funcDefaultView.getId();
                                    resultViewNum = funcDefaultView.getNumber();
                                    allValues.put("allvals_view_id", IDUtils.toString(resultViewId));
                                    allValues.put("allvals_view_number", funcDefaultView.getNumber());
                                    funcHasSetView = true;
                                    //该规则中存在的视图记录
                                    putRuleViewMap(dimNum, ruleViewMap, funcDefaultView.getNumber());
                                }
                            }
                        }

                        // 检查维度成员范围的视图
                        funcHasSetView = checkFuncDimMemRangeView(funcHasSetView, allValues, resultViewId);
                        //该规则中存在的视图记录
                        if (StringUtils.isNotBlank(resultViewNum)) {
                            // Records the chosen view when one was picked.
                            putRuleViewMap(dimNum, ruleViewMap, resultViewNum);
                        }
                    } else if (allValues.containsKey(FunctionItemEnum.DIMEMBER.getKey())) { // 维度成员是函数
                        String dimMemberStr = (String) allValues.get(FunctionItemEnum.DIMEMBER.getKey());
                        RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(dimMemberStr);
                        Map<String, Object> childAllValues = childRelFunction.getAllValues();
                        // Assigns the flag rather than combining it; in this branch nothing has
                        // set it yet for the current function.
                        funcHasSetView = checkChildFuncView(defaultViewMap, tempDimViewMap,
                                allValues, FunctionItemEnum.DIMEMBER.getKey(), childAllValues,
                                dimNum, childRelFunction, hasModelTrans, ruleViewMap, ctMemberNumViewMap);
                        allValues.put(FunctionItemEnum.DIMEMBER.getKey(), SerializationUtils.toJsonString(childRelFunction));
                    } else if (allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())) { // 维度成员范围是函数
                        String dimMemberRangeStr = (String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                        RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(dimMemberRangeStr);
                        Map<String, Object> childAllValues = childRelFunction.getAllValues();
                        funcHasSetView = checkChildFuncView(defaultViewMap, tempDimViewMap,
                                allValues, FunctionItemEnum.DIMEMBERRANGE.getKey(), childAllValues,
                                dimNum, childRelFunction, hasModelTrans, ruleViewMap, ctMemberNumViewMap);
                        allValues.put(FunctionItemEnum.DIMEMBERRANGE.getKey(), SerializationUtils.toJsonString(childRelFunction));
                    }
                    // 属性值也有可能是函数
                    if (allValues.containsKey("childIsFunByAttributeVal")
                            && allValues.containsKey(FunctionItemEnum.ATTRIBUTEVAL.getKey())) {
                        String attributeStr = (String) allValues.get(FunctionItemEnum.ATTRIBUTEVAL.getKey());
                        RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(attributeStr);
                        Map<String, Object> childAllValues = childRelFunction.getAllValues();
                        funcHasSetView = checkChildFuncView(defaultViewMap, tempDimViewMap,
                                allValues, FunctionItemEnum.ATTRIBUTEVAL.getKey(), childAllValues,
                                dimNum, childRelFunction, hasModelTrans, ruleViewMap, ctMemberNumViewMap) || funcHasSetView;
                        allValues.put(FunctionItemEnum.ATTRIBUTEVAL.getKey(), SerializationUtils.toJsonString(childRelFunction));
                    }
                }
                //如果函数有视图替换，则记录需要更新的公式
                if (funcHasSetView) {
                    // Queues the function row as [JSON, fid] for the batch update.
                    Object[] oneRowRuleFuncVal = new Object[2];
                    oneRowRuleFuncVal[1] = (Long) ruleFunc.get("fid");
                    oneRowRuleFuncVal[0] = JsonUtils.getJsonString(allValues);
                    ruleFuncValues.add(oneRowRuleFuncVal);
                }
            }
        }
    }

    // 处理账户或返回期间参数中的视图，accountKey为该参数在allValues中的键
    private boolean handleAccountOrReturnPeriodKey(boolean hasModelTrans, String mainDimNumber,
                                                   Map<String, View> defaultViewMap, Map<String, Map<String, View>> tempDimViewMap,
                                                   Map<String, String> ruleViewMap,
                                                   Map<String, Long> ctMemberNumViewMap, Map<Long, Long> ctMemberIdViewMap,
                                                   View mainDimDefaultView, Map<String, View> mainDimViewMapByNumber,
                                                   Set<Long> mainViewIdSet, boolean funcHasSetView,
                                                   Map<String, Object> allValues, String accountKey) {
        // 解析主维度成员及其视图
        String accountStr = (String) allValues.get(accountKey);
        // The argument is a JSON FormulaMemberPojo with a main view and referenced dimension
        // members; it is always serialized back under the same key.
        FormulaMemberPojo formulaMemberPojo = SerializationUtils.fromJsonString(accountStr, FormulaMemberPojo.class);
        Long mainViewId = formulaMemberPojo.getMainViewId();
        String mainViewNumber = formulaMemberPojo.getMainViewNumber();

        if (isCtDim(mainDimNumber)) {
            // CT维度按成员取对应的视图
            Long mainDimMemberId = formulaMemberPojo.getMainDimMemberId();
            // For a change-type main dimension the view is found by member id, not by number.
            Long ctViewId = ctMemberIdViewMap.get(mainDimMemberId);
            if (IDUtils.isNotEmptyLong(ctViewId)) {
                mainViewNumber = getViewNumberByBusinessAndDim(ctViewId, mainViewNumber, mainDimViewMapByNumber);
                formulaMemberPojo.setMainViewId(ctViewId);
                formulaMemberPojo.setMainViewNumber(mainViewNumber);
                funcHasSetView = true;
                //该规则中存在的视图记录
                putRuleViewMap(mainDimNumber, ruleViewMap, mainViewNumber);
            }
        } else if (hasModelTrans) {
            //启用视图转换时，依据视图映射对主维度的视图进行转换
            if (IDUtils.isNotEmptyLong(mainViewId)) {
                if (mainDimViewMapByNumber != null && mainDimViewMapByNumber.containsKey(mainViewNumber)) {
                    View view = mainDimViewMapByNumber.get(mainViewNumber);
                    formulaMemberPojo.setMainViewId(view.getId());
                    funcHasSetView = true;
                    //该规则中存在的视图记录
                    putRuleViewMap(mainDimNumber, ruleViewMap, view.getNumber());
                } else {
                    if (mainDimDefaultView != null) {
                        formulaMemberPojo.setMainViewId(mainDimDefaultView.getId());
                        formulaMemberPojo.setMainViewNumber(mainDimDefaultView.getNumber());
                        funcHasSetView = true;
                        //该规则中存在的视图记录
                        putRuleViewMap(mainDimNumber, ruleViewMap, mainDimDefaultView.getNumber());
                    }
                }
            } else {
                if (mainDimDefaultView != null) {
                    formulaMemberPojo.setMainViewId(mainDimDefaultView.getId());
                    formulaMemberPojo.setMainViewNumber(mainDimDefaultView.getNumber());
                    funcHasSetView = true;
                    //该规则中存在的视图记录
                    putRuleViewMap(mainDimNumber, ruleViewMap, mainDimDefaultView.getNumber());
                }
            }
        } else {
            //校验公式参数中的视图是否在模板可用视图中
            if (!View.NoViewDimNums.contains(mainDimNumber)) {
                if (mainDimDefaultView != null &&
                        (IDUtils.isEmptyLong(mainViewId) || !mainViewIdSet.contains(mainViewId))) {
                    // 原公式视图为空或不在模板可用视图中，切换为默认视图
                    formulaMemberPojo.setMainViewId(mainDimDefaultView.getId());
                    formulaMemberPojo.setMainViewNumber(mainDimDefaultView.getNumber());
                    funcHasSetView = true;
                    // Same effect as putRuleViewMap.
                    ruleViewMap.put(mainDimNumber, mainDimDefaultView.getNumber());
                } else {
                    if (StringUtils.isBlank(mainViewNumber)) {
                        mainViewNumber = getViewNumberByBusinessAndDim(mainViewId, mainViewNumber, mainDimViewMapByNumber);
                        formulaMemberPojo.setMainViewNumber(mainViewNumber);
                        funcHasSetView = true;
                    }
                    //该规则中存在的视图记录
                    putRuleViewMap(mainDimNumber, ruleViewMap, mainViewNumber);
                }
            }
        }
        // 被参考维度也有可能有视图
        List<DimMemberPojo> refDimMembers = formulaMemberPojo.getRefDimMembers();
        // Referenced dimension members are checked against their own dimension's default view and
        // business model views.
        if (CollectionUtils.isNotEmpty(refDimMembers)) {
            for (DimMemberPojo refDimMember : refDimMembers) {
                String refDimNumber = refDimMember.getDimNumber();
                Long viewId = refDimMember.getViewId();
                String viewNumber = refDimMember.getViewNumber();
                View refDefaultView = defaultViewMap.get(refDimNumber);
                Map<String, View> viewMapByNumber = tempDimViewMap.get(refDimNumber);
                // 模板中可用的视图
                Set<Long> refViewIdSet = new HashSet<>(16);
                if (refDefaultView != null) {
                    refViewIdSet.add(refDefaultView.getId());
                }
                if (viewMapByNumber != null && !viewMapByNumber.isEmpty()) {
                    Set<Long> collect = viewMapByNumber.values().stream()
                            .map(BaseCache::getId)
                            .collect(Collectors.toSet());
                    refViewIdSet.addAll(collect);
                }
                if (isCtDim(refDimNumber)) {
                    // CT维度按成员取对应的视图
                    Long ctViewId = ctMemberNumViewMap.get(refDimMember.getNumber());
                    if (IDUtils.isNotEmptyLong(ctViewId)) {
                        viewNumber = getViewNumberByBusinessAndDim(ctViewId, viewNumber, viewMapByNumber);
                        refDimMember.setViewNumber(viewNumber);
                        refDimMember.setViewId(ctViewId);
                        funcHasSetView = true;
                        //该规则中存在的视图记录
                        putRuleViewMap(refDimNumber, ruleViewMap, viewNumber);
                    }
                } else {
                    if (hasModelTrans) {
                        //启用视图转换时，依据视图映射对被参照维度的视图进行转换
                        if (IDUtils.isNotEmptyLong(viewId)) {
                            if (viewMapByNumber != null && viewMapByNumber.containsKey(viewNumber)) {
                                View view = viewMapByNumber.get(viewNumber);
                                refDimMember.setViewId(view.getId());
                                funcHasSetView = true;
                                //该规则中存在的视图记录
                                putRuleViewMap(refDimNumber, ruleViewMap, view.getNumber());
                            } else if (refDefaultView != null) {
                                refDimMember.setViewId(refDefaultView.getId());
                                refDimMember.setViewNumber(refDefaultView.getNumber());
                                funcHasSetView = true;
                                //该规则中存在的视图记录
                                putRuleViewMap(refDimNumber, ruleViewMap, refDefaultView.getNumber());
                            }
                        } else {
                            if (refDefaultView != null) {
                                refDimMember.setViewId(refDefaultView.getId());
                                refDimMember.setViewNumber(refDefaultView.getNumber());
                                funcHasSetView = true;
                                //该规则中存在的视图记录
                                putRuleViewMap(refDimNumber, ruleViewMap, refDefaultView.getNumber());
                            }
                        }
                    } else {
                        //校验公式参数中的视图是否在模板可用视图中
                        if (!View.NoViewDimNums.contains(refDimNumber) && refDefaultView != null &&
                                (IDUtils.isEmptyLong(viewId) || !refViewIdSet.contains(viewId))) {
                            // 原公式视图为空或不在模板可用视图中，切换为默认视图
                            refDimMember.setViewId(refDefaultView.getId());
                            refDimMember.setViewNumber(refDefaultView.getNumber());
                            funcHasSetView = true;
                        } else if (!View.NoViewDimNums.contains(viewNumber)) {
                            if (StringUtils.isBlank(viewNumber)) {
                                viewNumber = getViewNumberByBusinessAndDim(viewId, viewNumber, viewMapByNumber);
                                refDimMember.setViewNumber(viewNumber);
                                funcHasSetView = true;
                            }
                            //该规则中存在的视图记录
                            putRuleViewMap(refDimNumber, ruleViewMap, viewNumber);
                        }
                    }
                }
            }
        }
        // Written back even when unchanged; the returned flag tells the caller whether the row
        // needs saving.
        allValues.put(accountKey, SerializationUtils.toJsonString(formulaMemberPojo));
        return funcHasSetView;
    }

    /**
     * The last write per dimension wins, so ruleViewMap ends up holding the view met last for each
     * dimension.
     */
    private void putRuleViewMap(String dimNum, Map<String, String> ruleViewMap, String viewNum) {
        //该规则中存在的视图记录
        ruleViewMap.put(dimNum, viewNum);
    }

/**
 * Keeps view ids in nested rule functions consistent with their dimensions, converts rule
 * functions to and from formula objects, and upgrades stored aggregation types.
 */
    //检查一级中的公式视图 与节点是否一致
    private boolean checkFuncDimMemRangeView(boolean funcHasSetView, Map<String, Object> allValues, Long resultViewId) {
        // Null or empty values leave the flag as it was passed.
        if (allValues == null || allValues.isEmpty()) {
            return funcHasSetView;
        }
        //进行判断DimMemberRange 是否使用了视图
        if (allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())) {
            //只针对一级
            String dimMemberStr = (String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
            if (StringUtils.isNotBlank(dimMemberStr)) {
                // Deserializes the Base64 member-condition list. Every condition whose view
                // differs from resultViewId is set to it; for example, conditions with views 100
                // and 200 and a result of 100 rewrite only the second and set the flag.
                List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(dimMemberStr);
                if (CollectionUtils.isNotEmpty(memberConditionList)) {
                    for (MemberCondition memberCondition : memberConditionList) {
                        Long viewId = IDUtils.toLong(memberCondition.getViewId());
                        //节点的视图有变化
                        if (!viewId.equals(resultViewId)) {
                            memberCondition.setViewId(IDUtils.toString(resultViewId));
                            funcHasSetView = true;
                        }
                    }
                }
                // The list is re-encoded even when no condition changed.
                allValues.put(FunctionItemEnum.DIMEMBERRANGE.getKey(), SerializationUtils.serializeToBase64(memberConditionList));
            }
        }
        return funcHasSetView;
    }

    /**
     * Fills both lookup maps for each business model. The first gets the default view per
     * dimension, taken only when the id is set and the dimension knows the view. The second gets
     * every view of the business model's view groups, keyed by dimension and view number. A
     * business model with no default view gets no entry in the first map.
     */
    private void getBusinessModelView(IModelCacheHelper modelCacheHelper, DynamicObjectCollection businessModels, Map<Long, Map<String, View>> businessDefaultViewMap, Map<Long, Map<String, Map<String, View>>> businessDimViewsMap) {
        //各业务模型下的默认视图以及各维度的视图
        for (DynamicObject businessModel : businessModels) {
            long businessModelLong = businessModel.getLong("id");
            Map<String, List<Long>> views = modelCacheHelper.getViewGroupViewsByBusModel(businessModelLong);
            List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(businessModelLong);
            for (Dimension dimension : dimensionList) {
                Long defaultViewId = modelCacheHelper.getViewByBusModelAndDimNumber(businessModelLong, dimension.getNumber());
                if (IDUtils.isNotEmptyLong(defaultViewId)) {
                    View view = dimension.getView(defaultViewId);
                    if (view != null) {
                        Map<String, View> viewMap = businessDefaultViewMap.computeIfAbsent(businessModelLong, k -> Maps.newHashMapWithExpectedSize(16));
                        viewMap.put(dimension.getNumber(), view);
                    }
                }
                List<Long> viewList = views.get(dimension.getNumber());
                if (CollectionUtils.isNotEmpty(viewList)) {
                    for (Long viewId : viewList) {
                        View view = dimension.getView(viewId);
                        //保存维度的视图
                        if (view != null) {
                            Map<String, Map<String, View>> dimViewMap = businessDimViewsMap.computeIfAbsent(businessModelLong, k -> Maps.newHashMapWithExpectedSize(16));
                            Map<String, View> viewMap = dimViewMap.computeIfAbsent(dimension.getNumber(), k -> Maps.newHashMapWithExpectedSize(16));
                            viewMap.put(view.getNumber(), view);
                        }
                    }
                }
            }
        }
    }

    //二级公式用来判断模板维和公共维度视图 是否一致
    //法人节点、自定义级次例外
    private boolean checkChildFuncView(Map<String, View> defaultViewMap, Map<String, Map<String, View>> tempDimViewMap,
                                       Map<String, Object> values, String funcItemKey,
                                       Map<String, Object> allValues, String funcDimNum, RuleFunction relFunction,
                                       boolean hasModelTrans, Map<String, String> ruleViewMap, Map<String, Long> ctMemberNumViewMap) {
        // Checks one nested function's view, following nested functions of nested functions
        // recursively through their single-member or range argument. The default view comes from
        // the enclosing function's dimension (funcDimNum), while the valid views come from the
        // nested dimension (relDimNum). Where the view is replaced, the re-serialized nested
        // function is also stored in values under funcItemKey.
        boolean hasSetView = false;
        //获取二级公式的维度编码
        String relDimNum = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        // A nested function without a view-bearing dimension is skipped and reports no change.
        if (StringUtils.isEmpty(relDimNum) || View.NoViewDimNums.contains(relDimNum)) {
            return false;
        }
        // With childIsFun, the nested function's own view is not checked; only the deeper function
        // is, and it is serialized back into this level.
        if (allValues.containsKey("childIsFun")) {
            //是函数 向下递归
            if (allValues.containsKey(FunctionItemEnum.DIMEMBER.getKey())) {
                String dimMemberStr = (String) allValues.get(FunctionItemEnum.DIMEMBER.getKey());
                RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(dimMemberStr);
                Map<String, Object> childAllValues = childRelFunction.getAllValues();
                //递归
                hasSetView = checkChildFuncView(defaultViewMap, tempDimViewMap, relFunction.getAllValues(), FunctionItemEnum.DIMEMBER.getKey(), childAllValues, relDimNum, childRelFunction, hasModelTrans, ruleViewMap, ctMemberNumViewMap);
                //回传函数
                allValues.put(FunctionItemEnum.DIMEMBER.getKey(), SerializationUtils.toJsonString(childRelFunction));
            } else if (allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())) {
                String dimMemberRangeStr = (String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(dimMemberRangeStr);
                Map<String, Object> childAllValues = childRelFunction.getAllValues();
                //递归
                hasSetView = checkChildFuncView(defaultViewMap, tempDimViewMap, relFunction.getAllValues(), FunctionItemEnum.DIMEMBERRANGE.getKey(), childAllValues, relDimNum, childRelFunction, hasModelTrans, ruleViewMap, ctMemberNumViewMap);
                //回传函数
                allValues.put(FunctionItemEnum.DIMEMBERRANGE.getKey(), SerializationUtils.toJsonString(childRelFunction));
            }
            return hasSetView;
        }
        //维度视图
        //获取公式所在维度的默认视图
        View funcDefaultView = defaultViewMap.get(funcDimNum);
        //获取二级公式维度的公共模板维的视图 我们定位到某一个视图 这个维度发生业务模型转换则使用他
        Map<String, View> viewMapByNumber = tempDimViewMap.get(relDimNum);
        //对于黄色条件进行控制 过滤一部分不必要的性能消耗
        Set<Long> viewIdSet = new HashSet<>(16);
        //二级公式所在维度的默认视图和 公式维度的模板维的默认视图
        if (funcDefaultView != null) {
            viewIdSet.add(funcDefaultView.getId());
        }
        if (viewMapByNumber != null && !viewMapByNumber.isEmpty()) {
            Set<Long> collect = viewMapByNumber.values().stream().map(BaseCache::getId).collect(Collectors.toSet());
            viewIdSet.addAll(collect);
        }
        Long allValViewId = IDUtils.toLong(allValues.get("allvals_view_id"));

        Long resultViewId = allValViewId;
        String resultViewNumber = "";
        //公式视图的编码
        String viewNumber = (String) allValues.get("allvals_view_number");

        // For change type, the member is the first comma-separated number of the single-member
        // argument, overridden by the first range condition.
        if (isCtDim(relDimNum)) {
            String memberNum = "";
            /* 获取二级中的维度成员的视图 */
            if (allValues.containsKey(FunctionItemEnum.DIMEMBER.getKey())) {
                String dimMember = (String) allValues.get(FunctionItemEnum.DIMEMBER.getKey());
                memberNum = dimMember;
                //多个成员取其中一个节点的视图
                if (dimMember.contains(",")) {
                    String[] split = dimMember.split(",");
                    memberNum = split[0];
                }
            }
            if (allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())) {
                String dimMemberRange = (String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(dimMemberRange);
                if (CollectionUtils.isNotEmpty(memberConditionList)) {
                    memberNum = memberConditionList.get(0).getNumber();
                }
            }
            //自定义级次视图为namedset缓存中对应节点的视图 默认更新状态下必定存在自定义级次视图
            Long ctViewId = ctMemberNumViewMap.get(memberNum);
            if (IDUtils.isNotEmptyLong(ctViewId)) {
                resultViewId = ctViewId;
                resultViewNumber = getViewNumberByBusinessAndDim(ctViewId, resultViewNumber, viewMapByNumber);

                allValues.put("allvals_view_id", IDUtils.toString(resultViewId));
                allValues.put("allvals_view_number", resultViewNumber);
                hasSetView = true;
                //添加规则视图
                putRuleViewMap(relDimNum, ruleViewMap, resultViewNumber);

                // For change type, values is updated only when the member's view was found.
                values.put(funcItemKey, JsonUtils.getJsonString(relFunction));
            }
        } else if (hasModelTrans) {
            //有模型转换公共变量
            //对于本明细公式来说 取公共维度视图优先
            if (allValues.containsKey("allvals_view_id") && IDUtils.isNotEmptyLong(allValViewId)) {
                //公式视图存在
                if (viewMapByNumber != null && viewMapByNumber.containsKey(viewNumber)) {
                    //公共变量视图取当前编辑的视图
                    View view = viewMapByNumber.get(viewNumber);
                    resultViewId = view.getId();
                    resultViewNumber = view.getNumber();
                    //公式视图包含在模板维度中 取公式视图
                    allValues.put("allvals_view_id", IDUtils.toString(resultViewId));
                    hasSetView = true;
                    //添加规则视图
                    putRuleViewMap(relDimNum, ruleViewMap, viewNumber);
                } else {
                    if (funcDefaultView != null) {
                        //公式视图不在模板维视图中，则取公式所在维度的默认视图
                        resultViewId = funcDefaultView.getId();
                        resultViewNumber = funcDefaultView.getNumber();
                        allValues.put("allvals_view_id", IDUtils.toString(resultViewId));
                        allValues.put("allvals_view_number", funcDefaultView.getNumber());

                        hasSetView = true;
                        //添加规则视图
                        putRuleViewMap(relDimNum, ruleViewMap, funcDefaultView.getNumber());
                    }
                }
            } else {
                //公式视图为空，则取公式所在维度的默认视图
                if (funcDefaultView != null) {
                    resultViewId = funcDefaultView.getId();
                    resultViewNumber = funcDefaultView.getNumber();
                    allValues.put("allvals_view_id", IDUtils.toString(resultViewId));
                    allValues.put("allvals_view_number", funcDefaultView.getNumber());

                    hasSetView = true;
                    //添加规则视图
                    putRuleViewMap(relDimNum, ruleViewMap, funcDefaultView.getNumber());
                }
            }
            // With model transfer, values is always rewritten, whether or not a view changed.
            values.put(funcItemKey, JsonUtils.getJsonString(relFunction));
        } else {
            //无模型转换公共变量
            //公式维度的默认视图 在 二级维度的视图+模板维视图范围内
            if (allValues.containsKey("allvals_view_id") && !IDUtils.isEmptyLong(allValViewId) && viewIdSet.contains(allValViewId)) {
                //节点的视图在公共维度当前视图中，那么不做处理
                //公式维度的默认视图在二级维度的视图+模板维视图范围内
                //添加规则视图
                if (StringUtils.isNotBlank(viewNumber)) {
                    putRuleViewMap(relDimNum, ruleViewMap, viewNumber);
                }
            } else {
                if (funcDefaultView != null) {
                    resultViewId = funcDefaultView.getId();
                    resultViewNumber = funcDefaultView.getNumber();
                    allValues.put("allvals_view_id", IDUtils.toString(resultViewId));
                    allValues.put("allvals_view_number", funcDefaultView.getNumber());
                    values.put(funcItemKey, JsonUtils.getJsonString(relFunction));
                    hasSetView = true;
                } else {
                    // With no default view, the stored view is kept and recorded.
                    if (StringUtils.isNotBlank(viewNumber)) {
                        //默认视图可能为空时 会把视图对应的规则给删除 这里进行兼容下
                        //添加规则视图
                        putRuleViewMap(relDimNum, ruleViewMap, viewNumber);
                    }
                }
            }
        }
        //检查一级中的公式视图 与节点是否一致
        hasSetView = checkFuncDimMemRangeView(hasSetView, allValues, resultViewId);

        // Records the view picked by any branch above.
        if (StringUtils.isNotBlank(resultViewNumber)) {
            putRuleViewMap(relDimNum, ruleViewMap, resultViewNumber);
        }
        return hasSetView;
    }

    /**
     * 规则或者明细规则的 各函数以及其嵌套 统一转化为 公式对象
     *
     * @param modelCache   模型缓存
     * @param ruleFunction 规则函数
     * @return 公式对象
     */
    public static FormulaPojo ruleFunctionToFunctionFormulaPojo(IModelCacheHelper modelCache, IRuleFunction ruleFunction) {
        // The converter class is found by name at run time from the function's short name; a new
        // instance is created per call and its convertToFormulaPojo is invoked. There is no
        // compile-time reference to the converter, so a missing class or method shows up only
        // here, as a business exception naming the function.
        String functionName = ruleFunction.getFunctionName();
        RuleFunctionEnum functionEunm = RuleFunctionEnum.getFunctionEnumByName(functionName);
        Class<?> clazz = null;
        try {
            clazz = Class.forName("kd.epm.eb.formplugin.rulemanage.functionEdit.convert." + functionEunm.getShortName() + "FunctionConvert");
            Object instance = clazz.newInstance();
            Method method = clazz.getMethod("convertToFormulaPojo", IModelCacheHelper.class, IRuleFunction.class);
            Object returnz = method.invoke(instance, modelCache, ruleFunction);
            return (FormulaPojo) returnz;
        } catch (Exception e) {
            log.error("convertToFormulaPojo:", e);
            throw new KDBizException(ResManager.loadResFormat("%1函数转换异常，请检查。", "RuleJsUtils_3", "epm-eb-formplugin",  functionEunm.getName()));
        }
    }

    /**
     * 公式对象统一转换为规则函数
     *
     * @param modelCache  模型缓存
     * @param formulaPojo 公式对象
     * @return 规则函数
     */
    public static IRuleFunction functionFormulaPojoToRuleFunction(IModelCacheHelper modelCache, FormulaPojo formulaPojo) {
        // Mirror of ruleFunctionToFunctionFormulaPojo: the function name comes from the formula's
        // tool enum key, and convertToFunction builds the rule function.
        String functionName = formulaPojo.getToolEnumKeyString();
        RuleFunctionEnum functionEunm = RuleFunctionEnum.getFunctionEnumByName(functionName);
        Class<?> clazz = null;
        try {
            clazz = Class.forName("kd.epm.eb.formplugin.rulemanage.functionEdit.convert." + functionEunm.getShortName() + "FunctionConvert");
            Object instance = clazz.newInstance();
            Method method = clazz.getMethod("convertToFunction", IModelCacheHelper.class, FormulaPojo.class);
            Object returnz = method.invoke(instance, modelCache, formulaPojo);
            return (IRuleFunction) returnz;
        } catch (Exception e) {
            log.error("convertToFunctionError:", e);
            throw new KDBizException(ResManager.loadResFormat("%1函数转换异常，请检查。", "RuleJsUtils_3", "epm-eb-formplugin",  functionEunm.getName()));
        }
    }

    /**
     * 将移动公式对应的聚合方式升级为移动
     *
     * @param modelId
     */
    private void updatePeriodShiftAggType(long modelId) {
        // Member relation rows of the model whose period-shift flag is set.
        List<Map<String, Object>> ruleAccMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"), "select fpkid,faggtype,fperiodshift from t_eb_bizruleformulaacc where fruleid in (select fid from t_eb_bizruleset where fmodel = ?) and fperiodshift = ?", new Object[]{modelId, Boolean.TRUE});

        if (CollectionUtils.isEmpty(ruleAccMapList)) {
            return;
        }

        // Only the first row's aggregation type is checked. If it is SUM, every listed row is
        // moved to PERIODSHIFT; otherwise none is. For example, rows r1 SUM and r2 SUM both
        // change, but if r1 is already PERIODSHIFT, r2 stays SUM. After one run every listed row
        // is PERIODSHIFT, so a rerun changes nothing.
        Map<String, Object> ruleAcc = ruleAccMapList.get(0);
        Object obj = ruleAcc.get("faggtype");
        // A missing or non-numeric value leaves aggType 0, which is then compared with SUM's
        // index.
        int aggType = 0;
        if (obj instanceof Number) {
            Number number = (Number) obj;
            aggType = number.intValue();
        }
        //仅仅针对累计聚合方式，其他的不进行处理
        if (AggType.SUM.getIndex() != aggType) {
            return;
        }

        List<Object> pkIds = ruleAccMapList.stream().map(e -> e.get("fpkid")).collect(Collectors.toList());

        SqlBuilder sql = new SqlBuilder();
        // The new type is bound as a Long parameter, and the pkIds go into an IN list built by
        // SqlBuilder.
        sql.append("update t_eb_bizruleformulaacc set faggtype = ?", new Object[]{IDUtils.toLong(AggType.PERIODSHIFT.getIndex())});
        sql.append(" where ");
        sql.appendIn("fpkid", pkIds);
        DB.execute(BgBaseConstant.epm, sql);
    }

    /**
     * 展示规则中年初值、确认类函数对应的聚合方式升级
     *
     * @param modelId
     */
    private void updateShowRuleFuncAggType(long modelId) {

        // Updates the aggregation type of the member relation rows that year-value and recognition
        // functions refer to: YearValue gets YEARVALUE, and the three recognition types get
        // FINANCE.
        List<Object[]> ruleAccValues = new ArrayList<>(16);
        List<Map<String, Object>> ruleFunctionMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"), "select fid,ffunctioninfostr,fruleid,ffunctiontype from t_eb_rulefunction where fruleid in (select fid from t_eb_bizruleset where fmodel = ?) and ffunctiontype in ('YearValue','RecognitionP','RecognitionSP','RecognitionPC')", new Object[]{modelId});
        if (CollectionUtils.isEmpty(ruleFunctionMapList)) {
            return;
        }

        Map<Long, List<Map<String, Object>>> ruleFuncMapGroupRuleId = ruleFunctionMapList.stream().collect(Collectors.groupingBy((e -> (Long) e.get("fruleid"))));

        Set<Long> ruleIdSet = new HashSet<>(ruleFuncMapGroupRuleId.keySet());
        // Relation rows of the rules found above, grouped by rule and then by member key.
        List<Map<String, Object>> ruleAccMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"), StrUtils.format("select fpkid,fmemberkey,fruleid,faggtype from t_eb_bizruleformulaacc where fruleid in {}", DbUtils.getInValueString(ruleIdSet)), null);

        Map<Long, List<Map<String, Object>>> ruleAccMapGroupRuleId = ruleAccMapList.stream().collect(Collectors.groupingBy((e -> (Long) e.get("fruleid"))));

        //标识可能升级过
        boolean hasUpgrade = false;
        for (Map.Entry<Long, List<Map<String, Object>>> entry : ruleFuncMapGroupRuleId.entrySet()) {
            // Stops at the next rule once a non-SUM row has been found, treating the model as
            // already upgraded; rows queued before that are still written.
            if (hasUpgrade) {
                break;
            }
            Long ruleId = entry.getKey();
            List<Map<String, Object>> ruleFuncList = entry.getValue();
            List<Map<String, Object>> ruleAccList = ruleAccMapGroupRuleId.get(ruleId);
            // Every rule that has a matching function must have relation rows here.
            Map<String, List<Map<String, Object>>> ruleAccMemberKeyMap = ruleAccList.stream().collect(Collectors.groupingBy((e -> (String) e.get("fmemberkey"))));

            for (Map<String, Object> ruleFunc : ruleFuncList) {
                String functionInfoStr = (String) ruleFunc.get("ffunctioninfostr");
                String functionType = (String) ruleFunc.get("ffunctiontype");

                Map<String, Object> allValues = SerializationUtils.fromJsonString(functionInfoStr, Map.class);
                if (allValues != null) {
                    Object accountMemberKey = allValues.get("accountmemberkey");
                    // Only functions whose accountmemberkey starts with "formult" point at a
                    // relation row.
                    if (accountMemberKey != null && StringUtils.isNotBlank(accountMemberKey.toString()) && accountMemberKey.toString().startsWith("formult")) {

                        Object[] oneRowRuleAccVal = new Object[2];
                        List<Map<String, Object>> detailRuleAccList = ruleAccMemberKeyMap.get(accountMemberKey.toString());
                        if (CollectionUtils.isEmpty(detailRuleAccList)) {
                            continue;
                        }
                        // Only the first relation row with that member key is updated.
                        Map<String, Object> stringObjectMap = detailRuleAccList.get(0);
                        oneRowRuleAccVal[1] = (Long) stringObjectMap.get("fpkid");
                        Object obj = stringObjectMap.get("faggtype");
                        int aggType = 0;
                        // A non-numeric aggregation type skips the check, and the row is queued
                        // for the new type.
                        if (obj instanceof Number) {
                            Number number = (Number) obj;
                            aggType = number.intValue();
                            //仅仅针对累计聚合方式，其他的不进行处理
                            if (AggType.SUM.getIndex() != aggType) {
                                hasUpgrade = true;
                                break;
                            }
                        }
                        if (RuleFunctionEnum.YearValue.getName().equals(functionType)) {
                            oneRowRuleAccVal[0] = IDUtils.toLong(AggType.YEARVALUE.getIndex());
                        } else if (RuleFunctionEnum.RecognitionP.getName().equals(functionType) || RuleFunctionEnum.RecognitionSP.getName().equals(functionType) || RuleFunctionEnum.RecognitionPC.getName().equals(functionType)) {
                            oneRowRuleAccVal[0] = IDUtils.toLong(AggType.FINANCE.getIndex());
                        } else {
                            oneRowRuleAccVal[0] = IDUtils.toLong(AggType.SUM.getIndex());
                        }
                        ruleAccValues.add(oneRowRuleAccVal);
                    }
                }
            }

        }
        if (ruleAccValues.size() > 0) {
            //批量更新聚合方式
            String sql = "update t_eb_bizruleformulaacc set faggtype = ? where fpkid = ?";
            DB.executeBatch(BgFormConstant.DBROUTE, sql, ruleAccValues);
        }
    }

    /**
     * Rewrites the stored YearValue rule data, both the function and account relation rows
     * and the rule batch templates, so that each account reference matches the model cache.
     */
    private void updateYearValueFun(long modelId) {
        updateYearValueRuleRelationTable(modelId);
        updateRuleBatchTable(modelId);
    }


    /**
     * Rewrites the account argument of every YearValue function in each rule batch template so its
     * members follow the dataset's dimension order, then saves every batch row, changed or not.
     */
    private void updateRuleBatchTable(long modelId) {
        List<Object[]> ruleBatchValues = new ArrayList<>(16);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Map<String, Object>> ruleBatchList = DbUtils.getRowMapList(getClass().getName(), DBRoute.of("epm"),
                "select fid,fruletemplate from t_eb_rulebatch where fmodel = ?", new Object[]{modelId});
        if (CollectionUtils.isEmpty(ruleBatchList)) {
            return;
        }
        for (Map<String, Object> detailRuleBatchMap : ruleBatchList) {
            Object[] oneRowVal = new Object[2];
            oneRowVal[1] = detailRuleBatchMap.get("fid");
            String ruleTemplateStr = (String) detailRuleBatchMap.get("fruletemplate");
            RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(ruleTemplateStr, RuleManageRowPojo.class);
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            // The first formula item supplies the main member when the row dimension is not
            // Account, and the list must not be empty.
            FormulaPojo formulaPojo = formulaPojoList.get(0);
            String dimensionNumberString = ruleManageRowPojo.getDimensionNumberString();
            for (FormulaPojo pojo : formulaPojoList) {
                if (pojo.getTypeString().equals("function") && pojo.getToolEnumKeyString().equals(RuleFunctionEnum.YearValue.getName())) {
                    List<FormulaPojo> subFormulaPojoList = pojo.getSubFormulaPojoList();
                    // The YearValue function's third sub-formula is treated as its account
                    // argument.
                    FormulaPojo accountFormulaPojo = subFormulaPojoList.get(2);
                    Long datasetId = 0L;
                    // For an Account row, the dataset is looked up first by the main member id and
                    // then by the first "|"-separated part of the number string.
                    if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                        Member rightAccount = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, IDUtils.toLong(accountFormulaPojo.getMainMemberIdString()));
                        if (rightAccount != null) {
                            datasetId = rightAccount.getDatasetId();
                        } else {
                            String[] split = accountFormulaPojo.getNumberString().split("\\|");
                            if (split != null && split.length > 0) {
                                String number = split[0];
                                rightAccount = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, number);
                                if (rightAccount != null) {
                                    datasetId = rightAccount.getDatasetId();
                                }
                            }
                        }
                    } else {
                        List<FormulaMembPojo> notMainMemberList = accountFormulaPojo.getNotMainMemberList();
                        FormulaMembPojo accFormulaMembPojo = null;
                        for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                            if (SysDimensionEnum.Account.getNumber().equals(formulaMembPojo.getDimNumber())) {
                                accFormulaMembPojo = formulaMembPojo;
                                break;
                            }
                        }
                        // Without an Account non-main member, the first member of the Account rule
                        // range supplies the dataset.
                        if (accFormulaMembPojo == null) {
                            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
                            for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                                if (SysDimensionEnum.Account.getNumber().equals(ruleRangePojo.getNumberString())) {
                                    RuleRangMemberPojo ruleRangMemberPojo = ruleRangePojo.getRuleRangMemberPojoList().get(0);
                                    Member rightAccount = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, IDUtils.toLong(ruleRangMemberPojo.getNumberString()));
                                    if (rightAccount != null) {
                                        datasetId = rightAccount.getDatasetId();
                                        break;
                                    }
                                }
                            }
                        }

                    }
                    // Dimension order and default views of that dataset; datasetId stays 0 when no
                    // account member resolved.
                    List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
                    Map<String, Long> viewsByDataSet = modelCache.getViewsByDataSet(datasetId);
                    List<FormulaMembPojo> notMainMemberList = accountFormulaPojo.getNotMainMemberList();
                    List<FormulaMembPojo> newNotMainMemberList = new ArrayList<>(notMainMemberList.size());
                    // Non-main members keyed by dimension; a repeated dimension keeps its first
                    // member.
                    Map<String, FormulaMembPojo> notMainMemberMap = notMainMemberList.stream().collect(Collectors.toMap(FormulaMembPojo::getDimNumber, v -> v, (v1, v2) -> v1));
                    accountFormulaPojo.setMainDimNumber(dimensionNumberString);
                    // The display name, number and show number are rebuilt as "|"-joined lists:
                    // the main member first, then one entry per dataset dimension that has a
                    // member, for example "A1|E1|V1".
                    StringBuilder nameSb = new StringBuilder();
                    StringBuilder numberSb = new StringBuilder();
                    StringBuilder showNumberSb = new StringBuilder();
                    if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                        Member rightAccount = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, IDUtils.toLong(accountFormulaPojo.getMainMemberIdString()));
                        if (rightAccount == null) {
                            String[] split = accountFormulaPojo.getNumberString().split("\\|");
                            if (split != null && split.length > 0) {
                                String number = split[0];
                                rightAccount = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, number);
                            }
                        }
                        // With no resolvable account, this function keeps the main dimension
                        // already set and the loop moves on; the row is still saved.
                        if (rightAccount == null) {
                            continue;
                        }
                        accountFormulaPojo.setMainMemberIdString(IDUtils.toString(rightAccount.getId()));
                        nameSb.append(rightAccount.getName()).append("|");
                        numberSb.append(rightAccount.getNumber()).append("|");
                        showNumberSb.append(rightAccount.getShowNumber()).append("|");
                        for (Dimension dimension : dimensionList) {
                            String dimensionNumber = dimension.getNumber();
                            if (dimensionNumber.equals(dimensionNumberString)) {
                                continue;
                            }

                            FormulaMembPojo formulaMembPojo2 = notMainMemberMap.get(dimensionNumber);
                            if (formulaMembPojo2 != null) {
                                Member member = modelCache.getMember(dimensionNumber, IDUtils.toLong(formulaMembPojo2.getViewIdString()), formulaMembPojo2.getNumberString());
                                nameSb.append(formulaMembPojo2.getNameString()).append("|");
                                numberSb.append(formulaMembPojo2.getNumberString()).append("|");
                                if (member != null) {
                                    formulaMembPojo2.setShowNumberString(member.getShowNumber());
                                    showNumberSb.append(formulaMembPojo2.getShowNumberString()).append("|");
                                }
                                newNotMainMemberList.add(formulaMembPojo2);
                            }
                        }

                    } else {
                        // For any other row dimension, the main member comes from the non-main
                        // list or, failing that, from the batch's first formula item.
                        FormulaMembPojo formulaMembPojo;
                        if (notMainMemberMap.containsKey(dimensionNumberString)) {
                            formulaMembPojo = notMainMemberMap.get(dimensionNumberString);
                        } else {
                            formulaMembPojo = new FormulaMembPojo();
                            formulaMembPojo.setMemberIdString(formulaPojo.getIdString());
                            formulaMembPojo.setNumberString(formulaPojo.getNumberString());
                            formulaMembPojo.setNameString(formulaPojo.getValueString());
                            formulaMembPojo.setDimNumber(dimensionNumberString);
                            formulaMembPojo.setVariable(false);
                        }


                        // The main member is resolved in the dataset's view for the row dimension;
                        // if none is found, this function is skipped.
                        Member mainMember = modelCache.getMember(dimensionNumberString, viewsByDataSet.get(dimensionNumberString), formulaMembPojo.getNumberString());
                        if (mainMember == null) {
                            continue;
                        }
                        accountFormulaPojo.setMainMemberIdString(IDUtils.toString(mainMember.getId()));
                        nameSb.append(formulaMembPojo.getNameString()).append("|");
                        numberSb.append(formulaMembPojo.getNumberString()).append("|");
                        formulaMembPojo.setShowNumberString(mainMember.getShowNumber());
                        showNumberSb.append(formulaMembPojo.getShowNumberString()).append("|");
                        for (Dimension dimension : dimensionList) {
                            String dimensionNumber = dimension.getNumber();
                            if (dimensionNumber.equals(dimensionNumberString)) {
                                continue;
                            }
                            // The Account entry is rebuilt from the model cache, by the account
                            // pojo's main member id or else by the first "|" part of its number;
                            // if neither resolves, only that dimension is skipped.
                            if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
                                FormulaMembPojo formulaMembPojo1 = new FormulaMembPojo();
                                Member rightAccount = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, IDUtils.toLong(accountFormulaPojo.getMainMemberIdString()));
                                if (rightAccount == null) {
                                    String[] split = accountFormulaPojo.getNumberString().split("\\|");
                                    if (split != null && split.length > 0) {
                                        String number = split[0];
                                        rightAccount = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, number);
                                    }
                                    if (rightAccount == null) {
                                        continue;
                                    }
                                }
                                formulaMembPojo1.setMemberIdString(IDUtils.toString(rightAccount.getId()));
                                formulaMembPojo1.setNumberString(rightAccount.getNumber());
                                formulaMembPojo1.setShowNumberString(rightAccount.getShowNumber());
                                formulaMembPojo1.setNameString(rightAccount.getName());
                                formulaMembPojo1.setDimNumber(SysDimensionEnum.Account.getNumber());
                                formulaMembPojo1.setVariable(false);
                                nameSb.append(formulaMembPojo1.getNameString()).append("|");
                                numberSb.append(formulaMembPojo1.getNumberString()).append("|");
                                showNumberSb.append(formulaMembPojo1.getShowNumberString()).append("|");
                                newNotMainMemberList.add(formulaMembPojo1);
                                continue;
                            }
                            FormulaMembPojo formulaMembPojo2 = notMainMemberMap.get(dimensionNumber);
                            if (formulaMembPojo2 != null) {
                                Member member = modelCache.getMember(dimensionNumber, IDUtils.toLong(formulaMembPojo2.getViewIdString()), formulaMembPojo2.getNumberString());
                                nameSb.append(formulaMembPojo2.getNameString()).append("|");
                                numberSb.append(formulaMembPojo2.getNumberString()).append("|");
                                if (member != null) {
                                    formulaMembPojo2.setShowNumberString(member.getShowNumber());
                                    showNumberSb.append(formulaMembPojo2.getShowNumberString()).append("|");
                                }
                                newNotMainMemberList.add(formulaMembPojo2);
                            }
                        }
                    }
                    // Drops the trailing "|". At least one entry was appended on every path that
                    // reaches here.
                    nameSb.setLength(nameSb.length() - 1);
                    numberSb.setLength(numberSb.length() - 1);
                    showNumberSb.setLength(showNumberSb.length() - 1);
                    accountFormulaPojo.setValueString(nameSb.toString());
                    accountFormulaPojo.setNumberString(numberSb.toString());
                    accountFormulaPojo.setShowNumberString(showNumberSb.toString());
                    accountFormulaPojo.setNotMainMemberList(newNotMainMemberList);

                    FormulaPojo formulaPojo1 = subFormulaPojoList.get(subFormulaPojoList.size() - 2);
                    // When the function has no child formula and the second-to-last sub-formula is
                    // not ",", a "," text item is inserted before the last sub-formula.
                    if (pojo.getChildFormulaPojo() == null && !formulaPojo1.getValueString().equals(",")) {
                        FormulaPojo formulaPojo3 = new FormulaPojo();
                        formulaPojo3.setTypeString("text");
                        formulaPojo3.setValueString(",");
                        subFormulaPojoList.add(subFormulaPojoList.size() - 1, formulaPojo3);
                    }
                }
            }
            // Every batch is queued, including those without a YearValue function.
            oneRowVal[0] = SerializationUtils.toJsonString(ruleManageRowPojo);
            ruleBatchValues.add(oneRowVal);
        }
        if (ruleBatchValues.size() > 0) {
            String sql = "update t_eb_rulebatch set fruletemplate = ? where fid = ?";
            DB.executeBatch(BgFormConstant.DBROUTE, sql, ruleBatchValues);
        }
    }


    /**
     * For every YearValue function of the model, rebuilds the member relation row that its
     * accountmemberkey points at, and the function's account argument, through
     * toFormulaMemberPojoByYearValue.
     */
    private void updateYearValueRuleRelationTable(long modelId) {
        List<Object[]> ruleFuncValues = new ArrayList<>(16);
        List<Object[]> ruleAccValues = new ArrayList<>(16);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Map<String, Object>> ruleFunctionMapList = DbUtils.getRowMapList(getClass().getName(), DBRoute.of("epm"),
                "select fid,ffunctioninfostr,fruleid from t_eb_rulefunction where fruleid in (select fid from t_eb_bizruleset where fmodel = ?) and ffunctiontype = 'YearValue'", new Object[]{modelId});
        if (CollectionUtils.isEmpty(ruleFunctionMapList)) {
            return;
        }
        Map<Long, List<Map<String, Object>>> ruleFuncMapGroupRuleId = ruleFunctionMapList.stream().collect(Collectors.groupingBy(e -> (Long) e.get("fruleid")));
        Set<Long> ruleIdSet = new HashSet<>(ruleFuncMapGroupRuleId.keySet());
        List<Map<String, Object>> ruleMapList = DbUtils.getRowMapList(getClass().getName(), DBRoute.of("epm"),
                StrUtils.format("select fid,fnumber,fusescope from t_eb_bizruleset where fid in {}", DbUtils.getInValueString(ruleIdSet)), null);
        // Rule rows by id; fusescope is read as a fallback for finding the account's dataset.
        Map<Long, List<Map<String, Object>>> ruleMapGroupRuleId = ruleMapList.stream().collect(Collectors.groupingBy(e -> (Long) e.get("fid")));
        List<Map<String, Object>> ruleAccMapList = DbUtils.getRowMapList(getClass().getName(), DBRoute.of("epm"),
                "select fpkid,fmemberkey,fruleid,fdimenstionjsonfix,fisleft,fmemberid from t_eb_bizruleformulaacc where fruleid in (select fid from t_eb_bizruleset where fmodel = ?)", new Object[]{modelId});
        Map<Long, List<Map<String, Object>>> ruleAccMapGroupRuleId = ruleAccMapList.stream().collect(Collectors.groupingBy(e -> (Long) e.get("fruleid")));
        ruleFuncMapGroupRuleId.forEach((ruleId, ruleFuncList) -> {
            List<Map<String, Object>> ruleAccList = ruleAccMapGroupRuleId.get(ruleId);
            List<Map<String, Object>> ruleList = ruleMapGroupRuleId.get(ruleId);
            Map<String, Object> leftRuleAccMap = new HashMap<String, Object>(16);
            // The first relation row with fisleft "1" is the rule's left side. Each rule is
            // expected to have one, and fisleft must not be null.
            for (Map<String, Object> ruleAcc : ruleAccList) {
                String isLeft = (String) ruleAcc.get("fisleft");
                if (isLeft.equals("1")) {
                    leftRuleAccMap = ruleAcc;
                    break;

                }

            }
            // Relation rows keyed by member key, used to find the row a function points at.
            Map<String, List<Map<String, Object>>> ruleAccMemberKeyMap = ruleAccList.stream().collect(Collectors.groupingBy(e -> (String) e.get("fmemberkey")));
            for (Map<String, Object> ruleFunc : ruleFuncList) {
                Object[] oneRowRuleFuncVal = new Object[2];
                Object[] oneRowRuleAccVal = new Object[2];
                oneRowRuleFuncVal[1] = (Long) ruleFunc.get("fid");
                String functionInfoStr = (String) ruleFunc.get("ffunctioninfostr");
                Map<String, Object> allValues = SerializationUtils.fromJsonString(functionInfoStr, Map.class);
                if (allValues != null) {
                    Object accountMemberKey = allValues.get("accountmemberkey");
                    // Only keys starting with "formult" are followed, and the matching relation
                    // row must exist.
                    if (accountMemberKey != null && StringUtils.isNotBlank(accountMemberKey.toString()) && accountMemberKey.toString().startsWith("formult")) {
                        //处理account
                        List<Map<String, Object>> detailRuleAccList = ruleAccMemberKeyMap.get(accountMemberKey.toString());
                        Map<String, Object> stringObjectMap = detailRuleAccList.get(0);
                        oneRowRuleAccVal[1] = (Long) stringObjectMap.get("fpkid");
                        List<FormulaMemberDto> newFormulaMemberDtoList = new ArrayList<>(16);


                        Map<String, Object> ruleMap = ruleList.get(0);
                        // Fills newFormulaMemberDtoList with the members reordered by dataset
                        // dimension order, and returns the pojo stored as the account argument.
                        FormulaMemberPojo accountMemberPojo = toFormulaMemberPojoByYearValue(modelCache, stringObjectMap, leftRuleAccMap, newFormulaMemberDtoList, ruleMap);


                        oneRowRuleAccVal[0] = JsonUtils.getJsonString(newFormulaMemberDtoList);
                        allValues.put("account", JsonUtils.getJsonString(accountMemberPojo));
                    }
                }

                // Every function row is queued, changed or not. For a function without such a key
                // the relation row stays {null, null}, and an SQL update with "where fpkid = null"
                // matches no row.
                oneRowRuleFuncVal[0] = JsonUtils.getJsonString(allValues);
                ruleFuncValues.add(oneRowRuleFuncVal);
                ruleAccValues.add(oneRowRuleAccVal);
            }

        });
        if (ruleFuncValues.size() > 0) {
            String sql = "update t_eb_rulefunction set ffunctioninfostr = ? where fid = ?";
            DB.executeBatch(BgFormConstant.DBROUTE, sql, ruleFuncValues);
        }
        if (ruleAccValues.size() > 0) {
            String sql = "update t_eb_bizruleformulaacc set fdimenstionjsonfix = ? where fpkid = ?";
            DB.executeBatch(BgFormConstant.DBROUTE, sql, ruleAccValues);
        }
    }

	/**
	 * Builds the account argument of a YearValue function from its relation row. The left relation
	 * row names the main dimension, and the account member (found on the right, in the use scope
	 * or on the left) decides the dataset. Members are then listed main first and then in that
	 * dataset's dimension order; dimensions the dataset lacks are dropped.
	 */
	private FormulaMemberPojo toFormulaMemberPojoByYearValue(IModelCacheHelper modelCache, Map<String, Object> stringObjectMap, Map<String, Object> leftRuleAccMap, List<FormulaMemberDto> newFormulaMemberDtoList, Map<String, Object> ruleMap) {
		RuleRelationService ruleRelationService = RuleRelationService.getInstance();
		String leftDimFixJsonString = ObjUtils.getString(leftRuleAccMap.get("fdimenstionjsonfix"));

		// Rows not starting with "[{" are in the backtick format and are converted to JSON first.
		if (!leftDimFixJsonString.startsWith("[{")) {
			leftDimFixJsonString = ruleRelationService.changeStr(leftDimFixJsonString);
		}
		List<FormulaMemberDto> leftFormulaMemberDtoList = JSON.parseArray(leftDimFixJsonString, FormulaMemberDto.class);

		// The first left member decides the main dimension, so the left list must not be empty.
		FormulaMemberDto leftFormulaMemberDto = leftFormulaMemberDtoList.get(0);

		FormulaMemberPojo accountMemberPojo = new FormulaMemberPojo();
		accountMemberPojo.setMemberKey(Convert.toStr(stringObjectMap.get("fmemberkey")));
		accountMemberPojo.setRuleId(Convert.toLong(stringObjectMap.get("fruleid")));



		String dimJsonFixString = ObjUtils.getString(stringObjectMap.get("fdimenstionjsonfix"));
		if (!dimJsonFixString.startsWith("[{")) {
			dimJsonFixString = ruleRelationService.changeStr(dimJsonFixString);
		}
		List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(dimJsonFixString, FormulaMemberDto.class);


		String mainDimNumber = leftFormulaMemberDto.getDimNumber();
		// Stays 0 when no account member is found.
		Long datasetId = 0L; // 根据 account 的上下文找一个就行了

		FormulaMemberDto rightAcc = null;
		for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
			if (SysDimensionEnum.Account.getNumber().equals(formulaMemberDto.getDimNumber())) {
				rightAcc = formulaMemberDto;
				break;
			}
		}
		if (rightAcc != null) {
			Member accountMem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, rightAcc.getNumber());
			if (accountMem != null) {
				datasetId = accountMem.getDatasetId();
			}
		} else {
			// 右侧 account 没有，主维度 也是 account 吗？ 主维度如果是 科目，需要去 左维度找
			if (!SysDimensionEnum.Account.getNumber().equals(mainDimNumber)) {
				// 不是科目维度
				String useScopeStr = ObjUtils.getString(ruleMap.get("fusescope"));
				// The first Account condition whose first member resolves gives the dataset.
				List<FormulaCondition> formulaConditionList = JsonUtils.readValue(useScopeStr, new TypeReference<List<FormulaCondition>>() {
				});
				for (FormulaCondition formulaCondition : formulaConditionList) {
					if (SysDimensionEnum.Account.getNumber().equals(formulaCondition.getDimensionNumber())) {
						kd.epm.eb.common.f7.MemberCondition memberCondition = formulaCondition.getMemberList().get(0);
						Member accountMem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, memberCondition.getNumber());
						if (accountMem != null) {
							datasetId = accountMem.getDatasetId();
							break;
						}
					}
				}
			} else {
				//  科目维度
				Member accountMem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, leftFormulaMemberDto.getNumber());
				if (accountMem != null) {
					datasetId = accountMem.getDatasetId();
				}
			}
		}

		// 获取科目对应的 数据集基础信息
		List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
		Map<String, Long> viewsByDataSet = modelCache.getViewsByDataSet(datasetId);
		Map<String, FormulaMemberDto> formulaMemberMap = formulaMemberDtoList.stream().collect(
			Collectors.toMap(
				FormulaMemberDto::getDimNumber, v -> v,
				(v1, v2) -> v1
			)
		);

		// The main member comes from the row itself, or from the left side when the row has none.
		FormulaMemberDto mainFormulaMemberDto = formulaMemberMap.get(mainDimNumber);
		if (mainFormulaMemberDto == null) {
			mainFormulaMemberDto = leftFormulaMemberDto;
		}

		// Resolved in the dataset's view for the main dimension; the member must exist here.
		Member member = modelCache.getMember(mainDimNumber,  viewsByDataSet.get(mainDimNumber), mainFormulaMemberDto.getNumber());
		accountMemberPojo.setMainDimMemberId(member.getId());

		List<DimMemberPojo> refDimMembers = new ArrayList<>(16);
		// The main member goes first in both lists, followed by the rest in dataset dimension
		// order.
		newFormulaMemberDtoList.add(mainFormulaMemberDto);
		DimMemberPojo mainDimMemberPojo = ruleRelationService.getDimMemberPojo(modelCache, mainFormulaMemberDto);
		refDimMembers.add(mainDimMemberPojo);

		for (Dimension dimension : dimensionList) {
			if (dimension.getNumber().equals(mainDimNumber)) {
				continue;
			}
			FormulaMemberDto formulaMemberDto = formulaMemberMap.get(dimension.getNumber());
			if (formulaMemberDto != null) {
				newFormulaMemberDtoList.add(formulaMemberDto);
				DimMemberPojo dimMemberPojo = ruleRelationService.getDimMemberPojo(modelCache, formulaMemberDto);
				refDimMembers.add(dimMemberPojo);
			}
		}
		accountMemberPojo.setRefDimMembers(refDimMembers);
		return accountMemberPojo;
	}

	/**
	 * Copies the member and view fields. For an Account member it also loads the member's dataset
	 * and stores that dataset's number, so the account member and its dataset must exist. A null
	 * input gives an empty pojo.
	 */
	public DimMemberPojo getDimMemberPojo(IModelCacheHelper modelCache, FormulaMemberDto formulaMemberDto) {
		DimMemberPojo dimMemberPojo = new DimMemberPojo();
		if (formulaMemberDto == null) {
			return dimMemberPojo;
		}
		dimMemberPojo.setId(formulaMemberDto.getId());
		dimMemberPojo.setNumber(formulaMemberDto.getNumber());
		dimMemberPojo.setName(formulaMemberDto.getName());
		dimMemberPojo.setDimNumber(formulaMemberDto.getDimNumber());
		dimMemberPojo.setDimShortNumber(formulaMemberDto.getDimShortNumber());
		dimMemberPojo.setLongNumber(formulaMemberDto.getLongNumber());


		dimMemberPojo.setViewId(formulaMemberDto.getViewId());
		dimMemberPojo.setViewNumber(formulaMemberDto.getViewNumber());

		if (SysDimensionEnum.Account.getNumber().equalsIgnoreCase(formulaMemberDto.getDimNumber())) {
			Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, formulaMemberDto.getNumber());
			Long datasetId = member.getDatasetId();
			DynamicObject dynamicObject = DatasetServiceHelper.loadDatasets(datasetId);
			String dataModelNumber = dynamicObject.getString("number");
			dimMemberPojo.setDataModelNumber(dataModelNumber);
		}

		return dimMemberPojo;

	}

	/**
	 * Maps an account id to a generated group id for upMainTable. As fields of the singleton,
	 * groups and indexes carry over between calls and models for as long as the instance lives.
	 */
	private Map<Long, Long> accGroupMap=new ConcurrentHashMap<>(16);
	/**
	 * Maps a group id to the next index to hand out, starting at 1.
	 */
	private Map<Long, Integer> indexMap=new ConcurrentHashMap<>(16);

	/**
	 * Fills the business model, main dimension, group and index fields of rules whose fruletype is
	 * not '1'. It also adds a Metric condition to the use scope when missing, trims cut functions
	 * in the formula string, and copies the name into the description.
	 */
	private void upMainTable(long modelId) {
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Map<Long, Long> allDataSetId=getDataSetAndBizModel(modelId);
		Map<Long, Long> allAccountDimId=getAccountDimIdAndModel(modelId);
		// Without datasets or an Account dimension nothing is updated.
		if(allAccountDimId.isEmpty()||allDataSetId.isEmpty()){
			return;
		}
		List<Object[]> valuse = new ArrayList<>(16);
		Long groupId=null;
		int index=0;
		String accountDimNum=SysDimensionEnum.Account.getNumber()+":";
		try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE, "select fmodel,fid,fdatasetid,faccountid,fname,fnumber,fbizctrlrangeid,fmetricid,fusescope,fformulastring from t_eb_bizruleset where FMODEL=? and fruletype <> '1' ",new Object[]{modelId})) {
			for (Row row: dataSet) {
				Object[] oneRowVal=new Object[11];
				Long dataSetId = row.getLong("fdatasetid");
				Long id = row.getLong("fid");
				Long accountId = row.getLong("faccountid");
				String number = row.getString("fnumber");
				String fname = row.getString("fname");
				Long oldBizModelId = row.getLong("fbizctrlrangeid");
				Long metricid = row.getLong("fmetricid");
				String usescope = row.getString("fusescope");
				// 跑过的就略过
				if (oldBizModelId!=null&&oldBizModelId.longValue()!=0) {
					continue;
				}
				//科目对应的规则组 获得组id
				groupId= accGroupMap.computeIfAbsent(accountId,v-> GlobalIdUtil.genGlobalLongId());
				index=indexMap.computeIfAbsent(groupId,v->1);
				oneRowVal[10]=id;
				// fbizmodels receives the dataset id as text.
				oneRowVal[0]=String.valueOf(dataSetId);
				Long bizModelId = allDataSetId.get(dataSetId);
				// A dataset without a business model gives 0.
				if (bizModelId==null){
					bizModelId=0L;
				}
				oneRowVal[1]= bizModelId;
				oneRowVal[2]=accountId;
				Long accountDimId = allAccountDimId.get(modelId);
				if (accountDimId==null) {
					accountDimId=0L;
				}
				oneRowVal[3]=accountDimId;
				oneRowVal[4]= index;
				indexMap.put(groupId,++index);
				oneRowVal[5]=groupId;
				// Numbers that do not already start with the Account dimension number get that
				// number and ":" in front.
				if (number.startsWith(SysDimensionEnum.Account.getNumber())) {
					oneRowVal[6] = number;
				} else {
					oneRowVal[6]=accountDimNum+number;
				}

				// fusescope must parse to a list; it is stored unchanged unless the Metric
				// condition is added.
				List<FormulaCondition> useScopeList = JSON.parseArray(usescope, FormulaCondition.class);
				oneRowVal[7]=usescope;
				boolean hasMetric = useScopeList.stream()
					.anyMatch(condition -> SysDimensionEnum.Metric.getNumber().equals(condition.getDimensionNumber()));
				if (!hasMetric) {
					// The Metric condition takes the rule's fmetricid member with range ONLY, and
					// that member must exist.
					Member metricMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metricid);
					kd.epm.eb.common.f7.MemberCondition newMember = Builder.of(kd.epm.eb.common.f7.MemberCondition::new)
						.with(kd.epm.eb.common.f7.MemberCondition::setNumber, metricMember.getNumber())
						.with(kd.epm.eb.common.f7.MemberCondition::setName, metricMember.getName())
						.with(kd.epm.eb.common.f7.MemberCondition::setRange, RangeEnum.ONLY.getIndex() + "")
						.with(kd.epm.eb.common.f7.MemberCondition::setId, metricMember.getId())
						.with(kd.epm.eb.common.f7.MemberCondition::setLongnumber, metricMember.getLongNumber())
						.with(kd.epm.eb.common.f7.MemberCondition::setProp, false)
						.build();
					Dimension metricDim = modelCache.getDimension(SysDimensionEnum.Metric.getNumber());
					FormulaCondition newScope = Builder.of(FormulaCondition::new)
						.with(FormulaCondition::setDimension, metricDim.getId())
						.with(FormulaCondition::setDimensionNumber, metricDim.getNumber())
						.with(FormulaCondition::setDimShortNumber, metricDim.getShortNumber())
						.with(FormulaCondition::setMemberList, Collections.singletonList(newMember))
						.build();
					useScopeList.add(newScope);
					oneRowVal[7] = JSON.toJSONString(useScopeList);
				}

				String fformulastring = row.getString("fformulastring");
				// Only strings containing "F`" are rewritten.
				if (fformulastring.contains("F`")) {
					// For each part after "MBR:[F`" whose function is a cut function, the text
					// between the first "]" and the first ")" is dropped. For example,
					// "Foo`[x](y)+1" becomes "Foo`[x]+1".
					String[] splits = fformulastring.split("MBR:\\[F`");
					StringBuilder stringBuilder = new StringBuilder(splits[0]);
					stringBuilder.append("MBR:[F`");
					for (int i = 1; i < splits.length; i++) {
						String split = splits[i];
						int backtickIndex = split.indexOf('`');
						String substring = split.substring(0, backtickIndex);
						if (RuleFunctionEnum.getFunctionEnumByName(substring).isCut()) {
							String afterString = split.substring(backtickIndex + 1);
							stringBuilder.append(substring);
							stringBuilder.append('`');

							int bracketIndex = afterString.indexOf(']');
							String afterSubString = afterString.substring(0, bracketIndex+1);
							stringBuilder.append(afterSubString);

							int parenIndex = afterString.indexOf(')');
							String afterSubString2 = afterString.substring(parenIndex + 1);
							stringBuilder.append(afterSubString2);
						} else {
							stringBuilder.append(split);
						}
					}
					fformulastring = stringBuilder.toString();
				}

				oneRowVal[8] = fformulastring;
				oneRowVal[9] = fname;
				valuse.add(oneRowVal);
			}
		}
		if (valuse.size()>0) {
			// Eleven parameters in the order built above, with fid last.
			String sql="update t_eb_bizruleset set fbizmodels = ?,fbizctrlrangeid = ? ,fleftmemberid = ? ,fmaindimensionid = ? ,findex = ? ,fgroupid = ? ,fnumber = ? , fusescope=? , fformulastring = ? ,fdescription = ? where fid = ?";
			DB.executeBatch(BgFormConstant.DBROUTE,sql,valuse);
		}
	}

	// 更新 规则函数表 中 account 和 returnperiod 的成员信息
	private void upFunctionTable(long modelId) {
		// Replaces "account" and "returnperiod" arguments that are member keys (starting with
		// "formult") with a FormulaMemberPojo JSON built from the matching relation row. The key
		// is kept under accountmemberkey and returnperiodmemberkey, which later steps read.
		List<Object[]> valuse = new ArrayList<>(16);
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		try (
			DataSet dataSet = DB.queryDataSet("getBizRuleAcctInfo", BgFormConstant.DBROUTE, "select fid,ffunctioninfostr from t_eb_rulefunction where fruleid in (select fid from t_eb_bizruleset where fmodel = ?)", new Object[]{modelId})
		) {
			for (Row row: dataSet) {
				Object[] oneRowVal=new Object[2];
				oneRowVal[1] = row.getLong("fid");
				String ffunctioninfostr = row.getString("ffunctioninfostr");
				Map<String, Object> allValues = SerializationUtils.fromJsonString(ffunctioninfostr, Map.class);
				if (allValues != null) {

					Object accountMemberKey = allValues.get("account");
					if (accountMemberKey != null && StringUtils.isNotBlank(accountMemberKey.toString()) && accountMemberKey.toString().startsWith("formult")) {
						// One query per key; the relation row with that member key must exist.
						List<Map<String, Object>> bizruleformulaaccMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"), "select fpkid,fmemberkey,fruleid,fdimenstionjsonfix,fisleft,fmemberid from t_eb_bizruleformulaacc where fmemberkey = ?", new Object[]{accountMemberKey.toString()});
						Map<String, Object> stringObjectMap = bizruleformulaaccMapList.get(0);
						FormulaMemberPojo accountMemberPojo = toFormulaMemberPojo(modelCache, stringObjectMap);
						allValues.put("account", JsonUtils.getJsonString(accountMemberPojo));
						allValues.put("accountmemberkey", accountMemberPojo.getMemberKey());

					}


					Object periodMemberKey = allValues.get("returnperiod");
					if (periodMemberKey != null && StringUtils.isNotBlank(periodMemberKey.toString()) && periodMemberKey.toString().startsWith("formult")) {
						List<Map<String, Object>> bizruleformulaaccMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"), "select fpkid,fmemberkey,fruleid,fdimenstionjsonfix,fisleft,fmemberid from t_eb_bizruleformulaacc where fmemberkey = ?", new Object[]{periodMemberKey.toString()});
						Map<String, Object> stringObjectMap = bizruleformulaaccMapList.get(0);
						FormulaMemberPojo periodMemberPojo = toFormulaMemberPojo(modelCache, stringObjectMap);
						allValues.put("returnperiod", JsonUtils.getJsonString(periodMemberPojo));
						allValues.put("returnperiodmemberkey", periodMemberPojo.getMemberKey());
					}

				}

				// Every function row is saved again, changed or not.
				oneRowVal[0] = JsonUtils.getJsonString(allValues);

				valuse.add(oneRowVal);
			}
			if (valuse.size()>0) {
				String sql = "update t_eb_rulefunction set ffunctioninfostr = ? where fid = ?";
				DB.executeBatch(BgFormConstant.DBROUTE,sql,valuse);
			}
		}
	}

    /**
     * 转换 map 为FormulaMembPojo
     *
     * @param stringObjectMap Map<String, Object>
     * @return FormulaMemberPojo
     */
    private FormulaMemberPojo toFormulaMemberPojo(IModelCacheHelper modelCache, Map<String, Object> stringObjectMap) {
        // The main member id comes from fmemberid, which upMembTable sets just before this step
        // runs in updateOldData.
        FormulaMemberPojo accountMemberPojo = new FormulaMemberPojo();
        accountMemberPojo.setMemberKey(Convert.toStr(stringObjectMap.get("fmemberkey")));
        accountMemberPojo.setMainDimMemberId(Convert.toLong(stringObjectMap.get("fmemberid")));
        accountMemberPojo.setRuleId(Convert.toLong(stringObjectMap.get("fruleid")));

        List<DimMemberPojo> refDimMembers = new ArrayList<>(16);
        String fdimenstionjsonfixString = ObjUtils.getString(stringObjectMap.get("fdimenstionjsonfix"));
        // Rows in the backtick format are converted to JSON first.
        if(!fdimenstionjsonfixString.startsWith("[{")){
            fdimenstionjsonfixString = changeStr(fdimenstionjsonfixString);
        }
        List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(fdimenstionjsonfixString,FormulaMemberDto.class);
        if(CollectionUtils.isNotEmpty(formulaMemberDtoList)){
            for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
                DimMemberPojo dimMemberPojo = getDimMemberPojo(modelCache, formulaMemberDto);
                refDimMembers.add(dimMemberPojo);
            }
        }
        accountMemberPojo.setRefDimMembers(refDimMembers);
        return accountMemberPojo;
    }

    /**
     * 元数据中的公式维度变量变化后,自动更新映射表数据
     */
    private void upMembTable(long modelId) {
        // Sets fmemberid of each member relation row to the rule's main-dimension member found in
        // its dimension JSON, and stores that JSON, converted from the backtick format when
        // needed.
        List<Map<String, Object>> bizrulesetRowMapList = DbUtils.getRowMapList("getBizRuleAcctInfo", DBRoute.of("epm"), "select fid,fmaindimensionid from t_eb_bizruleset where FMODEL = ?", ObjUtils.getObjectArray(modelId));
        if (CollectionUtils.isEmpty(bizrulesetRowMapList)) {
            return;
        }
        List<Object[]> valuse = new ArrayList<>(16);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Maps a rule id to its main dimension, or to null when the rule has none.
        Map<Long, Dimension> bizruleIdDimensionMap = new HashMap<>(16);
        for (Map<String, Object> bizrulesetRowMap : bizrulesetRowMapList) {
            Long bizruleIdLong = ObjUtils.getLong(bizrulesetRowMap.get("fid"));
            Long fmaindimensionidLong = ObjUtils.getLong(bizrulesetRowMap.get("fmaindimensionid"));
            Dimension dimension = null;
            if (fmaindimensionidLong != null && fmaindimensionidLong != 0L) {
                dimension = modelCache.getDimension(fmaindimensionidLong);
            }
            bizruleIdDimensionMap.put(bizruleIdLong, dimension);
        }
        List<Map<String, Object>> rowMapList = DbUtils.getRowMapList("getBizRuleAcctInfo", DBRoute.of("epm"), "select fpkid,fruleid,faccountid,fdimenstionjsonfix from t_eb_bizruleformulaacc where FRULEID in (select fid from t_eb_bizruleset where FMODEL = ?)", ObjUtils.getObjectArray(modelId));
        for (Map<String, Object> map : rowMapList) {
            Object[] oneRowVal = new Object[3];
            oneRowVal[2] = ObjUtils.getLong(map.get("fpkid"));
            // 先设置旧的值,如果包括公式维度变量,就需要让他变更为新值
            oneRowVal[0] = ObjUtils.getLong(map.get("faccountid"));
            String dimensionjsonfix = ObjUtils.getString(map.get("fdimenstionjsonfix"));
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(dimensionjsonfix)) {
                if(!dimensionjsonfix.startsWith("[{")){
                    dimensionjsonfix = changeStr(dimensionjsonfix);
                }

                Long fruleidLong = ObjUtils.getLong(map.get("fruleid"));
                Dimension dimension = bizruleIdDimensionMap.get(fruleidLong);
                // Rows of rules without a main dimension are not written at all.
                if (dimension == null) {
                    continue;
                }

                // A trailing backtick is cut off before parsing.
                if(dimensionjsonfix.endsWith("`")){
                    dimensionjsonfix = dimensionjsonfix.substring(0,dimensionjsonfix.length()-1);
                }
                DimMemberPojo[] dimMemberPojoArray = JsonUtils.readValue(dimensionjsonfix, DimMemberPojo[].class);
                // The first member whose dimension is the rule's main dimension supplies the id.
                Optional<DimMemberPojo> dimMemberPojoOptional = Arrays.stream(dimMemberPojoArray).filter(dimMemberPojo -> dimMemberPojo != null && dimension.getNumber().equals(dimMemberPojo.getDimNumber())).findFirst();
                // 存在规则主维度的成员时,以该成员id作为映射成员
                if (dimMemberPojoOptional.isPresent()) {
                    Long dimMemberPojoIdLong = dimMemberPojoOptional.get().getId();
                    if (dimMemberPojoIdLong != null && dimMemberPojoIdLong != 0L) {
                        oneRowVal[0] = dimMemberPojoIdLong;
                    }
                }
            }
            // Rows with empty JSON are still written and keep their account id.
            oneRowVal[1] = dimensionjsonfix;
            valuse.add(oneRowVal);
        }
        if (valuse.size() > 0) {
            String sql = "update t_eb_bizruleformulaacc set fmemberid = ?,fdimenstionjsonfix = ? where fpkid = ?";
            DB.executeBatch(BgFormConstant.DBROUTE, sql, valuse);
        }
    }

    /**
     * Parses the backtick format. Records are separated by "`", each with one wrapping character
     * at both ends and spaces removed. Comma fields are id, number, long number, name, dimension
     * number, short dimension number and an optional dataset number. For example,
     * "(1,A1,A1,Cash,Acc,AC)`(2,E1,E1,HQ,Ent,EN,DS1)" gives two members. Returns the members as a
     * JSON array.
     */
    public String changeStr(String s) {
        String[] split = s.split("`");
        List<DimMemberPojo> memberPojos = new ArrayList<>(16);
        // Declared outside the loop, so a record without a seventh field reuses the dataset number
        // of the previous record.
        String dataSetNum = null;
        for (String s1 : split) {
            // Spaces are removed from every field, names included, and a comma inside a field
            // would shift the fields after it.
            String substring = s1.substring(1, s1.length() - 1).replace(" ","");
            String[] values = substring.split(",");
            Long id = Long.valueOf(values[0]);
            String number = values[1];
            String longNumber = values[2];
            String name = values[3];
            String dimNum = values[4];
            String shortDimNum = values[5];
            if (values.length > 6) {
                dataSetNum = values[6];
            }
            DimMemberPojo memberPojo = new DimMemberPojo(id, number, longNumber, name, dimNum, shortDimNum, dataSetNum);
            memberPojos.add(memberPojo);
        }
        return SerializationUtils.toJsonString(memberPojos);
    }

    /**
     * 获取数据集id 与模型id 映射关系
     */
    private Map<Long, Long> getDataSetAndBizModel(long modelId){
        // Dataset id to business model id for all datasets of the model.
        Map<Long, Long> allDataSetId = new HashMap<Long, Long>();
        try (DataSet dataSet = DB.queryDataSet("getDataSetAndBizModel", BgFormConstant.DBROUTE, "select fid,fbizmodelid from t_eb_dataset where fmodel=?", new Object[]{modelId})) {
            for (Row row : dataSet) {
                Long bizModelId = row.getLong("fbizmodelid");
                Long dataSetId = row.getLong("fid");
                allDataSetId.put(dataSetId,bizModelId);
            }
        }
        return allDataSetId;
    }

    /**
     * 获取科目维度ID 与模型id 映射关系
     */
    private Map<Long, Long> getAccountDimIdAndModel(long modelId){
        // Model id to Account dimension id. The filter limits the result to this model, so there
        // is at most one key.
        Map<Long, Long> allAccountDimId = new HashMap<Long, Long>();
        try (DataSet dataSet = DB.queryDataSet("getAccountDimInfo", BgFormConstant.DBROUTE, "select fmodelid,fid from t_eb_dimension where fmodelid =? and fnumber = 'Account'", new Object[]{modelId})) {
            for (Row row : dataSet) {
                modelId = row.getLong("fmodelid");
                Long dimId = row.getLong("fid");
                allAccountDimId.put(modelId,dimId);
            }
        }
        return allAccountDimId;
    }

    /**
     * 获取规则影响的模板
     *
     * @param ruleDto 规则
     * @return Set<Long> 受规则影响的模板id集合
     */
    public Set<Long> getRuleMatchedTemplateTaskDtoList(RuleDto ruleDto) {
        // 业务模型下的数据集id
        List<Long> datasetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(ruleDto.getBizCtrlRangeId());
        // 获取规则作用的模板集合
        List<DynamicObject> templateList = DatasetServiceHelper.getInstance().getTemplate(datasetIds);
        // Templates are taken in groups of three, as in bindRuleToTemplate. Nothing is written;
        // only the matching template ids are returned.
        List<List<DynamicObject>> pageList = Lists.partition(templateList, 3);
        Set<Long> templateIdSet = Sets.newHashSetWithExpectedSize(templateList.size());
        List<RuleDto> ruleDtoList = Lists.newArrayList(ruleDto);
        for (List<DynamicObject> sub : pageList) {
            // 获取模板下的执行级任务列表,此处的模板是直接绑定的模板
            List<TemplateTaskDto> templateTaskDtos = TemplateTaskService.getInstance().getTemplateOrTaskScope(sub, ruleDto.getBizCtrlRangeId(),
                    true);

            // 获取模板上绑定的规则
            long modelId = 0L;
            if (CollectionUtils.isNotEmpty(sub)) {
                modelId = sub.get(0).getLong("model.id");
            }
            List<TemplateTaskDto> dtos = getBindRuleTemplateTaskDtos(templateTaskDtos, ruleDtoList, modelId);
            // Null or zero template ids are dropped.
            templateIdSet.addAll(dtos.stream()
                    .map(TemplateTaskDto::getTemplateId)
                    .filter(templateId -> ObjUtils.notNullOrZero(templateId))
                    .collect(Collectors.toSet()));
        }
        return templateIdSet;
    }

    /**
     * 删除规则的前后依赖关系
     *
     * @param bizModelId     模型id
     * @param delIds         删除的规则id
     */
    public void disableRules(Long bizModelId, Set<Long> delIds) {
        // Removes deleted rule ids from other rules' successor lists, then deletes the deleted
        // rules' template relations and clears the rule cache of the business model.
        if (CollectionUtils.isEmpty(delIds)) {
            return;
        }
        // 同模型下的规则
        String fields = "id,number,successors,offsetsuccessors";
        // All rules of the business model except those of type "1".
        QFilter qFilter = new QFilter("ruletype", "!=", "1");
        qFilter.and("bizctrlrange", "=", bizModelId);
        DynamicObjectCollection ruleDtos = QueryServiceHelper.query("eb_bizruleset", fields, qFilter.toArray());

        List<RuleDto> updateRules = Lists.newArrayList();
        // The successor updates run inside TX.required(); on failure the transaction is marked for
        // rollback and the error is rethrown.
        try (TXHandle tx = TX.required()) {
            DynamicObject currRule = null;
            try {
                // 依赖受影响的规则
                for (DynamicObject rule : ruleDtos) {
                    currRule = rule;
                    String successors = rule.getString("successors");
                    successors = successors == null ? "" : successors;
                    String offsetsuccessors = rule.getString("offsetsuccessors");
                    offsetsuccessors = offsetsuccessors == null ? "" : offsetsuccessors;

                    //没有后置规则时跳过
                    if (StringUtils.isBlank(successors)) {
                        // Rules with no successors are skipped, even when their offset successors
                        // name a deleted rule.
                        continue;
                    }
                    //存在的后置历史规则（已删除）
                    String[] suSplit = StringUtils.split(successors, ",");
                    // StringUtils.split drops empty tokens, so "3,,5" gives 3 and 5.
                    Set<Long> successorSet = Arrays.stream(suSplit).map(Long::parseLong).collect(Collectors.toSet());
                    Set<Long> suInterSet = successorSet.stream().filter(delIds::contains).collect(Collectors.toSet());

                    //存在的偏置历史规则（已删除）
                    String[] offsuSplit = StringUtils.split(offsetsuccessors, ",");
                    Set<Long> offsuccessorSet = Arrays.stream(offsuSplit).map(Long::parseLong).collect(Collectors.toSet());
                    Set<Long> offsuInterSet = offsuccessorSet.stream().filter(delIds::contains).collect(Collectors.toSet());
                    //没有存在的无效规则
                    if (suInterSet.isEmpty() && offsuInterSet.isEmpty()) {
                        // With nothing to remove, no update is made for this rule.
                        continue;
                    }
                    //实际需要保留的配置
                    Set<Long> suSaveSet = successorSet.stream().filter(e -> !suInterSet.contains(e)).collect(Collectors.toSet());
                    Set<Long> offsuSaveSet = offsuccessorSet.stream().filter(e -> !offsuInterSet.contains(e)).collect(Collectors.toSet());
                    //执行数据
                    RuleDto updateRule = Builder.of(RuleDto::new).with(RuleDto::setId, rule.getLong("id")).build();
                    // The remaining ids are joined with commas, in set iteration order rather than
                    // stored order; for example, "3,5,8" with 5 deleted keeps 3 and 8.
                    updateRule.setSuccessors(suSaveSet.stream().map(e -> e + "").collect(Collectors.joining(",")));
                    updateRule.setOffSuccessors(offsuSaveSet.stream().map(e -> e + "").collect(Collectors.joining(",")));
                    updateRules.add(updateRule);
                }
                if (!updateRules.isEmpty()) {
                    String sql = "update t_eb_bizruleset set fsuccessors=? , foffsetsuccessors=? where fid=?";
                    List<Object[]> adjObjs = new ArrayList<>(10);
                    for (RuleDto rulesetAdj : updateRules) {
                        adjObjs.add(new Object[]{rulesetAdj.getSuccessors(), rulesetAdj.getOffSuccessors(), rulesetAdj.getId()});
                    }
                    DB.executeBatch(BgBaseConstant.epm, sql, adjObjs);
                }
            } catch (Throwable e) {
                // currRule names the last rule reached, so the log shows where processing stopped.
                if (currRule != null) {
                    log.error("disableRules error:" + currRule.getString("number"), e);
                }
                tx.markRollback();
                throw e;
            }
        }
        // 删除叶子模型影响的规则
        String inSql = delIds.stream().map(e -> e + "").collect(Collectors.joining(",", "(", ")"));
        // The relation deletes run after the transaction block, outside it.
        String delSql = "delete from t_eb_leafbizruletempdis where fbizrule in " + inSql;
        DB.execute(BgBaseConstant.epm, delSql);
        // 应用其他子模型的施加规则
        String delApplySql = "delete from t_eb_applytemplaterule where fbizrule in " + inSql;
        DB.execute(BgBaseConstant.epm, delApplySql);

        // 刷新规则缓存
        RuleCacheService.getInstance().clearCache(bizModelId);
    }

    /**
     * 模板和任务绑定时，规则保存中，控制并发
     */
    private void setBindRuleToTemplateCache(String cacheKey) {
        // Stores the key with itself as value for five minutes. Nothing in this class reads it, so
        // it only signals other code that a bind is running.
        Cache.get().set(cacheKey, cacheKey, 5, TimeUnit.MINUTES);
    }

    private void removeBindRuleToTemplateCache(String cacheKey) {
        // Removes the marker once a bind finishes normally.
        Cache.get().remove(cacheKey);
    }
}
