package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.model.BizModel;

/**
 * The module's in-process cache of values, fields of bills, and the models under budget control
 * (eb_bgcontrolscenver: model, bussmodel, version, datatype, acversion, audittrail, startdate, enddate).
 */
public final class CacheServiceHelper {

    /**
     * ConcurrentHashMap takes no null key or value, so any put with a null key or null value
     * throws NullPointerException.
     */
    private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();

    private CacheServiceHelper() {
    }

    public static void put(String key, String value) {
        VALUES.put(key, value);
    }

    public static void put(String key, Date value) {
        VALUES.put(key, value);
    }

    public static void put(String key, int value) {
        VALUES.put(key, value);
    }

    /**
     * Null when the key is absent or holds another type. An int is kept boxed, so read it with
     * Integer.class, because int.class never matches.
     */
    public static <T> T get(String key, Class<T> clazz) {
        Object v = VALUES.get(key);
        return clazz.isInstance(v) ? clazz.cast(v) : null;
    }

    public static void remove(String key) {
        VALUES.remove(key);
    }

    /** Drops the cached reads of an entity: the model caches built from it. */
    public static void clearEntityCache(String entity) {
        ModelCacheContext.removeAllModel();
    }

    /** Keeps the fields a bill registers for budget control (per bill and open-api flag). */
    public static void setFieldsCache(String billType, boolean openApi, Set<String> fields) {
        // Example key: bill "X" through the open API gives "bill_fields_X_true". The set is kept
        // by reference, so later changes to it show in the cache.
        VALUES.put("bill_fields_" + billType + "_" + openApi, fields);
    }

    /** The models with a control version in force at the time. */
    public static Collection<BizModel> queryCacheByScenVer(Date time) {
        List<QFilter> filters = new ArrayList<>();
        // Both bounds are inclusive, and an empty end date means the version has no end.
        filters.add(new QFilter("startdate", "<=", time));
        filters.add(new QFilter("enddate", ">=", time).or(QFilter.isNull("enddate")));
        return toModels(BusinessDataServiceHelper.load("eb_bgcontrolscenver",
                "id,model,bussmodel,version,datatype,acversion,audittrail,startdate,enddate", filters.toArray(new QFilter[0])));
    }

    /** The models with any control version. */
    public static Collection<BizModel> queryCacheByScenVerNoTime() {
        return toModels(BusinessDataServiceHelper.load("eb_bgcontrolscenver",
                "id,model,bussmodel,version,datatype,acversion,audittrail,startdate,enddate", new QFilter[0]));
    }

    private static Collection<BizModel> toModels(DynamicObject[] versions) {
        List<BizModel> models = new ArrayList<>(versions.length);
        for (DynamicObject version : versions) {
            BizModel model = ModelUtils.getBizModel(IDUtils.toLong(version.get("model")));
            // Rows whose model is not found are skipped, and every other row adds one entry in row
            // order.
            if (model == null) {
                continue;
            }
            model.setStartVersion(version);
            model.setControlBusModelId(IDUtils.toLong(version.get("bussmodel")));
            models.add(model);
        }
        return models;
    }
}
