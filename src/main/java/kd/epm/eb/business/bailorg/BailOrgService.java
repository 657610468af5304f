/*
 * Reads and writes the links between a model's entity members and their bail organizations, which
 * are stored as eb_bailorg_entity headers, each with an entryentity collection of bail orgs and a
 * default flag. The read methods fold those rows into BailOrgRelation objects, and
 * saveBailOrgRelation replaces every row of a model. allocateBailOrgRelation chains
 * getAdminOrgInfoMap, getModelBailOrgRelation and getOrgRelEntities to add one-to-one links for
 * members whose number matches an enabled bos_adminorg, and its result can be passed back to
 * saveBailOrgRelation. The entity member queries build their filter with getOrgBuilder and pick a
 * table with getEntityName, and buildOrgTreeByFilters turns the rows into a TreeNode hierarchy.
 */
package kd.epm.eb.business.bailorg;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.bailorg.pojo.BailOrgRelation;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DynamicObjectUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;

/**
 * description: 保证金账务核算主体公共服务类
 */
public class BailOrgService {

    /**
     * Eager singleton; the class has no other fields, so the shared instance carries no state
     * between calls.
     */
    private static final BailOrgService instance = new BailOrgService();

    public static BailOrgService getInstance() {
        return instance;
    }

    /**
     * 获取默认保证金账务核算主体
     * @param modelId 模型ID
     * @param entityNumbers 实体成员编码
     * @return <实体成员编码, 默认保证金账务主体ID>
     */
    public Map<String, Long> getDefaultBailOrgIds(Long modelId, Set<String> entityNumbers) {
        // A null or empty model id, or an empty number set, returns an empty map without touching
        // the database.
        if (IDUtils.isEmptyLong(modelId) || CollectionUtils.isEmpty(entityNumbers)) {
            return new HashMap<>(0);
        }
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("entity.number", "in", entityNumbers);
        // Only entry rows flagged default are kept, so each entity should give one row; if an
        // entity has two default rows, Collectors.toMap below throws IllegalStateException on the
        // duplicate key.
        qFilter.and("entryentity.default", "=", true);
        // Selecting entry fields makes the query flat: one result row per entry row, with the
        // header's entity repeated on each.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_bailorg_entity", "entity.number,entryentity.bailorg.id", qFilter.toArray());
        if (CollectionUtils.isEmpty(query)) {
            return new HashMap<>(0);
        }
        return query.stream().collect(Collectors.toMap(e -> e.getString("entity.number"), e -> e.getLong("entryentity.bailorg.id")));
    }

    /**
     * 根据 模型ID和entityNumber,获取对应的账务主体信息 <br/>
     *
     * @param modelId 模型ID
     * @param entityNumber 实体成员编码
     * @return 账务主体信息，无数据时返回null
     */
    public BailOrgRelation getBailOrgRelation(Long modelId, String entityNumber) {
        // One row comes back per bail org entry of the entity, and the aliases here are the keys
        // read in the loop below.
        DynamicObjectCollection entryEntity = QueryServiceHelper.query("eb_bailorg_entity",
                "entity.id," +
                        "entryentity.bailorg.id as bailOrgId, " +
                        "entryentity.bailorg.name as bailOrgName, " +
                        "entryentity.bailorg.number as bailOrgNumber, " +
                        "entryentity.default as default",
                new QFilter("model", "=", modelId)
                        .and("entity.number", "=", entityNumber)
                        .toArray());
        // No configured relation for this model and entity gives null, not an empty relation.
        if (entryEntity == null || entryEntity.size() == 0) {
            return null;
        }
        BailOrgRelation bailOrgRelation = new BailOrgRelation();
        // Every row carries the same header, so the entity id is taken from the first one.
        bailOrgRelation.setEntityId(entryEntity.get(0).getLong("entity.id"));
        bailOrgRelation.setEntityNumber(entityNumber);
        for (DynamicObject entry : entryEntity) {
            bailOrgRelation.addBailOrg(new SimpleObject(entry.getLong("bailOrgId"), entry.getString("bailOrgName"), entry.getString("bailOrgNumber")));
            // If more than one row is flagged default, the last one read wins, because
            // setDefaultBailId is called for each.
            if (entry.getBoolean("default")) {
                bailOrgRelation.setDefaultBailId(entry.getLong("bailOrgId"));
            }
        }
        return bailOrgRelation;
    }

