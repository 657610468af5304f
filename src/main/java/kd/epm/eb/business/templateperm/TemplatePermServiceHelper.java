/*
 * Works out which budget or apply templates a user may use, and over which entity members, from
 * the grant records in eb_templateuser_entity. There are two entry points: one works per parameter
 * scheme for the current user, the other works for a given user, template set and document
 * members. Each first runs the model's upgrade step. A model admin gets a result marked as having
 * all permissions without any query. Otherwise the entry point builds a QFBuilder from the model,
 * user-and-group, template, entity and view-group filters, then passes each matching record to a
 * TemplateUserQueryResult together with deferred member lookups. Further helpers map schemes to
 * org views and users to groups, and delete grant records.
 */
package kd.epm.eb.business.templateperm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropRelation;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.templateperm.EntityTypeEnum;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Stateless holder of static methods; every method reads its inputs or the model caches, so calls
 * need no set-up order beyond what each method does itself.
 */
public class TemplatePermServiceHelper {

    /**
     * 获取各参数方案中当前人员的模板权限
     * @param modelId           模型ID
     * @param templateType      模板类型（预算模板 or 业务模板）
     * @param schemeIds         参数方案id列表
     * @return                  各参数方案对应的权限查询结果
     */
    public static Map<Long, TemplateUserQueryResult> getTemplateEntityPermMap(Long modelId, TemplateTypeEnum templateType, Set<Long> schemeIds) {
        // 1 版本升级兼容
        TemplatePermUpgradeHelper.getInstance().upgradeModelTemplatePermData(modelId);

        // 2 返回结果
        Map<Long, TemplateUserQueryResult> result = new HashMap<>(16);

        // 3 判断是否是模型管理员
        boolean modelAdmin = CentralAppBillService.getInstance().isModelAdmin(modelId);
        // An admin gets one all-permission result for each requested scheme, and no grant records
        // are read.
        if (modelAdmin) {
            for (Long schemeId : schemeIds) {
                TemplateUserQueryResult queryResult = new TemplateUserQueryResult();
                queryResult.setHasAllPerm(true);
                result.put(schemeId, queryResult);
            }
            return result;
        }

        // 4 过滤条件
        QFBuilder qfBuilder = new QFBuilder();

        // 5 添加过滤条件
        // 模型条件
        addModelQFilter(qfBuilder, modelId);

        // 用户条件
        addUserQFilter(qfBuilder, UserUtils.getUserId());

        // 模板条件
        Map<Long, Set<Long>> templateSchemeMap = new HashMap<>(16);
        // Besides returning the template IDs, this fills templateSchemeMap with template to
        // schemes, which the record loop below uses to fan each record out to the schemes that
        // reference its template.
        Set<Long> templates = getTemplatesBySchemeIds(schemeIds, templateType, templateSchemeMap);
        addTemplateQFilter(qfBuilder, templates, templateType);

        // 6 查询
        DynamicObjectCollection records = QueryServiceHelper.query(
                "eb_templateuser_entity",
                "id, templateid, userid, usertype, modelid, applytemplate, templatetype, entityid, entity_range, entity_exclude, entitytype, viewgroup",
                qfBuilder.toArrays(),
                "entity_exclude");

        // With no matching records the map stays empty, so a scheme with no grant has no key at
        // all rather than an empty result.
        if(records.size() == 0) {
            return result;
        }

        //方案
        Map<Long, Long> schemeViewIdMap = getSchemeViewIdMap(schemeIds);
        // The map from view to view group, together with the scheme's org view, gives the view
        // group that a record must carry to count for that scheme.
        Map<Long, Long> viewToViewGroupMap = TemplatePermQueryUtil.getViewToViewGroupMap(modelId);

        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        for(DynamicObject record : records) {
            // 预算 or 业务
            Long template = getTemplateId(templateType, record);
            // A null here means the record's template is not used by any requested scheme, for
            // example when getTemplateId returned 0 for an unknown template type.
            Set<Long> refSchemeIds = templateSchemeMap.get(template);
            if(refSchemeIds == null) {
                continue;
            }

            Long entityViewGroupId = record.getLong("viewgroup");
            long entityId = record.getLong("entityid");
            String entityRange = record.getString("entity_range");
            boolean entityExclude = record.getBoolean("entity_exclude");
            String entityType = record.getString("entitytype");

            for(Long refSchemeId : refSchemeIds) {
                Long schemeViewId = schemeViewIdMap.get(refSchemeId);
                Long schemeRelViewGroupId = viewToViewGroupMap.get(schemeViewId);
                // A record counts for a scheme only when its viewgroup matches the group of the
                // scheme's org view: with scheme view 5 in group 9, a record with viewgroup 9 is
                // kept for that scheme and a record with any other group is skipped.
                if(!IDUtils.equals(schemeRelViewGroupId, entityViewGroupId)) {
                    continue;
                }

                // A scheme's result object is created only when its first matching record arrives.
                TemplateUserQueryResult queryResult = result.computeIfAbsent(refSchemeId, t -> new TemplateUserQueryResult());
                // An empty entity_range is passed as entity 0. Both member sets are passed as
                // suppliers, so their cache lookups run only if the result invokes them, and they
                // use the scheme's own org view.
                queryResult.addTemplateEntityResult(
                        template,
                        StringUtils.isEmpty(entityRange) ? 0 : entityId,
                        entityExclude,
                        () -> getRefEntitySet(modelCacheHelper, memberPropCache, entityId, entityRange, entityType, schemeViewId),
                        () -> getAllEntityMemberIds(modelCacheHelper, schemeViewId));
            }
        }
        return result;
    }

