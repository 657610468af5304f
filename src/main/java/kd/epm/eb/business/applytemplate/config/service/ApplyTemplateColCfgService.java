/*
 * Stores and reads the column configuration rows ("eb_applytemplate_colcfg") of apply templates,
 * keyed by template id, and turns them into lookup maps for one form type. Saving replaces a
 * template's rows by deleting and then inserting. Most reads go through
 * BusinessDataServiceHelper.loadFromCache; one path queries the database and rebuilds each row
 * from its entry lines. The query methods keep only rows whose formtype equals the requested form
 * type's code, then index edit type, aggregate, summary display or audit trail entries by column
 * key. getFormTypeEnumByBillType gives the form type that callers pass into these queries.
 */
package kd.epm.eb.business.applytemplate.config.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.applyTemplate.constants.AuditTrailUseEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateAtAllCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateAtCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateColCfgEntity;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

public class ApplyTemplateColCfgService {
    private ApplyTemplateColCfgService() {
    }

    /**
     * Each call builds a new object; the class has no fields, so any two instances behave the
     * same.
     */
    public static ApplyTemplateColCfgService getInstance() {
        return new ApplyTemplateColCfgService();
    }

    /**
     * 保存字段列配置
     *
     * @param colCfgEntities
     * @param templateId
     */
    public void saveColCfg(List<ApplyTemplateColCfgEntity> colCfgEntities, long templateId) {
        // Delete must run first: saving first and then deleting by the same template id would
        // remove the rows just written. Only rows of templateId are cleared, so the entities
        // passed in are expected to belong to that template.
        delete(templateId);
        save(colCfgEntities);
    }


    public void delete(long templateId) {
        QFilter filter = new QFilter("applytemplateid", "=", templateId);
        DeleteServiceHelper.delete("eb_applytemplate_colcfg", filter.toArray());
    }

    /**
     * Removes the rows of every given template in one delete call, using an "in" filter.
     */
    public void deletes(Set<Long> templateIds) {
        QFilter filter = new QFilter("applytemplateid", "in", templateIds);
        DeleteServiceHelper.delete("eb_applytemplate_colcfg", filter.toArray());
    }


    public void save(List<ApplyTemplateColCfgEntity> colCfgEntities) {
        // Each entity is converted to a DynamicObject, and the whole array is saved in one call;
        // an empty list gives an empty array.
        SaveServiceHelper.save(colCfgEntities.stream().map(ApplyTemplateColCfgEntity::convertToDynamic).toArray(DynamicObject[]::new));
    }

    public List<ApplyTemplateColCfgEntity> getColCfgListByTemplateId(Long templateId) {
        QFilter filter = new QFilter("applytemplateid", "=", templateId);
        // The map is keyed by primary key, so the result holds one entity per stored row, in the
        // map's iteration order.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("eb_applytemplate_colcfg", filter.toArray());
        List<ApplyTemplateColCfgEntity> result = new ArrayList<>(16);
        for (DynamicObject value : dynamicObjectMap.values()) {
            result.add(ApplyTemplateColCfgEntity.convertToEntity(value));
        }
        return result;
    }


    public List<ApplyTemplateColCfgEntity> getColCfgListByTemplateIdFromDB(Long templateId) {
        QFilter filter = new QFilter("applytemplateid", "=", templateId);
        // Selecting entryentity fields makes the query return one flat row per entry line, so a
        // configuration with three audit trail entries comes back as three rows that share one id.
        String selectProperties = "id,applytemplateid,applytemplatenumber,colkey,formtype,edittype,aggregate,summarydisplay,entryentity.audittrailuse,entryentity.audittrailnum,entryentity.audittrail.id";
        DynamicObjectCollection query = QueryServiceHelper.query("eb_applytemplate_colcfg", selectProperties, filter.toArray());
        List<ApplyTemplateColCfgEntity> result = new ArrayList<>(16);
        if (query != null && query.size() > 0) {
            // 根据id分组
            Map<Long, List<DynamicObject>> queryMap = query.stream().collect(Collectors.groupingBy(e -> e.getLong("id")));
            for (List<DynamicObject> dynamicObjectList : queryMap.values()) {
                result.add(ApplyTemplateColCfgEntity.convertToEntity2(dynamicObjectList));
            }
        }
        return result;
    }

