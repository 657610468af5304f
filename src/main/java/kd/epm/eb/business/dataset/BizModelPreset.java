/*
 * Creates, once per model, the preset business model record in eb_businessmodel, with one scenario
 * entry for each given scenario id and one view entry for each preset dimension found in the
 * model. presetData first calls isExistPreset, which looks for a record numbered AunnalBudget in
 * that model. It then calls getPresetDimensionIds, which also fills an id-to-number map. That map
 * decides which view entries get a default view or view group before the single save.
 * queryByNumber reads the same record with the same two filters.
 */
package kd.epm.eb.business.dataset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.BizModelEnum;
import kd.epm.eb.common.enums.DataSetPresetDimEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;

public class BizModelPreset {

    /**
     * Returns without saving when the preset exists or ids is null; an empty ids list still saves
     * a model with no scenario rows. Only one of viewMap or viewGroupMap is read, as chosen by
     * isBgmdModelSave, and both are keyed by dimension id. modelId must parse as a long.
     */
    public static void presetData(String modelId, List<Long> ids, Map<Long, Long> viewMap, Map<Long, Long> viewGroupMap, boolean isBgmdModelSave) {
        // 是否存在预置业务模型
        if (isExistPreset(modelId) || null == ids) {
            return;
        }
        // 新建业务模型
        BizModelEnum bizModelEnum = BizModelEnum.AUNNALBUDGET;
        // The record is built in memory only and is persisted by the single save at the end of
        // this method.
        DynamicObject dynamicObject = BusinessDataServiceHelper
                .newDynamicObject("eb_businessmodel");
        dynamicObject.set("number", bizModelEnum.getNumber());
        dynamicObject.set("name", LanguageUtils.getLocaleValue(bizModelEnum.getName(), bizModelEnum.getNameKey().getResourceID(), "epm-eb-common"));
        dynamicObject.set("model", Long.parseLong(modelId));
        dynamicObject.set("creater", UserUtils.getUserId());
        dynamicObject.set("createdate", TimeServiceHelper.now());

        dynamicObject.set("modifier", UserUtils.getUserId());
        dynamicObject.set("modifydate", TimeServiceHelper.now());
        dynamicObject.set("issyspreset", bizModelEnum.getIsSysPreset());
        // 场景分录
        // 预置场景业务模型
        DynamicObjectCollection appscenarios = dynamicObject.getDynamicObjectCollection("scenarioentry");
        for (Long id : ids) {
            DynamicObject row = appscenarios.addNew();
            // Only the id is set on this stub, so the entry row refers to an existing scenario by
            // that id.
            DynamicObject appscenario = BusinessDataServiceHelper
                    .newDynamicObject("eb_applicationscenario");
            appscenario.set("id", id);
            row.set("appscenario", appscenario);
        }
        // 获取需要预置的维度
        DynamicObjectCollection viewEntry = dynamicObject.getDynamicObjectCollection("viewentry");
        Map<Long, String> dimNumberMap = new HashMap<>(16);
        // The call fills dimNumberMap as a side effect, and the rows keep the dimension order
        // (dseq ascending).
        List<Long> dimIds = getPresetDimensionIds(modelId, dimNumberMap);
        // 维度视图分录
        for (Long id : dimIds) {
            DynamicObject row = viewEntry.addNew();
            DynamicObject dimension = BusinessDataServiceHelper
                    .newDynamicObject("epm_dimension");
            dimension.set("id", id);
            row.set("dimension", dimension);
            // 填充默认的维度视图
            if (isBgmdModelSave) {
                // In this branch, any dimension whose number passes SysDimensionEnum.dimHasView
                // gets its group from viewGroupMap. In the other branch only the entity dimension
                // gets a view, taken from viewMap. Dimensions with no entry in the chosen map are
                // left without one.
                if (viewGroupMap.containsKey(id) && dimNumberMap.get(id) != null && SysDimensionEnum.dimHasView(dimNumberMap.get(id))) {
                    DynamicObject viewGroup = BusinessDataServiceHelper.newDynamicObject("eb_dimensionview_group");
                    viewGroup.set("id", viewGroupMap.get(id));
                    row.set("viewgroup", viewGroup);
                }
            } else {
                if (viewMap.containsKey(id) && dimNumberMap.get(id) != null && SysDimensionEnum.Entity.getNumber().equals(dimNumberMap.get(id))) {
                    DynamicObject view = BusinessDataServiceHelper
                            .newDynamicObject("eb_dimensionview");
                    view.set("id", viewMap.get(id));
                    row.set("view", view);
                }
            }

        }
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});


    }

    /**
     * 是否存在预置业务模型
     *
     * @param modelId 模型id
     * @return boolean
     */
    public static boolean isExistPreset(String modelId) {
        // The two filters in the array are combined with AND, so only this model's record with
        // that number counts.
        QFilter qFilter = new QFilter("model", "=", Long.parseLong(modelId));
        QFilter qFilter1 = new QFilter("number", "=", "AunnalBudget");
        boolean exists = QueryServiceHelper.exists("eb_businessmodel", new QFilter[]{qFilter, qFilter1});
        return exists;
    }

    /**
     * @param modelId 模型id
     * @return DynamicObject
     */
    public static DynamicObject queryByNumber(String modelId) {
        QFilter qFilter = new QFilter("model", "=", Long.parseLong(modelId));
        QFilter qFilter1 = new QFilter("number", "=", "AunnalBudget");
        // Reads only id, number, name and issyspreset of the preset record for the model.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_businessmodel", "id,number,name,issyspreset", new QFilter[]{qFilter, qFilter1});
        return dynamicObject;
    }

    /**
     * 获取预置维度id集合
     *
     * @param modelId 模型id
     * @param dimNumberMap 维度id与编码的映射，由本方法填充
     * @return List<Long>
     */
    public static List<Long> getPresetDimensionIds(String modelId, Map<Long, String> dimNumberMap) {
        // The wanted numbers come from DataSetPresetDimEnum. Numbers that do not exist in this
        // model are simply absent, and the result is an empty list when none match. The caller's
        // dimNumberMap is written for every row returned.
        List<Long> list = new ArrayList<>(16);
        List<String> dimensionNumber = new ArrayList<>(16);
        dimensionNumber.addAll(DataSetPresetDimEnum.getAllNumber());
        QFilter modelQf = new QFilter("model", "=", Long.parseLong(modelId));
        QFilter qFilter = new QFilter("number", "in", dimensionNumber);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epm_dimension",
                "id,number", new QFilter[]{modelQf, qFilter}, "dseq asc");
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                list.add(dynamicObject.getLong("id"));
                dimNumberMap.put(dynamicObject.getLong("id"), dynamicObject.getString("number"));
            }
        }
        return list;
    }
}