    /**
     * 判断人员对哪些模板具有权限
     *
     * @param modelId
     * @param templateType
     * @param templateIds       模板ID，对于预算模板是预算模板ID，对于业务模板是模型方案ID
     * @param entityIds         单据上的成员
     * @param entityViewId      成员是哪方案的
     * @param userId            用户或用户组id
     * @return                  人员具有权限的模板列表
     */
    public static Set<Long> getUserHasPermTemplateIds(Long modelId, TemplateTypeEnum templateType, Set<Long> templateIds, Set<Long> entityIds, Long entityViewId, Long userId) {
        // Runs the detailed check and keeps only the templates the result reports.
        TemplateUserQueryResult userTemplatePerm = getUserTemplatePermDetails(modelId, templateType, templateIds, entityIds, entityViewId, userId);
        return userTemplatePerm.getTemplates();
    }

    /**
     * 判断人员是否对模板具有权限
     * @param modelId
     * @param templateType              预算 or 业务
     * @param templateIds               预算 or 业务模板id，为空表示全部模板
     * @param entityIds                 单据上的成员IDs，为第一个成员维度的IDs
     * @param entityViewId              单据成员头
     * @param userId                    用户或用户组id
     * @return                          权限具体信息
     */
    public static TemplateUserQueryResult getUserTemplatePermDetails(Long modelId, TemplateTypeEnum templateType, Set<Long> templateIds, Set<Long> entityIds, Long entityViewId, Long userId) {

        // 1 兼容
        TemplatePermUpgradeHelper.getInstance().upgradeModelTemplatePermData(modelId);

        // 2 返回结果对象
        TemplateUserQueryResult result = new TemplateUserQueryResult();

        // 3 判断是否是模型管理员
        boolean modelAdmin = CentralAppBillService.getInstance().isModelAdmin(modelId, userId);
        // The admin check is made for the given user or group ID, not for the current user as in
        // the scheme-based method.
        if(modelAdmin) {
            result.setHasAllPerm(true);
            return result;
        }

        // 3 构造过滤条件
        QFBuilder qfBuilder = new QFBuilder();

        // 3.1 加过滤条件
        // 模型
        addModelQFilter(qfBuilder, modelId);

        // user 组合 usergroup
        addUserQFilter(qfBuilder, userId);

        // 模板
        addTemplateQFilter(qfBuilder, templateIds, templateType);

        // 实体
        Set<Long> selectedMemberIds = new HashSet<>(16);
        // Besides adding the filter, this fills selectedMemberIds with the document members.
        // removeNotIncludeRecord reads that set, so this call must come first; with null entityIds
        // the set stays empty and no entity filter is added.
        addEntityQFilter(qfBuilder, entityIds, selectedMemberIds, modelId, entityViewId);

        // 单据头
        addEntityViewGroupFilter(qfBuilder, entityViewId);

        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        DynamicObjectCollection records = QueryServiceHelper.query(
                "eb_templateuser_entity",
                "id, templateid, userid, usertype, modelid, applytemplate, templatetype, entityid, entity_range, entity_exclude, entitytype, viewgroup",
                qfBuilder.toArrays(),
                "entity_exclude");

        // 查询出的数据，由于个人或组维度的排除实体特征，该实体ID有个人或组的优先级，接下来对这些数据进一步过滤
        Map<DynamicObject, Long> recordToViewIdMap = TemplatePermQueryUtil.removeNotIncludeRecord(records, null, selectedMemberIds, modelId, entityViewId);

        // 4 处理
        for(DynamicObject record : records) {
            Long templateId = getTemplateId(templateType, record);
            long entityId = record.getLong("entityid");
            String entityRange = record.getString("entity_range");
            String entityType = record.getString("entitytype");
            boolean entityExclude = record.getBoolean("entity_exclude");
            // Each record is paired with the view chosen for it by removeNotIncludeRecord, and
            // both deferred member lookups for that record use this view.
            Long viewId = recordToViewIdMap.get(record);
            result.addTemplateEntityResult(templateId,
                    StringUtils.isEmpty(entityRange) ? 0 : entityId,
                    entityExclude,
                    () -> getRefEntitySet(modelCacheHelper, memberPropCache, entityId, entityRange, entityType, viewId),
                    () -> getAllEntityMemberIds(modelCacheHelper, viewId));
        }
        return result;
    }

