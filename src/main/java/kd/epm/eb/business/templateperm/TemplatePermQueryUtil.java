/*
 * Supports template-permission queries: a result row schema, walking entity ancestors, filtering
 * permission records by entity view and member range, and resolving ids to name/number pairs for
 * display. An Entity view's group is taken as its group's parent when that parent is set,
 * otherwise the group itself; only one level is followed. removeNotIncludeRecord removes rejected
 * records from the passed collection in place and returns the view id used for each record. It
 * also fills a caller-owned id-to-BasedataPojo map, batching the lookups of users, templates and
 * view groups through addBaseDataMap. That map is keyed only by id, so ids of users, templates,
 * groups and entities share one key space.
 */
package kd.epm.eb.business.templateperm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.templateperm.EntityTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;

public class TemplatePermQueryUtil {

    /**
     * Field order fixes the column positions of result rows. There are thirteen fields, so the
     * list grows past its initial capacity of eight.
     */
    public static RowMeta getRowMeta() {

        List<Field> fields = new ArrayList<>(8);
        fields.add(new Field("usertype", DataType.StringType));
        fields.add(new Field("name", DataType.StringType));
        fields.add(new Field("number", DataType.StringType));
        fields.add(new Field("model", DataType.StringType));
        fields.add(new Field("templatetype", DataType.StringType));
        fields.add(new Field("templatename", DataType.StringType));
        fields.add(new Field("templatenumber", DataType.StringType));
        fields.add(new Field("entityname", DataType.StringType));
        fields.add(new Field("entitynumber", DataType.StringType));
        fields.add(new Field("entityrange", DataType.StringType));
        fields.add(new Field("entity_viewgroup", DataType.StringType));
        fields.add(new Field("entityexclude", DataType.BooleanType));
        fields.add(new Field("permsource", DataType.StringType));

        return new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * Recursively walks up from memberId within one entity view. memberId itself goes only into
     * baseDataMap (when that map is given), while each parent goes into ancestors,
     * toQueryEntityIds and baseDataMap. The walk stops at a member missing from the view, at a
     * parent id of null or 0, or at a parent already in ancestors. That last check also stops a
     * second call from re-walking a chain an earlier call covered. Example: for C with parent B,
     * and B with parent A whose parent is 0, ancestors gets B and A and baseDataMap gets C, B and
     * A.
     */
    public static void addAncestors(Set<Long> ancestors, Dimension dimension,
                                     List<Long> toQueryEntityIds, Map<Long, BasedataPojo> baseDataMap, Long memberId, Long entityViewId) {
        Member member = dimension.getMember(entityViewId, memberId);
        if (member == null) {
            return;
        }
        if (baseDataMap != null) {
            BasedataPojo basedataPojo = new BasedataPojo(memberId, member.getName(), member.getNumber());
            baseDataMap.put(memberId, basedataPojo);
        }
        Long parentId = member.getParentId();
        if (parentId == null || parentId == 0) {
            return;
        }
        if (ancestors.add(parentId)) {
            toQueryEntityIds.add(parentId);
            addAncestors(ancestors, dimension, toQueryEntityIds, baseDataMap, parentId, entityViewId);
        }
    }

    public static Map<DynamicObject, Long> removeNotIncludeRecord(DynamicObjectCollection records, Map<Long, BasedataPojo> baseDataMap,
                                                                  Set<Long> selectedEntityIds, long modelId, Long entityViewId) {
        // An empty input returns the shared immutable empty map, not a new map.
        if (records.size() == 0) {
            return Collections.emptyMap();
        }
        Map<DynamicObject, Long> recordToViewIdMap = new HashMap<>(16);
        List<DynamicObject> toRemoveRecords = new ArrayList<>(16);
        Set<Long> userIds = new HashSet<>(16);
        Set<Long> applyTemplates = new HashSet<>(16);
        Set<Long> templates = new HashSet<>(16);
        Set<Long> viewGroupIds = new HashSet<>(16);
        Map<Long, List<Long>> viewGroupToViewMap = getViewGroupToViewMap(modelId);
        // The key combines dimension, view, member number and range, so each distinct range check
        // runs at most once per call.
        Map<String, Boolean> containCache = new HashMap<>(records.size());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        String dimNumber = SysDimensionEnum.Entity.getNumber();
        Dimension dimension = modelCacheHelper.getDimension(dimNumber);
        for (DynamicObject record : records) {
            Long entityId = record.getLong("entityid");
            Long viewGroupId = record.getLong("viewgroup");
            // Tries each view of the record's view group in list order, and the first view
            // containing the entity wins. A group with no views gives null.
            Member entityMember = getViewMember(dimension, viewGroupToViewMap.get(viewGroupId), entityId);
            // A non-zero entity found in none of the group's views and not existing as a custom
            // Entity property value is dropped. Entity id 0 always passes this check.
            if (entityId != 0 && entityMember == null && memberPropCache.getPropertyValue("Entity", entityId) == null) {
                toRemoveRecords.add(record);
                continue;
            }
            boolean retain = true;
            String entityRange = record.getString("entity_range");
            String entityType = record.getString("entitytype");
            // When no view member is found (id 0 or a custom property), the caller's entityViewId
            // is used. Members found here must be ViewMember instances or the cast throws. The id
            // is stored before the range check, so records dropped later for range still appear as
            // keys in the returned map.
            Long viewId = entityMember == null ? entityViewId : ((ViewMember) (Object) entityMember).getViewId();
            recordToViewIdMap.put(record, viewId);
            /** 实体包含的范围是成员范围*/
            if (EntityTypeEnum.ENTITY.getCode().equals(entityType) && selectedEntityIds.size() != 0) {
                boolean contain = false;
                // Entity id 0 or an empty view id skips the check and keeps the record. A non-zero
                // entity with no view member leaves contain false, so the record is dropped.
                if (entityId != 0 && IDUtils.isNotEmptyLong(viewId)) {
                    if (entityMember != null) {
                        String memNumber = entityMember.getNumber();
                        String containKey = '.' + dimNumber + '.' + viewId + '.' + memNumber + '.' + entityRange;
                        Boolean containTmp = containCache.get(containKey);
                        if (containTmp == null) {
                            // entity_range must parse as an int or this throws
                            // NumberFormatException. The record is kept if any member of the
                            // entity's range is among the selected ids.
                            List<Member> members = EpmThreadLocalUtils.getMemberRange(modelId, dimNumber, viewId, memNumber, Integer.parseInt(entityRange));
                            for (Member mem : members) {
                                if (selectedEntityIds.contains(mem.getId())) {
                                    contain = true;
                                    break;
                                }
                            }
                            containCache.put(containKey, contain);
                        } else {
                            contain = containTmp;
                        }
                    }
                    if (!contain) {
                        retain = false;
                    }
                }
            }
            if (!retain) {
                toRemoveRecords.add(record);
                continue;
            }
            // Only ids that are non-zero and not already in the map are queued, so each batch
            // query skips ids that are already resolved.
            if (baseDataMap != null) {
                addQuerySet(baseDataMap, record, userIds, "userid");
                addQuerySet(baseDataMap, record, applyTemplates, "applytemplate");
                addQuerySet(baseDataMap, record, templates, "templateid");
                addQuerySet(baseDataMap, record, viewGroupIds, "viewgroup");
                if (!baseDataMap.containsKey(entityId) && entityId != 0) {
                    if (EntityTypeEnum.ENTITY.getCode().equals(entityType)) {
                        if (entityMember != null) {
                            // Entity members use the show number here, while addAncestors stores
                            // the plain number.
                            BasedataPojo basedataPojo = new BasedataPojo(entityId, entityMember.getName(), entityMember.getShowNumber());
                            baseDataMap.put(entityId, basedataPojo);
                        }
                    } else if (EntityTypeEnum.DEFINED_PROPERTY.getCode().equals(entityType)) {
                        CustomPropertyValue propertyValue = memberPropCache.getPropertyValue("Entity", entityId);
                        if (propertyValue != null) {
                            BasedataPojo basedataPojo = new BasedataPojo(entityId, propertyValue.getName(), propertyValue.getNumber());
                            baseDataMap.put(entityId, basedataPojo);
                        }
                    }
                }
            }
        }
        // Removal waits until after the loop so the collection is not changed while it is being
        // iterated.
        toRemoveRecords.forEach(records::remove);
        if (baseDataMap != null) {
            addBaseDataMap(baseDataMap, userIds, applyTemplates, templates, viewGroupIds);
        }
        return recordToViewIdMap;
    }

    /**
     * Returns null when the group has no views or no view contains the entity.
     */
    private static Member getViewMember(Dimension dimension, List<Long> viewGroupViewIds, Long entityId) {
        if (CollectionUtils.isNotEmpty(viewGroupViewIds)) {
            for (Long viewId : viewGroupViewIds) {
                Member member = dimension.getMember(viewId, entityId);
                if (member != null) {
                    return member;
                }
            }
        }
        return null;
    }

    /**
     * Each id set is resolved with one query per kind, and an empty set skips its query.
     */
    public static void addBaseDataMap(Map<Long, BasedataPojo> baseDataMap, Set<Long> userIds, Set<Long> applyTemplates, Set<Long> templates,
                                       Set<Long> viewGroupIds) {
        if (userIds.size() != 0) {
            List<Long> userID = new ArrayList<>(userIds);
            // The user id column can hold users or user groups, so the ids are looked up both
            // ways. Group entries are loaded second and overwrite a user entry with the same id.
            List<Map<String, Object>> userInfos = UserServiceHelper.getUserInfoByID(userID);
            for (Map<String, Object> userInfo : userInfos) {
                Long userId = ConvertUtils.toLong(userInfo.get("id"));
                BasedataPojo basedataPojo = new BasedataPojo(userId, userInfo.get("name").toString(), userInfo.get("number").toString());
                baseDataMap.put(userId, basedataPojo);
            }
            Map<Object, DynamicObject> usrGrpObjs = getUsrGrpObjById(userID);
            for (Map.Entry<Object, DynamicObject> entry : usrGrpObjs.entrySet()) {
                Long userId = ConvertUtils.toLong(entry.getKey());
                DynamicObject userGroup = entry.getValue();
                BasedataPojo basedataPojo = new BasedataPojo(userId, userGroup.getString("name"), userGroup.getString("number"));
                baseDataMap.put(userId, basedataPojo);
            }
        }
        if (applyTemplates.size() != 0) {
            QFilter qFilter = new QFilter("id", "in", applyTemplates);
            DynamicObjectCollection queryTemplates = QueryServiceHelper.query("eb_applytemplate", "id, name, number", new QFilter[]{qFilter});
            // No reference-id set is collected here, hence null.
            addToBaseDataMap(queryTemplates, baseDataMap, null);
        }
        if (templates.size() != 0) {
            QFilter qFilter = new QFilter("id", "in", templates);
            DynamicObjectCollection queryTemplates = QueryServiceHelper.query("eb_templateentity", "id, name, number", new QFilter[]{qFilter});
            addToBaseDataMap(queryTemplates, baseDataMap, null);
        }
        if (viewGroupIds.size() != 0) {
            QFilter qFilter = new QFilter("id", "in", viewGroupIds);
            DynamicObjectCollection viewGroups = QueryServiceHelper.query("eb_dimensionview_group", "id, name, number", new QFilter[]{qFilter});
            addToBaseDataMap(viewGroups, baseDataMap, null);

        }
    }

    /**
     * fieldKey decides which column is read; the local name aside, the value can be a template or
     * view group id. Zero and already-known ids are skipped.
     */
    private static void addQuerySet(Map<Long, BasedataPojo> baseDataMap, DynamicObject record, Set<Long> querySet, String fieldKey) {
        long userId = record.getLong(fieldKey);
        if (!baseDataMap.containsKey(userId) && userId != 0) {
            querySet.add(userId);
        }
    }

    /**
     * refValueIds is optional and, when given, receives every id seen. A later row with the same
     * id overwrites the earlier map entry.
     */
    public static void addToBaseDataMap(DynamicObjectCollection baseDataCollection, Map<Long, BasedataPojo> baseDataMap, Set<Long> refValueIds) {
        baseDataCollection.forEach(e -> {
            long id = e.getLong("id");
            if (refValueIds != null) {
                refValueIds.add(id);
            }
            BasedataPojo basedataPojo = new BasedataPojo(id, e.getString("name"), e.getString("number"));
            baseDataMap.put(id, basedataPojo);
        });
    }

    /**
     * A null or empty list yields a new empty mutable map without a cache load; otherwise the
     * result is keyed by id.
     */
    public static Map<Object, DynamicObject> getUsrGrpObjById(List<Long> usrGrpIds) {
        return kd.bos.orm.util.CollectionUtils.isEmpty(usrGrpIds) ? new HashMap<>(1) : BusinessDataServiceHelper.loadFromCache(usrGrpIds.toArray(), "bos_usrgrp");
    }

    public static Map<Object, DynamicObject> getUsrObjById(List<Long> usrIds) {
        return kd.bos.orm.util.CollectionUtils.isEmpty(usrIds) ? new HashMap<>(1) : BusinessDataServiceHelper.loadFromCache(usrIds.toArray(), "bos_user");
    }

    /**
     * Maps each Entity view of the model to its group. Example: view 5 in group 20 whose parent is
     * 10 maps to 10; if group 20 has no parent it maps to 20. Returns an empty map when the model
     * has no Entity views.
     */
    public static Map<Long, Long> getViewToViewGroupMap(Long modelId) {
        DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "id,viewgroup,viewgroup.parent",
                new QFilter("model", "=", modelId).and("dimension.number", "=", "Entity").toArray());
        if (kd.bos.orm.util.CollectionUtils.isEmpty(query)) {
            return new HashMap<>(0);
        }
        Map<Long, Long> viewToViewGroupMap = new HashMap<>(16);
        for (DynamicObject object : query) {
            Long viewGroupParentId = object.getLong("viewgroup.parent");
            Long viewGroupId = IDUtils.isNotEmptyLong(viewGroupParentId) ? viewGroupParentId : object.getLong("viewgroup");
            viewToViewGroupMap.put(object.getLong("id"), viewGroupId);
        }
        return viewToViewGroupMap;
    }

