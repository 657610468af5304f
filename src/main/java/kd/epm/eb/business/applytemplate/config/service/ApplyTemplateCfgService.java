/*
 * Generates the default per-form column settings of an apply template and saves those not already
 * stored for it. createDefaultCfg builds one settings entity for each header column (key starting
 * with "h_") and each form type. It derives edit type, aggregation and summary display from the
 * column's kind and, for data columns, from the metric and audit-trail members in the model cache.
 * When stored settings exist, mergeCfg keeps only columns not yet stored, and row-dimension
 * columns on the apply form also have the edit type of their stored record refreshed. getInstance
 * returns a new, stateless object on each call.
 */
package kd.epm.eb.business.applytemplate.config.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateColCfgEntity;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

public class ApplyTemplateCfgService {
    private ApplyTemplateCfgService() {

    }
    protected static final Log log = LogFactory.getLog(ApplyTemplateCfgService.class);
    public static ApplyTemplateCfgService getInstance() {
        return new ApplyTemplateCfgService();
    }

    public void createDefaultCfg(Long templateId, String templateNumber, ColumnList columnList,Long modelId) {
        // Nothing is written when the column list, template number or template id is missing.
        if (null == columnList || StringUtils.isEmpty(templateNumber) || IDUtils.isEmptyLong(templateId)) {
            return;
        }
        List<ApplyTemplateColCfgEntity> defaultColCfgList = new ArrayList<>(16);
        List<DynamicObject> saveObjs = new ArrayList<>(16);
        List<BaseColumn> baseColumns = new ArrayList<>(columnList.getColumns());
        // Only header columns, whose keys start with "h_", receive settings; all other columns are
        // ignored.
        List<BaseColumn> hBaseColumns = baseColumns.stream().filter(t -> t.getKey().startsWith("h_")).collect(Collectors.toList());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Set<String> rowDimensionColumnSet = new HashSet<>(16);
        // The nested loops produce one entity per header column and form type, for example 3
        // columns and 2 form types give 6 entities. Each entity is also converted to a dynamic
        // object for saving.
        for (BaseColumn baseColumn : hBaseColumns) {
            for (FormTypeEnum value : FormTypeEnum.values()) {
                ApplyTemplateColCfgEntity entity = new ApplyTemplateColCfgEntity();
                entity.setApplytemplatenumber(templateNumber);
                entity.setApplytemplateid(templateId);
                entity.setFormtype(value.getCode());
                entity.setColkey(baseColumn.getKey());
                // Dimension-type columns default to writable and all others to read-only; the
                // branches below may still override this.
                if (baseColumn instanceof DimensionColumn||baseColumn instanceof RelationDimensionColumn||baseColumn instanceof RowDimensionColumn) {
                    entity.setEdittype(ColCfgPropEnum.WRITE.getValue());
                } else {
                    entity.setEdittype(ColCfgPropEnum.READONLY.getValue());
                }
                if (baseColumn instanceof DimensionDataColumn) {

                    List<DataMapDimension> dataMapDimensions = ((DimensionDataColumn) baseColumn).getDataMapDimensions();
                    for (DataMapDimension dataMapDimension : dataMapDimensions) {
                        // A metric member turns on aggregation only if it is found in the cache by
                        // id, has aggregation, and is of currency, non-monetary or rate data type.
                        // Summary display is added only for the apply form.
                        if (SysDimensionEnum.Metric.getNumber().equals(dataMapDimension.getDimNum())) {
                            Long dimensionRememberId = dataMapDimension.getDimensionRememberId();
                            Member metric = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(),null, dimensionRememberId);
                            if (null == metric) {
                                continue;
                            }
                            String datatype = metric.getDatatype();
                            boolean hasAgg = metric.hasAgg();
                            if (hasAgg && (MetricDataTypeEnum.CURRENCY.getIndex().equals(datatype) || MetricDataTypeEnum.NONMONETARY.getIndex().equals(datatype) || MetricDataTypeEnum.RATE.getIndex().equals(datatype))) {
                                    entity.setAggregate(ColCfgPropEnum.AGGREGATE.getValue());
                                    if(FormTypeEnum.APPLY==value) {
                                        entity.setSummarydisplay(ColCfgPropEnum.SUMMARYDISPLAY.getValue());
                                    }
                            }
                        } else if(SysDimensionEnum.AuditTrail.getNumber().equals(dataMapDimension.getDimNum())) {
                            Long dimensionRememberId = dataMapDimension.getDimensionRememberId();
                            // The audit-trail member is looked up by member number rather than id;
                            // a non-leaf member makes the column read-only on the apply form only.
                            Member metric = modelCacheHelper.getMember(SysDimensionEnum.AuditTrail.getNumber(),null, dataMapDimension.getMembNum());
                            log.info("dimensionRememberxxxxx"+dimensionRememberId);
                            if (null == metric) {
                                log.info("dimensionRememberwwwww");
                            } else if (!metric.isLeaf() ) {
                                if(FormTypeEnum.APPLY==value) {
                                    entity.setEdittype(ColCfgPropEnum.READONLY.getValue());
                                }
                            }
                        }
                        // Columns pulled from the model become read-only for every form type.
                        // Because the check sits inside the loop, it runs only when the column has
                        // at least one data-map dimension.
                        boolean ispullfrommodel = baseColumn.getIspullfrommodel();
                        if (ispullfrommodel) {
                            entity.setEdittype(ColCfgPropEnum.READONLY.getValue());
                        }
                    }

                } else if (baseColumn instanceof NumberColumn) {
                    int numberType = ((NumberColumn) baseColumn).getNumberType();
                    // Number columns of number type 1 aggregate, with summary display on the apply
                    // form only.
                    if (numberType == 1) {
                        entity.setAggregate(ColCfgPropEnum.AGGREGATE.getValue());
                        if(FormTypeEnum.APPLY==value) {
                            entity.setSummarydisplay(ColCfgPropEnum.SUMMARYDISPLAY.getValue());
                        }
                    }
                } else if (baseColumn instanceof RowDimensionColumn) {
                    // Row-dimension keys are remembered so their apply-form settings can be
                    // refreshed when the template already has stored settings. A hidden row
                    // dimension gets the HIDE edit type in place of WRITE.
                    rowDimensionColumnSet.add(baseColumn.getKey());
                    Boolean hide = ((RowDimensionColumn) baseColumn).getHide();
                    if (hide) {
                        entity.setEdittype(ColCfgPropEnum.HIDE.getValue());
                    }
                }
                defaultColCfgList.add(entity);
                saveObjs.add(entity.convertToDynamic());
            }
        }
        // With no stored settings for this template, every generated entity is saved as new;
        // otherwise only the subset built below is inserted.
        List<ApplyTemplateColCfgEntity> colCfgListByTemplateId = ApplyTemplateColCfgService.getInstance().getColCfgListByTemplateIdFromDB(templateId);
        if (CollectionUtils.isNotEmpty(colCfgListByTemplateId)) {
            // saveObjs is replaced by the defaults of columns not yet stored under any form type.
            saveObjs = mergeCfg(colCfgListByTemplateId, defaultColCfgList);
            // Row-dimension apply-form defaults that the merge dropped, because their column is
            // already stored, are put back so their edit type can be pushed to the stored record;
            // the noneMatch check avoids adding one twice.
            for (ApplyTemplateColCfgEntity entity : defaultColCfgList) {
                if(rowDimensionColumnSet.contains(entity.getColkey())&&entity.getFormtype().equals(FormTypeEnum.APPLY.getCode())
                        && saveObjs.stream().noneMatch(e -> entity.getColkey().equals(e.getString("colkey")) && FormTypeEnum.APPLY.getCode().equals(e.getString("formtype")))){
                    saveObjs.add(entity.convertToDynamic());
                }
            }
            if(saveObjs!=null&&saveObjs.size()>0){
                List<DynamicObject> updateDynamicObject = saveObjs.stream().filter(e->rowDimensionColumnSet.contains(e.getString("colkey"))&&FormTypeEnum.APPLY.getCode().equals(e.getString("formtype"))).collect(Collectors.toList());
                Set<String> updateColKey = new HashSet<>(16);
                for(DynamicObject saveObj:updateDynamicObject){
                    String colkey = saveObj.getString("colkey");
                    updateColKey.add(colkey);
                }
                // Loads the stored apply-form records of those row-dimension columns, and each
                // takes the edit type of the matching new default. For example, a row dimension
                // now marked hidden changes its stored WRITE to HIDE, while aggregation and
                // summary display keep their stored values.
                QFilter qFilter = new QFilter("applytemplateid", "=",templateId).and("colkey","in",updateColKey).and("formtype","=",FormTypeEnum.APPLY.getCode());
                DynamicObject[] load = BusinessDataServiceHelper.load("eb_applytemplate_colcfg",
                        "id,applytemplateid,applytemplatenumber,colkey,formtype,edittype,aggregate,summarydisplay,entryentity.audittrailuse",
                        qFilter.toArray());
                for(DynamicObject loadDynamicObject:load){
                    for(DynamicObject saveObj:updateDynamicObject){
                        if(saveObj.getString("colkey").equals(loadDynamicObject.getString("colkey")) && FormTypeEnum.APPLY.getCode().equals(saveObj.getString("formtype")) && FormTypeEnum.APPLY.getCode().equals(loadDynamicObject.getString("formtype"))){
                            loadDynamicObject.set("edittype",saveObj.getString("edittype"));
                            break;
                        }
                    }
                }
                if(load!=null&&load.length>0){
                    // Defaults whose apply-form record already exists are removed from the insert
                    // list, so the stored record is updated instead of duplicated; stored records
                    // of other form types stay as they are.
                    Set<String> removeKeys = Arrays.stream(load).map(e -> e.getString("colkey")).collect(Collectors.toSet());
                    saveObjs.removeIf(e -> removeKeys.contains(e.getString("colkey"))&&FormTypeEnum.APPLY.getCode().equals(e.getString("formtype")));
                    SaveServiceHelper.save(load);
                }
            }

        }


        // Inserts whatever remains. For a template with no stored settings that is every default;
        // otherwise it is the new columns plus row-dimension apply-form entries that have no
        // stored record.
        SaveServiceHelper.save(saveObjs.toArray(new DynamicObject[0]));
    }

    /**
     * Returns, as dynamic objects, the new entities whose column key matches no old entity. Only
     * keys are compared, so a column stored under any one form type is skipped for all form types;
     * if either list is empty, the result is empty.
     */
    private List<DynamicObject> mergeCfg(List<ApplyTemplateColCfgEntity> oldCfg, List<ApplyTemplateColCfgEntity> newCfg) {
        List<DynamicObject> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(oldCfg) || CollectionUtils.isEmpty(newCfg)) {
            return result;
        }
        for (ApplyTemplateColCfgEntity entity : newCfg) {
            boolean flag = false;
            for (ApplyTemplateColCfgEntity applyTemplateColCfgEntity : oldCfg) {
                if (StringUtils.equals(entity.getColkey(), applyTemplateColCfgEntity.getColkey())) {
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                result.add(entity.convertToDynamic());
            }

        }
        return result;
    }
}