    /**
     * Budget templates are read from templateid and apply templates from applytemplate; any other
     * type yields 0.
     */
    public static Long getTemplateId(TemplateTypeEnum templateType, DynamicObject record) {
        if(TemplateTypeEnum.BUDGET == templateType) {
            return record.getLong("templateid");
        } else if(TemplateTypeEnum.APPLY == templateType) {
            return record.getLong("applytemplate");
        }
        return 0L;
    }

    /**
     * 删除模板具体数据
     * @param fieldKey
     * @param fieldValues
     */
    public static void deleteRefTemplatePermRecord(String fieldKey, Collection<Long> fieldValues) {
        // Removes every grant record whose fieldKey value is in fieldValues, whatever the model or
        // user.
        QFilter qfilter = new QFilter(fieldKey, "in", fieldValues);
        DeleteServiceHelper.delete("eb_templateuser_entity", new QFilter[] {qfilter});
    }

    /**
     * Returns the IDs of every entity-dimension member in the given view, used when a grant covers
     * the whole dimension.
     */
    private static Set<Long> getAllEntityMemberIds(IModelCacheHelper modelCacheHelper, Long entityViewId) {
        List<Member> members = modelCacheHelper.getMembers(entityViewId, SysDimensionEnum.Entity.getNumber());
        return members.stream().map(BaseCache::getId).collect(Collectors.toSet());
    }

