/*
 * Reads, checks and maintains approval-type data from the eb_approvaltypeentity entity, and
 * prepares the workbook used to import approval types. buildAllocatedRecordFromDB turns the
 * current-version entry rows into an AllocateRecord. checkRecordConflict and
 * matchingAllocateRecords compare that record against a planned allocation. getCentralSchemaIds
 * resolves the central schemas that apply to a submitting organisation; getCentralOrgMap and
 * getApproveTypeNameByCentralSchema turn schema ids into display text. The relation rows behind
 * those schemas are deleted or toggled directly through SQL. The class keeps no mutable state, so
 * its single shared instance can be used from any caller.
 */
package kd.epm.eb.business.approvetype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.approvetype.aproveAuditType.ApproveBaseType;
import kd.epm.eb.business.approvetype.aproveAuditType.ApproveTempType;
import kd.epm.eb.business.centralrelation.CentralRelationService;
import kd.epm.eb.common.applyTemplate.helper.ExcelHelper;
import kd.epm.eb.common.approveBill.Entity.AllocateDetailRecord;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.TemplateEntryPojo;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;

import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ApproveTypeUtils {
    /**
     * Shared instance returned by getInstance; the class has no fields that change, so sharing it
     * carries no state between callers.
     */
    private static final ApproveTypeUtils instance = new ApproveTypeUtils();

    public static ApproveTypeUtils getInstance() {
        return instance;
    }

    /**
     * 从数据库中读取对应的数据信息
     *
     * @param qFilter
     * @return {@linkplain AllocateRecord}
     */
    public AllocateRecord buildAllocatedRecordFromDB(QFilter qFilter){
        // The query flattens header fields onto each entryentity row, so one approval type with
        // several entries comes back as several rows sharing the same id, name and curdataversion.
        DynamicObjectCollection allocatedRecords = QueryServiceHelper.query("eb_approvaltypeentity", "id, name, audit_type, entryentity.template as template, entryentity.applytemplate as applytemplate, entryentity.templatetype as templatetype,"
                        + "entryentity.entity as entity, entryentity.entity_range as range, curdataversion, entryentity.dataversion as dataversion, entryentity.audittype as audittype"
                , new QFilter[]{qFilter});
        // Created once and passed to every per-row call below, so details from all matching rows,
        // across all audit types, accumulate into the same map and the same AllocateRecord.
        Map<Long, AllocateDetailRecord> recordMap = new HashMap<>(16);
        AllocateRecord allocateRecord = new AllocateRecord();
        // Caches one ApproveBaseType per header audit type, so a batch of rows with the same audit
        // type reuses one instance built with a null view and model.
        Map<String , ApproveBaseType> approveTypeMap = new HashMap<>(16);
        for (DynamicObject allocatedRecord : allocatedRecords) {
            long curDataVersion = allocatedRecord.getLong("curdataversion");
            long dataVersion = allocatedRecord.getLong("dataversion");
            String auditType = allocatedRecord.getString("audit_type");
            String audittype = allocatedRecord.getString("audittype");
            // Keeps only entries that belong to the header's current data version and carry the
            // header's audit type. For example, with curdataversion 3 and audit_type "0", an entry
            // with dataversion 2 or audittype "1" is skipped.
            if (curDataVersion == dataVersion && auditType.equals(audittype)){
                long pkId = allocatedRecord.getLong("id");
                String templateType = allocatedRecord.getString("templatetype");
                long templateId;
                // Apply-type entries store their template in the applytemplate column; every other
                // template type uses the template column.
                if (TemplateTypeEnum.APPLY.getCode().equals(templateType)){
                    templateId = allocatedRecord.getLong("applytemplate");
                }else {
                    templateId = allocatedRecord.getLong("template");
                }
                long entityId = allocatedRecord.getLong("entity");
                String range = allocatedRecord.getString("range");
                String name = allocatedRecord.getString("name");
                ApproveBaseType approveType = approveTypeMap.computeIfAbsent(auditType, k -> getApproveType(auditType, null, null));
                approveType.buildAllocatedRecordFromDB(recordMap, allocateRecord, pkId, templateId, templateType, entityId, range, name, dataVersion);
            }
        }
        return allocateRecord;
    }

    /**
     * Returns true when conflictTypeNames ends up non-empty, including names the caller placed in
     * it beforehand. Only the first template record of the planned allocation is examined. A null
     * existing record means no conflict check is run.
     */
    public boolean checkRecordConflict(AllocateRecord toAllocateRecord, AllocateRecord allocatedRecord, Set<String> conflictTypeNames, Long modelId, Long viewId){
        if (allocatedRecord == null) {
            return false;
        }
        List<AllocateDetailRecord> entityRecords = allocatedRecord.getEntityRecords();
        List<AllocateDetailRecord> templateRecords = allocatedRecord.getTemplateRecords();
        List<AllocateDetailRecord> mixRecords = allocatedRecord.getMixRecords();
        List<AllocateDetailRecord> toAllocateTemplateRecords = toAllocateRecord.getTemplateRecords();
        //判断新要建立的预算模板和已有的联合预测/主体关联是否冲突
        if (toAllocateTemplateRecords.size() != 0){
            AllocateDetailRecord allocateDetailRecord = toAllocateTemplateRecords.get(0);

            // Any existing entity records conflict with every new template allocation, so all
            // their names are added without comparing templates.
            if (entityRecords.size() != 0) {
                entityRecords.forEach(e -> conflictTypeNames.add(e.getRecordName()));
            }else {
                List<TemplateEntryPojo> templates = allocateDetailRecord.getTemplates();
                for (AllocateDetailRecord templateRecord : templateRecords) {
                    List<TemplateEntryPojo> compareTemplates = templateRecord.getTemplates();
                    // retainAll keeps, in the existing record's own template list, only the
                    // templates that are equal (by TemplateEntryPojo equality) to the planned
                    // ones. After this check, that list holds just the overlap. Example: existing
                    // A has templates {1,2}, B has {3}, the plan has {2,5}; A becomes {2} and is
                    // reported, B becomes empty and is not.
                    compareTemplates.retainAll(templates);
                    if (compareTemplates.size() != 0){
                        conflictTypeNames.add(templateRecord.getRecordName());
                    }
                }
                // Mix records hold a single template id, so they are checked by id rather than by
                // list overlap. Continuing the example, a mix record on template 5 is reported.
                Set<Long> templateIds = templates.stream().map(TemplateEntryPojo::getId).collect(Collectors.toSet());
                for (AllocateDetailRecord mixRecord : mixRecords) {
                    Long template = mixRecord.getTemplate();
                    if (templateIds.contains(template)){
                        conflictTypeNames.add(mixRecord.getRecordName());
                    }
                }
            }

        }
        return conflictTypeNames.size() != 0;
    }

    /**
     * Builds a lookup from template id to the existing template record that lists it. Each planned
     * mix record then picks up the record owning its template. allocatedRecord must not be null.
     */
    public List<AllocateDetailRecord> matchingAllocateRecords(List<AllocateDetailRecord> toAllocateMixRecords, AllocateRecord allocatedRecord, Long modelId, Long viewId){
        List<AllocateDetailRecord> matchingAllocateRecords = new ArrayList<>(16);
        List<AllocateDetailRecord> templateRecords = allocatedRecord.getTemplateRecords();
        Map<Long, AllocateDetailRecord> templateTypeNameMap = new HashMap<>(16);
        for (AllocateDetailRecord templateRecord : templateRecords) {
            List<TemplateEntryPojo> compareTemplates = templateRecord.getTemplates();
            if (CollectionUtils.isEmpty(compareTemplates)){
                continue;
            }
            compareTemplates.forEach(e -> {
                // When two existing records list the same template id, the later one overwrites
                // the earlier, so only the last record is matched for that id.
                AllocateDetailRecord record = templateTypeNameMap.put(e.getId(), templateRecord);
            });
        }
        for (AllocateDetailRecord toAllocateMixRecord : toAllocateMixRecords) {
            Long template = toAllocateMixRecord.getTemplate();
            AllocateDetailRecord type = templateTypeNameMap.get(template);
            // Mix records whose template has no existing template record are dropped. Two mix
            // records on the same template add the same record twice.
            if (type != null){
                matchingAllocateRecords.add(type);
            }
        }

        return matchingAllocateRecords;
    }

    public ApproveBaseType getApproveType(String auditType, IFormView view, IDataModel model) {
        // Only the audit type "0" yields ApproveTempType; every other value, including null, falls
        // back to ApproveBaseType.
        if ("0".equals(auditType)) {
            return new ApproveTempType(view, model);
        } else {
            return new ApproveBaseType(view, model);
        }
    }
    /**
     * Looks up the preset approval type: model 0, bizmodel 0, number "default", status "1". If it
     * is absent, creates and saves one with a freshly generated global id and returns that id;
     * otherwise returns the stored id.
     */
    public Long getDefaultApproveType() {
        QFilter qFilter1 = new QFilter("model", "=", 0);
        qFilter1.and("bizmodel", "=", Integer.valueOf(0));
        qFilter1.and("number", "=", "default");
        qFilter1.and("status", "=", "1");
        DynamicObject approveType = QueryServiceHelper.queryOne("eb_approvaltypeentity", "id", new QFilter[]{qFilter1});
        long defaultApproveType;
        if (approveType == null) {
            defaultApproveType = DB.genGlobalLongId();
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_approvaltypeentity");
            dynamicObject.set("id", defaultApproveType);
            dynamicObject.set("number", "default");
            dynamicObject.set("name", ResManager.getLocaleString("默认审批类型", "ApproveTypeUtils_1", "epm-eb-business"));
            dynamicObject.set("desc", ResManager.getLocaleString("系统预置审批类型，适用于审核所有未关联审批类型的模板对应的报表；即，该类报表对应的审批单上都预置上该审批类型属性。", "ApproveTypeUtils_0", "epm-eb-business"));
            dynamicObject.set("status", "1");
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        } else {
            defaultApproveType = approveType.getLong("id");
        }
        return defaultApproveType;
    }
    /**
     * 过滤出当前版本以及审批类型一致的数据
     */
    public List<DynamicObject> filterCurVersionData(DynamicObjectCollection records, long curDataVersion, String type){
        List<DynamicObject> curVersionRecords = new ArrayList<>(16);
        for (DynamicObject record : records) {
            long dataVersion = record.getLong("dataversion");
            String audittype = record.getString("audittype");
            if (curDataVersion == dataVersion && type.equals(audittype)){
                curVersionRecords.add(record);
            }
        }
        return curVersionRecords;
    }

    /**
     * 获取统一主体方案对应的组织名称（分号拼接，超长截断）
     */
    public Map<Long, String> getCentralOrgMap(Long modelId, Set<Long> centralSchemaIds) {
        // Only schemas returned by the relation service get an entry, so requested ids with no
        // relation are absent from the result.
        Map<Long, Set<Member>> centralRelationMap = CentralRelationService.getInstance().getCentralRelationEntities(modelId, centralSchemaIds);
        Map<Long, String> centralOrgMap = new HashMap<>(centralRelationMap.size());
        for (Map.Entry<Long, Set<Member>> entry : centralRelationMap.entrySet()) {
            Long schemaId = entry.getKey();
            StringBuilder showName = new StringBuilder();
            for (Member member : entry.getValue()) {
                showName.append(member.getName()).append(";");
            }
            if (showName.length() > 0) {
                // Drops the trailing ";" left by the loop; a schema with no members yields an
                // empty string.
                showName.deleteCharAt(showName.length() - 1);
            }
            String showNameStr = showName.toString();
            // Caps the text at 75 characters plus "...". A joined string of 80 characters becomes
            // its first 75 characters followed by "...", 78 characters in total.
            if (showNameStr.length() > 75) {
                showNameStr = showNameStr.substring(0, 75) + "...";
            }
            centralOrgMap.put(schemaId, showNameStr);
        }
        return centralOrgMap;
    }

    /**
     * 获取统一主体方案id，提交组织未直接关联时取最近的关联上级组织
     */
    public Set<Long> getCentralSchemaIds(IModelCacheHelper modelCacheHelper, Long approveTypeId, Long submitOrgId, Long orgViewId) {
        // Returns null when the approval type cannot be loaded or has no relation entries.
        // Otherwise it returns a set that may be empty when neither the organisation nor any
        // parent has a valid relation. submitOrgId must be non-null.
        DynamicObject approveType = BusinessDataServiceHelper.loadSingleFromCache(approveTypeId, "eb_approvaltypeentity");
        if (approveType == null) {
            return null;
        }
        DynamicObjectCollection centralRelationColl = approveType.getDynamicObjectCollection("entryentity_relation");
        if (CollectionUtils.isEmpty(centralRelationColl)) {
            return null;
        }
        Map<Long, Set<Long>> budgetOrgSchemaMap = new HashMap<>(centralRelationColl.size());
        Set<Long> centralSchemaIds = new HashSet<>(centralRelationColl.size());
        for (DynamicObject centralRelation : centralRelationColl) {
            Long budgetOrgId = centralRelation.getLong("budgetorg.id");
            Long schemaId = centralRelation.getLong("centralschema.id");
            // Disabled relations are skipped entirely, so they neither match the organisation
            // directly nor take part in the parent fallback.
            boolean isValid = centralRelation.getBoolean("validstatus");
            if (!isValid) {
                continue;
            }
            Set<Long> schemaIds = budgetOrgSchemaMap.computeIfAbsent(budgetOrgId, v -> new HashSet<>(16));
            schemaIds.add(schemaId);
            // Entries for the submitting organisation itself are collected directly. The parent
            // search below runs only when none matched.
            if (submitOrgId.equals(budgetOrgId)) {
                centralSchemaIds.add(schemaId);
            }
        }
        if (CollectionUtils.isNotEmpty(budgetOrgSchemaMap) && CollectionUtils.isEmpty(centralSchemaIds)) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, submitOrgId);
            List<Member> parentOrgList = modelCacheHelper.getParents(orgViewId, member, false);
            // Takes the schemas of the first parent, in the order getParents returns them, that
            // has any valid relation, then stops. Schemas of higher parents are therefore not
            // merged in.
            for (Member parentOrg : parentOrgList) {
                Long parentOrgId = parentOrg.getId();
                if (budgetOrgSchemaMap.containsKey(parentOrgId)) {
                    centralSchemaIds.addAll(budgetOrgSchemaMap.get(parentOrgId));
                    break;
                }
            }
        }
        return centralSchemaIds;
    }

    /**
     * 根据统一主体方案找到对应的审批类型
     */
    public Set<String> getApproveTypeNameByCentralSchema(Set<Long> centralSchemaIds) {
        // Every approval type with at least one relation entry on any of the given schemas is
        // returned. Names are gathered into a set, so two types sharing a name collapse into one.
        QFilter qFilter = new QFilter("entryentity_relation.centralschema.id", "in", centralSchemaIds);
        DynamicObjectCollection approveTypeColl = QueryServiceHelper.query("eb_approvaltypeentity", "id,name", qFilter.toArray());
        Set<String> resultSet = new HashSet<>(approveTypeColl.size());
        for (DynamicObject approveTypeEntry : approveTypeColl) {
            String approveTypeName = approveTypeEntry.getString("name");
            resultSet.add(approveTypeName);
        }
        return resultSet;
    }

    /**
     * 直接通过sql删除指定统一主体方案的审批类型关联数据
     */
    public void deleteCentralRelation(Set<Long> centralSchemaIds) {
        // Returning early on an empty set avoids issuing a delete whose where clause has no
        // condition.
        if (CollectionUtils.isEmpty(centralSchemaIds)) {
            return;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("delete from t_eb_approvalrelation where ");
        sqlBuilder.appendIn("fcentralschema", centralSchemaIds.toArray());
        DB.execute(DBRoute.of("epm"), sqlBuilder);
    }
    /**
     * 更新状态
     */
    public void updateCentralRelationStatus(Set<Long> centralSchemaIds, boolean isEnable) {
        if (CollectionUtils.isEmpty(centralSchemaIds)) {
            return;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        // The status is bound as the string "1" for enable or "0" for disable, matching the values
        // read as validstatus in getCentralSchemaIds.
        sqlBuilder.append("update t_eb_approvalrelation set fvalidstatus = ? ", new Object[]{isEnable ? "1": "0"});
        sqlBuilder.append("where ");
        sqlBuilder.appendIn("fcentralschema", centralSchemaIds.toArray());
        DB.execute(DBRoute.of("epm"), sqlBuilder);

    }
    /**
     * Expects a workbook with at least three sheets. It renames them and writes localized headers:
     * row 0 is the title, row 1 is the required-field note, and row 2 holds the column headers.
     */
    public void supportMultiLangForTitle(XSSFWorkbook workBook, boolean isNewEB){
        workBook.setSheetName(0, ResManager.loadKDString("审批类型", "ApproveTypeUtils_19", "epm-eb-business"));
        XSSFSheet sheet = workBook.getSheetAt(0);
        ExcelHelper.setCellValue(sheet,null,0,0, ResManager.loadKDString("审批类型引入模板", "ApproveTypeUtils_2", "epm-eb-business"));
        ExcelHelper.setCellValue(sheet,null,1,0, ResManager.loadKDString("红色*必填", "ApproveTypeUtils_3", "epm-eb-business"));
        ExcelHelper.setCellValue(sheet,null,2,0, ResManager.loadKDString("*审批类型编码", "ApproveTypeUtils_4", "epm-eb-business"));
        ExcelHelper.setCellValue(sheet,null,2,1, ResManager.loadKDString("*审批类型名称", "ApproveTypeUtils_5", "epm-eb-business"));
        // The isNewEB layout omits the two business-model columns, so the template, status and
        // central-schema headers sit two columns further left than in the other layout.
        if (isNewEB){
            ExcelHelper.setCellValue(sheet,null,2,2, ResManager.loadKDString("*预算模板编码", "ApproveTypeUtils_8", "epm-eb-business"));
            ExcelHelper.setCellValue(sheet,null,2,3, ResManager.loadKDString("预算模板名称", "ApproveTypeUtils_9", "epm-eb-business"));
            ExcelHelper.setCellValue(sheet,null,2,4, ResManager.loadKDString("*状态", "ApproveTypeUtils_10", "epm-eb-business"));
            ExcelHelper.setCellValue(sheet,null,2,5, ResManager.loadKDString("归口拆分流程", "ApproveTypeUtils_11", "epm-eb-business"));
            ExcelHelper.setCellValue(sheet,null,2,6, ResManager.loadKDString("归口方案编码", "ApproveTypeUtils_12", "epm-eb-business"));
            ExcelHelper.setCellValue(sheet,null,2,7, ResManager.loadKDString("归口方案名称", "ApproveTypeUtils_13", "epm-eb-business"));
        }else {
            ExcelHelper.setCellValue(sheet,null,2,2, ResManager.loadKDString("*业务模型编码", "ApproveTypeUtils_6", "epm-eb-business"));
            ExcelHelper.setCellValue(sheet,null,2,3, ResManager.loadKDString("业务模型名称", "ApproveTypeUtils_7", "epm-eb-business"));
            ExcelHelper.setCellValue(sheet,null,2,4, ResManager.loadKDString("*预算模板编码", "ApproveTypeUtils_8", "epm-eb-business"));
            ExcelHelper.setCellValue(sheet,null,2,5, ResManager.loadKDString("预算模板名称", "ApproveTypeUtils_9", "epm-eb-business"));
            ExcelHelper.setCellValue(sheet,null,2,6, ResManager.loadKDString("*状态", "ApproveTypeUtils_10", "epm-eb-business"));
            ExcelHelper.setCellValue(sheet,null,2,7, ResManager.loadKDString("归口拆分流程", "ApproveTypeUtils_11", "epm-eb-business"));
            ExcelHelper.setCellValue(sheet,null,2,8, ResManager.loadKDString("归口方案编码", "ApproveTypeUtils_12", "epm-eb-business"));
            ExcelHelper.setCellValue(sheet,null,2,9, ResManager.loadKDString("归口方案名称", "ApproveTypeUtils_13", "epm-eb-business"));
        }
        workBook.setSheetName(1, ResManager.loadKDString("预算模板范围", "ApproveTypeUtils_20", "epm-eb-business"));
        XSSFSheet sheet1 = workBook.getSheetAt(1);
        // Column 1 of the template-range sheet is left without a header; codes and names are
        // written to columns 2 and 3.
        ExcelHelper.setCellValue(sheet1,null,0,0, ResManager.loadKDString("模板范围", "ApproveTypeUtils_14", "epm-eb-business"));
        ExcelHelper.setCellValue(sheet1,null,0,2, ResManager.loadKDString("模板编码", "ApproveTypeUtils_15", "epm-eb-business"));
        ExcelHelper.setCellValue(sheet1,null,0,3, ResManager.loadKDString("模板名称", "ApproveTypeUtils_16", "epm-eb-business"));
        workBook.setSheetName(2, ResManager.loadKDString("模板使用说明", "ApproveTypeUtils_21", "epm-eb-business"));
        XSSFSheet sheet2 = workBook.getSheetAt(2);
        ExcelHelper.setCellValue(sheet2,null,0,0, ResManager.loadKDString("模板使用说明信息", "ApproveTypeUtils_17", "epm-eb-business"));
        ExcelHelper.setCellValue(sheet2,null,1,0, ResManager.loadKDString("1. 审批类型编码相同，视为同一审批类型导入，编码不同视为不同审批类型据导入", "ApproveTypeUtils_18", "epm-eb-business"));

    }

    /**
     * Adds a fixed-value list validation to the first sheet only, over the inclusive, zero-based
     * row and column range given.
     */
    public void addDropDown(XSSFWorkbook workBook,String[] values, Integer firstRow, Integer lastRow, Integer firstCol, Integer lastCol){
        XSSFSheet sheet0 = workBook.getSheetAt(0);
        DataValidationHelper helper = new XSSFDataValidationHelper(sheet0);
        DataValidationConstraint dvConstraint = helper.createExplicitListConstraint(values);
        CellRangeAddressList addressList = new CellRangeAddressList(firstRow,lastRow,firstCol,lastCol);
        DataValidation validation = helper.createValidation(dvConstraint,addressList);
        validation.setSuppressDropDownArrow(true);
        // With the error box shown, Excel rejects typed values that are not in the list instead of
        // only warning.
        validation.setShowErrorBox(true);
        sheet0.addValidationData(validation);
    }


}
