/*
 * Reads and writes per-template dimension settings in "eb_applytemplate_dimcfg" and
 * data-initialisation settings in "eb_applytemplate_dataicfg", with both tables filtered by
 * applytemplateid. Dimension rows are converted to and from ApplyTemplateDimCfgEntity through
 * convertToDynamic and convertToEntity. The statistics lookups build on the by-template loaders
 * and keep only the dimension numbers whose use type is STATISTICS. Data-initialisation settings
 * are stored as one JSON string in configdata_tag: saveDataInitCfg writes it,
 * getApplyTemplateDataInitCfgEntity reads it, and updateDataInitCfg trims it to the template's
 * current header columns. The class keeps no fields, so no state is shared between calls.
 */
package kd.epm.eb.business.applytemplate.config.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.common.applyTemplate.constants.DimUseTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDataInitCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimCfgEntity;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

public class ApplyTemplateDimCfgService {

    /**
     * Builds a new instance on every call and caches none; this causes no problem because the
     * class has no fields.
     */
    public static ApplyTemplateDimCfgService getInstance(){
        return new ApplyTemplateDimCfgService();
    }
    private ApplyTemplateDimCfgService() {
    }

    /**
     * Only rows whose usetype equals the enum's value are removed, so rows of other use types for
     * the same template remain.
     */
    public void delete(long templateId, DimUseTypeEnum dimUseTypeEnum){
        QFilter filter = new QFilter("applytemplateid", "=", templateId);
        filter.and("usetype","=",dimUseTypeEnum.getValue());
        DeleteServiceHelper.delete("eb_applytemplate_dimcfg", filter.toArray());
    }

    /**
     * Removes the rows of every use type for all the given templates in one delete call.
     */
    public void deletes(Set<Long> templateIds){
        QFilter filter = new QFilter("applytemplateid", "in", templateIds);
        DeleteServiceHelper.delete("eb_applytemplate_dimcfg", filter.toArray());
    }

    /**
     * Each entity is converted, and all of them are saved in a single batch. The method always
     * returns true once the save call returns.
     */
    public boolean save(List<ApplyTemplateDimCfgEntity> dimCfgEntityList){
        List<DynamicObject> saveObjs = new ArrayList<>(16);
        for (ApplyTemplateDimCfgEntity applyTemplateDimCfgEntity : dimCfgEntityList) {
            saveObjs.add(applyTemplateDimCfgEntity.convertToDynamic());
        }
        SaveServiceHelper.save(saveObjs.toArray(new DynamicObject[0]));
        return true;
    }

    /**
     * 为业务计划类型的维度配置设置表配置ID
     *
     * @param dimCfgList 维度cfg列表
     * @param tableCfgId 表cfg ID
     */
    public void createDimCfgEntityList(List<ApplyTemplateDimCfgEntity> dimCfgList, Long tableCfgId) {
        // Updates the entities in place and neither loads nor saves anything. Entries of any other
        // use type keep the table config id they already had.
        for (ApplyTemplateDimCfgEntity applyTemplateDimCfgEntity : dimCfgList) {
            String useType = applyTemplateDimCfgEntity.getUsetype();
            if (StringUtils.equals(DimUseTypeEnum.BUSINESS_PLAN.getValue(), useType)) {
                applyTemplateDimCfgEntity.setTablecfgid(tableCfgId);
            }
        }
    }

    /**
     * 获取维度配置通过模板id
     *
     * @param templateId 模板id
     * @return {@link List}<{@link ApplyTemplateDimCfgEntity}>
     */
    public List<ApplyTemplateDimCfgEntity> getDimCfgListByTemplateId(long templateId){
        QFilter filter = new QFilter("applytemplateid", "=", templateId);
        // loadFromCache returns a map keyed by primary key, so the list follows that map's
        // iteration order rather than any sort. The list is empty when the template has no rows.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("eb_applytemplate_dimcfg", filter.toArray());
        List<ApplyTemplateDimCfgEntity> result = new ArrayList<>(16);
        for (DynamicObject value : dynamicObjectMap.values()) {
            result.add(ApplyTemplateDimCfgEntity.convertToEntity(value));
        }
        return result;
    }