    /**
     * 获取范围实体数据
     * @param modelCacheHelper
     * @param memberPropCache
     * @param entityId
     * @param entityRange
     * @param entityType
     * @param entityViewId
     */
    private static Set<Long> getRefEntitySet(IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, long entityId, String entityRange, String entityType, Long entityViewId) {
        // A grant with no entity or no range covers no specific members, so the set is empty.
        if(entityId == 0 || StringUtils.isEmpty(entityRange)) {
            return new HashSet<>(16);
        }
        String dimNumber = SysDimensionEnum.Entity.getNumber();
        List<Member> members = null;
        // For a custom-property grant, entityId is a property value ID and the members are those
        // carrying that value in the view.
        if(EntityTypeEnum.DEFINED_PROPERTY.getCode().equals(entityType)) {
            //自定义属性
            Long dimId = modelCacheHelper.getDimension(dimNumber).getId();
            members = memberPropCache.getMembersByPropValues(dimId, entityViewId, entityId);
        }
        else if(EntityTypeEnum.ENTITY.getCode().equals(entityType)) {
            Member member = modelCacheHelper.getMember(dimNumber, entityViewId, entityId);
            if(member != null) {
                // entity_range must hold an integer range code; it is applied to the granted
                // member's number, and a non-numeric value makes Integer.parseInt throw
                // NumberFormatException.
                members = modelCacheHelper.getMember(dimNumber, entityViewId, member.getNumber(), Integer.parseInt(entityRange));
            }
        }
        Set<Long> entitySet = new HashSet<>(16);
        // members stays null when the type matches neither code or the member is missing from the
        // view, which gives an empty set.
        if(members != null) {
            members.forEach(e -> entitySet.add(e.getId()));
        }
        return entitySet;
    }

    /**
     * 模型条件
     * @param qfBuilder
     * @param modelId
     */
    private static void addModelQFilter(QFBuilder qfBuilder, Long modelId) {
        qfBuilder.add(new QFilter("modelid", "=", modelId));
    }

    /**
     * 用户过滤条件
     * @param qfBuilder
     * @param userId
     */
    private static void addUserQFilter(QFBuilder qfBuilder, Long userId) {
        Set<Long> userIds = new HashSet<>(16);
        // The filter matches the given user plus every user group the user belongs to, so
        // group-level grants apply.
        userIds.add(userId);
        // The returned map is user to list of group IDs; only the group lists are used, so an
        // unknown user still matches records stored under its own ID.
        Map<Long, List<Long>> usrGrpUserList = TemplatePermServiceHelper.getUsrGrpUserList(userIds);
        usrGrpUserList.forEach((key, value) -> userIds.addAll(value));
        qfBuilder.add(new QFilter("userid", "in", userIds));
    }

    /**
     * 模板条件
     * @param qfBuilder
     * @param templates
     * @param templateType
     */
    private static void addTemplateQFilter(QFBuilder qfBuilder, Set<Long> templates, TemplateTypeEnum templateType) {
        // A null set means no template restriction, so records for every template are read.
        if(templates == null) {
            return;
        }
        String templateField = null;
        if(TemplateTypeEnum.BUDGET == templateType) {
            templateField = "templateid";
        } else if(TemplateTypeEnum.APPLY == templateType) {
            templateField = "applytemplate";
        }
        // The column depends on the type: templateid for budget, applytemplate for apply.
        qfBuilder.add(new QFilter(templateField, "in", templates));
    }

    /**
     * 加实体维度过滤条件
     * @param qfBuilder
     * @param entityIds
     * @param selectedMemberIds 单据上成员维度实际的数据ID
     * @param modelId
     * @param entityViewId
     */
    private static void addEntityQFilter(QFBuilder qfBuilder, Set<Long> entityIds, Set<Long> selectedMemberIds, Long modelId, Long entityViewId) {
        // Null entityIds means no member restriction, and selectedMemberIds is left untouched.
        if(entityIds == null) {
            return;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);

        // 单据上成员维度的 eb_entity 的数据，包括单据成员维度的ID、这些ID的自定义属性值ID
        List<Long> toQueryEntityIds = new ArrayList<>(16);
        // toQueryEntityIds collects every entityid a grant may be stored under, while
        // selectedMemberIds keeps only the document's own members.
        toQueryEntityIds.addAll(entityIds);
        selectedMemberIds.addAll(entityIds);

        // 自定义属性ID值，去重加到toQueryEntityIds中
        List<CustomPropRelation> propRelations = memberPropCache.getPropRelations(SysDimensionEnum.Entity.getNumber());
        // Grants given on a custom property value must match members carrying that value, so the
        // value IDs of the selected members are added too. The contains check keeps the list free
        // of duplicates: members 3 and 4 that both carry value 50 add 50 once.
        propRelations.stream().filter(e -> entityIds.contains(e.getMemberId())).forEach(e -> {
            Long propValueId = e.getPropValueId();
            if(!toQueryEntityIds.contains(propValueId)) {
                toQueryEntityIds.add(propValueId);
            }
        });

        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());