    /**
     * Inverse of getViewToViewGroupMap: views in a child group are listed under the parent group,
     * and that parent id is what removeNotIncludeRecord looks up by a record's viewgroup value.
     */
    public static Map<Long, List<Long>> getViewGroupToViewMap(Long modelId) {
        Map<Long, List<Long>> viewGroupToViewMap = new HashMap<>(16);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "id,viewgroup,viewgroup.parent",
                new QFilter("model", "=", modelId).and("dimension.number", "=", "Entity").toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            for (DynamicObject object : query) {
                Long viewGroupParentId = object.getLong("viewgroup.parent");
                Long viewGroupId = IDUtils.isNotEmptyLong(viewGroupParentId) ? viewGroupParentId : object.getLong("viewgroup");
                List<Long> viewIds = viewGroupToViewMap.computeIfAbsent(viewGroupId, e -> new ArrayList<>(10));
                viewIds.add(object.getLong("id"));
            }
        }
        return viewGroupToViewMap;
    }

    /**
     * Uses the same parent-first rule for a single view, and returns 0 when the view does not
     * exist.
     */
    public static Long getViewGroupId(Long viewId) {
        DynamicObject query = QueryServiceHelper.queryOne("eb_dimensionview", "viewgroup,viewgroup.parent",
                new QFilter("id", "=", viewId).toArray());
        if (query != null) {
            Long viewGroupParentId = query.getLong("viewgroup.parent");
            if (IDUtils.isNotEmptyLong(viewGroupParentId)) {
                return viewGroupParentId;
            } else {
                return query.getLong("viewgroup");
            }
        }
        return 0L;
    }
}
