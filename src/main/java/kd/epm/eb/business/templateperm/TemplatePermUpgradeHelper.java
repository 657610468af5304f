/*
 * Turns a model's template-user entity permission rows that have no view group into one row per
 * view group in which the row's entity appears. upgradeModelTemplatePermData first checks
 * isNeedUpgrade and loads the rows with queryTemplateVos. Inside one transaction it deletes those
 * rows, and doUpgrade builds and saves the replacements in batches. addLog then stores the outcome
 * in the upgrade-record form. The model's entity-dimension cache and the view-to-view-group map
 * decide which groups each row is copied into.
 */
package kd.epm.eb.business.templateperm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.templateperm.EntityTypeEnum;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserVo;
import kd.epm.eb.common.templateperm.UserTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 描述： 模板权限（按数据范围），升级帮助类
 */
public class TemplatePermUpgradeHelper {
    private final static Log log = LogFactory.getLog(TemplatePermUpgradeHelper.class);

    /**
     * Upgrade-record form keyed by model, holding issuccess, count and log; a record with
     * issuccess true makes isNeedUpgrade return false.
     */
    private static final String upgradeRecordForm = "eb_templateperm_uprecord";

    /**
     * Hands out a new instance on each call; the class has no instance fields, so any instance
     * behaves the same.
     */
    public static TemplatePermUpgradeHelper getInstance() {
        return new TemplatePermUpgradeHelper();
    }

    /**
     * 模型下的模板用户数据升级
     */
    public void upgradeModelTemplatePermData(Long modelId) {
        // Throws when the model has no dimension view groups yet; returns early once a successful upgrade
        // record exists or no entity rows are stored, so the upgrade succeeds at most once per model.
        if (!isNeedUpgrade(modelId)) {
            return;
        }
        // Start time, used to build the elapsed-milliseconds text saved with a successful record.
        long start = System.currentTimeMillis();

        //查询模型下的报表对象维度的模板用户数据，视图组为空
        QFilter qf = new QFilter("modelid", "=", modelId).and("entityid", "!=", 0L)
                .and("viewgroup", "=", 0L);
        List<TemplateUserVo> templateUserVos = queryTemplateVos(qf);
        if (templateUserVos.isEmpty()) {
            return;
        }
        //实体维成员缓存
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = cacheHelper.getDimension("Entity");
        //视图对应视图组map，key视图id，value视图组ID
        Map<Long, Long> viewGroupToViewMap = TemplatePermQueryUtil.getViewToViewGroupMap(modelId);
        //实体成员所有视图
        List<View> views = dimension.getViewList().stream().map(dimension::getView).collect(Collectors.toList());

        boolean success;
        String info;
        try (TXHandle tx = TX.required("upgradeModelTemplatePermData")) {
            try {
                // The old rows are deleted before the new ones are saved in the same transaction,
                // so markRollback in the catch restores them if generation or saving fails.
                DeleteServiceHelper.delete("eb_templateuser_entity", qf.toArray());

                doUpgrade(modelId, templateUserVos, viewGroupToViewMap, views);
                info = System.currentTimeMillis() - start + "ms";
                success = true;
            } catch (Throwable e) {
                tx.markRollback();
                info = e.getMessage();
                success = false;
                log.error(String.format("upgradeModelTemplatePermData:%s", Arrays.toString(e.getStackTrace())));
            }
        }

        // This runs after the transaction closes, so a record is written even when the upgrade
        // rolled back. Only a successful record stops later runs, so a failed model is retried.
        addLog(modelId, success, templateUserVos.size(), info);
    }

    //按视图组生成模板用户数据并保存
    private void doUpgrade(Long modelId, List<TemplateUserVo> templateUserVos, Map<Long, Long> viewGroupToViewMap,
                           List<View> views) {

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        //所有的数据
        List<DynamicObject> objects = new ArrayList<>(10);

        // For each source row, the distinct view groups are gathered first, then one copy of the
        // row is made per group.
        for (TemplateUserVo templateUserVo : templateUserVos) {
            Long entityId = templateUserVo.getEntityId();
            // The set removes duplicate groups: with views V1 and V2 in group G1 and V3 in G2, an
            // entity present in V1 and V3 yields {G1, G2}, which gives two rows.
            Set<Long> viewGroupIds = new HashSet<>(16);
            for (View view : views) {
                Long viewGroupId = viewGroupToViewMap.get(view.getId());
                if (!IDUtils.isEmptyLong(viewGroupId) && !viewGroupIds.contains(viewGroupId)) {
                    // DEFINED_PROPERTY rows skip the member lookup and get every group that any
                    // view maps to.
                    if (templateUserVo.getEntityType() == EntityTypeEnum.DEFINED_PROPERTY) {
                        viewGroupIds.add(viewGroupId);
                        continue;
                    }
                    // A null member means the entity is not in this view, so the view's group is
                    // not added.
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), view.getId(), entityId);
                    if (member != null) {
                        viewGroupIds.add(viewGroupId);
                    }
                }
            }