    /**
     * 根据模型ID和编码集合获取保证金的主体信息<br/>
     * @param modelId  模型ID
     * @param entityNumberSet 实体成员编码
     * @return <实体ID, 主体信息>
     */
    public Map<Long, BailOrgRelation> getBailOrgRelationMap(Long modelId, Set<String> entityNumberSet) {
        // Unlike getModelBailOrgRelation, this result is keyed by entity id, not entity number.
        Map<Long, BailOrgRelation> result = new HashMap<>(16);
        DynamicObjectCollection  entryEntity = QueryServiceHelper.query("eb_bailorg_entity",
                "entity.id," +
                        "entryentity.bailorg.id as bailOrgId, " +
                        "entryentity.bailorg.name as bailOrgName," +
                        "entity.number, " +
                        "entryentity.bailorg.number as bailOrgNumber, " +
                        "entryentity.default as default",
                new QFilter("model", "=", modelId)
                        .and("entity.number", "in", entityNumberSet)
                        .toArray());
        if (CollectionUtils.isEmpty(entryEntity)) {
            return result;
        }
        //<实体编码, 该实体的账务主体行>
        Map<String, DynamicObjectCollection> entityEntryEntityMap = new HashMap<>(16);
        for (DynamicObject entry : entryEntity) {
            // Groups the flat rows by entity number, e.g. rows (E1,A), (E1,B), (E2,C) become E1 ->
            // [A,B] and E2 -> [C], so that each group makes one relation.
            DynamicObjectCollection dynamicObjects = entityEntryEntityMap.computeIfAbsent(entry.getString("entity.number"), t -> new DynamicObjectCollection());
            dynamicObjects.add(entry);
        }
        for (Map.Entry<String, DynamicObjectCollection> entry : entityEntryEntityMap.entrySet()) {
            BailOrgRelation bailOrgRelation = new BailOrgRelation();
            bailOrgRelation.setEntityId(entry.getValue().get(0).getLong("entity.id"));
            bailOrgRelation.setEntityNumber(entry.getKey());
            DynamicObjectCollection value = entry.getValue();
            for (DynamicObject dynamicObject : value) {
                bailOrgRelation.addBailOrg(new SimpleObject(dynamicObject.getLong("bailOrgId"), dynamicObject.getString("bailOrgName"), dynamicObject.getString("bailOrgNumber")));
                if (dynamicObject.getBoolean("default")) {
                    bailOrgRelation.setDefaultBailId(dynamicObject.getLong("bailOrgId"));
                }
            }
            // The key is the entity id of the group's first row; two numbers resolving to the same
            // id would leave only the later relation.
            result.put(entry.getValue().get(0).getLong("entity.id"), bailOrgRelation);
        }
        return result;
    }

