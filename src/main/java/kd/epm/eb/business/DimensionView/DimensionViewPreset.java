/*
 * Builds preset dimension data for a model. presetData creates one root dimension view per
 * DimensionViewEnum entry and returns dimension id to view id. getDimensionIdMap resolves the
 * enum's dimension numbers to the model's dimension ids and is also used by the group and view
 * member presets. The map presetData returns is the viewMap those presets take, and its views must
 * be saved before DimensionViewGroupPreset reloads them. setChangeTypePresetData separately gives
 * a fixed set of change type members the dimension's base view, plus a preset formula where one is
 * defined.
 */
package kd.epm.eb.business.DimensionView;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.epm.eb.common.enums.DimensionViewEnum;
import kd.epm.eb.common.enums.dimensionEnums.ChangeTypeFormulaEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;

/**
 * @Description 维度视图预置数据
 */
public class DimensionViewPreset {

    /**
     * 预置维度视图数据
     * @param modelId 模型ID
     * @return key：维度id，value：维度视图id
     */
    public static Map<Long, Long> presetData(String modelId) {

        // Returned map keyed by dimension id. It is left empty, with nothing saved, when the model
        // id is empty or the model has none of the preset dimensions.
        Map<Long, Long> idMap = new HashMap<>(16);
        //预置模型ID为空
        if (StringUtils.isEmpty(modelId)) {
            return idMap;
        }

        // 系统预置维度视图枚举
        List<DimensionViewEnum> list = DimensionViewEnum.getAll();
        // 需要保存的维度视图数据
        List<DynamicObject> save = new ArrayList<>(list.size());
        // 获取模型对应的维度数据
        Map<String, Long> dimMap = getDimensionIdMap(modelId);
        //预置维度为空，不进行预置维度视图
        if (dimMap.size() == 0) {
            return idMap;
        }
        // 循环生成预置的维度视图
        for (DimensionViewEnum dimensionViewEnum : list) {
            // 维度视图动态对象
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_dimensionview");
            // 预置预置唯一id
            long id = GlobalIdUtil.genGlobalLongId();
            // 设置预置的维度数据
            dynamicObject.set("id", id);
            dynamicObject.set("number", dimensionViewEnum.getNumber());
            dynamicObject.set("name", LanguageUtils.getLocaleValue(dimensionViewEnum.getName(),
                    dimensionViewEnum.getNameKey().getResourceID(), "epm-eb-common"));
            dynamicObject.set("model", modelId);
            // A view whose dimension number is missing from dimMap is still built and saved, with
            // a null dimension, and its idMap entry below is then keyed by null.
            dynamicObject.set("dimension", dimMap.get(dimensionViewEnum.getDimensionNumber()));
            // Each preset view is a single root node: level 1, first sequence, no parent, a leaf,
            // and a long number of "!" plus its own number, so number V gives "!V".
            dynamicObject.set("level", 1);
            dynamicObject.set("dseq", 1);
            dynamicObject.set("longnumber", "!" + dimensionViewEnum.getNumber());
            dynamicObject.set("isleaf", true);
            dynamicObject.set("source", dimensionViewEnum.getSource());
            dynamicObject.set("parent", 0L);
            dynamicObject.set("usage", "0");
            dynamicObject.set("baseview", 0L);
            dynamicObject.set("creater", UserUtils.getUserId());
            dynamicObject.set("createdate", TimeServiceHelper.now());
            dynamicObject.set("modifier", UserUtils.getUserId());
            dynamicObject.set("modifydate", TimeServiceHelper.now());
            dynamicObject.set("description", "");

            // If the enum lists the same dimension number twice, only the last view id is kept for
            // that dimension.
            idMap.put(dimMap.get(dimensionViewEnum.getDimensionNumber()), id);
            save.add(dynamicObject);
        }
        // All views are saved in one batch after the loop, so every id in the returned map is
        // persisted before the caller passes it on.
        SaveServiceHelper.save(save.toArray(new DynamicObject[0]));
        return idMap;
    }

