/*
 * Loads, saves, copies, deletes and validates analysis data source records stored in the
 * eb_qinganalysisds entity, converting between stored DynamicObject rows and QingAnalysisDS models
 * through transToModel and packageDynamicObject. save and delete run inside a required transaction
 * together with QingAnalysisDSVarService, so a record and its dimension variable rows commit or
 * roll back as one unit. copy reloads a record, copies its bean properties, resets identity and
 * audit fields and routes the clone back through save. publishCheck chains load, the variable
 * check, the field check and a row-count query, and returns null once it has shown a tip on the
 * view for a failed step.
 */
package kd.epm.eb.business.qinganalysis;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDS;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDSVar;
import kd.epm.eb.business.qinganalysis.model.DimensionDto;
import kd.epm.eb.business.qinganalysis.model.DsDataModel;
import kd.epm.eb.business.qinganalysis.model.ValueFieldConfigDto;
import kd.epm.eb.business.qinganalysis.processor.DataProviderProcessor;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class QingAnalysisDSService {

    private static final Log log = LogFactory.getLog(QingAnalysisDSQuery.class);

    /**
     * Holder class: the instance is built once, when getInstance first touches InnerClass, relying
     * on JVM class initialization rather than explicit locking.
     */
    private static class InnerClass {
        private static final QingAnalysisDSService instance = new QingAnalysisDSService();
    }

    public static QingAnalysisDSService getInstance() {
        return QingAnalysisDSService.InnerClass.instance;
    }

    /**
     * Private so that getInstance is the only way to obtain the service.
     */
    private QingAnalysisDSService() {}

    private static final String ENTITY_NAME = "eb_qinganalysisds";

    /**
     * Throws KDBizException when no row has this id; transToModel can also throw when the dataset
     * reference is empty.
     */
    public QingAnalysisDS load(Long id) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id,ENTITY_NAME);
        if(dynamicObject == null){
            throw new KDBizException(ResManager.loadKDString("数据不存在。", "QingAnalysisDSService_1", "epm-eb-business"));
        }
        return transToModel(dynamicObject);
    }

    /**
     * Reads only the id and status columns for the given ids; ids with no row simply produce no
     * result.
     */
    public DynamicObjectCollection queryStatus(List<Long> ids){
        String selectFields = "id, status";
        QFilter qFilter = new QFilter("id", "in", ids);
        return QueryServiceHelper.query(ENTITY_NAME, selectFields, new QFilter[]{qFilter});
    }

    /**
     * Returns the id read from the packaged object, which packageDynamicObject has already set, so
     * new records report their generated id. model.getDataModel() must be non-null, otherwise the
     * failure is rolled back and rethrown as KDBizException.
     */
    public long save(QingAnalysisDS model) {
        DynamicObject dynamicObject = packageDynamicObject(model);
        long qingDsId = dynamicObject.getLong("id");
        try (TXHandle tx = TX.required()){
            try {
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                // Variable rows are gathered from text fields, hidden fields and the dims of every
                // value field configuration, then handed to the variable service keyed by model
                // and record id.
                List<DimensionDto> dtoList = new ArrayList<>(20);
                dtoList.addAll(model.getDataModel().getTextFields());
                dtoList.addAll(model.getDataModel().getHideFields());
                model.getDataModel().getValueFieldConf().forEach(valueField -> dtoList.addAll(valueField.getDims()));
                QingAnalysisDSVarService.getInstance().save(model.getModelId() , qingDsId , dtoList);
            } catch (Throwable e){
                log.error(e.getMessage(), e);
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        return qingDsId;
    }

    /**
     * Variable rows are removed first, one id at a time, because that call needs each record's
     * model id, which is only available before the records are deleted in bulk.
     */
    public void delete(List<Long> ids) {
        try (TXHandle tx = TX.required()){
            try {
                ids.forEach(id -> {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
                    // Returning inside the lambda skips only this id; missing ids are still passed
                    // harmlessly to the bulk delete filter.
                    if(dynamicObject == null)
                        return;
                    long modelId = dynamicObject.getDynamicObject("model").getLong("id");
                    QingAnalysisDSVarService.getInstance().delete(modelId, id);
                });
                DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("id", "in", ids)});
            } catch (Throwable e){
                log.error(e.getMessage(), e);
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Runs without its own transaction; ids with no row are ignored, and every loaded row gets the
     * same status, current user and timestamp.
     */
    public void updateStatus(QingAnalysisDSConstants.Status status , List<Long> pkIds){
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY_NAME, "id,status,modifier,modifydate" , new QFilter[]{new QFilter("id", "in", pkIds)});
        for (DynamicObject obj : objs) {
            obj.set("status", status.getValue());
            obj.set("modifier", currUserId);
            obj.set("modifydate", now);
        }
        SaveServiceHelper.save(objs);
    }

    public long copy(Long id) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id,ENTITY_NAME);
        if(dynamicObject == null){
            throw new KDBizException(ResManager.loadKDString("数据不存在。", "QingAnalysisDSService_1", "epm-eb-business"));
        }
        QingAnalysisDS model = transToModel(dynamicObject);
        QingAnalysisDS newModel = new QingAnalysisDS();
        try {
            // Commons BeanUtils.copyProperties takes the destination first, so values flow from
            // model into newModel.
            BeanUtils.copyProperties(newModel, model);
        } catch (IllegalAccessException | InvocationTargetException e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
        RequestContext requestContext = RequestContext.get();
        Date now = TimeServiceHelper.now();
        ILocaleString name = model.getName();
        // nameCopy refers to the same ILocaleString as name, so the suffix is written into that
        // object in place for every locale entry.
        ILocaleString nameCopy = name;
        for (Map.Entry<String, String> entry : nameCopy.entrySet()) {
            // Keeps the result within 50 characters: a 60-character name becomes its first 46
            // characters plus "copy", while a 10-character name grows to 14.
            if(entry.getValue() != null && entry.getValue().length() > 46){
                nameCopy.setItem(entry.getKey(), entry.getValue().substring(0, 46) + "copy");
            }else {
                nameCopy.setItem(entry.getKey(), entry.getValue() + "copy");
            }
        }
        // Id 0L is what packageDynamicObject passes to IDUtils.isNull to choose between creating a
        // new row and loading an existing one.
        newModel.setId(0L);
        newModel.setName(nameCopy);
        // Number is built from the current millisecond clock, so two copies made in the same
        // millisecond would get the same number.
        newModel.setNumber("QingAnalysisDS-" + System.currentTimeMillis());
        // The copy always starts in SAVE status, whatever status the source had.
        newModel.setStatus(QingAnalysisDSConstants.Status.SAVE.getValue());
        newModel.setCreatorId(requestContext.getCurrUserId());
        newModel.setCreateTime(now);
        newModel.setModifierId(requestContext.getCurrUserId());
        newModel.setModifyTime(now);
        return save(newModel);
    }


    /**
     * The model, bizmodel and modifier references are dereferenced without null checks, while an
     * empty dataset gets a dedicated message. Creator fields are not read, which is why copy sets
     * them itself.
     */
    public QingAnalysisDS transToModel(DynamicObject dynamicObject) {
        QingAnalysisDS model = new QingAnalysisDS();
        model.setId(dynamicObject.getLong("id"));
        model.setNumber(dynamicObject.getString("number"));
        model.setName(dynamicObject.getLocaleString("name"));
        model.setStatus(dynamicObject.getString("status"));
        model.setModelId(dynamicObject.getDynamicObject("model").getLong("id"));
        model.setBizModelId(dynamicObject.getDynamicObject("bizmodel").getLong("id"));
        DynamicObject dataset = dynamicObject.getDynamicObject("dataset");
        if(dataset == null){
            throw new KDBizException(ResManager.loadKDString("数据集不存在，请删除重新配置。", "QingAnalysisDSService_9", "epm-eb-business"));
        }
        model.setDataset(dataset.getLong("id"));
        model.setTextField(dynamicObject.getString("textfield"));
        model.setValueField(dynamicObject.getString("valuefield"));
        model.setData(dynamicObject.getString("data"));
        model.setFilterEmpty(dynamicObject.getBoolean("filterempty"));
        model.setBpFieldType(dynamicObject.getString("bpfieldtype"));
        model.setModifierId(dynamicObject.getDynamicObject("modifier").getLong("id"));
        model.setModifyTime(dynamicObject.getDate("modifydate"));
        // Blank data leaves dataModel unset; save and publishCheck then dereference it.
        if(StringUtils.isNotBlank(model.getData())){
            model.setDataModel(JSON.parseObject(model.getData(), DsDataModel.class));
        }
        return model;
    }

    private DynamicObject packageDynamicObject(QingAnalysisDS model) {
        Long id = model.getId();
        DynamicObject dynamicObject;
        // Only the creation branch writes creator, create date and the generated global id;
        // updates keep the stored creator values.
        if(IDUtils.isNull(id)){
            id = GlobalIdUtil.genGlobalLongId();
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            dynamicObject.set("creater", model.getCreatorId());
            dynamicObject.set("createdate", model.getCreateTime());
            dynamicObject.set("status", model.getStatus());
        } else {
            dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
        }
        // Reached only in the update branch, when the given id no longer exists.
        if(dynamicObject == null){
            throw new KDBizException(ResManager.loadKDString("数据源不存在，保存失败。", "QingAnalysisDSService_0", "epm-eb-business"));
        }
        // Setting the id explicitly lets save read back the generated id before the object is
        // persisted.
        dynamicObject.set("id", id);
        dynamicObject.set("number", model.getNumber());
        dynamicObject.set("name", model.getName());
        dynamicObject.set("status", model.getStatus());
        dynamicObject.set("model", model.getModelId());
        dynamicObject.set("bizmodel", model.getBizModelId());
        dynamicObject.set("dataset", model.getDataset());
        dynamicObject.set("textfield", model.getTextField());
        dynamicObject.set("valuefield", model.getValueField());
        dynamicObject.set("data", model.getData());
        dynamicObject.set("filterempty", model.getFilterEmpty());
        dynamicObject.set("bpfieldtype", model.getBpFieldType());
        dynamicObject.set("modifier", model.getModifierId());
        dynamicObject.set("modifydate", model.getModifyTime());
        return dynamicObject;
    }

    /**
     * Returns the validated data model, or null after a tip has been shown; unassigned variables
     * and query failures throw instead.
     */
    public DsDataModel publishCheck(long id , IFormView view) {
        // 获取最新数据进行校验
        QingAnalysisDS qingAnalysisDS = load(id);
        DsDataModel dataModel = qingAnalysisDS.getDataModel();
        if(!checkVariableIsComplete(qingAnalysisDS.getModelId() , id , view))
            return null;
        dataModel = checkFieldIsComplete(qingAnalysisDS.getModelId() , dataModel , view);
        // 字段校验合格后，校验数据量
        if(dataModel != null){
            try {
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(qingAnalysisDS.getModelId());
                DataProviderProcessor processor = new DataProviderProcessor(qingAnalysisDS);
                // The query is built only to count rows and confirm that the configured members
                // exist, not to read data.
                QingAnalysisDSQuery qingAnalysisDSQuery = new QingAnalysisDSQuery(dataModel, modelCache, qingAnalysisDS.getDataset(), processor , 0, 0);
                long totalCount = qingAnalysisDSQuery.getTotalCount();
                qingAnalysisDSQuery.checkMemberIsExits();
                // The limit comes from a JVM system property with a default of 10000000; a count
                // of 12000000 exceeds it and ends with a tip and null. A non-numeric property
                // value makes parseInt throw, which the catch below reports.
                String maxDataCount = System.getProperty("qing_analysis_ds_max_data_count", "10000000");
                if(totalCount > Integer.parseInt(maxDataCount)){
                    view.showTipNotification(ResManager.loadResFormat("数据量超过“%1”，请缩小文本字段配置的范围。", "QingAnalysisDSService_8", "epm-eb-business", maxDataCount));
                    return null;
                }
            } catch (Exception e){
                log.error(e.getMessage(), e);
                throw new KDBizException(qingAnalysisDS.getName().toString() + ":" + e.getMessage());
            }
        }
        return dataModel;
    }

    /**
     * Checks run in a fixed order and stop at the first failure: hidden fields, then text fields,
     * then value field dimensions, then the first value configuration. For example, with value
     * fields [A, B] and first configuration dims [A with members, C], the sizes match, but C is
     * not in the list, so the "complete the configuration" tip is shown and null is returned.
     */
    public DsDataModel checkFieldIsComplete(long modelId , DsDataModel dataModel , IFormView view) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<DimensionDto> hideFields = dataModel.getHideFields();
        for (DimensionDto d : hideFields) {
            if(CollectionUtils.isEmpty(d.getMembers())){
                // The dimension is looked up only to put its display name in the tip.
                Dimension dimension = modelCache.getDimension(d.getDimNumber());
                view.showTipNotification(ResManager.loadResFormat("请指定%1维度成员。", "QingAnalysisDSService_2", "epm-eb-business", dimension.getName()));
                return null;
            }
        }
        List<DimensionDto> textFields = dataModel.getTextFields();
        for (DimensionDto d : textFields) {
            if(CollectionUtils.isEmpty(d.getMembers())){
                Dimension dimension = modelCache.getDimension(d.getDimNumber());
                view.showTipNotification(ResManager.loadResFormat("请指定%1维度成员。", "QingAnalysisDSService_2", "epm-eb-business", dimension.getName()));
                return null;
            }
        }
        List<String> valueFields = dataModel.getValueFields();
        if(CollectionUtils.isEmpty(valueFields)){
            view.showTipNotification(ResManager.loadKDString("组成数值字段维度至少有一个维度。", "QingAnalysisDSService_3", "epm-eb-business"));
            return null;
        }
        List<ValueFieldConfigDto> dtoList = dataModel.getValueFieldConf();
        if(CollectionUtils.isEmpty(dtoList)){
            view.showTipNotification(ResManager.loadKDString("请配置数值字段。", "QingAnalysisDSService_4", "epm-eb-business"));
            return null;
        }
        // 只校验第一套配置，其维度数量需与数值字段数量一致
        ValueFieldConfigDto configDto = dtoList.get(0);
        // A count mismatch shows the same message as an empty configuration list.
        if(configDto.getDims().size() != valueFields.size()){
            view.showTipNotification(ResManager.loadKDString("请配置数值字段。", "QingAnalysisDSService_4", "epm-eb-business"));
            return null;
        }
        for (DimensionDto dto : configDto.getDims()) {
            if(valueFields.contains(dto.getDimNumber()) && !CollectionUtils.isEmpty(dto.getMembers())){
                continue;
            }
            view.showTipNotification(ResManager.loadKDString("请完善数值字段的配置。", "QingAnalysisDSService_5", "epm-eb-business"));
            return null;
        }
        return dataModel;
    }

    // 校验变量是否配置
    private boolean checkVariableIsComplete(long modelId ,long qingDsId, IFormView view){
        // 判断是否存在未赋值变量，存在直接报错
        List<QingAnalysisDSVar> varList = QingAnalysisDSVarService.getInstance().queryVarConf(modelId, qingDsId);
        if(CollectionUtils.isNotEmpty(varList)){
            Optional<QingAnalysisDSVar> optional = varList.stream().filter(var -> StringUtils.isEmpty(var.getVariableJson())).findAny();
            if(optional.isPresent()){
                throw new KDBizException(ResManager.loadKDString("存在未赋值变量，请先于变量赋值中赋值后再进行发布。", "QingAnalysisDSService_11", "epm-eb-business"));
            }
        }
        return true;
    }


}