    /**
     * 根据模板ID集合获取列配置
     *
     * @param templateIds 模板ID集合
     * @return 列配置
     */
    public Map<Long, List<ApplyTemplateColCfgEntity>> getColCfgMapByTemplateIds(List<Long> templateIds) {
        QFilter filter = new QFilter("applytemplateid", "in", templateIds);
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("eb_applytemplate_colcfg", filter.toArray());

        Map<Long, List<ApplyTemplateColCfgEntity>> result = new HashMap<>(16);
        for (DynamicObject value : dynamicObjectMap.values()) {
            // "applytemplateid.id" reads the id of the referenced template, and this value becomes
            // the grouping key.
            long templateId = value.getLong("applytemplateid.id");
            List<ApplyTemplateColCfgEntity> applyTemplateColCfgEntities = result.computeIfAbsent(templateId, k -> new ArrayList<>(16));
            applyTemplateColCfgEntities.add(ApplyTemplateColCfgEntity.convertToEntity(value));
        }
        return result;
    }

    /**
     * 根据申报单据类型获取formType
     *
     * @param billType
     * @return
     */
    public FormTypeEnum getFormTypeEnumByBillType(String billType) {
        FormTypeEnum typeEnum;
        ApplyBillType billTypeByNumber = ApplyBillType.getBillTypeByNumber(billType);
        // Collect and collect-statistics types map to COLLECT; the audit, audit-statistics and
        // reject types map to APPROVE; SPLIT maps to SPLIT; any other type falls to APPLY. For
        // example, COLLECTREJECT gives APPROVE.
        switch (billTypeByNumber) {
            case COLLECY:
            case COLLECTSTATISTICS:
                typeEnum = FormTypeEnum.COLLECT;
                break;
            case APPLYAUDIT:
            case COLLECYAUDIT:
            case AUDITSTATISTICS:
            case COLLECTAUDITSTATISTICS:
            case APPLYREJECT:
            case COLLECTREJECT:
            case REJECT:
                typeEnum = FormTypeEnum.APPROVE;
                break;
            case SPLIT:
                typeEnum = FormTypeEnum.SPLIT;
                break;
            default:
                typeEnum = FormTypeEnum.APPLY;
                break;
        }
        return typeEnum;
    }

    /**
     * @param templateId   申报模板ID
     * @param formTypeEnum 区分是碎化申报界面或者提交&驳回审批界面或者提交审批打开驳回提交界面
     * @return Map<列编辑类型, Map<列Key, Enum>>
     */
    public Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> queryColCfgMapByTemplateId(Long templateId, FormTypeEnum formTypeEnum) {
        Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> result = new HashMap<>(16);
        List<ApplyTemplateColCfgEntity> colCfgListByTemplateId = getColCfgListByTemplateId(templateId);
        // A template with no rows gives an empty map, not null.
        if (CollectionUtils.isEmpty(colCfgListByTemplateId)) {
            return result;
        }
        for (ApplyTemplateColCfgEntity entity : colCfgListByTemplateId) {
            String editType = entity.getEdittype();
            String colKey = entity.getColkey();
            String formType = entity.getFormtype();
            String aggregate = entity.getAggregate();
            // Rows saved for another form type are ignored, so one template can carry separate
            // settings for each form type.
            if (StringUtils.equals(formType, formTypeEnum.getCode())) {
                ColCfgPropEnum enumByValue = ColCfgPropEnum.getEnumByValue(editType);
                // A row whose edit type is not recognised is skipped whole, so its aggregate value
                // is dropped too.
                if (enumByValue == null) {
                    continue;
                }
                // Inner maps are created only when needed; when no row matches, the EDIT_TYPE key
                // is absent, and callers must allow for a missing key.
                Map<String, ColCfgPropEnum> editTypeMap = result.computeIfAbsent(ColCfgPropTypeEnum.EDIT_TYPE, t -> new HashMap<>(16));
                // If two matching rows share a column key, the later one in cache-map order
                // overwrites the earlier one.
                editTypeMap.put(colKey, enumByValue);

                ColCfgPropEnum aggregateEnum = ColCfgPropEnum.getEnumByValue(aggregate);
                if (aggregateEnum != null) {
                    Map<String, ColCfgPropEnum> aggregateMap = result.computeIfAbsent(ColCfgPropTypeEnum.AGGREGATE, t -> new HashMap<>(16));
                    aggregateMap.put(colKey, aggregateEnum);
                }
            }
        }
        return result;
    }

