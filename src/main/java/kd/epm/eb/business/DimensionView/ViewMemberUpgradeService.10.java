package kd.epm.eb.business.DimensionView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.olap.service.view.bean.UpgradeViewResult;

import org.apache.commons.collections4.CollectionUtils;

public class ViewMemberUpgradeService {

    /**更新成员视图字段fviewgroupid值
     * @param ebTableName 表名
     * @param paramsList
     */
    public static void ctDimViewViewGroupUpdateRows(String ebTableName, List<Object[]> paramsList) {
        // Null or empty input is a no-op, so callers need not check before calling.
        if (paramsList == null || paramsList.isEmpty()) {
            return;
        }

        // Each params entry is {new view group id, row id}, matching the placeholder order.
        String sql = "update " + ebTableName + " set fviewgroupid = ? where fid = ?;";
        DB.executeBatch(DBRoute.of("epm"), sql, paramsList);
    }


    /**
     * 体系升级，界面使用
     * @param modelIds
     * @param view
     */
    public static void viewMemberUpgradeByPage(List<Long> modelIds, IFormView view) {
        UpgradeViewResult upgradeViewResult = upgradeOldModel(modelIds);
        List<Model> successModel = upgradeViewResult.getSuccessModel();
        for(Model model : successModel) {
            updateModelCache(model);
        }
        // The entity cache is cleared once after all per-model refreshes rather than once per
        // model, and only when at least one model succeeded.
        if(successModel.size() > 0){
            // 更新实体缓存
            clearDataEntityCache();
        }

        // Failures throw after successful models have already had their caches refreshed, so those
        // refreshes are kept.
        if (CollectionUtils.isNotEmpty(upgradeViewResult.getFailModel())) {
            throw new KDBizException(ResManager.loadResFormat("\u4ee5\u4e0b\u4f53\u7cfb\u5347\u7ea7\u5931\u8d25\uff1a%1",
                    "ViewMemberUpgradeService_3", "epm-eb-business", upgradeViewResult.getErrorMessage()));
        }
        view.showSuccessNotification(ResManager.loadResFormat("\u4f53\u7cfb\u5347\u7ea7\u5b8c\u6210\u3002",
                "ViewMemberUpgradeService_4", "epm-eb-business", upgradeViewResult.getMessage()));
    }


    /**
     * 体系自动升级（升级体系：按照修改时间倒序前3个）
     */
    public static void viewMemberUpgradeByAuto(IFormView view){
        // 判断缓存是否有值，判断是否有人在升级；
        String cache = Cache.get().get("AUTO_UPDATE_MODEL_CACHE");
        if (StringUtils.isNotEmpty(cache)) {
            view.showTipNotification(ResManager.loadKDString("\u5f53\u524d\u6709\u4f53\u7cfb\u6b63\u5728\u5347\u7ea7\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002",
                    "ViewMemberUpgradeService_8", "epm-eb-business"));
            return;
        }
        // The flag is set after the check, not atomically with it, so two callers can both pass
        // the check; it expires after one hour so a crashed run cannot block upgrades forever.
        Cache.get().set("AUTO_UPDATE_MODEL_CACHE", "AUTO_UPDATE_MODEL_CACHE", 1, TimeUnit.HOURS);
        try {
            // 开始执行
            // 查询所有model按照修改时间倒排
            DynamicObjectCollection modelDyns = QueryServiceHelper.query("epm_model", "id,versionnumber", null, "modifytime desc");
            List<Long> needUpdateIds = new ArrayList<>(modelDyns.size());
            if(null != modelDyns && !modelDyns.isEmpty()) {
                for (DynamicObject modelDyn : modelDyns) {
                    long id = modelDyn.getLong("id");
                    String versionNumber = modelDyn.getString("versionnumber");
                    // Models with no version or a version below 2 are candidates; scanning stops
                    // at the third match, so with models newest-first only the three most recently
                    // modified candidates are upgraded per run.
                    if(StringUtils.isEmpty(versionNumber) || getVersionNumber(versionNumber) < 2) {
                        needUpdateIds.add(id);
                        if (needUpdateIds.size() == 3){
                            break;
                        }
                    }
                }
            }

            if (CollectionUtils.isNotEmpty(needUpdateIds)) {
                // 按修改时间倒序升级前3个
                UpgradeViewResult upgradeViewResult = upgradeOldModel(needUpdateIds);
                List<Object[]> updateModelVerNumList = new ArrayList<>(16);
                List<Model> successModel = upgradeViewResult.getSuccessModel();
                for(Model model : successModel) {
                    updateModelCache(model);
                    // Only successful models are stamped "V2", so failed ones stay candidates for
                    // the next automatic run.
                    updateModelVerNumList.add(new Object[]{"V2", model.getId()});
                }
                if(successModel.size() > 0){
                    // 更新实体缓存
                    clearDataEntityCache();
                }

                // 批量更新体系版本字段
                modelVersionNumberUpdateRows("t_eb_model", updateModelVerNumList);

                if (CollectionUtils.isNotEmpty(upgradeViewResult.getFailModel())) {
                    view.showTipNotification(ResManager.loadResFormat("\u4ee5\u4e0b\u4f53\u7cfb\u5347\u7ea7\u5931\u8d25\uff1a%1",
                            "ViewMemberUpgradeService_3", "epm-eb-business", upgradeViewResult.getErrorMessage()));
                }
            }
        }finally {
            // Always cleared, even when the query or upgrade throws, so a failed run does not lock
            // out the next attempt for the full hour.
            Cache.get().remove("AUTO_UPDATE_MODEL_CACHE");

        }

    }

    /**
     * 根据model刷新模型cache
     * @param model
     */
    public static void updateModelCache(Model model) {
        //更新cube版本
        CubeUtils.updateCubeVersion(model.getId());
        // The cube version is bumped first, then the cached model is dropped so the next read
        // reloads it.
        ModelCacheContext.removeModel(model.getId());
    }

    /**
     * 解析版本号（如V2），不小于2则认为已经升级，不需要升级；
     * 为空或不以V开头时返回0
     */
    public static double getVersionNumber(String versionNumber) {
        // Returns 0 for empty or non-"V" values so they count as not upgraded, e.g. "V2" gives 2.0
        // and "1" gives 0.0; text after "V" that is not a number makes parseDouble throw.
        if(StringUtils.isEmpty(versionNumber) || !versionNumber.startsWith("V")) {
            return 0D;
        }
        String verNum = versionNumber.substring(1);
        return Double.parseDouble(verNum);
    }


    /**
     * 批量更新体系版本
     * @param ebTableName t_eb_model
     * @param paramsList 参数列表 Object [体系版本号，体系id] 【V2,体系id】
     */
    public static void modelVersionNumberUpdateRows(String ebTableName, List<Object[]> paramsList){
        // Null or empty input is a no-op; each entry is {version string, model id} in placeholder
        // order.
        if (paramsList == null || paramsList.isEmpty()) {
            return;
        }

        String sql = "update " + ebTableName +" set fversionnumber = ? where fid = ?;";
        DB.executeBatch(DBRoute.of("epm"),sql,paramsList);
    }


}
