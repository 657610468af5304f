/*
 * Rewrites the entity value stored on one model's data-lock case detail rows so that it names a
 * non-preset view of the entity dimension. update first finds the model's entity dimension. It
 * then keeps that model's entity views whose fsource is "0" and reads every detail row joined to
 * its lock case for the model. A row changes only when its case points at one of those views and
 * its entity column still holds the bare entity dimension number. The collected (new value, detail
 * id) pairs are written in one batch update on the epm route.
 */
package kd.epm.eb.business.datalock;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.business.DimensionView.ViewMemberUpgradeService;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 锁定方案实体维度视图升级
 */
public class DataLockUpViewService {

    /**
     * 数据更新
     *
     * @param dimViewMapByBaseView key-基础视图id, k2-viewid，v2-视图属性
     * @param dimensionMapByModel  key-modelid, k2-维度id, v2-维度对象
     * @param modelId              本次的模型
     */
    public static void update(Map<Long, Map<Long, Map<String, Object>>> dimViewMapByBaseView, Map<Long, Map<Long, Dimension>> dimensionMapByModel, Long modelId) {
        // Null maps or an empty model id end the upgrade with nothing written.
        if (dimViewMapByBaseView == null || dimensionMapByModel == null || IDUtils.isEmptyLong(modelId)) {
            return;
        }
        //取本次模型存在的维度
        //K-维度id,V-维度
        Map<Long, Dimension> dimensionMap = dimensionMapByModel.getOrDefault(modelId, Maps.newHashMapWithExpectedSize(16));
        if (dimensionMap.isEmpty()) {
            return;
        }
        // 0L marks "no entity dimension" for the check after the loop; the first dimension whose
        // number equals the entity dimension number wins.
        Long entityDimId = 0L;
        String entityNumber = SysDimensionEnum.Entity.getNumber();
        //取实体维度id
        for (Dimension dimension : dimensionMap.values()) {
            if (entityNumber.equals(dimension.getNumber())) {
                entityDimId = dimension.getId();
                break;
            }
        }
        if (IDUtils.isEmptyLong(entityDimId)) {
            return;
        }
        //过滤本次模型、实体维度、fsource为0的视图
        //K-视图id,v-视图属性
        Map<Long, Map<String, Object>> notPresetViewMap = Maps.newHashMapWithExpectedSize(16);
        // The lambda below needs an effectively final copy of the id it compares against.
        Long finalEntityDimId = entityDimId;
        dimViewMapByBaseView.forEach((baseViewId, viewMap) -> {
            for (Map.Entry<Long, Map<String, Object>> entry : viewMap.entrySet()) {
                Long viewId = entry.getKey();
                Map<String, Object> view1 = entry.getValue();
                // The casts expect fmodelid and fdimensionid as Long and fsource as String in
                // every view map; the equals calls below need both ids to be present.
                Long tempModelId = (Long) view1.get("fmodelid");
                Long dimensionId = (Long) view1.get("fdimensionid");
                String source = (String) view1.get("fsource");
                if (tempModelId.equals(modelId) && dimensionId.equals(finalEntityDimId) && "0".equals(source)) {
                    notPresetViewMap.put(viewId, view1);
                }
            }
        });
        if (notPresetViewMap.isEmpty()) {
            return;
        }
        //取锁定方案明细的实体维度数据
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select a.fid id, a.fentity entity, b.fentityviewid entityview " +
                        "from t_bgmd_datalockcasedetail a inner join t_bgmd_datalockcase b on b.fid=a.fcaseid and b.fmodelid=?",
                modelId);
        List<Object[]> dataLockUpdateParams = new ArrayList<>(16);
        DataSet rows = ViewMemberUpgradeService.queryDatasetBySql(sqlBuilder, "queryDataLock");
        if (rows != null && !rows.isEmpty()) {
            while (rows.hasNext()) {
                Row row = rows.next();
                Long entityView = row.getLong("entityview");
                // Rows whose case uses a preset view, another dimension's view or another model's
                // view are left untouched.
                if (!notPresetViewMap.containsKey(entityView)) {
                    continue;
                }
                String entity = row.getString("entity");
                // Only a value equal to the dimension number itself is rewritten, so a row already
                // holding a member number or an already suffixed value is not changed again.
                if (!entityNumber.equals(entity)) {
                    continue;
                }
                Map<String, Object> view = notPresetViewMap.get(entityView);
                String viewNumber = (String) view.get("fnumber");
                // With entity number E and view number V01 the stored value becomes E_V01.
                String newEntityNumber = entityNumber + "_" + viewNumber;
                Long id = row.getLong("id");
                dataLockUpdateParams.add(new Object[]{newEntityNumber, id});
            }
        }
        // When no row qualified the list is empty and the helper returns without touching the
        // database.
        dataLockCaseDetailEntityUpdateRows("t_bgmd_datalockcasedetail", dataLockUpdateParams);
    }

    /**
     * 更新锁定方案实体维度数据
     *
     * @param ebTableName 数据表名
     * @param paramsList  更新参数
     */
    private static void dataLockCaseDetailEntityUpdateRows(String ebTableName, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return;
        }
        // Each parameter array supplies the new fentity value first and the detail fid second,
        // matching the order of the two placeholders.
        String sql = "update " + ebTableName + " set fentity = ? where fid = ?;";
        DB.executeBatch(DBRoute.of("epm"), sql, paramsList);
    }
}