    /**
     * 批量获取
     *
     * @param templateIds
     * @param formTypeEnum
     * @return
     */

    public Map<Long, Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>>> queryColCfgMapByTemplateIds(List<Long> templateIds, FormTypeEnum formTypeEnum) {
        Map<Long, Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>>> result = new HashMap<>(16);
        Map<Long, List<ApplyTemplateColCfgEntity>> colCfgMapByTemplateIds = getColCfgMapByTemplateIds(templateIds);
        // Templates with no rows are absent from the result. A template whose rows all belong to
        // other form types still gets an entry, holding an empty map.
        if (colCfgMapByTemplateIds.size() == 0) {
            return result;
        }
        for (Map.Entry<Long, List<ApplyTemplateColCfgEntity>> colCfgListByTemplateId : colCfgMapByTemplateIds.entrySet()) {
            Long templateId = colCfgListByTemplateId.getKey();
            List<ApplyTemplateColCfgEntity> applyTemplateColCfgEntities = colCfgListByTemplateId.getValue();
            Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> colCfgMap = new HashMap<>(16);
            for (ApplyTemplateColCfgEntity entity : applyTemplateColCfgEntities) {
                String editType = entity.getEdittype();
                String colKey = entity.getColkey();
                String formType = entity.getFormtype();
                String aggregate = entity.getAggregate();
                String summaryDisplay = entity.getSummarydisplay();
                // Same filtering and skip rules as queryColCfgMapByTemplateId, applied to each
                // template in turn.
                if (StringUtils.equals(formType, formTypeEnum.getCode())) {
                    ColCfgPropEnum enumByValue = ColCfgPropEnum.getEnumByValue(editType);
                    if (enumByValue == null) {
                        continue;
                    }
                    Map<String, ColCfgPropEnum> editTypeMap = colCfgMap.computeIfAbsent(ColCfgPropTypeEnum.EDIT_TYPE, t -> new HashMap<>(16));
                    editTypeMap.put(colKey, enumByValue);

                    ColCfgPropEnum aggregateEnum = ColCfgPropEnum.getEnumByValue(aggregate);
                    if (aggregateEnum != null) {
                        Map<String, ColCfgPropEnum> aggregateMap = colCfgMap.computeIfAbsent(ColCfgPropTypeEnum.AGGREGATE, t -> new HashMap<>(16));
                        aggregateMap.put(colKey, aggregateEnum);
                    }

                    // This batch path also collects summary display under SUMMARYDISPLAY, which
                    // the single-template method does not read.
                    ColCfgPropEnum summaryDisplayEnum = ColCfgPropEnum.getEnumByValue(summaryDisplay);
                    if (summaryDisplayEnum != null) {
                        Map<String, ColCfgPropEnum> summaryDisplayMap = colCfgMap.computeIfAbsent(ColCfgPropTypeEnum.SUMMARYDISPLAY, t -> new HashMap<>(16));
                        summaryDisplayMap.put(colKey, summaryDisplayEnum);
                    }
                }
            }
            result.put(templateId, colCfgMap);
        }
        return result;
    }