    /**
     * 根据模型获取保证金账务主体信息
     *
     * @param modelId            模型ID
     * @param entityNumbers 实体成员编码，为null时取模型下全部
     * @return <实体成员编码， 保证金主体信息>
     */
    public Map<String, BailOrgRelation> getModelBailOrgRelation(Long modelId, Set<String> entityNumbers) {
        // <实体成员编码， 保证金账务主体信息>
        Map<String, BailOrgRelation> bailOrgRelationHashMap = new LinkedHashMap<>(16);
        // A null entityNumbers reads the whole model; an empty set still adds the "in" condition.
        QFilter qFilter = new QFilter("model", "=", modelId);
        if (entityNumbers != null) {
            qFilter.and("entity.number", "in", entityNumbers);
        }
        // load returns whole header objects with their entry collections, so each object is one
        // entity, unlike the flattened rows of query.
        DynamicObject[] bailOrgRelationObjects = BusinessDataServiceHelper.load("eb_bailorg_entity",
                "entity,entryentity.bailorg,entryentity.default", qFilter.toArray());
        if (bailOrgRelationObjects == null || bailOrgRelationObjects.length == 0) {
            return bailOrgRelationHashMap;
        }
        // 将实体成员编码映射到保证金账务主体信息
        Map<String, DynamicObject> entityToBailInfoMap = new HashMap<>(bailOrgRelationObjects.length);
        // Objects without an entity number are dropped, and a later object with the same number
        // replaces an earlier one.
        for (DynamicObject object : bailOrgRelationObjects) {
            if (object.getString("entity.number") != null) {
                entityToBailInfoMap.put(object.getString("entity.number"), object);
            }
        }
        // 转换实体成员与账务主体的关系
        for (Map.Entry<String, DynamicObject> bailInfoEntry : entityToBailInfoMap.entrySet()) {
            String entityNumber = bailInfoEntry.getKey();
            DynamicObject object = bailInfoEntry.getValue();
            BailOrgRelation bailOrgRelation = new BailOrgRelation();
            // The result is a LinkedHashMap, but it is filled in the iteration order of the
            // HashMap above, not in load order.
            bailOrgRelationHashMap.put(entityNumber, bailOrgRelation);
            bailOrgRelation.setEntityNumber(entityNumber);
            bailOrgRelation.setEntityId(object.getLong("entity.id"));
            DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
            // Entry fields are read relative to the entry row, hence bailorg.id rather than
            // entryentity.bailorg.id.
            for (DynamicObject entry : entryentity) {
                bailOrgRelation.addBailOrg(new SimpleObject(entry.getLong("bailorg.id"), entry.getString("bailorg.name"), entry.getString("bailorg.number")));
                if (entry.getBoolean("default")) {
                    bailOrgRelation.setDefaultBailId(entry.getLong("bailorg.id"));
                }
            }
        }
        return bailOrgRelationHashMap;
    }

    /**
     * 根据模型ID 保存（先删除模型下已有关系）
     *
     * @param modelId            模型ID
     * @param allEntityBailOrgRelation 保证金主体信息
     */
    @SuppressWarnings(value = {"rawtypes", "unchecked"})
    public void saveBailOrgRelation(Long modelId, Map<String, BailOrgRelation> allEntityBailOrgRelation) {
        // A null map returns before the delete, so stored rows stay; an empty map deletes all of
        // the model's rows and saves nothing.
        if (allEntityBailOrgRelation == null) {
            return;
        }
        // Delete-then-insert: any entity missing from the map loses its relations for this model.
        DeleteServiceHelper.delete("eb_bailorg_entity", new QFilter("model", "=", modelId).toArray());
        List<DynamicObject> objects = new ArrayList<>(allEntityBailOrgRelation.size());
        for (Map.Entry<String, BailOrgRelation> entry : allEntityBailOrgRelation.entrySet()) {
            String entityNumber = entry.getKey();
            BailOrgRelation bailOrgRelation = entry.getValue();
            List<SimpleObject> bailOrgs = bailOrgRelation.getBailOrgs();
            // Entries with an empty number or no bail orgs are skipped, so after the delete those
            // entities end with no row at all.
            if (StringUtils.isEmpty(entityNumber) || CollectionUtils.isEmpty(bailOrgs)) {
                continue;
            }
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_bailorg_entity");
            objects.add(object);
            object.set("model", modelId);
            // The entity reference comes from getEntityId; the map key is only used for the
            // emptiness check.
            object.set("entity", bailOrgRelation.getEntityId());
            DynamicObjectCollection entryEntity = object.getDynamicObjectCollection("entryentity");
            for (SimpleObject bailOrg : bailOrgs) {
                DynamicObject bailOrgRow = entryEntity.addNew();
                bailOrgRow.set("bailorg", bailOrg.getId());
                // Each row's default flag is true only when its org id equals getDefaultBailId;
                // with no default set, every row is false.
                bailOrgRow.set("default", bailOrg.getId().equals(bailOrgRelation.getDefaultBailId()));
            }
        }
        // Nothing is saved when every entry was skipped.
        if (objects.size() > 0) {
            DynamicObjectUtils.save(objects);
        }
    }

