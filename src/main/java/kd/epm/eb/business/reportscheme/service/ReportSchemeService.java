/*
 * Stores and reads report schemes (eb_rptscheme) and their allocation records (eb_templateorg),
 * which tie a scheme to templates and orgs, and checks whether related apply or audit bills exist.
 * Saving builds the scheme object and one new allocation object per record, then writes them
 * together in one transaction; deleting schemes also removes their allocation records in the same
 * transaction. queryRecordId expands each record's org and range through the model cache, removes
 * the record's deleted entities, and keeps records that overlap a selected org set. The service
 * holds no mutable state and is reached through one shared instance.
 */
package kd.epm.eb.business.reportscheme.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.reportscheme.entity.TebScheme;
import kd.epm.eb.business.reportscheme.entity.TebTemplateAssignOrg;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RptSchemeStatusEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 管理报表方案 和 方案 与模板 关系
 */
public class ReportSchemeService {
    /**
     * Created eagerly when the class loads; with no fields to change, every caller can share it.
     */
    private static final ReportSchemeService instance = new ReportSchemeService();

    private ReportSchemeService() {
    }

    public static ReportSchemeService getInstance() {
        return instance;
    }

    /**
     * 查询方案的下发记录
     */
    public DynamicObjectCollection queryReocrdBySchemeIdTemplateIdAndOrgId(Long schemeId, Set<Long> templateIds, Set<Long> orgIds) {
        // The template condition matches either the template or the applytemplate column, so one
        // id set finds records of both template types. A null or empty template or org set adds no
        // condition, leaving only the scheme filter. Rows come back newest allocation first.
        String selectFields = "id,template.id,template.name,template.number,templatetype,org.id,org.number,org.name,allocatetime,orgrange,recordseq,applytemplate.id,applytemplate.name,applytemplate.number";
        QFilter qf = new QFilter("scheme", "=", schemeId);
        if (CollectionUtils.isNotEmpty(templateIds)) {
            qf.and(new QFilter("template", "in", templateIds).or(new QFilter("applytemplate", "in", templateIds)));
        }
        if (CollectionUtils.isNotEmpty(orgIds)) {
            qf.and(new QFilter("org", "in", orgIds));
        }
        return QueryServiceHelper.query("eb_templateorg", selectFields, new QFilter[]{qf}, "allocatetime desc");
    }