    /**
     * 获取列表维度配置通过模板id
     *
     * @param templateIds 模板id
     * @return {@link Map}<{@link Long}, {@link List}<{@link ApplyTemplateDimCfgEntity}>>
     */
    public Map<Long,List<ApplyTemplateDimCfgEntity>> getDimCfgListByTemplateIds(List<Long> templateIds){
        QFilter filter = new QFilter("applytemplateid", "in", templateIds);
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("eb_applytemplate_dimcfg", filter.toArray());
        Map<Long, List<ApplyTemplateDimCfgEntity>> result = new HashMap<>(16);
        for (DynamicObject value : dynamicObjectMap.values()) {
            // applytemplateid is a reference field, so its id is read through the ".id" path. A
            // template with no rows never gets a key in the result.
            long templateId = value.getLong("applytemplateid.id");
            List<ApplyTemplateDimCfgEntity> applyTemplateDimCfgEntities
                    = result.computeIfAbsent(templateId, k -> new ArrayList<>(16));
            applyTemplateDimCfgEntities.add(ApplyTemplateDimCfgEntity.convertToEntity(value));
        }
        return result;
    }

    /**
     * 获取统计的维度配置
     *
     * @param templateId 模板id
     * @return {@link Set}<{@link String}>
     */
    public Set<String> getStatisticsDimCfg(Long templateId){
        Set<String> result = new HashSet<>(16);
        // Reuses the single-template loader. The returned set drops any repeated dimension
        // numbers.
        List<ApplyTemplateDimCfgEntity> dimCfgListByTemplateId = getDimCfgListByTemplateId(templateId);
        if(CollectionUtils.isEmpty(dimCfgListByTemplateId)){
            return result;
        }
        for (ApplyTemplateDimCfgEntity applyTemplateDimCfgEntity : dimCfgListByTemplateId) {
            if(StringUtils.equals(applyTemplateDimCfgEntity.getUsetype(), DimUseTypeEnum.STATISTICS.getValue())){
                result.add(applyTemplateDimCfgEntity.getDimnum());
            }
        }
        return result;
    }

    /**
     * 获取统计的所有维度配置
     *
     * @param templateIds 模板ids
     * @return {@link Map}<{@link Long}, {@link List}<{@link String}>>
     */
    public Map<Long, List<String>> getStatisticsDimCfg(List<Long> templateIds){
        Map<Long, List<String>> result = new HashMap<>(16);
        Map<Long, List<ApplyTemplateDimCfgEntity>> dimCfgListByTemplateIds = getDimCfgListByTemplateIds(templateIds);
        // A template with no rows is absent from the result, while a template whose rows include
        // no STATISTICS entry maps to an empty list.
        if(dimCfgListByTemplateIds.size() == 0){
            return result;
        }

        for (Map.Entry<Long, List<ApplyTemplateDimCfgEntity>> dimCfgListByTemplateId : dimCfgListByTemplateIds.entrySet()) {
            Long templateId = dimCfgListByTemplateId.getKey();
            List<ApplyTemplateDimCfgEntity> applyTemplateDimCfgEntities = dimCfgListByTemplateId.getValue();
            // The set removes duplicate dimension numbers before they are copied into a list. As a
            // result, the list order is the hash set's iteration order.
            Set<String> dimCfgSet = new HashSet<>(16);
            for (ApplyTemplateDimCfgEntity applyTemplateDimCfgEntity : applyTemplateDimCfgEntities) {
                if(StringUtils.equals(applyTemplateDimCfgEntity.getUsetype(), DimUseTypeEnum.STATISTICS.getValue())){
                    dimCfgSet.add(applyTemplateDimCfgEntity.getDimnum());
                }
            }
            result.put(templateId,new ArrayList<>(dimCfgSet));
        }
        return result;
    }

    /**
     * 保存数据初始化参数
     * @param templateId
     * @param cfg
     */
    public void saveDataInitCfg(long templateId,ApplyTemplateDataInitCfgEntity cfg){
        QFilter filter = new QFilter("applytemplateid", "=", templateId);
        DynamicObject data = null;
        // Only the first matching row is used, so each template is expected to have at most one
        // data-init row.
        DynamicObject[] datas = BusinessDataServiceHelper.load("eb_applytemplate_dataicfg","id,creator,modifier,createdate,modifydate,applytemplateid,configdata_tag",filter.toArray());
        // When the template has no row yet, a new object is created so that the save inserts one.
        if(datas.length==0){
            data = BusinessDataServiceHelper.newDynamicObject("eb_applytemplate_dataicfg");
        }else{
            data=datas[0];
        }
        RequestContext requestContext = RequestContext.get();
        long currUserId = requestContext.getCurrUserId();
        data.set("applytemplateid",templateId);
        data.set("configdata_tag", SerializationUtils.toJsonString(cfg));
        // Creator and createdate are overwritten on every save, even when the row already exists.
        // They therefore record the latest writer and time, not the first.
        data.set("creator",currUserId);
        data.set("modifier",currUserId);
        data.set("createdate", TimeServiceHelper.now());
        data.set("modifydate",TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[] { data });
    }

