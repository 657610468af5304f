/*
 * Runs the shared adjust-bill checks as a batch operation validator, acting as their data source.
 * validate() runs only when a log-sign switch or an operation option asks for it, and then passes
 * all dataEntities to AbstractAdjustValidator.getInstance(this, operateKey).batchValidate.
 * setDynObj4Batch sets the current bill, which getValue, getEntryEntity and the entry-row helpers
 * all read. It also rebuilds the period list and regroups the bill's detail rows into entryentity.
 * Custom-dimension info and control-dimension existence are cached per "modelId_bizModelId" key
 * for the life of the instance. The form-only hooks (setEnable, setResponseTheChanged,
 * singleValidate) do nothing here.
 */
package kd.epm.eb.business.adjust.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidatePriority;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.LogSignHelper;

/**
 * Description: 预算调整单操作校验
 *
 */
public class AdjustBillOpValidator extends AbstractValidator implements IBatchAdjustValidatorSource {


    /**
     * Chooses the field set: EB forms read multperiod and have no business model, while other
     * forms read budgetperiods and bizModel.
     */
    private boolean isEb = false;

    public AdjustBillOpValidator(boolean isEb) {
        this.isEb = isEb;
        // Uses First priority so this validator is placed at the front of the validation order.
        setValidatePriority(ValidatePriority.First);
    }

    @Override
    public void validate() {
        // && binds tighter than ||, so checks run when the switch is on, or when an option exists
        // and carries the variable; a null option with the switch off skips them.
        if (isNeedValidate() || getOption() != null && getOption().containsVariable("AdjustBillOpValidator_NeedValidate")) {
            AbstractAdjustValidator.getInstance(this, getOperateKey()).batchValidate(dataEntities);
        }
    }

    public static boolean isNeedValidate() {
        try {
            // Any Throwable from the switch lookup is swallowed and becomes false, so a failing
            // lookup turns validation off rather than failing the operation.
            return LogSignHelper.needLog("AdjustBillValidate", "NeedValidate");
        } catch (Throwable ex) {
        }
        return false;
    }

    /**
     * Set by setDynObj4Batch for the current bill and null until a non-null bill is given.
     */
    DynamicInfoCollection periodInfos = null;

    @Override
    public DynamicInfoCollection getCachePeriodInfo() {
        return periodInfos;
    }

    /**
     * Cache shared by every bill this instance validates, keyed by getKey.
     */
    Map<String, DynamicInfoCollection>customDimsMap =new HashMap<>(10);

    @Override
    public DynamicInfoCollection getCustomDimsInfoCache() {

        Long modelId = getModelId();
        Long bizModelId = getBizModelId();

        // For example, model 100 on an EB form gives the key "100_0".
        String key = getKey(modelId, bizModelId);
        //存在缓存直接返回
        if( customDimsMap.containsKey(key)){
            return customDimsMap.get(key);
        }

        //不存在，查询当前模版模型或应用下的自定义维度
        DynamicInfoCollection infos =null;
        // EB forms look up dimensions by model only, while others also use the business model.
        if( isEb){
            //EB 查询 EB下维度
            infos = AdjustHelper.buildCustomDimInfo(modelId);
        }else {
            //非EB 按模型和业务模型查询维度
            infos =AdjustHelper.buildCustomDimInfo(modelId, bizModelId);
        }
        // The result is stored even when it is null, so containsKey returns true afterwards and
        // the lookup is not repeated.
        customDimsMap.put(key, infos);
        return infos;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String prop) {
        // With no current bill this returns null instead of reading any entry.
        if (getDynObj4Batch() != null) {
            return getDynObj4Batch().getDynamicObjectCollection(prop);
        }
        return null;
    }

    @Override
    public String getFormType() {
        return AbstractAdjustValidator.getFormType(this);
    }



    @Override
    public IModelCacheHelper getModelCache(Long modelId) {
        return ModelCacheContext.getOrCreate(getModelId());
    }

    @Override
    public Object getValue(String prop) {
        if (getDynObj4Batch() != null) {
            return getDynObj4Batch().get(prop);
        }
        return null;
    }

    @Override
    public void setResponseTheChanged(boolean need) {

    }

    @Override
    public boolean isCheckModel() {
        return false;
    }

    @Override
    public boolean isEbForm() {
        return isEb;
    }

    @Override
    public void setEnable(Boolean paramBoolean, int paramInt,
                          String... paramVarArgs) {

    }

    @Override
    public void singleValidate(String opType) {

    }

    @Override
    public boolean checkAdjustment(String operation) {
        return false;
    }