    /**
     * 获取实体成员
     * @param modelId              模型ID
     * @param selectField          查询属性
     * @param viewId               视图ID
     * @param entityViewNumber     实体视图编码
     * @param isFilterManagePerm   是否过滤管理权限
     * @param numberLimitRange     查询范围
     * @return 实体成员对象
     */
    public DynamicObjectCollection getEntityMemberObjects(Long modelId, String selectField, long viewId, String entityViewNumber, boolean isFilterManagePerm, Set<String> numberLimitRange) {
        // The model cache supplies isModelByEB, which decides both the table read and whether the
        // view filter applies.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        QFBuilder orgBuilder = this.getOrgBuilder(modelId, viewId, entityViewNumber, isFilterManagePerm, numberLimitRange, modelCache.getModelobj().isModelByEB());
        String entityName = this.getEntityName(entityViewNumber, modelCache.getModelobj().isModelByEB());
        // Sorted by level, dseq and number, so members come back level by level.
        return QueryServiceHelper.query(entityName, selectField, orgBuilder.toArray(), "level,dseq,number");
    }

    public List<String> getBaseViewEntityMemberContainAnalyse(Long modelId, boolean isFilterManagePerm, Set<String> numberLimitRange) {
        // A view id of 0 with no view number makes getEntityName choose the member tree table and
        // leaves out the view filter, so base-view members are read; the permission filter also
        // uses view 0.
        DynamicObjectCollection manageEntityObjects = this.getEntityMemberObjects(modelId, "number", 0L, null, isFilterManagePerm, numberLimitRange);
        if (CollectionUtils.isNotEmpty(manageEntityObjects)) {
            return manageEntityObjects.stream().map(e -> e.getString("number")).collect(Collectors.toList());
        }
        return new ArrayList<>(0);
    }

    /**
     * 获取实体成员编码集合
     *
     * @param modelId            模型ID
     * @param entityViewNumber 实体视图编码
     * @param isFilterManagePerm 是否过滤管理权限
     * @param numberLimitRange 限制范围
     * @return 实体成员编码集合
     */
    public Set<String> getEntityMemberNumberSet(Long modelId, String entityViewNumber, boolean isFilterManagePerm, Set<String> numberLimitRange) {
        // The view number is resolved to an eb_dimensionview id within the model's entity
        // dimension.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(SysDimensionEnum.Entity.getNumber());
        QFBuilder builder = new QFBuilder();
        // 过滤模型
        builder.add(new QFilter("model", "=", modelId));
        // 过滤维度
        builder.add(new QFilter("dimension", "=", dimension.getId()));
        // 过滤编码
        builder.add(new QFilter("number", "=", entityViewNumber));
        DynamicObject viewDy = QueryServiceHelper.queryOne("eb_dimensionview", "id", builder.toArray());
        // If no view matches, the id stays 0 and is passed on as such to the member query and the
        // permission lookup.
        long viewId = 0;
        if (viewDy != null) {
            viewId = viewDy.getLong("id");
        }
        DynamicObjectCollection manageEntityObjects = this.getEntityMemberObjects(modelId, "number", viewId, entityViewNumber, isFilterManagePerm, numberLimitRange);
        if (CollectionUtils.isNotEmpty(manageEntityObjects)) {
            // Collecting to a set drops the sort order the query applied.
            return manageEntityObjects.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
        }
        return new HashSet<>(0);
    }

