/*
 * Reads dimensions and their root and "None" members from the model cache and converts the cache
 * objects into model-layer Dimension and Member objects. Each result is stamped with its model or
 * dimension. The member lookups open the cache by the dimension's model id, so that id must be
 * set, as getDimensionByModel(BizModel, boolean) does. The class also rewrites stored leaf flags
 * of members from whether they still have children.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

/**
 * Dimensions and their root / "None" members as the budget control uses them.
 */
public final class BgDimensionServiceHelper {

    private BgDimensionServiceHelper() {
    }

    /** The dimensions of the model (the business model's own when it has a controlling one and asked). */
    public static List<Dimension> getDimensionByModel(BizModel bizModel, boolean byBusModel) {
        IModelCacheHelper cache = bizModel.getModelCache();
        // Uses the controlling business model's dimensions only when byBusModel is true and that
        // id is set. Otherwise it uses all dimensions of the model.
        List<kd.epm.eb.common.cache.impl.Dimension> dims = byBusModel && IDUtils.isNotNull(bizModel.getControlBusModelId())
                ? cache.getDimensionListByBusModel(bizModel.getControlBusModelId()) : cache.getDimensionList();
        List<Dimension> list = new ArrayList<>(dims.size());
        for (kd.epm.eb.common.cache.impl.Dimension d : dims) {
            Dimension dim = Dimension.loadFormCache(d);
            // Needed so later getNoneMember and getRootMember calls on this dimension open the
            // right model cache.
            dim.setModelId(bizModel.getId());
            list.add(dim);
        }
        return list;
    }

    public static List<Dimension> getDimensionByModel(Long modelId) {
        BizModel bizModel = ModelUtils.getBizModel(modelId);
        // Returns a new empty list when ModelUtils finds no model for the id.
        return bizModel == null ? new ArrayList<>() : bizModel.getDimensions();
    }

    public static List<Dimension> getDimensionByModel(BizModel bizModel) {
        return getDimensionByModel(bizModel, false);
    }

    /** Whether the dimension is one the users defined (not a system dimension). */
    public static boolean hasUserDefinedDimension(Dimension dimension) {
        // User defined means the number matches no SysDimensionEnum entry; a null dimension gives
        // false.
        return dimension != null && SysDimensionEnum.getEnumByNumber(dimension.getNumber()) == null;
    }

    private static Member toMember(Dimension dimension, kd.epm.eb.common.cache.impl.Member cached) {
        // A missing cached member yields null instead of failing, so callers of getNoneMember and
        // getRootMember must check for null.
        if (cached == null) {
            return null;
        }
        Member member = Member.loadFromCacheMember(cached);
        member.setDimension(dimension);
        return member;
    }

    public static boolean hasUserDefinedDimension(kd.epm.eb.common.cache.impl.Dimension dimension) {
        return dimension != null && SysDimensionEnum.getEnumByNumber(dimension.getNumber()) == null;
    }

    /** The dimension's "None" member. */
    public static Member getNoneMember(Dimension dimension) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(dimension.getModelId());
        // Passes view id 0L, as getRootMember does for the base tree.
        return toMember(dimension, cache.getMember(dimension.getNumber(), 0L, dimension.getNoneNumber()));
    }

    /** The root member of the dimension's base tree. */
    public static Member getRootMember(Dimension dimension) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(dimension.getModelId());
        return toMember(dimension, cache.getRootMember(dimension.getNumber(), 0L));
    }

    /** Sets each member's leaf flag from whether it still has children. */
    public static void updateIsLeafByParentId(Long[] memberIds, Long modelId, Long dimensionId, String entityNumber) {
        List<DynamicObject> changed = new ArrayList<>();
        for (Long id : memberIds) {
            DynamicObject member = BusinessDataServiceHelper.loadSingle(id, entityNumber);
            if (member == null) {
                continue;
            }
            // A member is a leaf exactly when no member of the same model and dimension names it
            // as parent. This runs one exists query per id.
            boolean leaf = !QueryServiceHelper.exists(entityNumber, new QFilter[]{new QFilter("model", "=", modelId),
                    new QFilter("dimension", "=", dimensionId), new QFilter("parent", "=", id)});
            // Only members whose flag changes are collected; e.g. a parent whose last child was
            // removed turns from false to true. Ids that no longer load are skipped.
            if (member.getBoolean("isleaf") != leaf) {
                member.set("isleaf", leaf);
                changed.add(member);
            }
        }
        // Saves all changes in one batch, and makes no save call when nothing changed.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
