/*
 * Creates one preset dimension view group per DimensionViewGroupEnum entry for a model and links
 * each group to the default view that DimensionViewPreset.presetData made for the same dimension.
 * It then writes the group id back onto the model's views. The views named in viewMap must already
 * be saved, because the second half reloads eb_dimensionview rows from the database.
 */
package kd.epm.eb.business.DimensionView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.DimensionViewGroupEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;

/**
 * @Description 维度视图组预置数据
 */
public class DimensionViewGroupPreset {

    /**
     * 预置维度视图组数据
     * @param modelId 模型ID
     * @param viewMap 先前的构建的预置数据id对应，key：维度id，value：维度视图id
     * @return key：维度id，value：维度视图组id
     */
    public static Map<Long, Long> presetData(String modelId, Map<Long, Long> viewMap) {

        // Result map keyed by dimension id. It stays empty, and nothing is saved, when the model
        // id is empty or the model has none of the preset dimensions.
        Map<Long, Long> idMap = new HashMap<>(16);
        //预置模型ID为空
        if (StringUtils.isEmpty(modelId)) {
            return idMap;
        }

        // 系统预置维度视图组枚举
        List<DimensionViewGroupEnum> list = DimensionViewGroupEnum.getAll();
        // 需要保存的维度视图组数据
        List<DynamicObject> save = new ArrayList<>(list.size());
        // 获取模型对应的维度数据
        Map<String, Long> dimMap = DimensionViewPreset.getDimensionIdMap(modelId);
        //预置维度为空，不进行预置维度视图组
        if (dimMap.size() == 0) {
            return idMap;
        }
        // 维度视图组集合
        Map<Long, Long> viewViewGroupMap = new HashMap<>(16);
        // 循环生成预置的维度视图组
        for (DimensionViewGroupEnum dimensionViewGroupEnum : list) {
            // 维度视图组动态对象
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_dimensionview_group");
            // 预置预置唯一id
            long id = GlobalIdUtil.genGlobalLongId();
            String dimensionNumber = dimensionViewGroupEnum.getDimensionNumber();
            // 设置预置的维度数据
            dynamicObject.set("id", id);
            dynamicObject.set("number", dimensionViewGroupEnum.getNumber());
            dynamicObject.set("name", LanguageUtils.getLocaleValue(dimensionViewGroupEnum.getName(),
                    dimensionViewGroupEnum.getNameKey().getResourceID(), "epm-eb-common"));
            dynamicObject.set("type", "1");
            // Two lookups chain dimension number to dimension id to view id: number X mapped to
            // dimension 101, with viewMap {101→555}, gives default view 555. A number missing from
            // dimMap yields a null dimension id, so the group's dimension is null too.
            Long defaultView = viewMap.get(dimMap.get(dimensionNumber));
            dynamicObject.set("defaultview", defaultView);
            dynamicObject.set("description", "");
            dynamicObject.set("model", modelId);
            dynamicObject.set("creater", UserUtils.getUserId());
            dynamicObject.set("createdate", TimeServiceHelper.now());
            dynamicObject.set("modifier", UserUtils.getUserId());
            dynamicObject.set("modifydate", TimeServiceHelper.now());
            dynamicObject.set("dimension", dimMap.get(dimensionNumber));
            // 来源
            dynamicObject.set("source", "1");
            dynamicObject.set("parent", 0L);

            // If two enum entries share a dimension number, the later group id replaces the
            // earlier one in both maps.
            idMap.put(dimMap.get(dimensionNumber), id);
            // key为默认视图，value为视图组ID
            viewViewGroupMap.put(defaultView, id);
            save.add(dynamicObject);
        }
        // The groups are saved in one batch before the views are reloaded, so the group ids placed
        // on views already exist.
        SaveServiceHelper.save(save.toArray(new DynamicObject[0]));
        // 根据默认的维度视图更新维度视图所属的维度视图组
        QFBuilder qfBuilder = new QFBuilder("model","=",IDUtils.toLong(modelId));
        // Every view of the model is loaded, not only the preset defaults. Continuing the example
        // with group id 900, view 555 gets viewgroup 900, while any view id that is not a key of
        // viewViewGroupMap gets a null viewgroup.
        DynamicObject[] views = BusinessDataServiceHelper.load("eb_dimensionview",
                "id, viewgroup", qfBuilder.toArray());
        if (views.length > 0) {
            for (DynamicObject view : views) {
                view.set("viewgroup", viewViewGroupMap.get(view.getLong("id")));
            }
            SaveServiceHelper.save(views);
        }
        return idMap;
    }

}