    /**
     * 获取实体成员
     *
     * @param modelId                 模型ID
     * @param viewId                  视图ID
     * @param entityViewNumber        实体视图编码
     * @param isFilterManagePerm      是否过滤权限
     * @param numberLimitRange        成员限制范围
     * @return 返回实体成员树节点
     */
    public TreeNode buildEntityMemberTree(Long modelId, long viewId, String entityViewNumber, boolean isFilterManagePerm, Set<String> numberLimitRange) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Same filter and table choice as getEntityMemberObjects; the rows are shaped into a tree
        // instead of a flat list.
        QFBuilder orgBuilder = this.getOrgBuilder(modelId, viewId, entityViewNumber, isFilterManagePerm, numberLimitRange, modelCache.getModelobj().isModelByEB());
        String entityName = this.getEntityName(entityViewNumber, modelCache.getModelobj().isModelByEB());
        return this.buildOrgTreeByFilters(entityName, orgBuilder.toFilter());
    }

    /**
     * Builds a tree whose links come from the "!"-separated longnumber path of each row, e.g.
     * "A!B!C" is a child of "A!B".
     */
    public TreeNode buildOrgTreeByFilters(String entityName, QFilter qFilter) {
        TreeNode rootNode = new TreeNode();
        // A null filter gives an empty root node without a query.
        if (qFilter == null) {
            return rootNode;
        }
        // Keyed by the full longnumber path of each node read so far; parent lookups only find
        // nodes that came earlier in the sort.
        Map<String, TreeNode> longNumberMap = new HashMap<>(16);
        // 过滤查询
        try (DataSet epmOrgDataSet = QueryServiceHelper.queryDataSet("buildOrgTreeByFilters", entityName, "id,name,number,longnumber,parent", qFilter.toArray(), "level,dseq,number")) {
            while (epmOrgDataSet.hasNext()) {
                Row next = epmOrgDataSet.next();
                Long orgId = next.getLong("id");
                String longNumber = next.getString("longnumber");
                TreeNode node = new TreeNode();
                String nodeId = String.valueOf(orgId);
                node.setId(nodeId);
                // The node's longNumber is set from the plain number, while the map key uses the
                // full path.
                node.setLongNumber(next.getString("number"));
                node.setText(next.getString("name"));

                longNumberMap.put(longNumber, node);

                int i;
                String parentLongNumber = "";
                // The parent path is the row's path minus its last segment: "A!B!C" gives "A!B";
                // "A" has no "!" and keeps "".
                if (longNumber.lastIndexOf("!") != -1) {
                    parentLongNumber = longNumber.substring(0, longNumber.lastIndexOf("!"));
                }
                // 逐级向上查找已加载的上级节点
                while (!longNumberMap.containsKey(parentLongNumber) && StringUtils.isNotEmpty(parentLongNumber)) {
                    // When the direct parent was filtered out, this climbs one segment at a time:
                    // for "A!B!C" with "A!B" absent it tries "A", then stops at the last segment
                    // even if "A" is absent too.
                    i = parentLongNumber.lastIndexOf("!");
                    if (i == -1) {
                        break;
                    }
                    parentLongNumber = parentLongNumber.substring(0, i);
                }
                // A row with an empty parent path becomes the root; if several such rows exist,
                // the last one replaces the earlier ones, and with none the root stays the empty
                // node created above.
                if (StringUtils.isEmpty(parentLongNumber)) {
                    rootNode = node;
                } else if (longNumberMap.containsKey(parentLongNumber)) {
                    TreeNode parentNode = longNumberMap.get(parentLongNumber);
                    node.setParentid(parentNode.getId());
                    parentNode.addChild(node);
                }
            }
        }
        return rootNode;
    }

    /**
     * 获得基础视图下相对所有管理权限的实体成员过滤对象
     * @param modelId 模型ID
     * @param viewId 视图ID
     * @param entityViewNumber 实体视图编码
     * @param isFilterManagePerm 是否过滤管理权限
     * @param numberLimitRange 编码限制
     * @param isEb 是否标准模型
     * @return 实体成员过滤对象
     */
    public QFBuilder getOrgBuilder(Long modelId, long viewId, String entityViewNumber, boolean isFilterManagePerm, Set<String> numberLimitRange, boolean isEb) {
        // Always restricts to the model and the Entity dimension; the number range is added only
        // when non-empty.
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        if (CollectionUtils.isNotEmpty(numberLimitRange)) {
            builder.add("number", "in", numberLimitRange);
        }
        builder.add("dimension.number", "=", "Entity");
        //如果实体视图有值，并且不是标准模型
        if (StringUtils.isNotBlank(entityViewNumber)
                && !isEb) {
            // The view filter is applied only for a non-EB model with a view number; EB models and
            // calls without a view read the member tree table unfiltered by view.
            builder.add("view", "=", viewId);
        }

        if (isFilterManagePerm) {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // The root member of the given view is kept in the result alongside the permitted
            // members, so the tree still has its top node.
            Member rootMember = modelCache.getRootMember(SysDimensionEnum.Entity.getNumber(), viewId);
            Set<String> permMembNumbers = DimMembPermHelper.getPermMembNumbers("Entity", modelId, 0L, viewId, DimMembPermType.MANAGER, true);
            // A null permission set adds no permission filter, so every member passes; otherwise
            // members outside the managed set are dropped except the root.
            if (permMembNumbers != null) {
                QFilter qFilter = new QFilter("number", "in", permMembNumbers);
                qFilter.or("number", "=", rootMember.getNumber());
                builder.add(qFilter);
            }
        }
        return builder;
    }

    /**
     * 获取实体成员数据集合名称
     *
     * @param entityViewNumber 维度视图编码
     * @param isEb             是否标准模型
     * @return 实体成员数据集名称
     */
    public String getEntityName(String entityViewNumber, boolean isEb) {
        // 标准模型 或者 没有维度视图则取数据集合对应的成员表
        if (StringUtils.isBlank(entityViewNumber) || isEb) {
            // EB models and calls without a view read the entity member tree table; all others
            // read eb_viewmember.
            return SysDimensionEnum.Entity.getMemberTreemodel();
        } else {
            return "eb_viewmember";
        }
    }

    /**
     * Looks up bos_adminorg rows by number, keeping only those with status "C" and enabled, and
     * keys them by number; a repeated number keeps the last row.
     */
    public Map<String, SimpleObject> getAdminOrgInfoMap(Collection<String> numbers) {
        Map<String, SimpleObject> adminOrgInfoMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(numbers)) {
            return adminOrgInfoMap;
        }
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and("enable", "=", true);
        qFilter.and("number", "in", numbers);
        DynamicObjectCollection query = QueryServiceHelper.query("bos_adminorg", "id,name,number", qFilter.toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            for (DynamicObject object : query) {
                adminOrgInfoMap.put(object.getString("number"), new SimpleObject(object.getLong("id"), object.getString("name"), object.getString("number")));
            }
        }
        return adminOrgInfoMap;
    }

    public Set<String> getViewNumberSet(Long modelId, String dimNumber, Set<String> numbers) {
        // For EB models the set is always just "E001", ignoring dimNumber and numbers.
        boolean byEbModel = ApplicationTypeEnum.EB.getIndex().equals(ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType());
        if (byEbModel) {
            return Sets.newHashSet("E001");
        }
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("dimension.number", "=", dimNumber);
        // A null numbers set returns every view of the dimension in the model.
        if (numbers != null) {
            qFilter.and("number", "in", numbers);
        }
        DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "number", qFilter.toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            return query.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
        }
        return new HashSet<>(0);
    }


    /**
     * 自动分配保证金账务核算主体
     * @param modelId 模型ID
     * @param toSaveMembers 待保存的成员
     * @return 分配到的账务核算主体信息
     */
    public Map<String, BailOrgRelation> allocateBailOrgRelation(Long modelId, List<DynamicObject> toSaveMembers) {
        // Empty input gives null, not an empty map; duplicate member numbers make the toMap below
        // throw IllegalStateException.
        if (CollectionUtils.isEmpty(toSaveMembers)) {
            return null;
        }
        // <成员编码, 成员ID>
        Map<String, Long> numberToIdMap = toSaveMembers.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e.getLong("id")));
        // <核算主体编码,核算主体信息>
        Map<String, SimpleObject> adminOrgInfoMap = this.getAdminOrgInfoMap(numberToIdMap.keySet());
        // 获取模型下实体成员与账务核算主体的关系
        Map<String, BailOrgRelation> modelBailOrgRelation = this.getModelBailOrgRelation(modelId, null);
        // <核算主体编码, 关联的实体成员编码>
        Map<String, Set<String>> orgRelEntities = this.getOrgRelEntities(modelBailOrgRelation, adminOrgInfoMap.keySet());
        // Only members whose number matches an enabled admin org are linked, e.g. member ORG01
        // with admin org ORG01 gets a relation holding only ORG01, which is also its default.
        for (Map.Entry<String, Long> entry : numberToIdMap.entrySet()) {
            String memNumber = entry.getKey();
            Long memId = entry.getValue();
            SimpleObject simpleObject = adminOrgInfoMap.get(memNumber);
            if (simpleObject == null) {
                continue;
            }
            // 排除多对多的保证金账务核算主体
            if (this.checkMoreToMore(memNumber, orgRelEntities, modelBailOrgRelation)) {
                continue;
            }
            BailOrgRelation bailOrgRelation = new BailOrgRelation();
            // put replaces any existing relation of this member, so a member linked only to other
            // orgs ends up with just the matched org.
            modelBailOrgRelation.put(memNumber, bailOrgRelation);
            bailOrgRelation.setEntityId(memId);
            bailOrgRelation.setEntityNumber(memNumber);
            bailOrgRelation.addBailOrg(simpleObject);
            bailOrgRelation.setDefaultBailId(simpleObject.getId());
        }
        // Returns the whole model map, existing relations included, so it can go straight to
        // saveBailOrgRelation, which replaces all rows.
        return modelBailOrgRelation;
    }

    /**
     * The member number doubles as an org number here, because allocateBailOrgRelation only calls
     * this for members that matched an admin org of the same number.
     */
    private boolean checkMoreToMore(String memNumber, Map<String, Set<String>> orgRelEntities, Map<String, BailOrgRelation> modelBailOrgRelation) {
        Set<String> entityNumbers = orgRelEntities.get(memNumber);
        if (entityNumbers != null) {
            for (String entityNumber : orgRelEntities.get(memNumber)) {
                // An entity counts only if it is still present in the map and has at least one
                // bail org.
                if (modelBailOrgRelation.get(entityNumber) != null && modelBailOrgRelation.get(entityNumber).getBailOrgSize() > 0) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Inverts entity -> orgs into org number -> entity numbers; a null orgNumbers keeps every org,
     * and otherwise only the listed ones are kept.
     */
    public Map<String, Set<String>> getOrgRelEntities(Map<String, BailOrgRelation> modelBailOrgRelation, Set<String> orgNumbers) {
        if (modelBailOrgRelation == null || modelBailOrgRelation.size() == 0) {
            return new HashMap<>(0);
        }
        Map<String, Set<String>> orgRelEntities = new HashMap<>(modelBailOrgRelation.size());
        for (Map.Entry<String, BailOrgRelation> entry : modelBailOrgRelation.entrySet()) {
            BailOrgRelation bailOrgRelation = entry.getValue();
            for (SimpleObject bailOrg : bailOrgRelation.getBailOrgs()) {
                if (orgNumbers != null && !orgNumbers.contains(bailOrg.getNumber())) {
                    continue;
                }
                // Each org's set collects every entity that lists it, e.g. ORG01 used by E1 and E2
                // gives ORG01 -> {E1, E2}.
                Set<String> entityNumbers = orgRelEntities.computeIfAbsent(bailOrg.getNumber(), e -> new HashSet<>(2));
                entityNumbers.add(bailOrgRelation.getEntityNumber());
            }
        }
        return orgRelEntities;
    }

    /**
     * Maps member number to id in the base member table; a null collection reads the whole model,
     * and a repeated number makes toMap throw IllegalStateException.
     */
    public Map<String, Long> getEntityBaseViewMemberId(Long modelId, Collection<String> entityNumbers) {
        Map<String, Long> memNumToIdMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("model", "=", modelId);
        if (entityNumbers != null) {
            qFilter.and("number", "in", entityNumbers);
        }
        DynamicObjectCollection query = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(), "id,number", qFilter.toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            return query.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e.getLong("id")));
        }
        return memNumToIdMap;
    }


    public Map<String, Map<String, Long>> getEntityViewMemberId(Long modelId, Collection<String> viewNumbers, Collection<String> entityNumbers, boolean isEbModel) {
        Map<String, Map<String, Long>> viewMap = new HashMap<>(16);
        //根据模型构造qfilter
        QFilter qFilter = new QFilter("model", "=", modelId);
        // For EB models the whole base member table of the model goes under "E001", ignoring
        // viewNumbers and entityNumbers.
        if (isEbModel) {
            //标准模型，实体视图只会存在基础成员，通过数据模型查询成员ID和成员编码
            DynamicObjectCollection query = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(), "id,number", qFilter.toArray());
            if (CollectionUtils.isNotEmpty(query)) {
                Map<String, Long> memMap = query.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e.getLong("id")));
                viewMap.put("E001", memMap);
            }
        } else {
            if (CollectionUtils.isNotEmpty(viewNumbers)) {
                qFilter.and("view.number", "in", viewNumbers);
            }
            if (entityNumbers != null) {
                // View members are matched by shownumber, and the id stored is memberid rather
                // than the view row's own id.
                qFilter.and("shownumber", "in", entityNumbers);
            }
            DynamicObjectCollection query = QueryServiceHelper.query("eb_viewmember", "id,shownumber,memberid,view.number", qFilter.toArray());
            if (CollectionUtils.isNotEmpty(query)) {
                for (DynamicObject object : query) {
                    // Groups by view number in query order; a repeated shownumber within one view
                    // keeps the last memberid.
                    Map<String, Long> memberMap = viewMap.computeIfAbsent(object.getString("view.number"), f -> Maps.newLinkedHashMap());
                    memberMap.put(object.getString("shownumber"), object.getLong("memberid"));
                }
            }
        }
        return viewMap;
    }

    public List<Object[]> getDimensionViews(Long modelId, String dimNumber) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("dimension.number", "=", dimNumber);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "name,number,usage", qFilter.toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            List<Object[]> viewInfo = new ArrayList<>(query.size());
            for (DynamicObject object : query) {
                // Each array holds number, name and usage, in that order, which differs from the
                // order of the select list.
                viewInfo.add(new Object[]{object.getString("number"), object.getString("name"), object.getString("usage")});
            }
            return viewInfo;
        }
        return new ArrayList<>(0);
    }

    public Map<String, Long> getEntityViewIdMap(Long modelId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("dimension.number", "=", SysDimensionEnum.Entity.getNumber());
        DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "id,name,number", qFilter.toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            // Maps entity view number to its id; a repeated view number makes toMap throw
            // IllegalStateException.
            return query.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e.getLong("id")));
        }
        return new HashMap<>(0);
    }
}
