/*
 * Copies the members of each preset dimension into eb_viewmember rows attached to that dimension's
 * preset view, keeping the source tree shape. For each DimensionViewGroupEnum entry it loads the
 * members from the entry's member tree entity and builds new rows that point back to their source
 * through memberid. It then rewrites each parent reference from the source member id to the new
 * row id. Rows for all dimensions are saved together in one batch.
 */
package kd.epm.eb.business.DimensionView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.DimensionViewGroupEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;

/**
 * @Description 预置维度视图维度成员数据
 */
public class ViewMemberPreset {

    /**
     * 预置维度视图成员数据
     * @param modelId 模型ID
     * @param viewMap 预置维度视图数据id对应，key：维度id，value:维度视图id
     * @return void
     */
    public static void presetData(String modelId, Map<Long, Long> viewMap) {
        // 系统预置维度视图组枚举
        List<DimensionViewGroupEnum> list = DimensionViewGroupEnum.getAll();
        List<DynamicObject> save = new ArrayList<>(list.size());
        // 维度编码对应维度id
        Map<String, Long> dimMap = DimensionViewPreset.getDimensionIdMap(modelId);
        // When the model has none of the preset dimensions, nothing is loaded or saved.
        if (dimMap.size() == 0) {
            return;
        }
        // 循环预置维度成员到维度视图成员中
        for (DimensionViewGroupEnum dimensionViewGroupEnum : list) {
            // tempSave and memViewMap are reset for each dimension, so parent remapping only
            // resolves parents loaded for the same dimension.
            List<DynamicObject> tempSave = new ArrayList<>(16);
            //源成员id : 预置成员id
            Map<Long,Long> memViewMap = new HashMap<>(16);
            Long dimId = dimMap.get(dimensionViewGroupEnum.getDimensionNumber());
            // 构造条件，查询当前维度下的成员
            QFBuilder qfBuilder = new QFBuilder("model", "=", IDUtils.toLong(modelId));
            qfBuilder.add(new QFilter("dimension", "=", dimId));
            String selectField = "id, name, number, simplename, shownumber, longnumber, parent, aggoprt, level, dseq, membersource, disable, enable, isleaf";
            DynamicObject[] load = BusinessDataServiceHelper.load(dimensionViewGroupEnum.getDimMemberTree(),
                    selectField, qfBuilder.toArrays());
            for (DynamicObject member : load) {
                // 维度视图成员动态对象
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_viewmember");
                // 预置预置唯一id
                long id = GlobalIdUtil.genGlobalLongId();
                // 设置预置的维度视图数据
                dynamicObject.set("id", id);
                dynamicObject.set("name", member.getLocaleString("name"));
                dynamicObject.set("number", member.getString("number"));
                dynamicObject.set("simplename", member.getLocaleString("simplename"));
                dynamicObject.set("shownumber", member.getString("shownumber"));
                dynamicObject.set("model", modelId);
                dynamicObject.set("dimension", dimId);
                dynamicObject.set("memberid", member.getLong("id"));
                // The view is looked up by dimension id in the map from
                // DimensionViewPreset.presetData, so it is null for a dimension that map has no
                // view for.
                dynamicObject.set("view", viewMap.get(dimId));
                dynamicObject.set("aggoprt", member.getString("aggoprt"));
                dynamicObject.set("level", member.getString("level"));
                dynamicObject.set("dseq", member.getString("dseq"));
                dynamicObject.set("longnumber", member.getString("longnumber"));
                dynamicObject.set("isleaf", member.getBoolean("isleaf"));
                // 成员来源
                dynamicObject.set("membersource", "3");
                // For now parent holds the source parent's id. A member without a parent leaves
                // the field unset.
                DynamicObject parent = member.getDynamicObject("parent");
                if (parent != null) {
                    dynamicObject.set("parent", parent.get("id"));
                }
                dynamicObject.set("enable", "1");
                dynamicObject.set("disable", member.getBoolean("disable"));
                dynamicObject.set("modifier", UserUtils.getUserId());
                dynamicObject.set("modifydate", TimeServiceHelper.now());
                dynamicObject.set("status", "C");

                // Records source member id to new row id for every member loaded in this
                // dimension, for the remap below.
                memViewMap.put(member.getLong("id"), id);
                tempSave.add(dynamicObject);
            }
            // 将上级由源成员id替换为预置成员id
            for (DynamicObject dynamicObject : tempSave) {
                // The remap runs only after the whole dimension is read, because a parent may be
                // loaded after its children. For example, source member 10 with parent 5, where 5
                // got new id 700, first stores 5 and is rewritten here to 700. A parent id not
                // loaded for this dimension becomes null.
                dynamicObject.set("parent", memViewMap.get(dynamicObject.getLong("parent")));
            }
            save.addAll(tempSave);
        }

        // One save covers the rows of every dimension, after all parents have been remapped.
        SaveServiceHelper.save(save.toArray(new DynamicObject[0]));
    }

}