    private DynamicObject curDynObj=null;
    @Override
    public void setDynObj4Batch(DynamicObject obj){
        curDynObj=obj;
        if(curDynObj!=null) {
            // curDynObj is assigned before getValue is called, because getValue reads it.
            DynamicObjectCollection periods = isEbForm()? (DynamicObjectCollection)getValue("multperiod") : (DynamicObjectCollection)getValue("budgetperiods");
            periodInfos = new DynamicInfoCollection( ResManager.loadKDString("多选期间信息-id,编码，名称，序号","BaseEbAdjustBillEditPlugin_20","epm-eb-formplugin", new Object[0]),
                    new String[] {"id", "number", "name", "order"});

            // Orders start at 1 and follow the collection order, so the second selected period
            // gets order 2.
            int num = 1;
            for (DynamicObject period : periods) {
                // Each period row is a multi-select base data entry, so its values are read
                // through fbasedataid.
                String name = period.getString("fbasedataid.name");
                String id = period.getString("fbasedataid.id");
                String number = period.getString("fbasedataid.number");
                periodInfos.addInfo(id,number,name,num);
                num++;
            }

            // Regroups the detail rows without queries, and runs only after periodInfos is filled
            // for this bill.
            convertToAdjustEntity(false);
        }
    }

    @Override
    public DynamicObject getDynObj4Batch(){
        return curDynObj;
    }


    @Override
    public void addErrorMessage(ExtendedDataEntity dataEntity, String content) {
        super.addErrorMessage(dataEntity, content);
    }

    @Override
    public void batchCreateNewEntryRow(String prop, int rowNum) {
        if (getDynObj4Batch() != null) {
            DynamicObjectCollection col = getDynObj4Batch().getDynamicObjectCollection(prop);
            // Adds rowNum blank rows, so zero or a negative count adds none.
            for (int i = 0 ; i < rowNum; i++) {
                col.addNew();
            }
        }
    }

    @Override
    public void deleteEntryData(String prop) {
        if (getDynObj4Batch() != null) {
            DynamicObjectCollection col = getDynObj4Batch().getDynamicObjectCollection(prop);
            // Removes every row so that callers can rebuild the entry from scratch.
            col.clear();
        }
    }





    @Override
    public Long getBizModelId() {
        // Both an EB form and a missing bizModel give 0, so cache keys and filters use 0 as the
        // business model.
        if (isEbForm()) {
            // eb表单没有业务模型，直接返回0
            return 0L;
        }
        DynamicObject bizModel = (DynamicObject) getValue("bizModel");
        if (bizModel != null) {
            return bizModel.getLong("id");
        }
        return 0L;
    }

    @Override
    public Long getModelId() {
        // With no model value, 0 is returned.
        DynamicObject model = (DynamicObject) getValue("model");
        if (model != null) {
            return model.getLong("id");
        }
        return 0L;
    }



    @Override
    public DynamicObject getEntryRowEntity(String prop, int rowindex) {
        if (getDynObj4Batch() != null) {
            // rowindex is zero-based within the named entry.
            return getDynObj4Batch().getDynamicObjectCollection(prop).get(rowindex);
        }
        return null;
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {

        String dimNum = null;

        // Custom keys are resolved through the custom-dimension cache, matching controlkey and
        // returning number.
        if (controlKey.contains("custom")) {
            DynamicInfoCollection customDims = getCustomDimsInfoCache();
            dimNum = (String) customDims.getValOfOnePropByAnotherProp("number", "controlkey", controlKey);

        } else {
            // Matches the key by substring against each system dimension number in lower case; the
            // last match in enum order wins, and with no match the result is null.
            for (SysDimensionEnum dimensionEnum : SysDimensionEnum.values()) {
                if (controlKey.contains(dimensionEnum.getNumber().toLowerCase())) {
                    dimNum = dimensionEnum.getNumber();
                }
            }
        }

        return dimNum;
    }

    @Override
    public Map<String, String> getCustomDimMap() {
        return null;
    }

    @Override
    public boolean isExistControlDim() {
        Long modelId = getModelId();
        Long bizModelId = getBizModelId();

        // Uses the same key scheme as the custom-dimension cache, with its own map.
        String key = getKey(modelId, bizModelId);
        //存在缓存直接返回
        if( existControlDims.containsKey(key)){
            return existControlDims.get(key);
        }

        //不存在，查询是否存在控制维度
        QFilter modelQF = new QFilter("model", "=", getModelId());
        QFilter bizModelQF = new QFilter("businessmodel", "=", getBizModelId());
        // Only existence is asked, so a single control-dimension record for the model and business
        // model makes this true.
        boolean exists = QueryServiceHelper.exists("eb_bgmcontroldimension", new QFilter[]{modelQF, bizModelQF});

        existControlDims.put(key,exists);
        return exists;
    }

    private Map<String, Boolean> existControlDims =new HashMap<>(16);

    private String getKey(Long modelId, Long bizModelId) {
        String key = modelId +"_" +bizModelId;
        return key;
    }

}