            Long userId = UserUtils.getUserId();
            Date now = TimeServiceHelper.now();
            for (Long viewGroupId : viewGroupIds) {
                // The group is set right before each toDynamicObject call, so every generated
                // object is built with that group's id, the current user and the current time.
                templateUserVo.setViewGroupId(viewGroupId);
                DynamicObject object = templateUserVo.toDynamicObject(modelId, userId, now);
                objects.add(object);
            }
            //5000 保存一次
            if (objects.size() > 5000) {
                SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
                objects.clear();
            }
        }
        //所有的数据保存
        if (!objects.isEmpty()) {
            SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 查询模板用户信息
     */
    private List<TemplateUserVo> queryTemplateVos(QFilter qFilter) {
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templateuser_entity",
                "id, templateid, userid, usertype, modelid, applytemplate, templatetype, entityid, entity_range, entity_exclude, entitytype, viewgroup",
                qFilter.toArray());
        // An empty result gives an empty list, which makes the caller return before touching the
        // transaction.
        if (CollectionUtils.isEmpty(query)) {
            return new ArrayList<>(0);
        }

        List<TemplateUserVo> templateUserVos = new ArrayList<>(query.size());
        for (DynamicObject object : query) {
            TemplateUserVo templateUserVo = new TemplateUserVo();
            templateUserVo.setId(object.getLong("id"));

            TemplateTypeEnum templateTypeEnum = TemplateTypeEnum.getTemplateTypeEnumByCode(object.getString("templatetype"));
            // For APPLY templates the template id is read from the applytemplate column; every
            // other type uses templateid.
            templateUserVo.setTemplateId(object.getLong((TemplateTypeEnum.APPLY == templateTypeEnum) ? "applytemplate" : "templateid"));
            templateUserVo.setTemplateType(templateTypeEnum);
            templateUserVo.setUserId(object.getLong("userid"));
            templateUserVo.setUserType(UserTypeEnum.getUserTypeByCode(object.getString("usertype")));
            //entity
            long entityId = object.getLong("entityid");
            // Entity fields are filled only when entityid is non-zero, so rows without an entity
            // keep the defaults of TemplateUserVo.
            if (entityId != 0L) {
                templateUserVo.setEntityId(entityId);
                templateUserVo.setEntityType(EntityTypeEnum.getEnumByCode(object.getString("entitytype")));
                // entity_range is read as a string and parsed as an int; a non-numeric value
                // throws NumberFormatException.
                templateUserVo.setEntityRange(RangeEnum.getRangeByVal(Integer.parseInt(object.getString("entity_range"))));
                templateUserVo.setEntityExclude(object.getBoolean("entity_exclude"));
            }

            templateUserVos.add(templateUserVo);
        }
        return templateUserVos;
    }

    /**
     * 判断是否可以升级模板权限数据
     */
    private boolean isNeedUpgrade(Long modelId) {
        //如果模型下没有实体维数据权限分组信息，先要执行模型数据权限升级
        if (!QueryServiceHelper.exists("eb_dimensionview_group", new QFilter("model", "=", modelId).toArray())) {
            throw new KDBizException(ResManager.loadKDString("请先升级当前体系。", "TemplatePermUpgradeHelper_1", "epm-eb-business", new Object[0]));
        }
        //升级过的不需要升级
        if (QueryServiceHelper.exists(upgradeRecordForm, new QFilter("model", "=", modelId).and("issuccess", "=", Boolean.TRUE).toArray())) {
            return false;
        }
        //升级对象是模板用户信息，有实体成员数据
        return QueryServiceHelper.exists("eb_templateuser_entity", new QFilter("modelid", "=", modelId).and("entityid", "is not null", "").toArray());
    }

    /**
     * The parameter named log hides the static logger inside this method; count is the number of
     * source rows loaded, not the number of rows generated.
     */
    private void addLog(Long modelId, boolean success, int size, String log) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(upgradeRecordForm);
        object.set("model", modelId);
        object.set("issuccess", success);
        object.set("count", size);
        object.set("log", log);
        SaveServiceHelper.save(new DynamicObject[]{object});
    }
}