    /**
     * Keeps the stored data-init selections in line with the template's current header columns.
     * The method returns without writing when no row exists or when the stored JSON is empty.
     */
    public void updateDataInitCfg(long templateId){
        QFilter filter = new QFilter("applytemplateid", "=", templateId);
        DynamicObject data = null;
        DynamicObject[] datas = BusinessDataServiceHelper.load("eb_applytemplate_dataicfg","id,creator,modifier,createdate,modifydate,applytemplateid,configdata_tag",filter.toArray());
        if(datas.length==0){
            return;
        }else{
            data=datas[0];
        }
        String configdataTag =  data.getString("configdata_tag");
        if(StringUtils.isNotEmpty(configdataTag)) {
            ApplyTemplateDataInitCfgEntity cfg = SerializationUtils.fromJsonString(configdataTag,ApplyTemplateDataInitCfgEntity.class);
            // If both lists are already empty, there is nothing to trim, so the template is not
            // loaded and nothing is saved.
            if(cfg.getDimIds().isEmpty() && cfg.getColumnKeys().isEmpty()){
                return;
            }
            DynamicObject[] templateData = BusinessDataServiceHelper.load("eb_applytemplate", "id,name,number,amountunit,dataset_id,createtime,cachedata_tag,entrycfgjson_tag",
                    new QFilter[]{new QFilter("id", "=", templateId)});
            // If the template row itself is not found, the stored configuration is left untouched.
            if(templateData!=null && templateData.length>0) {
                DynamicObject templateDatum = templateData[0];
                ColumnList columnList = ApplyTemplateUtils.getEntrycfgByApplyTemplate(templateDatum);
                Collection<BaseColumn> columns = columnList.getColumns();
                // Only columns in category "h" are considered. For example, take stored column
                // keys [a, b] and dimension ids [1, 2], where the header holds a
                // DimensionDataColumn keyed a and a RowDimensionColumn with dimension id 2. The
                // saved result is then [a] and [2].
                List<BaseColumn> main_collect = columns.stream().filter(c -> "h".equals(c.getCategory())).collect(Collectors.toList());
                List<String> dimensionDataKeys = new ArrayList<>(16);
                List<Long> dimensionIds = new ArrayList<>(16);
                for (BaseColumn baseColumn : main_collect) {
                    // Header columns of any other type add nothing, so selections that point at
                    // them are removed by the retainAll calls below.
                    if(baseColumn instanceof DimensionDataColumn){
                        dimensionDataKeys.add(baseColumn.getKey());
                    }else if(baseColumn instanceof RowDimensionColumn){
                        RowDimensionColumn rowDimensionColumn = (RowDimensionColumn)baseColumn;
                        dimensionIds.add(rowDimensionColumn.getDimensionId());
                    }
                }
                // retainAll changes the deserialised lists in place and compares by equals, so the
                // Long ids match by value rather than by identity.
                cfg.getColumnKeys().retainAll(dimensionDataKeys);
                cfg.getDimIds().retainAll(dimensionIds);
                RequestContext requestContext = RequestContext.get();
                long currUserId = requestContext.getCurrUserId();
                data.set("configdata_tag", SerializationUtils.toJsonString(cfg));
                data.set("creator", currUserId);
                data.set("modifier", currUserId);
                data.set("createdate", TimeServiceHelper.now());
                data.set("modifydate", TimeServiceHelper.now());
                SaveServiceHelper.save(new DynamicObject[]{data});
            }
        }
    }


    /**
     * When no row exists for the template, callers get a new empty entity. Otherwise the
     * configdata_tag JSON of the first matching row is deserialised and returned.
     */
    public ApplyTemplateDataInitCfgEntity getApplyTemplateDataInitCfgEntity(long templateId){
        QFilter filter = new QFilter("applytemplateid", "=", templateId);
        DynamicObject[] datas = BusinessDataServiceHelper.load("eb_applytemplate_dataicfg","id,creator,modifier,createdate,modifydate,applytemplateid,configdata_tag",filter.toArray());
        if(datas.length==0){
            return new ApplyTemplateDataInitCfgEntity();
        }
       DynamicObject data=datas[0];
        String configdataTag =  data.getString("configdata_tag");
        ApplyTemplateDataInitCfgEntity cfg = SerializationUtils.fromJsonString(configdataTag,ApplyTemplateDataInitCfgEntity.class);
        return cfg;
    }
}
