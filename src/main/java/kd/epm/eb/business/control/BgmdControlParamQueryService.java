/*
 * Loads the control-dimension settings stored for one model and returns them keyed by business
 * model number, with each setting's dimension ids resolved to dimension numbers.
 * getControlDimsByModel runs one query over the settings and their entry rows and folds the flat
 * rows into one parameter object per setting id. It then calls getDimensionNumbers for a single
 * lookup of every dimension id seen, and fills in the numbers. The service keeps no state between
 * calls, so the shared instance can serve any caller.
 */
package kd.epm.eb.business.control;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.control.domain.BgmdControlParam;

/**
 * 读取体系下各业务模型的管控维度设置（eb_bgmcontroldimension）。
 */
public class BgmdControlParamQueryService {

    private static final String ENTITY = "eb_bgmcontroldimension";

    /**
     * Holder class: the JVM creates the instance the first time getInstance touches it, so
     * creation is lazy and happens once without explicit locking.
     */
    private static class InnerClass {
        private static final BgmdControlParamQueryService instance = new BgmdControlParamQueryService();
    }

    public static BgmdControlParamQueryService getInstance() {
        return InnerClass.instance;
    }

    private BgmdControlParamQueryService() {
    }

    /**
     * 体系下的管控维度设置，按业务模型编码（体系级设置为空串）
     */
    public Map<String, BgmdControlParam> getControlDimsByModel(long modelId) {
        // The query yields one row per entry line, so a setting with three dimensions arrives as
        // three rows that share the same id; they are merged below.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY,
                "id,businessmodel.id as bizmodelid,businessmodel.number as bizmodelnumber,entryentity.dimensionid as dimensionid",
                new QFilter[]{new QFilter("model", "=", modelId)});
        // Keyed by setting id and kept in insertion order, so the result follows the order in
        // which the query returned the settings. Example: rows (10, dim 5), (10, dim 7), (11, dim
        // 5) give 10 -> {5, 7} and 11 -> {5}.
        Map<Long, BgmdControlParam> byId = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            long id = row.getLong("id");
            BgmdControlParam param = byId.get(id);
            if (param == null) {
                param = new BgmdControlParam();
                param.setId(id);
                param.setModelId(modelId);
                param.setBizModelId(row.getLong("bizmodelid"));
                String number = row.getString("bizmodelnumber");
                // A null business model number is stored as the empty string, which is the key
                // this method documents for the model-level setting.
                param.setBizModelNumber(number == null ? "" : number);
                byId.put(id, param);
            }
            long dimensionId = row.getLong("dimensionid");
            // A zero id is skipped, so a setting with no usable entry is still returned, just with
            // empty dimension sets.
            if (dimensionId != 0L) {
                param.getDimensionIds().add(dimensionId);
            }
        }
        Map<Long, String> dimensionNumbers = getDimensionNumbers(byId);
        Map<String, BgmdControlParam> result = new LinkedHashMap<>(byId.size());
        for (BgmdControlParam param : byId.values()) {
            for (Long dimensionId : param.getDimensionIds()) {
                String number = dimensionNumbers.get(dimensionId);
                // Ids that the dimension query does not return get no number, so dimensionNumbers
                // can be shorter than dimensionIds.
                if (number != null) {
                    param.getDimensionNumbers().add(number);
                }
            }
            // If two settings share a business model number, put keeps the later object at the
            // earlier key's position.
            result.put(param.getBizModelNumber(), param);
        }
        return result;
    }

    private Map<Long, String> getDimensionNumbers(Map<Long, BgmdControlParam> params) {
        // A set, so an id used by several settings is looked up only once.
        Set<Long> ids = new java.util.HashSet<>(16);
        params.values().forEach(p -> ids.addAll(p.getDimensionIds()));
        Map<Long, String> numbers = new HashMap<>(ids.size());
        // Returns before any query when no setting has a dimension, so no IN filter is built over
        // an empty set.
        if (ids.isEmpty()) {
            return numbers;
        }
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", "id,number",
                new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject dim : dims) {
            numbers.put(dim.getLong("id"), dim.getString("number"));
        }
        return numbers;
    }
}