        // 树结构需要添加上级成员
        if(selectedMemberIds.size() != 0) {
            // Ancestors are gathered in every view of the document view's group, so a grant on a
            // parent member can reach a child chosen in any of those views.
            Long viewGroupId = TemplatePermQueryUtil.getViewGroupId(entityViewId);
            List<Long> viewIds = TemplatePermQueryUtil.getViewGroupToViewMap(modelId).get(viewGroupId);
            // Seeded with the selected members and shared by all the calls below, this set is
            // passed to addAncestors alongside the query list.
            Set<Long> ancestors = new HashSet<>(selectedMemberIds);
            if(viewIds != null) {
                for(Long viewId : viewIds) {
                    for(Long memberId : selectedMemberIds) {
                        // 存放已查询过的父节点，加速查询
                        TemplatePermQueryUtil.addAncestors(ancestors, dimension, toQueryEntityIds, null, memberId, viewId);
                    }
                }
            }
        }

        // Entity 0 is always included, so records stored with entityid 0 also pass the filter.
        toQueryEntityIds.add(0L);
        qfBuilder.add(new QFilter("entityid", "in", toQueryEntityIds));
    }

    /**
     * 实体维视图组条件
     * @param qfBuilder
     * @param entityViewId
     */
    private static void addEntityViewGroupFilter(QFBuilder qfBuilder, Long entityViewId) {
        Set<Long> viewGroupIds = new HashSet<>(16);
        Long viewGroupId = TemplatePermQueryUtil.getViewGroupId(entityViewId);
        // An empty view group ID is left out, but 0 is always added, so records with viewgroup 0
        // match any document view.
        if(IDUtils.isNotEmptyLong(viewGroupId)) {
            viewGroupIds.add(viewGroupId);
        }
        viewGroupIds.add(0L);
        qfBuilder.add(new QFilter("viewgroup", "in", viewGroupIds));
    }

    /**
     * 通过参数方案获取所有相关模板列表
     * @param schemeIds 参数方案id
     * @param templateType 模板类型：预算模板、业务模板
     * @param templateSchemeMap 模板ID到参数方案ID集合的映射，可为空
     * @return 所有关联模板id列表
     */
    private static Set<Long> getTemplatesBySchemeIds(Set<Long> schemeIds, TemplateTypeEnum templateType, Map<Long, Set<Long>> templateSchemeMap) {
        Set<Long> templates = new HashSet<>(16);
        // Any type other than APPLY reads the budget template column.
        String templateFieldKey = "ftemplateid";
        if(TemplateTypeEnum.APPLY == templateType) {
            templateFieldKey = "fapplytemplateid";
        }

        SqlBuilder sqlBuilder = new SqlBuilder();
        // Only the two constant column names are concatenated; the scheme IDs go through appendIn.
        sqlBuilder.append("select " + templateFieldKey + ", fschemeid from t_eb_templateorg where ");
        sqlBuilder.appendIn("fschemeid", schemeIds.toArray());
        // Grouping removes duplicate template and scheme pairs.
        sqlBuilder.append(" group by " + templateFieldKey + ", fschemeid");
        try (DataSet dataSet = DB.queryDataSet("getEntityPermInScheme", DBRoute.of("epm"), sqlBuilder)) {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long templateId = next.getLong(templateFieldKey);
                // Rows with no template of the requested type hold 0 and are skipped.
                if(templateId == 0) {
                    continue;
                }
                templates.add(templateId);

                // Callers that pass null get only the template set, without the reverse map.
                if(templateSchemeMap != null) {
                    Set<Long> refSchemeIds = templateSchemeMap.computeIfAbsent(templateId, k -> new HashSet<>(16));
                    refSchemeIds.add(next.getLong("fschemeid"));
                }
            }
        }
        return templates;
    }

    /**
     * 获取用户所属的用户组
     *
     * @param userIdSet 用户ID
     * @return 用户ID -> 用户组ID列表
     */
    public static Map<Long, List<Long>> getUsrGrpUserList(Set<Long> userIdSet){
        if(null == userIdSet || userIdSet.isEmpty()){
            return new HashMap<>(1);
        }

        List<QFilter> qFilterList = new ArrayList<>(8);
        qFilterList.add(new QFilter("user", "in", userIdSet));

        // Each staff row adds its group to its user's list: user 7 in groups 11 and 12 gives {7:
        // [11, 12]}.
        Map<Object, DynamicObject> usrGrpUserMap = BusinessDataServiceHelper.loadFromCache("bos_usergroupstaff",
                "usergroup_id, user_id", qFilterList.toArray(new QFilter[0]));
        // A null or empty load returns an empty map, as does empty input.
        if(null != usrGrpUserMap && !usrGrpUserMap.isEmpty()){
            Map<Long, List<Long>> result = new HashMap<>(usrGrpUserMap.size());
            for(Map.Entry<Object, DynamicObject> entry : usrGrpUserMap.entrySet()){
                DynamicObject dynamic = entry.getValue();
                if(null != dynamic){
                    List<Long> groups = result.computeIfAbsent(dynamic.getLong("user_id"), k -> new ArrayList<>(16));
                    groups.add(dynamic.getLong("usergroup_id"));
                }
            }

            return result;
        }
        return new HashMap<>(1);
    }

    /**
     * 获取参数方案与组织视图的映射关系
     *
     * @param schemeIds 参数方案ID集合
     * @return 参数方案ID -> 组织视图ID
     */
    public static Map<Long, Long> getSchemeViewIdMap(Set<Long> schemeIds){
        if(null == schemeIds || schemeIds.isEmpty()){
            return new HashMap<>(1);
        }

        DynamicObjectCollection collection = QueryServiceHelper.query("eb_rptscheme",
                "id,orgview",
                new QFilter("id", "in", schemeIds).toArray());

        // Schemes not found by the query have no key, so lookups for them return null.
        return collection.stream()
                .collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getLong("orgview")));
    }

    /**
     * 获取参数方案的组织视图ID
     *
     * @param schemeId 参数方案ID
     * @return 组织视图ID
     */
    public static Long getSchemeViewId(Long schemeId){
        if(IDUtils.isNotEmptyLong(schemeId)){
            DynamicObject object = QueryServiceHelper.queryOne("eb_rptscheme",
                    "id,orgview",
                    new QFilter("id", "=", schemeId).toArray());
            return object.getLong("orgview");
        }

        // An empty scheme ID gives 0 without a query.
        return 0L;
    }

    /**
     * @param propValIds 属性值ID集合
     * 根据属性值ID删除属性和权限关联的数据
     */
    public static void deletePropertyAllocateRecord(Collection<Long> propValIds) {
        if(CollectionUtils.isEmpty(propValIds)){
            return;
        }
        // Empty IDs are removed from the caller's collection itself, so it must be mutable; if
        // only empty IDs were given, nothing is deleted.
        propValIds.removeIf(IDUtils::isEmptyLong);
        if(CollectionUtils.isNotEmpty(propValIds)){
            // Deletes every grant stored against these property value IDs, for all models and
            // users.
            DeleteServiceHelper.delete("eb_templateuser_entity", new QFilter("entityid", "in", propValIds).toArray());
        }
    }
}
