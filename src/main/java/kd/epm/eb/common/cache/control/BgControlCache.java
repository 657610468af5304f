/*
 * Builds the centralised-control plans of a model, or of one business model, from stored
 * eb_centralized_entity rows. Each row becomes a Centralized with its control dimension number,
 * its account numbers and one entry per org row. The model cache supplies the dimension numbers
 * and the entity members that head the entries, and numbers flattens each stored member list into
 * plain numbers.
 */
package kd.epm.eb.common.cache.control;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.control.Centralized;

/**
 * Budget-control settings read from the store: the centralised-control plans (eb_centralized_entity:
 * model, bussmodel, dimension, account, entry orgrange with entity, dimensionrange, entityrange;
 * member lists are "@"-joined JSON objects with number and name).
 */
public final class BgControlCache {

    private BgControlCache() {
    }

    /** The plans of "modelId@busModelId" (business model 0: every plan of the model). */
    public static List<Centralized> getCentralized(String key) {
        // A key without "@", such as "1001", reads the plans of model 1001 across all its business
        // models, because the business model falls back to 0.
        String[] parts = key.split("@");
        Long modelId = IDUtils.toLong(parts[0]);
        Long busModelId = parts.length > 1 ? IDUtils.toLong(parts[1]) : 0L;
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("model", "=", modelId));
        // The business-model filter is added only when IDUtils.isNotNull accepts the id, so 0
        // leaves just the model filter.
        if (IDUtils.isNotNull(busModelId)) {
            filters.add(new QFilter("bussmodel", "=", busModelId));
        }
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        Dimension entityDim = cache.getDimension(SysDimensionEnum.Entity.getNumber());
        kd.epm.eb.common.model.Dimension entity = kd.epm.eb.common.model.Dimension.loadFormCache(entityDim);
        List<Centralized> list = new ArrayList<>();
        for (DynamicObject plan : BusinessDataServiceHelper.load("eb_centralized_entity",
                "id,model,bussmodel,dimension,account,orgrange.entity,orgrange.dimensionrange,orgrange.entityrange",
                filters.toArray(new QFilter[0]))) {
            Centralized c = new Centralized();
            c.setBusModelId(IDUtils.toLong(plan.get("bussmodel")));
            Dimension dim = cache.getDimension(IDUtils.toLong(plan.get("dimension")));
            // When the cache has no dimension with the stored id, the raw stored value serves as
            // the dimension number.
            c.setDimNumber(dim == null ? plan.getString("dimension") : dim.getNumber());
            c.getAccounts().addAll(numbers(plan.getString("account")));
            // When the entity dimension is the control dimension, a row's dimensionrange lists
            // orgs and fills the org range. Otherwise it lists members of the control dimension,
            // and the separate entityrange supplies the orgs.
            boolean byEntity = SysDimensionEnum.Entity.getNumber().equals(c.getDimNumber());
            for (DynamicObject row : plan.getDynamicObjectCollection("orgrange")) {
                // A row gives no entry when its org is not in the entity dimension, or when the
                // model has no entity dimension.
                kd.epm.eb.common.cache.impl.Member dept = entityDim == null ? null
                        : entityDim.getMember(IDUtils.toLong(row.get("entity")));
                if (dept == null) {
                    continue;
                }
                Member centOrg = Member.loadFromCacheMember(dept);
                centOrg.setDimension(entity);
                Centralized.CentEntry entry = new Centralized.CentEntry(centOrg);
                if (byEntity) {
                    entry.getOrgRange().addAll(numbers(row.getString("dimensionrange")));
                } else {
                    entry.getBizRange().addAll(numbers(row.getString("dimensionrange")));
                    entry.getOrgRange().addAll(numbers(row.getString("entityrange")));
                }
                // Entries are keyed by the org row's own id, so two rows for the same org stay
                // apart.
                c.getEntries().put(IDUtils.toLong(row.getPkValue()), entry);
            }
            list.add(c);
        }
        return list;
    }

    private static List<String> numbers(String joined) {
        List<String> list = new ArrayList<>();
        if (joined == null || joined.trim().isEmpty()) {
            return list;
        }
        for (String part : joined.split("@")) {
            String p = part.trim();
            if (p.startsWith("{")) {
                JSONObject obj = JSON.parseObject(p);
                list.add(obj.getString("number"));
            } else if (!p.isEmpty()) {
                list.add(p);
            }
        }
        return list;
    }
}