    /**
     * For each template and column, folds the audit trail entries into one entity holding three
     * member numbers, chosen by use code: split proportion goes to the ratio number, adjust leaf
     * to the adjust number, and adjust non-leaf to the share number.
     */
    public Map<Long, Map<String, ApplyTemplateAtAllCfgEntity>> queryColAuditTrailAllCfgByTemplateId(Set<Long> templateIds, FormTypeEnum formTypeEnum) {
        Map<Long, Map<String, ApplyTemplateAtAllCfgEntity>> result = new HashMap<>(16);

        // Only templates and columns present in this map reach the result, so an empty id set or a
        // null form type gives an empty map.
        Map<Long, Map<String, List<ApplyTemplateAtCfgEntity>>> config = queryColAuditTrailCfgByTemplateId(templateIds, formTypeEnum);
        config.forEach((tempId, colCofig) -> {
            Map<String, ApplyTemplateAtAllCfgEntity> c = new HashMap<>(16);
            colCofig.forEach((colKey, atlMembInfo) -> {
                ApplyTemplateAtAllCfgEntity allCfgEntity = new ApplyTemplateAtAllCfgEntity();
                // Entries whose use matches none of the three codes are ignored. If several
                // entries share a use, the last one in the list wins; a use with no entry leaves
                // its number unset.
                for (ApplyTemplateAtCfgEntity cfgEntity : atlMembInfo) {
                    if (AuditTrailUseEnum.SPLIT_PROPORTION.getCode().equals(cfgEntity.getAuditTrailUse())) {
                        allCfgEntity.setRatioMembNum(cfgEntity.getAuditTrailMemNum());
                    } else if (AuditTrailUseEnum.ADJUST_LEAF.getCode().equals(cfgEntity.getAuditTrailUse())) {
                        allCfgEntity.setAdjustMembNum(cfgEntity.getAuditTrailMemNum());
                    } else if (AuditTrailUseEnum.ADJUST_NON_LEAF.getCode().equals(cfgEntity.getAuditTrailUse())) {
                        allCfgEntity.setShareMembNum(cfgEntity.getAuditTrailMemNum());
                    }
                }
                c.put(colKey, allCfgEntity);
            });

            result.put(tempId, c);
        });

        return result;
    }


    public Map<Long, Map<String, List<ApplyTemplateAtCfgEntity>>> queryColAuditTrailCfgByTemplateId(Set<Long> templateIds, FormTypeEnum formTypeEnum) {
        Map<Long, Map<String, List<ApplyTemplateAtCfgEntity>>> result = new HashMap<>(16);
        // Returns an empty map without touching the cache when there are no ids or no form type.
        if (CollectionUtils.isEmpty(templateIds) || formTypeEnum == null) {
            return result;
        }
        QFilter filter = new QFilter("applytemplateid", "in", templateIds);
        Map<Object, DynamicObject> colCfgMap = BusinessDataServiceHelper.loadFromCache("eb_applytemplate_colcfg", filter.toArray());
        if (colCfgMap == null) {
            return result;
        }
        for (Map.Entry<Object, DynamicObject> entry : colCfgMap.entrySet()) {
            DynamicObject value = entry.getValue();
            // Null values in the cache map are skipped rather than converted.
            if (value != null) {
                ApplyTemplateColCfgEntity entity = ApplyTemplateColCfgEntity.convertToEntity(value);
                // Only rows of the requested form type add audit trail entries.
                if (!StringUtils.equals(formTypeEnum.getCode(), entity.getFormtype())) {
                    continue;
                }
                // Grouping uses the template id carried on the converted entity.
                Long applyTemplateId = entity.getApplytemplateid();
                Map<String, List<ApplyTemplateAtCfgEntity>> colAuditCfgMap = result.computeIfAbsent(applyTemplateId, t -> new HashMap<>(16));
                String colkey = entity.getColkey();
                // The column's list is created before its entries are checked, so a matching
                // column with no audit trail entries still appears, with an empty list. Entries
                // from several rows with the same template and column are appended to one list.
                List<ApplyTemplateAtCfgEntity> atCfgEntities = colAuditCfgMap.computeIfAbsent(colkey, t -> new ArrayList<>(16));
                List<ApplyTemplateAtCfgEntity> atCfgEntities1 = entity.getAtCfgEntities();
                if (CollectionUtils.isNotEmpty(atCfgEntities1)) {
                    atCfgEntities.addAll(atCfgEntities1);
                }
            }
        }
        return result;
    }
}