    /**
     * 获取维度id对应
     * @return java.util.Map<java.lang.String, java.lang.Long>
     */
    public static Map<String, Long> getDimensionIdMap(String modelId) {
        // Number to id map for the model, limited to the dimension numbers listed in
        // DimensionViewEnum. Numbers the model lacks are simply absent, so callers get null from
        // get.
        Map<String, Long> map = new HashMap<>(16);
        List<String> dimensionNumber = new ArrayList<>(10);
        for (DimensionViewEnum dimensionViewEnum : DimensionViewEnum.getAll()) {
            dimensionNumber.add(dimensionViewEnum.getDimensionNumber());
        }
        // Long.parseLong throws NumberFormatException for a null or non-numeric model id.
        // presetData checks for an empty id before calling here.
        QFilter modelQf = new QFilter("model", "=", Long.parseLong(modelId));
        QFilter qFilter = new QFilter("number", "in", dimensionNumber);
        // Rows come back ordered by dseq, but a HashMap does not keep that order. If two rows
        // share a number, the later one wins.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epm_dimension",
                "id,number", new QFilter[]{modelQf, qFilter}, "dseq asc");
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                map.put(dynamicObject.getString("number"), dynamicObject.getLong("id"));
            }
        }

        return map;
    }

    // ========================================= 预置变动类型成员维度视图begin =======================================
    /**
     * 预置变动类型维映射数据
     * @param modelId 模型ID
     * @return void
     */
    public static void setChangeTypePresetData(Long modelId) {
        // 预置变动类型成员编码为：CurrentPeriod，EndingBalance，EBChanges，Occupation，Execute
        List<String> numbers = Arrays.asList("CurrentPeriod","EndingBalance","EBChanges","Occupation","Execute");
        // Members are filtered by model and the five fixed numbers only, not by dimension.
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("number", "in", numbers);
        // 获取变动类型维度成员动态对象
        DynamicObject[] members = BusinessDataServiceHelper.load("epm_changetypemembertree",
                "id,number,isPeriodDistribution,dimension.id,view,entryentity_formul,entryentity_formul.formulview," +
                        "entryentity_formul.formula,entryentity_formul.formulaname", qfBuilder.toArray());
        if (members.length > 0) {
            // The dimension id is taken from the first loaded member and the base view is looked
            // up once for it, so every member gets the same view id.
            long dimensionId = members[0].getLong("dimension.id");
            // 获取基础视图
            Long viewId = DimensionViewServiceHelper.getInstance().queryBaseViewId(modelId, dimensionId);
            for (DynamicObject member : members) {
                // 获取变动类型成员编码
                String number = member.getString("number");
                // 预置CurrentPeriod时当期是否期末发生额分布字段值为：true
                if ("CurrentPeriod".equals(number)) {
                    // CurrentPeriod also gets isPeriodDistribution set to true, in addition to the
                    // view or formula handling below.
                    member.set("isPeriodDistribution",true);
                }
                // 预置公式设置取数视图
                List<String> formulaData = ChangeTypeFormulaEnum.getFormulaData(number);
                // A non-null result is read as a pair: formula at index 0, formula name at index
                // 1. Such members get a new formula entry row carrying the base view. Members
                // without formula data get the base view on their own view field instead.
                if (formulaData != null) {
                    DynamicObjectCollection entryentity_formul = member.getDynamicObjectCollection("entryentity_formul");
                    DynamicObject object = entryentity_formul.addNew();
                    // 设置取数视图
                    object.set("formulview",viewId);
                    // 设置公式
                    object.set("formula", formulaData.get(0));
                    // 设置公式名称
                    object.set("formulaname", formulaData.get(1));
                } else {
                    // 无预置公式时直接设置取数视图
                    member.set("view",viewId);
                }
            }
            // The save runs only when at least one member matched; with no match, no base view is
            // looked up and nothing is written.
            SaveServiceHelper.save(members);
        }
    }

    // ========================================= 预置变动类型成员维度视图end =======================================

}