    /**
     * Deletes the scheme's records for one orgrange, but spares any id listed in recordId.
     * Template and org sets narrow the delete only when non-empty, so with all three sets empty
     * every record of that scheme and range is removed.
     */
    public void deleteRecordByIdTemplateIdAndOrgId(Long schemeId, Set<Long> templateIds, Set<Long> orgIds, Set<Long> recordId, String range) {
        QFilter qFilter = new QFilter("scheme", "=", schemeId);
        qFilter.and(new QFilter("orgrange", "=", range));
        if (CollectionUtils.isNotEmpty(recordId)) {
            qFilter.and(new QFilter("id", "not in", recordId));
        }
        if (CollectionUtils.isNotEmpty(templateIds)) {
            qFilter.and(new QFilter("template", "in", templateIds).or(new QFilter("applytemplate", "in", templateIds)));
        }
        if (CollectionUtils.isNotEmpty(orgIds)) {
            qFilter.and(new QFilter("org", "in", orgIds));
        }
        // Any failure marks the transaction for rollback and is rethrown as a KDBizException that
        // keeps only the original message.
        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete("eb_templateorg", new QFilter[]{qFilter});
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 查询模型下所有的方案
     *
     * @param selectFields 查询字段
     * @param modelId      模型id
     */
    public DynamicObjectCollection querySchemeByModelId(String selectFields, Long modelId) {
        // Results are ordered by modifydate, most recently modified first.
        return QueryServiceHelper.query("eb_rptscheme", selectFields, new QFilter[]{new QFilter("model", "=", modelId)}, "modifydate desc");
    }

    /**
     * 按过滤条件查询方案
     *
     * @param selectFields 查询字段
     */
    public DynamicObjectCollection querySchemeByQFilters(String selectFields, List<QFilter> qFilters) {
        // Passes a null model id, so only the caller's filters restrict the query.
        return querySchemeByQFilters(selectFields, null, qFilters);
    }

    /**
     * 按模型和过滤条件查询方案
     *
     * @param selectFields 查询字段
     */
    public DynamicObjectCollection querySchemeByQFilters(String selectFields, Long modelId, List<QFilter> qFilters) {
        List<QFilter> qFilterList = new LinkedList<>();
        // The model condition is added only when IDUtils accepts the id; a null qFilters list is
        // skipped rather than failing.
        if (IDUtils.isNotNull(modelId)) {
            qFilterList.add(new QFilter("model", "=", modelId));
        }
        if (qFilters != null) {
            qFilterList.addAll(qFilters);
        }
        return QueryServiceHelper.query("eb_rptscheme", selectFields, qFilterList.toArray(new QFilter[0]), "modifydate desc");
    }

    /**
     * 查询在某个模型下schemeseq的最大值
     *
     * @param modelId 模型id
     * @return 查询schemeseq的最大值, 若不存在则返回0
     */
    public int getMaxSeq(Long modelId) {
        //过滤条件
        QFilter qf = new QFilter("model", "=", modelId);
        // Sorting schemeseq descending and taking one row makes the first row the largest value;
        // for seqs 3, 7 and 5 the result is 7, and a model with no schemes gives 0.
        DynamicObjectCollection list = QueryServiceHelper.query("eb_rptscheme", "schemeseq", new QFilter[]{qf}, "schemeseq desc", 1);
        if (list == null || list.size() == 0)
            return 0;
        return list.get(0).getInt("schemeseq");

    }

    /**
     * 保存方案: 新增or编辑
     *
     * @param scheme schema实体
     * @param isNew  是否新增, true-新增；false-编辑
     * @return 返回保存成功的方案对象
     */
    public DynamicObject saveScheme(TebScheme scheme, boolean isNew) {
        // Both objects are built before the transaction opens, so an edit of a scheme that cannot
        // be loaded throws before anything is written. This only inserts new allocation rows; it
        // does not remove the scheme's existing ones.
        DynamicObject schemeObj = packageSchemeObject(scheme, isNew);
        List<DynamicObject> dynamicObjectList = packageAllocateObjects(scheme);
        try (TXHandle tx = TX.required()) {
            try {
                // The scheme is saved before its records, and a failure in either save rolls back
                // both.
                SaveServiceHelper.save(new DynamicObject[]{schemeObj});
                if (CollectionUtils.isNotEmpty(dynamicObjectList)) {
                    SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
                }
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        return schemeObj;
    }

    /**
     * 批量删除报表方案
     *
     * @param schemeIds 待删除的方案id列表
     */
    public void deleteSchemes(List<Long> schemeIds) {
        // Scheme rows and their allocation rows are deleted in one transaction, so a failure in
        // the second delete also undoes the first.
        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete("eb_rptscheme", new QFilter[]{new QFilter("id", "in", schemeIds)});
                deleteRecord(schemeIds);
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 删除方案下发记录
     *
     * @param schemeIds 待删除方案id列表
     */
    public void deleteRecord(List<Long> schemeIds) {
        // A null or empty list does nothing, so no delete runs without an id condition.
        if (schemeIds != null && schemeIds.size() > 0) {
            DeleteServiceHelper.delete("eb_templateorg", new QFilter[]{new QFilter("scheme", "in", schemeIds)});
        }
    }

    /**
     * 删除方案下发记录
     *
     * @param recordIds 待删除下发记录id列表
     */
    public void deleteRecordById(List<Long> recordIds) {
        // A null or empty list does nothing.
        if (recordIds != null && recordIds.size() > 0) {
            DeleteServiceHelper.delete("eb_templateorg", new QFilter[]{new QFilter("id", "in", recordIds)});
        }
    }


    /**
     * 删除方案下发记录
     *
     * @param schemeId 删除方案下的所有记录
     */
    public void deleteRecord(Long schemeId) {
        // A null id does nothing; otherwise every allocation record of that scheme is deleted.
        if (schemeId != null) {
            DeleteServiceHelper.delete("eb_templateorg", new QFilter[]{new QFilter("scheme", "=", schemeId)});
        }
    }

    /**
     * 打包方案实体
     *
     * @param scheme 方案bo
     * @param isNew  是否新增
     */
    private DynamicObject packageSchemeObject(TebScheme scheme, boolean isNew) {
        DynamicObject dyScheme = null;
        // On insert a blank object is created and creator, create date and sequence are set once;
        // on edit the stored row is loaded, so those three keep their saved values.
        if (isNew) {
            dyScheme = getNewDynamicObject("eb_rptscheme");
            dyScheme.set("creater", scheme.getCreatorId());//这个字段只有新增的时候才设置一次
            dyScheme.set("createdate", scheme.getCreateTime());//这个字段只有新增的时候才设置一次
            dyScheme.set("schemeseq", scheme.getSeq());//这个字段只有新增的时候才设置一次
        } else {
            dyScheme = BusinessDataServiceHelper.loadSingle(scheme.getId(), "eb_rptscheme");
        }

        // Only an edit can reach this branch, when no scheme with the given id is stored.
        if (dyScheme == null) {
            throw new KDBizException(ResManager.loadKDString("方案保存失败。", "ReportSchemeService_1", "epm-eb-business", new Object[0]));
        } else {
            // The id is always taken from the TebScheme, so a new scheme must already carry its id
            // before saving.
            dyScheme.set("id", scheme.getId());
            dyScheme.set("number", scheme.getNumber());
            dyScheme.set("name", scheme.getName());
            dyScheme.set("applyscope", scheme.getApplyscope());
            dyScheme.set("status", scheme.getStatus());
            dyScheme.set("description", scheme.getDescription());
            dyScheme.set("modifier", scheme.getModifierId());
            dyScheme.set("modifydate", scheme.getCreateTime());
            dyScheme.set("model", scheme.getModelId());
            dyScheme.set("bizrange", scheme.getBizRangeId());
            dyScheme.set("orgview", scheme.getOrgViewId());
            dyScheme.set("commitcheck", scheme.isCommitcheck());
            return dyScheme;
        }
    }

    /**
     * Builds one new eb_templateorg object per allocation record, all pointing at the scheme's id;
     * a null or empty list yields an empty list.
     */
    private List<DynamicObject> packageAllocateObjects(TebScheme scheme) {
        List<TebTemplateAssignOrg> allocateRecords = scheme.getAllocateRecords();
        if (allocateRecords != null && allocateRecords.size() != 0) {
            List<DynamicObject> result = new ArrayList<>(allocateRecords.size());

            for (TebTemplateAssignOrg allocateRecord : allocateRecords) {
                DynamicObject obj = getNewDynamicObject("eb_templateorg");
                Long templateId = 0L;
                // Type "0" fills the template column and type "1" the applytemplate column; any
                // other type fills neither, yet the row is still built with its type, org and
                // range.
                switch (allocateRecord.getTemplateType()) {
                    case "0":
                        templateId = allocateRecord.getTemplateId();
                        obj.set("template", templateId);
                        break;
                    case "1":
                        templateId = allocateRecord.getApplyTemplateID();
                        obj.set("applytemplate", templateId);
                        break;
                    default:
                        break;
                }

                obj.set("templatetype", allocateRecord.getTemplateType());
                obj.set("org", allocateRecord.getOrgId());
                obj.set("allocater", allocateRecord.getAllocatorId());
                obj.set("allocatetime", allocateRecord.getAllocateTime());
                obj.set("orgrange", allocateRecord.getOrgRange());
                obj.set("scheme", scheme.getId());
                obj.set("recordseq", allocateRecord.getSeq());
                // Each deleted entity id becomes one row of the deleteentity entry; ids 11 and 12
                // give two rows whose entity fields are 11 and 12. The rows are made in a separate
                // collection bound to the object and then appended to the object's own entry.
                if (CollectionUtils.isNotEmpty(allocateRecord.getDeleteEntity())) {
                    DynamicObjectType deleteentity = obj.getDynamicObjectCollection("deleteentity").getDynamicObjectType();
                    DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection(deleteentity, obj);
                    for (Long aLong : allocateRecord.getDeleteEntity()) {
                        DynamicObject dynamicObject1 = dynamicObjectCollection.addNew();
                        dynamicObject1.set("entity", aLong);
                    }
                    obj.getDynamicObjectCollection("deleteentity").addAll(dynamicObjectCollection);
                }
                result.add(obj);
            }
            return result;
        } else {
            return new ArrayList<>(16);
        }
    }

    private DynamicObject getNewDynamicObject(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    /**
     * 批量更新方案状态
     *
     * @param status    新状态
     * @param schemeIds 待修改方案id列表
     */
    public void updateStatus(String status, List<Long> schemeIds) {
        // User and time are read once, so every scheme in the batch gets the same modifier and
        // timestamp.
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        // Only the id, status and modifier fields are loaded and then written back; ids with no
        // stored scheme produce no object and are skipped.
        DynamicObject[] objs = BusinessDataServiceHelper.load("eb_rptscheme", "id,status,modifier,modifydate", new QFilter[]{new QFilter("id", "in", schemeIds)});

        for (DynamicObject obj : objs) {
            obj.set("status", status);
            obj.set("modifier", userId);
            obj.set("modifydate", now);
        }

        SaveServiceHelper.save(objs);
    }

    public DynamicObject[] loadSchemes(Long[] schemeIds) {
        // The entity type comes from a freshly created blank scheme object and is used to load the
        // full schemes by id.
        return BusinessDataServiceHelper.load(schemeIds, BusinessDataServiceHelper.newDynamicObject("eb_rptscheme").getDynamicObjectType());
    }

    /**
     * 同编号判断
     */
    public boolean exist(Long modelId, String field, String expectStr, Long schemeId) {
        // Returns true when another scheme in the same model already has expectStr in the given
        // field. A non-null, non-zero schemeId is excluded, so editing scheme 5 while keeping its
        // own number "A" returns false.
        QFilter qf1 = new QFilter("model", "=", modelId);
        QFilter qf2 = new QFilter(field, "=", expectStr);
        if (schemeId != null && schemeId != 0L) {
            qf2.and(new QFilter("id", "!=", schemeId));
        }
        return QueryServiceHelper.exists("eb_rptscheme", new QFilter[]{qf1, qf2});
    }

    /**
     * 查询方案的下发记录(包括各种类型的模板)
     */
    public DynamicObjectCollection queryRecordBySchemeId2(Long schemeId) {
        // Returns records of every template type, ordered by recordseq.
        String selectFields = "id,template,template.number,template.name,org,org.number,org.name,allocater,allocatetime,orgrange,recordseq,templatetype,applytemplate,applytemplate.name,applytemplate.number";
        QFilter qf = new QFilter("scheme", "=", schemeId);
        return QueryServiceHelper.query("eb_templateorg", selectFields, new QFilter[]{qf}, "recordseq");
    }

    /**
     * 查询方案中模板类型为1的下发记录
     */
    public DynamicObjectCollection queryApRecordBySchemeId(Long schemeId) {
        String selectFields = "id,template,template.number,template.name,org,org.number,org.name,allocater,allocatetime,orgrange,recordseq,templatetype,applytemplate,applytemplate.name,applytemplate.number";
        QFilter qf = new QFilter("scheme", "=", schemeId);
        // Type "1" is the value packageAllocateObjects pairs with the applytemplate column.
        QFilter qf1 = new QFilter("templatetype", "=", "1");
        return QueryServiceHelper.query("eb_templateorg", selectFields, new QFilter[]{qf, qf1}, "recordseq");
    }

    /**
     * Returns ids of the scheme's allocation records whose org scope, after removing the record's
     * deleted entities, shares at least one org with orgSelectSet. Missing scheme or model ids, an
     * empty entity set or an empty selection, no matching records, or no overlap all give null,
     * never an empty set.
     */
    public Set<Long> queryRecordId(Long schemeId, Set<Long> templateIdSet, Set<Long> entityIdSet, Long modelId, Long orgView, Set<Long> orgSelectSet) {
        if (IDUtils.isNull(schemeId) || CollectionUtils.isEmpty(entityIdSet) || IDUtils.isNull(modelId) || CollectionUtils.isEmpty(orgSelectSet)) {
            return null;
        }
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);// 模型上下文缓存
        String selectFields = "id,org,org.number,orgrange,deleteentity,deleteentity.entity";
        QFilter qf = new QFilter("scheme", "=", schemeId);
        if (CollectionUtils.isNotEmpty(templateIdSet)) {
            qf.and(new QFilter("template", "in", templateIdSet).or(new QFilter("applytemplate", "in", templateIdSet)));
        }
        // entityIdSet limits records by their own org column, cutting down the rows loaded.
        qf.and(new QFilter("org", "in", entityIdSet));// 减少一次查询
        DynamicObject[] query = BusinessDataServiceHelper.load("eb_templateorg", selectFields, new QFilter[]{qf});
        if (query == null || query.length == 0) {
            return null;
        }
        Set<Long> idSet = new HashSet<>(16);
        // Scopes are cached by org number and range, so two records for org "100" with range 2
        // share key "100_2" and hit the model cache once.
        Map<String, List<Member>> entityScopeMap = new HashMap<>(16);
        String key = "";
        for (DynamicObject dynamicObject : query) {
            Long id = dynamicObject.getLong("id");
            String number = dynamicObject.getString("org.number");
            Integer orgrange = dynamicObject.getInt("orgrange");
            key = number + "_" + orgrange;
            List<Member> member = new ArrayList<>(16);
            if (entityScopeMap.containsKey(key)) {// 每类组织单元仅需进入一次
                member = entityScopeMap.get(key);
            } else {
                // Expands the org through the entity dimension under the given org view and range
                // into its member list.
                member = orCreate.getMember(SysDimensionEnum.Entity.getNumber(), orgView, number, orgrange);
                entityScopeMap.put(key, member);
            }
            if (CollectionUtils.isNotEmpty(member)) {
                Set<Long> collect = member.stream().map(x -> x.getId()).collect(Collectors.toSet());
                DynamicObjectCollection deleteentity = dynamicObject.getDynamicObjectCollection("deleteentity");
                if (CollectionUtils.isNotEmpty(deleteentity)) {
                    // Deleted entities are removed from the scope before comparing; scope {1,2,3}
                    // with {3} deleted becomes {1,2}, so a selection of {3} no longer matches.
                    Set<Long> collect1 = deleteentity.stream().map(x -> x.getLong("entity.id")).collect(Collectors.toSet());
                    collect.removeAll(collect1);
                }
                if (!Collections.disjoint(orgSelectSet, collect)) {
                    idSet.add(id);
                }
            }
        }
        // An empty result is turned into null.
        return CollectionUtils.isEmpty(idSet) ? null : idSet;
    }


    /**
     * Merges report templates and apply templates of the model into one map keyed by the id as a
     * string; apply templates are put second, so on an equal id their entry replaces the report
     * template's.
     */
    public Map<String, DynamicObject> getTemplateByID(Long modelId) {
        Map<String, DynamicObject> map = new HashMap<>();
        QFilter qf = new QFilter("model", "=", modelId);
        DynamicObjectCollection rpt_templates = QueryServiceHelper.query("eb_templateentity", "id,name,number", new QFilter[]{qf});
        if (rpt_templates != null) {
            for (DynamicObject object : rpt_templates) {
                map.put(object.getString("id"), object);
            }
        }
        DynamicObjectCollection budget_templates = QueryServiceHelper.query("eb_applytemplate", "id,name,number", new QFilter[]{qf});
        if (budget_templates != null) {
            for (DynamicObject object : budget_templates) {
                map.put(object.getString("id"), object);
            }
        }
        return map;
    }

    public Boolean isExistApReport(Long schemeId, List<TemplateEntityDto> list, IModelCacheHelper modelCacheHelper, Long viewId) {
        // An empty or null list returns false without any query.
        if (CollectionUtils.isEmpty(list)) {
            return false;
        }
        Set<Long> orgIds = new HashSet<>(16);
        for (TemplateEntityDto templateEntityDto : list) {
            Long entityid = templateEntityDto.getEntityId();
            Integer range = templateEntityDto.getEntityRange();
            // Each entry's org and range are expanded under the view, its deleted entities
            // removed, and the rest added to one union of org ids.
            List<Member> members = MemberHelper.getEntityMemberByView(modelCacheHelper, viewId, entityid, range);
            if (CollectionUtils.isNotEmpty(members)) {
                Set<Long> entryOrgIds = new HashSet<>(16);
                for (Member member : members) {
                    entryOrgIds.add(member.getId());
                }
                // 剔除删除单元
                if(CollectionUtils.isNotEmpty(templateEntityDto.getDeleteEntity()))
                entryOrgIds.removeAll(templateEntityDto.getDeleteEntity());
                orgIds.addAll(entryOrgIds);
            }
        }
        // True when any apply bill of this scheme belongs to one of the collected orgs.
        return QueryServiceHelper.exists("eb_bgapplybill", new QFilter[]{new QFilter("applyscheme", "=", schemeId).and("org", "in", orgIds)});
    }

    public Boolean isExistApReport(Long model, Long schemeId, Long year, Long version, Long datatype) {
        // All five conditions must hold together for a bill to count.
        QFBuilder qf1 = new QFBuilder("model", "=", model);
        qf1.and("applyscheme", "=", schemeId);
        qf1.and("year", "=", year);
        qf1.and("version", "=", version);
        qf1.and("datatype", "=", datatype);
        return QueryServiceHelper.exists("eb_bgapplybill", qf1.toArrays());
    }

    public Boolean isExistCurrentApCoBill(Long modelId, Long billId) {
        // True only when that bill id exists inside the given model.
        QFBuilder qf1 = new QFBuilder("id", "=", billId);
        qf1.and("model", "=", modelId);
        return QueryServiceHelper.exists("eb_bgapplybill", qf1.toArrays());
    }

    public Boolean isExistCurrentAuditBill(Long modelId, Long billId) {
        // Same id-within-model check, but against central audit bills.
        QFBuilder qf1 = new QFBuilder("id", "=", billId);
        qf1.and("model", "=", modelId);
        return QueryServiceHelper.exists("eb_centralappbill", qf1.toArrays());
    }


    //根据方案id集合查询方案的下发记录
    public DynamicObjectCollection queryTemplateBySchemeIds(List<Long> schemeIds) {
        // Returns rows with no set order, across all template types.
        String selectFields = "scheme,scheme.id,scheme.name,template,template.name,allocatetime,recordseq,templatetype,applytemplate,applytemplate.name";
        QFilter qf = new QFilter("scheme", "in", schemeIds);
        return QueryServiceHelper.query("eb_templateorg", selectFields, new QFilter[]{qf});
    }

    // 根据多个方案和模板查询方案下发记录
    public DynamicObjectCollection queryRecordBySchemeAndTemplate(List<Long> schemeIds, List<Long> templateIds) {
        String selectFields = "scheme,scheme.id,scheme.name,template,template.name,allocatetime,recordseq,templatetype,applytemplate,applytemplate.name";
        QFilter qf = new QFilter("scheme", "in", schemeIds);
        QFilter qf1 = new QFilter("template", "in", templateIds);
        // The or joins the two template columns inside qf1; qf and qf1 in the array must both
        // hold.
        qf1.or(new QFilter("applytemplate", "in", templateIds));
        return QueryServiceHelper.query("eb_templateorg", selectFields, new QFilter[]{qf, qf1});
    }


    public DynamicObjectCollection queryRecordBySchemeIds(Set<Long> schemeIds) {
        // Only type "1" records, with scheme, org and range details added to the selected fields.
        String selectFields = "scheme,scheme.id,scheme.name,scheme.createdate,scheme.orgview,template,template.name,allocatetime,recordseq,templatetype,applytemplate,applytemplate.name,org,org.name,org.number,orgrange";
        QFilter qf = new QFilter("scheme", "in", schemeIds);
        QFilter qf1 = new QFilter("templatetype", "=", "1");
        return QueryServiceHelper.query("eb_templateorg", selectFields, new QFilter[]{qf, qf1});
    }

    //根据方案id查询方案下发记录里的预算申报表
    public DynamicObjectCollection getApplyRecordsByScheme(Long schemeId) {
        String selectFields = "scheme,scheme.id,org,applytemplate,orgrange,org.number";
        // Uses "in" with a single scheme id, restricted to type "1" records.
        QFilter qf = new QFilter("scheme", "in", schemeId);
        QFilter qf2 = new QFilter("templatetype", "=", "1");
        return QueryServiceHelper.query("eb_templateorg", selectFields, new QFilter[]{qf, qf2});
    }


    public Boolean isSchemeClose(Long schemeId){
        // Looks up the one scheme's status with an "in" condition on a single id.
        QFilter qf = new QFilter("id","in",schemeId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_rptscheme", "status", new QFilter[]{qf});
        if(dynamicObject!=null){
            String status = dynamicObject.getString("status");
            // Any status other than the ENABLE number counts as closed; a scheme that is not found
            // returns false.
            return !RptSchemeStatusEnum.ENABLE.getNumber().equals(status);
        }
        return false;
    }

}
