/*
 * Reads and writes decomposition adjustments. Each header row of eb_decomposeadjust is keyed by
 * model, dataset and a JSON map of dimension number to member number, with entry rows holding each
 * adjustment. The member map is always written through toJsonString, which sorts it by dimension.
 * That sorting lets the query and save methods match stored dimensionjson text with a plain
 * equality filter. Other helpers build and trim member and view maps and find the audit-trail
 * child used for decomposition.
 */
package kd.epm.eb.common.utils.adjustdecompose;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeDetail;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeQueryVO;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeRecord;
import kd.epm.eb.common.enums.AuditTrailUseEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Decomposition adjustments (eb_decomposeadjust: model, bizmodel, dataset, dimensionjson, hashcode,
 * entry eb_decomposeadjustsub: viewjson, entityview, adjusttrial, fixtrial, pendingtrial, adjustexplain,
 * status, type, reportprocess, approvebill, sourceadjust, sourcemodel, uploadstatus) and the members
 * they are booked on.
 */
public final class AdjustServiceHelper {

    /** The metric data types whose values may be adjusted: amounts and non-monetary quantities. */
    public static final Set<String> ALLOW_ADJUST_METRIC_TYPE = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex())));

    /**
     * Header entity. The entry's fields are addressed in queries as ENTRY + ".field".
     */
    private static final String ENTITY = "eb_decomposeadjust";
    private static final String ENTRY = "eb_decomposeadjustsub";

    private AdjustServiceHelper() {
    }

    /**
     * Delegates to MetricDataTypeEnum.isNumber.
     */
    public static boolean isNumberMetric(String dataType) {
        return MetricDataTypeEnum.isNumber(dataType);
    }

    /** The member of the dimension in the map; the dimension's "None" member when it has none. */
    public static String getMemberNumberWithNone(IModelCacheHelper cache, Dimension dimension, Map<String, String> memberMap,
            Map<String, Long> viewMap) {
        // The member is looked up by the dimension's number. A missing, null or empty value falls
        // back to the dimension's None member. For example, {Entity: E1} asked for Account gives
        // Account's None number.
        String number = memberMap == null ? null : memberMap.get(dimension.getNumber());
        return number == null || number.isEmpty() ? dimension.getNoneNumber() : number;
    }

    /** The views of a stored view map (dimension number to view id as text). */
    public static Map<String, Long> getDimViewMap(Map<String, String> viewMap) {
        // A LinkedHashMap keeps the input order; each view id text is converted with
        // IDUtils.toLong.
        Map<String, Long> map = new LinkedHashMap<>();
        if (viewMap != null) {
            for (Map.Entry<String, String> e : viewMap.entrySet()) {
                map.put(e.getKey(), IDUtils.toLong(e.getValue()));
            }
        }
        return map;
    }

    /** The members without the user-defined dimensions that are on their "None" member. */
    public static Map<String, String> removeCustomDimNoneMember(Map<String, String> memberMap, IModelCacheHelper cache) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : memberMap.entrySet()) {
            // Entries whose dimension the cache does not know are kept unchanged.
            Dimension dim = cache.getDimension(e.getKey());
            // Dimensions that SysDimensionEnum knows by number keep their None member. Only
            // user-defined dimensions set to their None member are dropped.
            if (dim != null && SysDimensionEnum.getEnumByNumber(dim.getNumber()) == null
                    && dim.getNoneNumber().equals(e.getValue())) {
                continue;
            }
            map.put(e.getKey(), e.getValue());
        }
        return map;
    }

    /** The members as JSON with the dimensions in sorted order (the stored dimensionjson form). */
    public static String toJsonString(Map<String, String> memberMap) {
        // TreeMap sorts the dimensions, so the same members always give the same text whatever the
        // input map's order. Equality filters on dimensionjson rely on this.
        return JSON.toJSONString(new TreeMap<>(memberMap));
    }

    /** The child of the audit-trail member used for decomposition; null when it has none. */
    public static Member getChildDecomposeAuditTrail(IModelCacheHelper cache, String auditTrailNumber) {
        // Only the direct children of the audit-trail member are searched. The first child whose
        // audit-trail use is the decompose code is returned.
        Member parent = cache.getMember(SysDimensionEnum.AuditTrail.getNumber(), 0L, auditTrailNumber);
        if (parent == null) {
            return null;
        }
        for (Member child : parent.getChildren()) {
            if (AuditTrailUseEnum.DECOMPOSE.getCode().equals(child.getAuditTrailUse())) {
                return child;
            }
        }
        return null;
    }

    /** Whether a decomposition adjustment is booked on the member of the dimension. */
    public static boolean hasDecomposeAdjust(Long modelId, String dimNumber, String memberNumber, Map<String, Long> viewMap) {
        // Reads the dimensionjson of every adjustment of the model and parses each one in memory.
        // memberNumber must not be null.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "dimensionjson", new QFilter[]{new QFilter("model", "=", modelId)})) {
            String json = row.getString("dimensionjson");
            // Rows with no stored JSON cannot match and are skipped.
            if (json == null) {
                continue;
            }
            Map<String, Object> members = JSON.parseObject(json);
            // The stored value is compared as text. A dimension missing from the JSON gives the
            // text "null".
            if (memberNumber.equals(String.valueOf(members.get(dimNumber)))) {
                return true;
            }
        }
        return false;
    }

    /** The adjustment rows of the record's members (dataset, model, business model) in the detail's status and report process. */
    public static DynamicObjectCollection queryAdjustDecomposeRecordList(AdjustDecomposeQueryVO query) {
        AdjustDecomposeRecord record = query.getAdjustDecomposeRecord();
        AdjustDecomposeDetail detail = query.getAdjustDecomposeDetail();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("model", "=", record.getModelId()));
        // A business model id of 0 leaves the business model unfiltered.
        if (record.getBusinessModelId() != 0L) {
            filters.add(new QFilter("bizmodel", "=", record.getBusinessModelId()));
        }
        // The dataset condition is added only when IDUtils.isNotNull accepts the id.
        if (IDUtils.isNotNull(record.getDataSetId())) {
            filters.add(new QFilter("dataset", "=", record.getDataSetId()));
        }
        if (record.getMemberMap() != null && !record.getMemberMap().isEmpty()) {
            // The map is turned into the same sorted JSON that saveAdjustDecomposeRecord stores.
            // The equality filter therefore finds records with exactly these members.
            filters.add(new QFilter("dimensionjson", "=", toJsonString(record.getMemberMap())));
        }
        if (detail != null) {
            // Status and report process are filtered on the entry, so only matching entries come
            // back.
            filters.add(new QFilter(ENTRY + ".status", "=", detail.getStatus()));
            if (IDUtils.isNotNull(detail.getReportProcessId())) {
                filters.add(new QFilter(ENTRY + ".reportprocess", "=", detail.getReportProcessId()));
            }
        }
        // The result has one row per header and entry pair, with the entry's fields aliased to
        // plain names.
        return QueryServiceHelper.query(ENTITY, "id,model,bizmodel,dataset,dimensionjson,hashcode," + ENTRY + ".id as entryid,"
                + ENTRY + ".viewjson as viewjson," + ENTRY + ".adjusttrial as adjusttrial," + ENTRY + ".status as status,"
                + ENTRY + ".type as type", filters.toArray(new QFilter[0]));
    }

    /** Saves the records, each with its details as rows; a record of the same members is added to. */
    public static void saveAdjustDecomposeRecord(List<AdjustDecomposeRecord> records) {
        List<DynamicObject> saves = new ArrayList<>(records.size());
        for (AdjustDecomposeRecord record : records) {
            String json = toJsonString(record.getMemberMap());
            // An existing header is found by model, dataset and member JSON; the business model is
            // not part of this lookup.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(ENTITY, new QFilter[]{new QFilter("model", "=", record.getModelId()),
                    new QFilter("dataset", "=", record.getDataSetId()), new QFilter("dimensionjson", "=", json)});
            // Only a new header gets model, business model, dataset, JSON and hash; an existing
            // header keeps its stored values.
            if (obj == null) {
                obj = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                obj.set("model", record.getModelId());
                obj.set("bizmodel", record.getBusinessModelId());
                obj.set("dataset", record.getDataSetId());
                obj.set("dimensionjson", json);
                // The hash is String.hashCode of the sorted JSON text.
                obj.set("hashcode", json.hashCode());
            }
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(ENTRY);
            if (record.getDetails() != null) {
                for (AdjustDecomposeDetail d : record.getDetails()) {
                    // Each detail is appended as a new entry row, and rows already on the header
                    // are kept.
                    DynamicObject row = rows.addNew();
                    // The view map is stored as JSON in its own key order, without the sorting
                    // used for dimensionjson.
                    row.set("viewjson", d.getViewMap() == null ? null : JSON.toJSONString(d.getViewMap()));
                    row.set("entityview", d.getEntityViewId());
                    row.set("adjusttrial", d.getAdjustTrial());
                    row.set("fixtrial", d.getFixTrial());
                    row.set("pendingtrial", d.getPendingTrial());
                    row.set("adjustexplain", d.getAdjustExplain());
                    row.set("status", d.getStatus());
                    row.set("type", d.getType());
                    row.set("reportprocess", d.getReportProcessId());
                    row.set("approvebill", d.getApproveBillId());
                    row.set("sourceadjust", d.getSourceAdjustId());
                    row.set("sourcemodel", d.getSourceModelId());
                    row.set("uploadstatus", d.getUploadStatus());
                }
            }
            saves.add(obj);
        }
        // All headers are saved in one call after the loop. When no header exists yet, two records
        // in the same list with equal model, dataset and members each create their own header,
        // because the lookup sees only stored rows.
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
    }
}
