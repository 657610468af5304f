/*
 * Static helpers for data integration that turn source-system member ids, numbers and field names
 * into the forms that member maps and filters store. Lookups against synced source tables first
 * ask BaseDataSyncImpl to create a missing table and throw KDBizException if it is still absent.
 * Setting objects are serialized to JSON and then to LIKE prefixes, which are combined into
 * QFilters that find matching member-map records. Member ranges are expanded and cut down to what
 * the user may read or write, and can be rendered as text for display. For general-ledger sources,
 * parent-to-descendant number maps let range-scoped mapping rows cover child members. The class
 * has no fields; the only state shared across calls is the per-thread ThreadCache entry for
 * organization id/number maps.
 */
package kd.epm.eb.business.easupgrade.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.execute.ConditionExecutor;
import kd.epm.eb.business.analyzeReport.factory.ConditionExecutorFactory;
import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.BaseFormLockType;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMapBaseInfo;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMemberPojo;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;
import kd.epm.eb.business.dataintegration.entity.GLMapCondition;
import kd.epm.eb.business.dataintegration.entity.GlBizFieldType;
import kd.epm.eb.business.dataintegration.entity.GlPeriod;
import kd.epm.eb.business.dataintegration.entity.IntegrationDimMapGroup;
import kd.epm.eb.business.dataintegration.entity.IntegrationExecStatus;
import kd.epm.eb.business.dataintegration.entity.IntegrationRange;
import kd.epm.eb.business.dataintegration.entity.MemberMapPPO;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.entity.syssetting.BcmSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.EasSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.EbSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.GlSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.business.dataintegration.executor.DimMapConditionExecutor;
import kd.epm.eb.business.dataintegration.executor.DimMapEqualsConditionExecutor;
import kd.epm.eb.business.dataintegration.executor.DimMapInConditionExecutor;
import kd.epm.eb.business.dataintegration.executor.DimMapNullConditionExecutor;
import kd.epm.eb.business.easupgrade.constant.EasUpgradeConstants;
import kd.epm.eb.business.easupgrade.sync.BaseDataSyncImpl;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dataintegration.CompareSign;
import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.orm.EbIntegrationLog;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * EAS迁移公共方法
 */
public class EASDataIntegrationUtil {

    /**
     * Reads the comma-separated "dimsource" string of each row and flattens it into one list
     * through getDimSources, so rows holding "a,b" and "c" give [a, b, c].
     */
    public static List<String> getDimsources(DynamicObjectCollection dimmapCol){
        return getDimSources(dimmapCol,obj -> obj.getString("dimsource"));
    }

    /**
     * The supplier pulls a comma-separated string from each element. Null strings are skipped and
     * blank tokens are dropped, so "f1,,f2" gives [f1, f2]. Order of elements and tokens is kept
     * and duplicates are not removed. A null iterable yields an empty list, never null.
     */
    public static <T> List<String> getDimSources(Iterable<T> sourceData, Function<T, String> fieldStrSupplier){
        List<String> fieldList = new ArrayList<>(10);
        if(sourceData!=null){
            for(T data : sourceData){
                String fieldStr = fieldStrSupplier.apply(data);
                if(fieldStr != null){
                    String[] fieldArr = StringUtils.split(fieldStr,",");
                    for(String field : fieldArr){
                        if(StringUtils.isNotEmpty(field)){
                            fieldList.add(field);
                        }
                    }
                }
            }
        }
        return fieldList;
    }


    /**
     * key:字段名
     * value: key:源id  value:源number
     */
    public static Map<String, Map<String, String>> getIdNumberMapFromEas(List<String> dimsources, long easdbid) {
        // Keys of the result are the dimsource strings and values map source id to source number.
        // Only dimsources found in EAS_DIM_TABLE_MAP are read; others get no entry, so callers see
        // null from get. The whole table is read with no WHERE clause, and a repeated id keeps the
        // number of the last row returned.
        Map<String, Map<String, String>> tableIdNumberMap = new HashMap<>(dimsources.size());
        for (String dimsource : dimsources) {
            if (EasUpgradeConstants.EAS_DIM_TABLE_MAP.containsKey(dimsource)) {
                String table =
                        EASDimUpgradeUtils.getSyncTable(easdbid, EasUpgradeConstants.EAS_DIM_TABLE_MAP.get(dimsource));
                // A missing synced table is built on demand. The second hasTable check below
                // decides whether that sync worked; if it did not, the else branch throws instead
                // of returning partial data.
                if (!SqlBatchUtils.hasTable(table)) {
                    // 需要同步
                    BaseDataSyncImpl sync = new BaseDataSyncImpl();
                    sync.startSync(easdbid, table);
                }
                if (SqlBatchUtils.hasTable(table)) {
                    // The id column is named differently for the version and scenario tables; all
                    // other tables use "fid", and the same column is read back by name from each
                    // row.
                    String fid = "fid";
                    if ("fversion".equals(dimsource)) {
                        fid = "fversionid";
                    } else if ("fscenario".equals(dimsource)) {
                        fid = "fscenarioid";
                    }
                    String queryDimSql = "select " + fid + ",fnumber from " + table;
                    DataSet dataSet = getDataSet(queryDimSql);
                    if (dataSet != null) {
                        while (dataSet.hasNext()) {
                            Row row = dataSet.next();
                            // The inner map is created only when a row arrives, so a dimsource
                            // whose table is empty also ends up with no entry in the result.
                            Map<String, String> idNumberMap =
                                    tableIdNumberMap.computeIfAbsent(dimsource, e -> new HashMap<>(16));
                            idNumberMap.put(row.getString(fid), row.getString("fnumber"));
                        }
                        // The data set is closed once every row has been read into the map.
                        dataSet.close();
                    }
                } else {
                    throw new KDBizException(
                            ResManager.loadResFormat("数据表检查 - %1 数据表不存在，请检查。", "EASTableChecker_1",
                                    "epm-eb-business", table));
                }
            }
        }
        return tableIdNumberMap;
    }

    private static DataSet getDataSet(String sql) {
        // All source lookups in this class that go through this helper run on the "epm" route
        // under one fixed query name.
        return DB.queryDataSet("epm_dataintergation_eas", DBRoute.of("epm"), sql);
    }

    public static Map<String, String> getNumberIdMapFromEas(String dimsource, List<String> numbers, long easdbid) {
        // The inverse of getIdNumberMapFromEas, limited to the given numbers: result maps number
        // to id. An empty numbers list returns an empty map without syncing or touching the table.
        Map<String, String> numberIdMap = new HashMap<>(16);
        String table = EASDimUpgradeUtils.getSyncTable(easdbid, EasUpgradeConstants.EAS_DIM_TABLE_MAP.get(dimsource));
        if (numbers.size() > 0) {
            if (!SqlBatchUtils.hasTable(table)) {
                // 需要同步
                BaseDataSyncImpl sync = new BaseDataSyncImpl();
                sync.startSync(easdbid, table);
            }
            // If syncing did not produce the table, the call fails with the table name in the
            // message instead of returning an empty map.
            if (!SqlBatchUtils.hasTable(table)) {
                throw new KDBizException(
                        ResManager.loadResFormat("数据表检查 - %1 数据表不存在，请检查。", "EASTableChecker_1",
                                "epm-eb-business", table));
            }
            String fid = "fid";
            if ("fversion".equals(dimsource)) {
                fid = "fversionid";
            } else if ("fscenario".equals(dimsource)) {
                fid = "fscenarioid";
            }
            // One "?" placeholder is appended per number and the trailing comma is cut off, so
            // numbers [A, B] give "... where fnumber in (?,?)" with params [A, B]; the size check
            // above ensures at least one placeholder.
            String queryDimSql = "select " + fid + ",fnumber from " + table + " where fnumber in (";
            StringBuilder stringBuilder = new StringBuilder(queryDimSql);
            List<Object> params = new ArrayList<>(numbers.size());
            for (String number : numbers) {
                stringBuilder.append("?").append(",");
                params.add(number);
            }
            queryDimSql = stringBuilder.substring(0, stringBuilder.length() - 1) + ")";
            DataSet dataSet = DB.queryDataSet("epm_dataintergation_getNumberIdMapFromEas", DBRoute.of("epm"), queryDimSql,
                    params.toArray());
            if (dataSet != null) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    // Keyed by number, so if two rows share a number the id from the last row
                    // wins.
                    numberIdMap.put(row.getString("fnumber"), row.getString(fid));
                }
                dataSet.close();
            }
        }
        return numberIdMap;
    }


    /**
     * Rewrites every row map in place; the value for a dimension sits under the key "f" +
     * dimsource. For custom dimensions a value such as "Src01:M100" becomes "M100", the text after
     * the first colon (a value with more colons keeps only the second part), while a value with no
     * colon is left alone; custom-dimension values must be non-null because split is called on
     * them directly. For other dimensions listed in EAS_DIM_TABLE_MAP the stored id is replaced by
     * its number from idNumberMapFromEas, and ids without a number are kept unchanged.
     */
    public static void convertEasData(List<Map<String, String>> datas, List<String> dimsources,
            Map<String, Map<String, String>> idNumberMapFromEas) {
        for (Map<String, String> data : datas) {
            for (String dimsource : dimsources) {
                String dimKey = "f" + dimsource;
                String memberValue = data.get(dimKey);
                if (EASDimUpgradeUtils.isCustomDim(dimsource)) {
                    String[] strs = memberValue.split(":");
                    if (strs.length > 1) {
                        data.put(dimKey, strs[1]);
                    }
                } else {
                    if (EasUpgradeConstants.EAS_DIM_TABLE_MAP.containsKey(dimsource)) {
                        Map<String, String> idNumberMap = idNumberMapFromEas.get(dimsource);
                        if (idNumberMap != null) {
                            String number = idNumberMap.get(memberValue);
                            if (StringUtils.isNotEmpty(number)) {
                                data.put(dimKey, number);
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Collects the custom-dimension fields among the filter keys, except "f2", in upper case, and
     * reads freffield and fsrcnumber from the synced T_MBG_MBGDIM table for them. The result maps
     * the upper-case field to its source number. When there are no custom fields the table is
     * neither synced nor queried and the map is empty.
     */
    private static Map<String, String> getCustomDimSrcNumberMap(Map<String, List<String>> filterParamMap, long easdbid) {
        Map<String, String> refMap = new HashMap<>(16);
        String table = EASDimUpgradeUtils.getSyncTable(easdbid, "T_MBG_MBGDIM");
        List<String> customDims = new ArrayList<>(10);
        for (Map.Entry<String, List<String>> entry : filterParamMap.entrySet()) {
            String field = entry.getKey();
            // "f2" is left out because convertFilterParamMap gives it a fixed "Acc:" prefix
            // instead of a looked-up source number.
            if (!"f2".equals(field) && EASDimUpgradeUtils.isCustomDim(field)) {
                customDims.add(field.toUpperCase());
            }
        }
        if (customDims.size() > 0) {
            if (!SqlBatchUtils.hasTable(table)) {
                // 需要同步
                BaseDataSyncImpl sync = new BaseDataSyncImpl();
                sync.startSync(easdbid, table);
            }
            if (!SqlBatchUtils.hasTable(table)) {
                throw new KDBizException(
                        ResManager.loadResFormat("数据表检查 - %1 数据表不存在，请检查。", "EASTableChecker_1",
                                "epm-eb-business", table));
            }

            // Field names are written into the IN list as quoted literals, one per custom field,
            // and the trailing comma is cut off before the closing parenthesis.
            String queryDimSql = "select fsrcnumber,freffield from " + table + " where freffield in (";
            StringBuilder stringBuilder = new StringBuilder(queryDimSql);
            for (String dim : customDims) {
                stringBuilder.append("'").append(dim).append("'").append(",");
            }
            queryDimSql = stringBuilder.substring(0, stringBuilder.length() - 1) + ")";
            DataSet dataSet = DB.queryDataSet("epm_dataintergation_getNumberIdMapFromEas", DBRoute.of("epm"), queryDimSql);
            if (dataSet != null) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    // A freffield that appears on several rows keeps the fsrcnumber of the last
                    // row read.
                    refMap.put(row.getString("freffield"), row.getString("fsrcnumber"));
                }
                dataSet.close();
            }
        }
        return refMap;
    }

    public static void convertFilterParamMap(Map<String, List<String>> filterParamMap, long easdbid) {
        // With no source database id there is nothing to look up, so the filter map is left
        // exactly as given.
        if (IDUtils.isNull(easdbid)) {
            return;
        }
        // The field-to-source-number lookup is done once for all custom fields before the loop, so
        // one query serves every entry.
        Map<String, String> refMap = getCustomDimSrcNumberMap(filterParamMap, easdbid);
        // Each entry's list is replaced in place through setValue; keys are not added or removed,
        // so iterating the entry set while doing this is allowed.
        for (Map.Entry<String, List<String>> entry : filterParamMap.entrySet()) {
            String field = entry.getKey();
            List<String> values = entry.getValue();
            List<String> convertValues = new ArrayList<>(values.size());
            // Values of "f2" get the fixed prefix, so "1001" becomes "Acc:1001".
            if ("f2".equals(field)) {
                for (String value : values) {
                    convertValues.add("Acc:" + value);
                }
            } else if (EASDimUpgradeUtils.isCustomDim(field)) {
                // A custom field with source number "Src01" turns "M100" into "Src01:M100", the
                // form convertEasData splits apart again; without a source number the value is
                // kept.
                for (String value : values) {
                    String srcNumber = refMap.get(field.toUpperCase());
                    if (StringUtils.isNotEmpty(srcNumber)) {
                        convertValues.add(srcNumber + ":" + value);
                    } else {
                        convertValues.add(value);
                    }
                }
            } else {
                // Numbers of mapped dimensions become source ids where one is found; a field that
                // is neither "f2", custom, nor in EAS_DIM_TABLE_MAP falls through with
                // convertValues still empty, so its entry ends up with an empty list.
                if (EasUpgradeConstants.EAS_DIM_TABLE_MAP.containsKey(field)) {
                    Map<String, String> numberIdMap = getNumberIdMapFromEas(field, values, easdbid);
                    for (String value : values) {
                        String id = numberIdMap.get(value);
                        if (StringUtils.isNotEmpty(id)) {
                            convertValues.add(id);
                        } else {
                            convertValues.add(value);
                        }
                    }
                }
            }
            entry.setValue(convertValues);
        }
    }

    /**
     * Returns the id of the model's category numbered "defaultCat", creating and saving it first
     * if the query finds none. A new one gets a global id, the current user as creator and
     * modifier, and one timestamp for both times.
     */
    public static Long getDefaultMapCat(Long modelId) {
        Date now = TimeServiceHelper.now();
        Long userId = UserUtils.getUserId();
        QFilter qFilter = new QFilter("modelid", QCP.equals, modelId).and(new QFilter("number", QCP.equals, "defaultCat"));
        DynamicObject mapCat = QueryServiceHelper.queryOne("eb_integration_mapcat", "id", qFilter.toArray());
        if (mapCat == null) {
            mapCat = BusinessDataServiceHelper.newDynamicObject("eb_integration_mapcat");
            mapCat.set("modelid", modelId);
            mapCat.set("id", GlobalIdUtil.genGlobalLongId());
            mapCat.set("number", "defaultCat");
            mapCat.set("name", ResManager.loadKDString("默认分类", "EASDataIntegrationUtil_1", "epm-eb-business"));
            mapCat.set("creator", userId);// 创建人
            mapCat.set("modifier", userId);
            mapCat.set("createtime", now); // 创建时间
            mapCat.set("modifytime", now);
            SaveServiceHelper.save(new DynamicObject[] {mapCat});
        }
        return mapCat.getLong("id");
    }

    /**
     * Returns the id of the member map numbered dimNumber + "_default" in this model, building it
     * when absent. A new map is of type "input", points at the model's dimension with that number
     * and sits in defaultMapCat. It is saved only if at least one entry row was added, so for
     * other dimensions or missing targets the id returned belongs to an object that was never
     * stored.
     */
    public static Long getDefaultMemberMapIfEAS(IModelCacheHelper modelCache, String dimNumber, Long defaultMapCat) {
        Long modelId = modelCache.getModelobj().getId();
        Date now = TimeServiceHelper.now();
        Long userId = UserUtils.getUserId();
        String integrationMapNumber = dimNumber + "_default";
        QFilter qFilter1 = new QFilter("modelid", QCP.equals, modelId).and(new QFilter("number", QCP.equals, integrationMapNumber));
        DynamicObject integrationMap = QueryServiceHelper.queryOne("eb_integration_map", "id", qFilter1.toArray());
        if (integrationMap == null) {
            integrationMap = BusinessDataServiceHelper.newDynamicObject("eb_integration_map");
            integrationMap.set("id", GlobalIdUtil.genGlobalLongId());
            integrationMap.set("number", integrationMapNumber);
            // The display name comes from the system dimension with this number, so dimNumber must
            // be a number SysDimensionEnum knows or getEnumByNumber yields nothing to name it
            // from.
            integrationMap.set("name", SysDimensionEnum.getEnumByNumber(dimNumber).getChineseName() + "_default");
            integrationMap.set("type", "input");
            integrationMap.set("modelid", modelId);
            QFilter qFilter2 = new QFilter("model", QCP.equals, modelId);
            qFilter2.and(new QFilter("number", QCP.equals, dimNumber));
            DynamicObject dimension = BusinessDataServiceHelper.loadSingle("epm_dimension", "id", qFilter2.toArray());
            integrationMap.set("tdim", dimension);
            integrationMap.set("creator", userId);// 创建人
            integrationMap.set("modifier", userId);
            integrationMap.set("createtime", now); // 创建时间
            integrationMap.set("modifytime", now);
            integrationMap.set("mapcat", defaultMapCat);
            DynamicObjectCollection entrys = integrationMap.getDynamicObjectCollection("entryentity");
            // Only the Metric, Currency, DataType and Version dimensions get preset
            // source-to-target rows; any other dimension gets no rows and therefore nothing is
            // saved.
            if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                addIntegrationMapEntry(entrys, "01", "Money", modelCache, dimNumber);
            } else if (SysDimensionEnum.Currency.getNumber().equals(dimNumber)) {
                addIntegrationMapEntry(entrys, "BB01", "CYN", modelCache, dimNumber);
            } else if (SysDimensionEnum.DataType.getNumber().equals(dimNumber)) {
                addIntegrationMapEntry(entrys, "BgData", "Budget", modelCache, dimNumber);
                addIntegrationMapEntry(entrys, "ActData", "Actual", modelCache, dimNumber);
            } else if (SysDimensionEnum.Version.getNumber().equals(dimNumber)) {
                addIntegrationMapEntry(entrys, "Ve", "ACTUAL", modelCache, dimNumber);
            }
            if (entrys.size() > 0) {
                SaveServiceHelper.save(new DynamicObject[] {integrationMap});
            }
        }
        return integrationMap.getLong("id");
    }

    private static void addIntegrationMapEntry(DynamicObjectCollection entrys, String srcNumber, String tarNumber, IModelCacheHelper modelCache,
            String dimNumber) {
        // Looks the target number up in the dimension with no view and adds a mapping row only
        // when the member exists and is a leaf; the entry built on the first line is simply
        // dropped otherwise. Both the source and target name come from the target member, and the
        // row is marked enabled.
        DynamicObject entry = new DynamicObject(entrys.getDynamicObjectType());
        Member member = modelCache.getMember(dimNumber, null, tarNumber);
        // 只有存在且为明细的目标成员才生成映射行
        if (member == null || !member.isLeaf()) {
            return;
        }
        entry.set("sourcename", member.getName());
        entry.set("sourcenumber", srcNumber);
        entry.set("targetname", member.getName());
        entry.set("targetnumber", tarNumber);
        entry.set("state", Boolean.TRUE);
        entrys.add(entry);
    }

    public static List<ComboItem> buildCombListOfSourceObj(DynamicObject newSourceObj, Long easDbId) {
        List<ComboItem> itemList = new ArrayList<>(16);
        // A null source object gives an empty list. Otherwise the object is reloaded by id as
        // "isc_metadata_schema" so its property entry rows are available.
        if (newSourceObj != null) {
            newSourceObj = BusinessDataServiceHelper.loadSingle(newSourceObj.getLong("id"), "isc_metadata_schema");
            DynamicObjectCollection props = newSourceObj.getDynamicObjectCollection("prop_entryentity");
            Map<String, String> easFieldLabelMap = getEASFieldLabelMap(props, easDbId);
            for (DynamicObject prop : props) {
                String name = prop.getString("prop_label");
                String number = prop.getString("prop_name");
                // Each item's value is the property name; its label is the property label,
                // followed by a space and the looked-up field label when there is one, so "Field5"
                // with label "Project" shows as "Field5 Project".
                String labelName = easFieldLabelMap.get(number);
                if (labelName != null) {
                    name += " " + easFieldLabelMap.getOrDefault(number, name);
                }
                ComboItem item = new ComboItem(new LocaleString(name), number);
                itemList.add(item);
            }
        }
        return itemList;
    }


    public static Map<String, String> getEASFieldLabelMap(DynamicObjectCollection props, Long easdbId) {
        Map<String, String> easFieldLabelMap = new HashMap<>(props.size());
        // Only with a source database id are the property names gathered and resolved; otherwise
        // the map stays empty and every label stays as is.
        if (IDUtils.isNotNull(easdbId)) {
            List<String> fields = new ArrayList<>(10);
            for (DynamicObject prop : props) {
                String number = prop.getString("prop_name");
                fields.add(number);
            }
            easFieldLabelMap = getEASFieldLabelMap(easdbId, fields);
        }
        return easFieldLabelMap;
    }

    public static Map<String, String> getEASFieldLabelMap(Long easdbid, List<String> fields) {
        // Maps each field name to a display label. Custom fields other than "f2" are resolved by
        // their upper-case name in the synced T_MBG_MBGDIM table; other fields take the Chinese
        // name of the system dimension EAS_EB_DIM_MAP gives them and are skipped if it has none.
        // Whenever the list is non-empty the table is synced or checked first, even if no custom
        // field is present.
        Map<String, String> refMap = new HashMap<>(16);
        String table = EASDimUpgradeUtils.getSyncTable(easdbid, "T_MBG_MBGDIM");
        if (fields.size() > 0) {
            if (!SqlBatchUtils.hasTable(table)) {
                // 需要同步
                BaseDataSyncImpl sync = new BaseDataSyncImpl();
                sync.startSync(easdbid, table);
            }
            if (!SqlBatchUtils.hasTable(table)) {
                throw new KDBizException(
                        ResManager.loadResFormat("数据表检查 - %1 数据表不存在，请检查。", "EASTableChecker_1",
                                "epm-eb-business", table));
            }
            String queryDimSql = "select fname_l1, fname_l2, fname_l3,freffield from " + table + " where freffield in (";
            StringBuilder stringBuilder = new StringBuilder(queryDimSql);
            // The query is run only if at least one literal went into the IN list, so a list of
            // plain dimensions never sends "in )" to the database.
            boolean hasCustomDim = false;
            for (String field : fields) {
                if (!"f2".equals(field) && EASDimUpgradeUtils.isCustomDim(field)) {
                    stringBuilder.append("'").append(field.toUpperCase()).append("'").append(",");
                    hasCustomDim = true;
                } else {
                    SysDimensionEnum sysDimensionEnum = EasUpgradeConstants.EAS_EB_DIM_MAP.get(field);
                    if (null != sysDimensionEnum) {
                        refMap.put(field, sysDimensionEnum.getChineseName());
                    }
                }
            }
            if (hasCustomDim) {
                queryDimSql = stringBuilder.substring(0, stringBuilder.length() - 1) + ")";
                DataSet dataSet = DB.queryDataSet("epm_dataintergation_getNumberIdMapFromEas", DBRoute.of("epm"), queryDimSql);
                if (dataSet != null) {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        // freffield comes back in upper case and is lower-cased so the key matches
                        // the field name the caller passed; the label is the localized name built
                        // from the fname columns selected above.
                        refMap.put(row.getString("freffield").toLowerCase(),
                                EASUpgradeUtils.getLocaleStr(row, "fname").getLocaleValue());
                    }
                    dataSet.close();
                }
            }
        }
        return refMap;
    }

    /**
     * 进入维度成员映射
     */
    public static void openMemberMapBaseForm(IFormView formView, IFormPlugin formPlugin, DataIntegrationDimMapBaseInfo mapInfo,
            String focusNodeId, Long modelId, BaseFormLockType lockType) {
        // Opens the member-map base form as a modal window with the model id, lock type value and
        // focused category id as custom parameters. mapInfo travels as a byte-serialized string
        // under "MapCatBaseInfo", which getOrSelMapInfo reads back in the opened form. Closing the
        // form calls formPlugin back with the action id "dimenMap".
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_datacollmembmap_base");
        formShowParameter.setShowTitle(Boolean.TRUE);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("ModelId", modelId);
        formShowParameter.setCustomParam("lockType", lockType.getVal());
        formShowParameter.setCustomParam("eb_integration_mapcat", focusNodeId);
        if (mapInfo != null) {
            formShowParameter.setCustomParam("MapCatBaseInfo", ObjectSerialUtil.toByteSerialized(mapInfo));
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "dimenMap"));
        formView.showForm(formShowParameter);
    }

    /**
     * 获取主界面模型的信息
     */
    public static DataIntegrationDimMapBaseInfo getOrSelMapInfo(boolean isSelect, IFormView formView) {
        // With isSelect the info is built from the current form's type, scheme type, name and
        // number fields. Otherwise it is deserialized from the "MapCatBaseInfo" parameter set by
        // openMemberMapBaseForm, and null is returned when that parameter is missing or empty.
        DataIntegrationDimMapBaseInfo mapBaseInfo = null;
        IDataModel dataModel = formView.getModel();
        if (isSelect) {
            mapBaseInfo = new DataIntegrationDimMapBaseInfo();
            mapBaseInfo.setIntegrationType(DataIntegrationType.getTypeByVal((String)dataModel.getValue("type")));
            mapBaseInfo.setSchemeType(IntegrationSchemeType.getTypeByVal((String)dataModel.getValue("schemetype")));
            mapBaseInfo.setName((OrmLocaleValue)dataModel.getValue("name"));
            mapBaseInfo.setNumber((String)dataModel.getValue("number"));
        } else {
            String paramStr = (String)formView.getFormShowParameter().getCustomParam("MapCatBaseInfo");
            if (StringUtils.isNotEmpty(paramStr)) {
                mapBaseInfo = (DataIntegrationDimMapBaseInfo)ObjectSerialUtil.deSerializedBytes(paramStr);
            }
        }
        return mapBaseInfo;
    }

    public static SysSettingInfo desSysSetting(String settingStr, IntegrationSchemeType schemeType) {
        SysSettingInfo settingInfo = null;
        // The scheme type picks the concrete setting class to deserialize into, and any other
        // scheme falls back to the base SysSettingInfo. For an empty string only CUSTOM gets a
        // fresh EasSysSetting; every other scheme returns null.
        if (StringUtils.isNotEmpty(settingStr)) {
            switch (schemeType) {
                case CUSTOM:
                    settingInfo = SerializationUtils.fromJsonString(settingStr, EasSysSetting.class);
                    break;
                case EB:
                    settingInfo = SerializationUtils.fromJsonString(settingStr, EbSysSetting.class);
                    break;
                case GL:
                    settingInfo = SerializationUtils.fromJsonString(settingStr, GlSysSetting.class);
                    break;
                case BCM:
                    settingInfo = SerializationUtils.fromJsonString(settingStr, BcmSysSetting.class);
                    break;
                default:
                    settingInfo = SerializationUtils.fromJsonString(settingStr, SysSettingInfo.class);
                    break;
            }
        } else if (schemeType == IntegrationSchemeType.CUSTOM) {
            settingInfo = new EasSysSetting();
        }
        return settingInfo;
    }

    public static String serSysSetting4Like(SysSettingInfo settingInfo, boolean noIgnoreFields) {
        // Turns the JSON of a setting into a LIKE prefix by swapping the closing brace for '%'.
        // With an EbSysSetting whose dim is 10 and whose view is null, the output is {"dim":10
        // followed by %, which matches stored JSON that starts the same way and has any further
        // fields. Unless noIgnoreFields is true, useMulBizField and useRefField are left out, so
        // stored strings that contain them still match only when they come after the serialized
        // fields. The match therefore relies on serSysSetting emitting fields in the same order as
        // the stored strings.
        String str = noIgnoreFields ? serSysSetting(settingInfo)
            : serSysSetting(settingInfo, "useMulBizField", "useRefField");
        if (str != null && str.charAt(str.length() - 1) == '}') {
            char[] chars = str.toCharArray();
            chars[chars.length - 1] = '%';
            str = new String(chars);
        }
        return str;
    }

    public static String serSysSetting(SysSettingInfo settingInfo, String... ignoreFields) {
        if (settingInfo == null) {
            return "";
        }
        // Serializes only fields that have a public getter, by reflection instead of a JSON
        // mapper, so output keys and order are controlled here. Fields come from the class and
        // then from its direct superclass, in the order getDeclaredFields gives them; values that
        // are null are omitted, and a null setting gives "".
        Method[] methods = settingInfo.getClass().getMethods();
        Field[] fields = settingInfo.getClass().getDeclaredFields();
        Field[] parentFields = settingInfo.getClass().getSuperclass().getDeclaredFields();
        List<Field> allFields = new ArrayList<>(fields.length);
        allFields.addAll(Arrays.asList(fields));
        allFields.addAll(Arrays.asList(parentFields));
        Map<String, Object> valMap = new LinkedHashMap<>(16);
        Map<String, Method> fieldGetMethod = new HashMap<>(16);
        // Getter names are reduced to a lower-case field name: "isUseRefField" and
        // "getUseRefField" both give "userefield", and the key "class" from getClass is skipped.
        // Matching against fields is therefore case-insensitive.
        for (Method method : methods) {
            String methodName = method.getName();
            String fieldName = null;
            if (methodName.startsWith("get")) {
                fieldName = methodName.substring(3);
            } else if (methodName.startsWith("is")) {
                fieldName = methodName.substring(2);
            }
            if (fieldName != null && !fieldName.equals("Class")) {
                fieldGetMethod.put(fieldName.toLowerCase(), method);
            }
        }
        if (ignoreFields != null) {
            for (String fieldKey : ignoreFields) {
                // Ignored names are removed from the getter map, so those fields find no getter
                // below and never reach the JSON.
                fieldGetMethod.remove(fieldKey.toLowerCase());
            }
        }
        try {
            for (Field field : allFields) {
                Method method = fieldGetMethod.get(field.getName().toLowerCase());
                if (method != null) {
                    Object val = method.invoke(settingInfo);
                    if (val != null) {
                        // The JSON key is the field's declared name, not the getter-derived
                        // lower-case name, and LinkedHashMap keeps the field order for the LIKE
                        // prefix built from it.
                        valMap.put(field.getName(), val);
                    }
                }
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            // A failing getter aborts serialization by rethrowing the reflection error unchecked.
            throw new RuntimeException(e);
        }
        return SerializationUtils.toJsonString(valMap);
    }

    /**
     * 返回分组的名字和是否设置名称编辑框
     */
    public static Pair<String, Boolean> getFieldGroupInfoByScheme(IntegrationSchemeType schemeType) {
        // Returns the label of the field group for each scheme type and whether a name edit box is
        // used. CUSTOM is the only scheme that turns the edit box off; a scheme outside the listed
        // cases gets an empty group name and keeps the edit box.
        boolean setNameEditBox = true;
        String groupName;
        switch (schemeType) {
            case CUSTOM:
                groupName = ResManager.loadKDString("业务字段", "EASDataIntegrationUtil_2", "epm-eb-business");
                setNameEditBox = false;
                break;
            case EB:
                groupName = ResManager.loadKDString("预算维度成员", "EASDataIntegrationUtil_3", "epm-eb-business");
                break;
            case GL:
                groupName = ResManager.loadKDString("业务成员", "EASDataIntegrationUtil_4", "epm-eb-business");
                break;
            case BCM:
                groupName = ResManager.loadKDString("合并报表维度成员", "EASDataIntegrationUtil_5", "epm-eb-business");
                break;
            default:
                groupName = "";
                break;
        }

        return new Pair<>(groupName, setNameEditBox);
    }

    /**
     * 只有类型为输入并且方案为总账时展示适用范围
     */
    public static boolean showRangeCol(DataIntegrationType type, IntegrationSchemeType schemeType) {
        return type == DataIntegrationType.INPUT && schemeType == IntegrationSchemeType.GL;
    }

    /**
     * 是否展示业务字段列，只有EAS需要
     */
    public static boolean showBizFieldCol(SysSettingInfo sysSettingInfo){
        // The business field column needs both an EasSysSetting and its multi-business-field
        // switch turned on; every other setting type, or null, returns false.
        return sysSettingInfo instanceof EasSysSetting && ((EasSysSetting) sysSettingInfo).isUseMulBizField();
    }

    /**
     * 根据方案分组查询对应的过滤条件的Id，相同的分成一组
     * @param schemeIds 方案分组
     * @return 每个方案分组对应的过滤条件ID
     */
    public static List<List<Long>> getConditionIdsBySchemesGroup(List<Set<Long>> schemeIds){
        // Loads every condition linked to any scheme in any group in one query, then finds for
        // each group the conditions whose linked scheme set equals the group exactly. For group
        // {1, 2}, a condition linked to {1, 2} matches, while ones linked to {1} or {1, 2, 3} do
        // not. The result has one list per group in input order, empty when nothing matches; order
        // inside a list follows HashMap iteration.
        Set<Long> allSchemeIds = new HashSet<>();
        schemeIds.forEach(allSchemeIds::addAll);
        DynamicObject[] objects = BusinessDataServiceHelper.load("eb_integration_query", "id,integrationids",
            new QFilter("integrationids.fbasedataid_id","in", allSchemeIds).toArray());
        Map<Long, Set<Long>> conditionSchemeMap = new HashMap<>(16);
        for(DynamicObject obj : objects){
            Long conditionId = obj.getLong("id");
            DynamicObjectCollection integrationObjs = obj.getDynamicObjectCollection("integrationids");
            // The scheme ids of a condition are collected into a set, so a scheme listed twice on
            // one condition counts once in the size comparison below.
            Set<Long> integrationIdSet = integrationObjs.stream().map(ob->ob.getLong("fbasedataid_id")).collect(Collectors.toSet());
            conditionSchemeMap.put(conditionId,integrationIdSet);
        }
        List<List<Long>> result = new ArrayList<>(16);
        for(Collection<Long> groupSIds : schemeIds){
            List<Long> cIds = new ArrayList<>(16);
            conditionSchemeMap.forEach((cId,sIds)->{
                if(groupSIds.size() == sIds.size() && sIds.containsAll(groupSIds)){
                    cIds.add(cId);
                }
            });
            result.add(cIds);
        }
        return result;
    }

    public static List<Long> getSchemeIdsByCondition(Long conditionId){
        // Delegates to the batch version; a condition with no rows gets a new empty list instead
        // of null.
        return getSchemeIdsByCondition(Collections.singletonList(conditionId)).getOrDefault(conditionId, new ArrayList<>(16));
    }

    public static Map<Long,List<Long>> getSchemeIdsByCondition(Collection<Long> conditionIds){
        // Reads one flat row per linked scheme through the "integrationids.fbasedataid_id" alias
        // and groups those rows by condition id; only condition ids that return rows appear as
        // keys.
        Map<Long,List<Long>> result = new HashMap<>(conditionIds.size());
        DynamicObjectCollection objects = QueryServiceHelper.query("eb_integration_query",
            "id,integrationids.fbasedataid_id as integrationid", new QFilter("id","in",conditionIds).toArray());
        for(DynamicObject obj : objects){
            Long conditionId = obj.getLong("id");
            Long integrationId = obj.getLong("integrationid");
            result.computeIfAbsent(conditionId,key->new ArrayList<>(16)).add(integrationId);
        }
        return result;
    }

    /**
     * 根据方案ID查询所有的过滤条件
     * @param schemeIds 方案IDS
     * @return 过滤 条件
     */
    public static List<Long> getConditionIdsBySchemes(Collection<Long> schemeIds){
        Set<Long> ids;
        // A Set is used directly without copying, other collections are copied into a HashSet;
        // either way the query runs as a single group, so only conditions linked to exactly these
        // schemes are returned.
        if(schemeIds instanceof Set){
            ids = (Set<Long>)schemeIds;
        }else{
            ids = new HashSet<>(schemeIds);
        }
        return getConditionIdsBySchemesGroup(Collections.singletonList(ids)).get(0);
    }

    /**
     * Builds a dimension-number to member list map from the condition's filters, skipping
     * dimensions that the condition's replaceMembers already supplies. Each other filter is
     * expanded in its own view, and a dimension that expands to no members throws. The replacement
     * lists are added last without that emptiness check, so they override any expanded list for
     * the same dimension; replaceMembers must not be null.
     */
    public static Map<String, List<Member>> parserMemberFilter(ExecuteCondition condition) {
        Long modelId = condition.getModelId();
        List<DataIntegrationQuery> dataIntegrationQueryList = condition.getFilters();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, List<Member>> dimMemberParamMap = new HashMap<>(16);
        Map<String, List<Member>> replaceMembers = condition.getReplaceMembers();
        for(DataIntegrationQuery dataIntegrationQuery : dataIntegrationQueryList){
            String dimNumber = dataIntegrationQuery.getDimNumber();
            if(replaceMembers.containsKey(dimNumber)){
                continue;
            }
            List<Member> memberList = parserMemberFilter(modelCache, dataIntegrationQuery, dataIntegrationQuery.getViewId());
            if (memberList.isEmpty()) {
                throw new KDBizException(
                    ResManager.loadResFormat("%1维度不含成员，请检查过滤条件范围。", "DataIntegrationDataService_15",
                        "epm-eb-business", dimNumber));
            }
            dimMemberParamMap.put(dimNumber, memberList);
        }
        dimMemberParamMap.putAll(replaceMembers);
        return dimMemberParamMap;

    }

    public static List<Member> parserMemberFilter(IModelCacheHelper modelCache, DataIntegrationQuery dataIntegrationQuery, Long viewId) {
        List<Member> memberList = new ArrayList<>(10);
        if (dataIntegrationQuery != null) {
            String dimNumber = dataIntegrationQuery.getDimNumber();
            List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList = dataIntegrationQuery.getDataIntegrationMemberPojoList();
            for (DataIntegrationMemberPojo memberObj : dataIntegrationMemberPojoList) {
                // Each member entry is expanded by its scope, parsed as an integer range index, so
                // the scope string must be numeric. Members reached through more than one entry
                // appear more than once; a null query yields an empty list.
                memberList.addAll(modelCache.getMember(dimNumber, viewId, memberObj.getMemberNumberString(),
                    Integer.parseInt(memberObj.getScopeString())));
            }
        }
        return memberList;
    }

    /**
     * 获取执行过程中的百分比
     *  已经执行完成的日志数 / 日志总条数
     */
    public static int getExecProgress( Long actionId){
        // Percentage of finished logs for an action, where every status other than WAIT and ING
        // counts as finished. With 7 logs, 2 waiting and 1 running, endCount is 4 and integer
        // division gives 4 * 100 / 7 = 57. Having no logs at all reports 100.
        List<EbIntegrationLog> logPjs = IntegrationLogHelper.getLogPjByAction(actionId);
        int progress;
        if(logPjs != null && !logPjs.isEmpty()){
            int endCount = logPjs.size();
            for(EbIntegrationLog log : logPjs){
                if(IntegrationExecStatus.WAIT.getVal().equals(log.getStatusStr())
                    || IntegrationExecStatus.ING.getVal().equals(log.getStatusStr())){
                    endCount--;
                }
            }
            progress = endCount * 100 / logPjs.size();
        }else{
            progress = 100;
        }
        return progress;
    }

    /**
     * 获取维度中引用的成员映射表
     */
    public static Map<Long,MemberMapPPO> loadRefMemberMap(AbstractDataIntegration dataIntegration){
        // Gathers the distinct member-map ids referenced by any member map in any dimension-map
        // group, skipping empty ids, and loads them; a null integration gives an empty map.
        if(dataIntegration==null){
            return new HashMap<>(16);
        }
        Set<Long> memberMapIds = new HashSet<>(16);
        List<IntegrationDimMapGroup> dimMapGroups = dataIntegration.getDimMapGroups();
        dimMapGroups.forEach(group -> group.getMemberMaps().forEach(map -> {
            if (IDUtils.isNotEmptyLong(map.getDimmembmapid())) {
                memberMapIds.add(map.getDimmembmapid());
            }
        }));
        return getMemberMapObj(memberMapIds);
    }


    public static Map<Long,MemberMapPPO> getMemberMapObj(Set<Long> mapIds){
        Map<Long,MemberMapPPO> result = new HashMap<>();
        // Loads all ids in one call against the "eb_integration_map" entity type and keys the
        // wrapped objects by id; an empty or null id set gives an empty map without querying, and
        // ids not found are absent from the result.
        if(CollectionUtils.isNotEmpty(mapIds)){
            DynamicObject[] mapObjs = BusinessDataServiceHelper.load(mapIds.toArray(),
                EntityMetadataCache.getDataEntityType("eb_integration_map"));
            if(mapObjs != null){
                for(DynamicObject obj : mapObjs){
                    Long id = obj.getLong("id");
                    result.put(id, MemberMapPPO.of(obj));
                }
            }
        }
        return result;
    }

    public static List<GlPeriod> loadGlPeriodObj(Collection<Long> periodIds){
        List<GlPeriod> result = new ArrayList<>(periodIds.size());
        QFilter filter = new QFilter("id", QCP.in, periodIds);
        // Reads id, number and end date for each period in one query; the data set is closed by
        // try-with-resources even if building a GlPeriod fails.
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("loadGlPeriodObj",
            GlBizFieldType.PERIOD.getFieldFormKey(), "id,number,enddate", filter.toArray(), null)){
            for(Row row : dataSet){
                result.add(new GlPeriod(row.getLong("id"), row.getString("number"), row.getDate("enddate")));
            }
        }
        return result;
    }

    public static Map<Long, String> queryGlDataIdNumberMap(GlBizFieldType fieldType, Object glObj, Long costView,
        boolean loadOrgFromCache) {
        Map<Long, String> idNumberMap;
        // Organization maps for one cost view are cached in the thread cache under "gl_org_idNum_"
        // + costView; on a miss the supplier re-enters this method with caching off to run the
        // query. The cache key does not include glObj, so calls on the same thread with the same
        // cost view share one map.
        if (fieldType == GlBizFieldType.ORG && loadOrgFromCache) {
            idNumberMap = ThreadCache.get("gl_org_idNum_" + costView,
                () -> queryGlDataIdNumberMap(fieldType, glObj, costView, false));
        } else {
            idNumberMap = new HashMap<>(16);
            // Form key and filter come from getGlBaseDataAndFilters; a null form key means the
            // field type maps to no base data, and an empty map is returned.
            Pair<String, QFilter> glBaseDataAndFilters = getGlBaseDataAndFilters(fieldType, glObj, costView);
            String formKey = glBaseDataAndFilters.p1;
            if (formKey != null) {
                QFilter qFilter = glBaseDataAndFilters.p2;
                BasedataEntityType dataEntityType =
                    (BasedataEntityType)MetadataServiceHelper.getDataEntityType(formKey);
                String numberP = dataEntityType.getNumberProperty();
                String selFields;
                // For the organization structure form the number and id are taken from the
                // referenced org and aliased to the number property and "id", so the same row
                // reads below work and the keys are org ids, not structure row ids.
                if (formKey.equals("bos_org_structure")) {
                    selFields = "org.number as " + numberP + ", org.id as id";
                } else {
                    selFields = numberP + ",id";
                }
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("getGlBasedataRows", formKey, selFields,
                    qFilter == null ? null : new QFilter[] {qFilter}, null)) {
                    for (Row row : dataSet) {
                        idNumberMap.put(row.getLong("id"), row.getString(numberP));
                    }
                }
            }
        }

        return idNumberMap;
    }

    /**
     * Maps each requested parent number to the numbers of its descendants in the source base data.
     * Accounts go through queryGlAcctChildNumMap and are keyed by "number,orgnumber" strings built
     * from sourceIds. Other data use the long-number column when it is stored, and otherwise walk
     * parent ids. An empty parentNumbers set skips all querying.
     */
    public static Map<String, List<String>> queryGlAllChildNumber(Set<String> parentNumbers, Set<Long> sourceIds,
        GlBizFieldType fieldType, Long glObj, Long costView) {
        Map<String, List<String>> result = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(parentNumbers)) {
            Pair<String, QFilter> glBaseDataAndFilters = getGlBaseDataAndFilters(fieldType, glObj, costView);
            String formKey = glBaseDataAndFilters.p1;
            if (formKey != null) {
                QFilter qFilter = glBaseDataAndFilters.p2;
                if (fieldType == GlBizFieldType.ACCOUNT) {
                    queryGlAcctChildNumMap(result, sourceIds, qFilter);
                } else {
                    // Organizations are read from the structure form under a fixed view filter so
                    // that the structure's parent links are available; this replaces the filter
                    // built for the original form.
                    if (formKey.equals("bos_org")) {
                        formKey = "bos_org_structure";
                        qFilter = new QFilter("view", QCP.equals, 15);
                    }
                    BasedataEntityType dataEntityType =
                        (BasedataEntityType)MetadataServiceHelper.getDataEntityType(formKey);
                    if (dataEntityType != null) {
                        String numberP = dataEntityType.getNumberProperty();
                        DynamicProperty longNumberP = dataEntityType.getProperty("longnumber");
                        DynamicProperty parentP = dataEntityType.getProperty("parent");
                        // Some entities name their parent property "parentid" instead of "parent",
                        // so both are tried.
                        if (parentP == null) {
                            parentP = dataEntityType.getProperty("parentid");
                        }
                        if ("bos_org_structure".equals(formKey)) {
                            // On the structure form the number lives on the referenced org, so the
                            // org's number field is selected and read back by that name.
                            numberP = "org.number";
                        }
                        // The long-number path is used only when the property is stored in the
                        // database; an ignored one cannot be selected.
                        if (longNumberP != null && !longNumberP.isDbIgnore()) {
                            String longNumKey = longNumberP.getName();
                            try (DataSet dataSet = QueryServiceHelper.queryDataSet("getGlBasedataRows", formKey,
                                numberP + "," + longNumKey, qFilter == null ? null : new QFilter[] {qFilter}, null)) {
                                // The separator is taken from the first row that has a parent part
                                // and then reused for every later row through parserParentNums'
                                // return value.
                                Character splitKey = null;
                                // Records the child under pNumber only if that is a requested
                                // parent, and returns true so parsing stops at the nearest
                                // requested ancestor; on this path a child is listed under one
                                // parent only.
                                BiFunction<String, String, Boolean> pNumConsumer = (number1, pNumber) -> {
                                    if (parentNumbers.contains(pNumber)) {
                                        result.computeIfAbsent(pNumber, key -> new LinkedList<>()).add(number1);
                                        return true;
                                    }
                                    return false;
                                };
                                for (Row row : dataSet) {
                                    String number = row.getString(numberP);
                                    String longNumber = row.getString(longNumKey);
                                    splitKey = parserParentNums(number, longNumber, splitKey, pNumConsumer);
                                }
                            }
                        } else if (parentP != null && StringUtils.isNotEmpty(parentP.getAlias())) {
                            String parentKey = parentP.getName();
                            Map<Long, Pair<Long, String>> idPidMap = new HashMap<>();
                            try (DataSet dataSet = QueryServiceHelper.queryDataSet("getGlBasedataRows", formKey,
                                "id," + numberP + "," + parentKey, qFilter == null ? null : new QFilter[] {qFilter},
                                null)) {
                                for (Row row : dataSet) {
                                    String number = row.getString(numberP);
                                    Long id = row.getLong("id");
                                    Long pId = row.getLong(parentKey);
                                    idPidMap.put(id, new Pair<>(pId, number));
                                }
                            }
                            // Every node walks up its ancestors, at most 20 steps, which bounds
                            // the loop if parent links form a cycle. Unlike the long-number path,
                            // the child is added under each requested ancestor it passes, not only
                            // the nearest.
                            idPidMap.forEach((id1, numbPidMap) -> {
                                int deep = 0;
                                String number1 = numbPidMap.p2;
                                Pair<Long, String> pMap = idPidMap.get(numbPidMap.p1);
                                while (deep < 20 && pMap != null) {
                                    if (parentNumbers.contains(pMap.p2)) {
                                        result.computeIfAbsent(pMap.p2, key -> new LinkedList<>()).add(number1);
                                    }
                                    pMap = idPidMap.get(pMap.p1);
                                    deep++;
                                }
                            });
                        }
                    }
                }
            }
        }

        return result;
    }

    private static void queryGlAcctChildNumMap(Map<String, List<String>> result, Set<Long> parentIds,
        QFilter qFilter) {
        // Builds an id-to-parent map of all accounts under the filter, then walks each account up
        // at most 20 ancestor levels and lists it under every ancestor whose id is in parentIds.
        // Parent and child ids are then turned into "number,orgnumber" strings in one further
        // query. For parent 100 ("1001", org "O1") with child 101 ("100101"), the result holds
        // "1001,O1" mapping to ["100101,O1"].
        String formKey = GlBizFieldType.ACCOUNT.getFieldFormKey();
        Map<Long, Long> accountInfoMap = new HashMap<>();
        DynamicObjectCollection objects = QueryServiceHelper.query(formKey, "id,parent",
            qFilter == null ? null : new QFilter[] {qFilter});
        for (DynamicObject obj : objects) {
            Long id = obj.getLong("id");
            Long pId = obj.getLong("parent");
            accountInfoMap.put(id, pId);
        }
        // 父级科目id， 下级科目id列表
        Map<Long, List<Long>> resultIds = new HashMap<>(16);
        accountInfoMap.forEach((_id, _pId) -> {
            int deep = 0;
            while (deep < 20 && _pId != null) {
                if (parentIds.contains(_pId)) {
                    resultIds.computeIfAbsent(_pId, key -> new LinkedList<>()).add(_id);
                }
                _pId = accountInfoMap.get(_pId);
                deep++;
            }
        });
        if (resultIds.size() > 0) {
            // 科目id, 科目编码,组织编码
            Map<Long, String> allChildIdNumMap = new HashMap<>(16);
            resultIds.forEach((parentId, ids) -> {
                // Parents are put into the id map next to their children so a single IN query also
                // loads the parents' number strings.
                allChildIdNumMap.put(parentId, null);
                ids.forEach(childId -> {
                    String s = allChildIdNumMap.put(childId, null);
                });
            });
            objects = QueryServiceHelper.query(formKey, "id,number,createorg.number as orgnumber",
                new QFilter("id", QCP.in, allChildIdNumMap.keySet()).toArray());
            for (DynamicObject obj : objects) {
                Long id = obj.getLong("id");
                allChildIdNumMap.put(id, obj.getString("number") + "," + obj.getString("orgnumber"));
            }
            resultIds.forEach((parentId, ids) -> {
                String parentAOStr = allChildIdNumMap.get(parentId);
                List<String> childAOStr = new ArrayList<>(ids.size());
                ids.forEach(childId -> childAOStr.add(allChildIdNumMap.get(childId)));
                // Keys use the same "number,orgnumber" form that parserMemberMap builds from a
                // row's source number plus acctorgnumber, which is how the lookup there finds
                // these children.
                result.put(parentAOStr, childAOStr);
            });
        }

    }

    private static Character parserParentNums(String number, String longNumber, Character splitKey,
        BiFunction<String, String, Boolean> pNumConsumer) {
        // Reads ancestor numbers out of a long number that ends with separator plus the member's
        // own number; rows whose number is not shorter than the long number have no parent and
        // leave splitKey unchanged. lastIndex points at that last separator, and the scan runs
        // leftward from just before it, handing each segment to the consumer, nearest ancestor
        // first, until it returns true. For number "010101" and long number "01.0101.010101",
        // lastIndex is 14 - 6 - 1 = 7, the consumer gets "0101" and then "01" unless it stops at
        // "0101".
        if (StringUtils.isNotEmpty(number) && StringUtils.isNotEmpty(longNumber) && number.length() < longNumber.length()) {
            int lastIndex = longNumber.length() - number.length() - 1;
            if (splitKey == null) {
                splitKey = longNumber.charAt(lastIndex);
            }
            char sKey = splitKey;
            StringBuilder sb = new StringBuilder();
            for (int index = lastIndex - 1; index >= 0; index--) {
                char word = longNumber.charAt(index);
                if (word == sKey) {
                    // Segment characters are gathered right to left, so the builder is reversed
                    // before use and then cleared for the next segment.
                    boolean isReturn = pNumConsumer.apply(number, sb.reverse().toString());
                    sb.setLength(0);
                    if (isReturn) {
                        break;
                    }
                } else {
                    sb.append(word);
                }
            }
            // The leftmost segment has no separator before it, so it is offered here; after an
            // early stop the builder is already empty and nothing more is passed on.
            if (sb.length() > 0) {
                pNumConsumer.apply(number, sb.reverse().toString());
            }
            return splitKey;
        }
        return splitKey;
    }

    public static Pair<String, QFilter> getGlBaseDataAndFilters(GlBizFieldType fieldType, Object glObj, Long costView) {
        // Dimension fields, or a null field type, are resolved through their assistant-accounting
        // type, found by number when glObj is a String and by id otherwise. Other field types use
        // their own form key with a filter on cost view, account table or period type; any further
        // type gets no filter.
        if (fieldType == GlBizFieldType.DIMENSION || fieldType == null) {
            // 处理维度字段
            QFilter filter;
            if (glObj instanceof String) {
                filter = new QFilter("number", QCP.equals, glObj);
            } else {
                filter = new QFilter("id", QCP.equals, glObj);
            }
            DynamicObject asstactType = QueryServiceHelper.queryOne("bd_asstacttype",
                "valuetype,assistanttype,valuesource.id,filtercondition_tag", new QFilter[] {filter});
            return getGlBaseDataAndFilters(asstactType);
        } else {
            QFilter qFilter = null;
            String formKey = fieldType.getFieldFormKey();
            switch (fieldType) {
                case ORG:
                    qFilter = new QFilter("view", QCP.equals, costView);
                    break;
                case ACCOUNT:
                    qFilter = new QFilter("accounttable", QCP.equals, glObj);
                    break;
                case PERIOD:
                    qFilter = new QFilter("periodtype", QCP.equals, glObj);
                    break;
                default:
            }
            return new Pair<>(formKey, qFilter);
        }
    }

    /**
     * 获取总帐的数据过滤条件
     */
    public static Pair<String, QFilter> getGlBaseDataAndFilters(DynamicObject asstactType) {
        // Value type "2" means assistant data filtered by the type's group. Value type "1" means
        // base data of the entity named in valuesource.id, limited to status "C" when that entity
        // has a status property and narrowed by the type's saved filter condition. Any other
        // value, or a null type, returns a null form key and null filter.
        String formKey = null;
        QFilter filter = null;
        if (asstactType != null) {
            String dimValueType = asstactType.getString("valuetype");
            if ("2".equals(dimValueType)) {
                long groupId = asstactType.getLong("assistanttype");
                filter = new QFilter("group", QCP.equals, groupId);
                formKey = "bos_assistantdata_detail";
            } else if ("1".equals(dimValueType)) {
                String entityName = asstactType.getString("valuesource.id");// billformid
                if (StringUtils.isNotEmpty(entityName)) {
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
                    DynamicProperty statusProp = entityType.getProperty("status");
                    if (statusProp != null) {
                        filter = new QFilter("status", QCP.equals, "C");
                    }
                    String conditionStr = asstactType.getString("filtercondition_tag");
                    if (StringUtils.isNotEmpty(conditionStr)) {
                        FlexBDValueCondition valueCondition =
                            SerializationUtils.fromJsonString(conditionStr, FlexBDValueCondition.class);
                        // The saved condition is built into QFilters against the source entity's
                        // metadata, and each one is ANDed onto the status filter.
                        FilterBuilder filterBuilder = new FilterBuilder(entityType, valueCondition.getFilterCondition(), true);
                        filterBuilder.buildFilter(true);
                        if (filterBuilder.getQFilters() != null) {
                            if (filter == null) {
                                // When there was no status filter, a "1" equals "1" filter serves
                                // as the base that the built filters are ANDed onto.
                                filter = new QFilter("1", QCP.equals, "1");
                            }
                            for (QFilter qf : filterBuilder.getQFilters()) {
                                filter = filter.and(qf);
                            }
                        }
                    }
                    formKey = entityName;
                }
            }
        }
        return new Pair<>(formKey, filter);
    }

    public static List<QFilter> getBcmDimFilters(Long modelId, Long dimId, Long viewId) {
        // Always filters by model and dimension, adding the consolidation scheme only when a
        // non-empty view id is given.
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model", QCP.equals, modelId));
        qFilters.add(new QFilter("dimension", QCP.equals, dimId));
        if (IDUtils.isNotEmptyLong(viewId)) {
            qFilters.add(new QFilter("cslscheme", QCP.equals, viewId));
        }
        return qFilters;
    }

    /**
     * Builds the member list for each integration range. CONDITION ranges take the list from the
     * global context; other ranges expand their own member conditions. With permission filtering
     * on, the list is cut to permitted members (READ when the condition is output, WRITE
     * otherwise), or filled with all permitted members if none came from the context. Dimensions
     * left with a null list are not put in the result, and all dimensions left empty are reported
     * together in one exception.
     */
    public static Map<String, List<Member>> parserMemberFilter(AbstractDataIntegration dataIntegration,
        IModelCacheHelper modelCacheHelper, IntegrationContext globalContext) {
        Map<String, List<Member>> memberFilters = new HashMap<>();
        if(dataIntegration != null) {
            boolean filterPerm = globalContext.getExecuteCondition().isFilterMemberPerm();
            Long bizModelId = dataIntegration.getBizModelId();
            Long modelId = modelCacheHelper.getModelobj().getId();
            Map<String, List<Member>> globalMemberFilters = globalContext.getMemberFilters();
            List<IntegrationRange> integrationRanges = dataIntegration.getIntegrationRanges();
            DimMembPermType permType = globalContext.getExecuteCondition().isOut() ? DimMembPermType.READ : DimMembPermType.WRITE;
            Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(dataIntegration.getDatasetid());
            List<String> emptyDims = new ArrayList<>(16);
            for(IntegrationRange range : integrationRanges){
                List<Member> members = null;
                Long datasetId = dataIntegration.getDatasetid();
                String dimNumber = range.getDimNumber();
                Long viewId = viewIds.get(range.getDimNumber());
                // Members from the global context may come from another view, so the view of the
                // first member, when it is a ViewMember, is used for the permission lookup.
                if (range.getGetValType() == DataIntegrationGetValType.CONDITION){
                    members = globalMemberFilters.get(dimNumber);
                    if (members != null && members.size() > 0){
                        Member member = members.get(0);
                        if (member instanceof ViewMember){
                            viewId = ((ViewMember) member).getViewId();
                        }
                    }
                    // Account members from the context can belong to several datasets, so only
                    // those of this integration's dataset are kept.
                    if(members!=null && SysDimensionEnum.Account.getNumber().equals(range.getDimNumber())){
                        members = members.stream().filter(member -> datasetId.equals(member.getDatasetId())).collect(Collectors.toList());
                    }
                }else {
                    members = new ArrayList<>(16);
                    for(MemberCondition condition : range.getRangeMembers()){
                        // Each condition sets the view before its own expansion, so the permission
                        // check below uses the view of the last condition.
                        viewId = IDUtils.toLong(condition.getViewId());
                        List<Member> memberList = modelCacheHelper.getMember(range.getDimNumber(), viewId,
                            condition.getNumber(), Integer.parseInt(condition.getRange()));
                        members.addAll(memberList);
                    }
                }
                if(filterPerm){
                    Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(dimNumber, modelId, bizModelId, viewId, permType, true);
                    // A null permission set means no restriction for this dimension, and the
                    // members stay as they are.
                    if(permMembIds != null){
                        if(members==null){
                            members = new ArrayList<>(permMembIds.size());
                            for(Long memberId : permMembIds){
                                Member member = modelCacheHelper.getMember(dimNumber, viewId, memberId);
                                if(member!=null){
                                    members.add(member);
                                }
                            }
                        }else{
                            members = members.stream().filter(member -> permMembIds.contains(member.getId()))
                                .collect(Collectors.toList());
                        }
                    }
                }
                if(members!=null) {
                    if(members.isEmpty()){
                        emptyDims.add(dimNumber);
                    }
                    memberFilters.put(range.getDimNumber(), members);
                }
            }
            if(emptyDims.size() > 0){
                throw new KDBizException(
                    ResManager.loadResFormat("%1维度不含成员，请检查过滤条件范围。", "DataIntegrationDataService_15",
                        "epm-eb-business", String.join(",",emptyDims)));
            }
        }
        return memberFilters;
    }

    public static Map<String, Map<String, Pair<String, String>>> parserMemberMap(DynamicObject memberMapObj,
        DataIntegrationType type, IntegrationSchemeType scheme, SysSettingInfo sourceSetting){
        DynamicObjectCollection memberMapRows = memberMapObj.getDynamicObjectCollection("entryentity");
        Map<String, Map<String, Pair<String, String>>> allMemberMap = new HashMap<>(16);
        // When the range column applies (input from GL), rows can cover descendants, so all rows
        // are folded into a single map under key "" from source key to target number with a null
        // name. Otherwise each enabled row is stored under its business field column with its
        // target number and name, and a later row with the same source key replaces an earlier
        // one.
        if(showRangeCol(type, scheme)){
            Set<String> sourcesVal = new HashSet<>(memberMapRows.size());
            Set<Long> sourceIds = new HashSet<>(16);
            // Rows scoped ONLY need no descendants, so only the other enabled rows supply parent
            // numbers and ids for the child lookup.
            String rangeVal_only = String.valueOf(RangeEnum.ONLY.getIndex());
            for(DynamicObject row : memberMapRows){
                if(row.getBoolean("state") && !rangeVal_only.equals(row.getString("scope"))){
                    String sourceNumber = row.getString("sourcenumber");
                    sourcesVal.add(sourceNumber);
                    sourceIds.add(row.getLong("sourceid"));
                }
            }
            // key: 源编码 value: 目标编码、上级编码、成员范围
            Map<String, ThreeTuple<String, String, Integer>> _mMap = new HashMap<>(16);
            Map<String,List<String>> allChildMap = null;
            // Descendants are looked up only with a GlSysSetting; with any other setting the child
            // map stays empty and ranged rows map only themselves.
            if(scheme == IntegrationSchemeType.GL &&
                sourceSetting instanceof GlSysSetting){
                GlSysSetting glSysSetting = (GlSysSetting) sourceSetting;
                allChildMap = queryGlAllChildNumber(sourcesVal, sourceIds, GlBizFieldType.getTypeByFieldKey(glSysSetting.getBizField()),
                    glSysSetting.getGlObj(), glSysSetting.getCostView());
            }
            if(allChildMap == null){
                allChildMap = new HashMap<>(16);
            }
            for(DynamicObject row : memberMapRows){
                if(row.getBoolean("state")){
                    String sourceValNum = row.getString("sourcenumber");
                    String refValNum = row.getString("assistnumber");
                    String targetValNum = row.getString("targetnumber");
                    String refObjNumber = row.getString("acctorgnumber");
                    String refObjNumber1 = row.getString("refacctorgnumber");
                    // The account-organization number is appended after a comma, giving the
                    // "number,orgnumber" form that the account child map is keyed by.
                    if(StringUtils.isNotEmpty(refObjNumber)){
                        sourceValNum += ("," + refObjNumber);
                    }
                    if(StringUtils.isNotEmpty(refObjNumber1)){
                        refValNum += ("," + refObjNumber1);
                    }
                    Integer range = row.getInt("scope");
                    // Only ONLY and ALL include the row's own member; the other ranges map just
                    // its descendants.
                    if(range == RangeEnum.ONLY.getIndex() || range == RangeEnum.ALL.getIndex()){
                        if(sourceSetting.isUseRefField()){
                            // With reference fields on, the key is the source value and reference
                            // value joined by a fixed separator, the same form used in the branch
                            // without the range column.
                            putMemberMapByLevel(_mMap, sourceValNum + "。.&.。" + refValNum, targetValNum, sourceValNum, range, allChildMap);
                        }else{
                            putMemberMapByLevel(_mMap, sourceValNum, targetValNum, sourceValNum, range, allChildMap);
                        }
                    }
                    // Each descendant of the row's source is mapped to the row's target, with the
                    // row's source recorded as the parent so overlapping rows can be ranked.
                    if(range != RangeEnum.ONLY.getIndex()){
                        List<String> allChildNumbers = allChildMap.get(sourceValNum);
                        if(allChildNumbers != null){
                            for(String childNum : allChildNumbers){
                                if(sourceSetting.isUseRefField()){
                                    putMemberMapByLevel(_mMap, childNum + "。.&.。" + refValNum, targetValNum, sourceValNum, range, allChildMap);
                                }else{
                                    putMemberMapByLevel(_mMap, childNum, targetValNum, sourceValNum, range, allChildMap);
                                }
                            }
                        }
                    }
                }
            }
            Map<String, Pair<String,String>> mMap = new HashMap<>(16);
            if(_mMap.size() > 0){
                // Parent number and range were only needed to rank overlaps, so just the target
                // number is kept.
                _mMap.forEach(( sourceKey,  val) -> mMap.put(sourceKey, new Pair<>(val.item1, null)));
            }
            allMemberMap.put("", mMap);
        }else{
            for(DynamicObject row : memberMapRows){
                if(row.getBoolean("state")){
                    String sourceField = row.getString("bizfieldcol");
                    Map<String, Pair<String, String>> mMap = allMemberMap.computeIfAbsent(sourceField, key->new HashMap<>(16));
                    String sourceVal = row.getString("sourcenumber");
                    String refVal = row.getString("assistnumber");
                    String targetVal = row.getString("targetnumber");
                    String targetName = row.getString("targetname");
                    if(sourceSetting.isUseRefField()){
                        mMap.put(sourceVal + "。.&.。" + refVal, new Pair<>(targetVal, targetName));
                    }else{
                        mMap.put(sourceVal, new Pair<>(targetVal, targetName));
                    }
                }
            }
        }
        return allMemberMap;
    }

    /**
     * Stores a mapping for a source key and settles conflicts when two rows reach the same key.
     * The newer mapping wins if its parent has fewer descendants in allChildMap, or the same
     * number with a lower range index. If C is reached through P1 with 10 descendants and P2 with
     * 3, P2's target is kept whichever row comes first; a key with no parent entry counts as 0
     * descendants.
     */
    private static void putMemberMapByLevel(Map<String, ThreeTuple<String, String, Integer>> memberMap,
        String sourceVal, String targetVal, String pNumber, Integer priority, Map<String,List<String>> allChildMap){
        ThreeTuple<String, String, Integer> tValAndPnumb = memberMap.get(sourceVal);
        if(tValAndPnumb == null){
            memberMap.put(sourceVal,new ThreeTuple<>(targetVal, pNumber, priority));
        }else{
            String prePNumber = tValAndPnumb.item2;
            Integer prePriority = tValAndPnumb.item3;
            List<String> prePChild = allChildMap.get(prePNumber);
            List<String> pChild = allChildMap.get(pNumber);
            int size1 = prePChild == null ? 0 : prePChild.size();
            int size2 = pChild == null ? 0 : pChild.size();
            if((size1 == size2 && priority < prePriority) || size2 < size1){
                memberMap.put(sourceVal,new ThreeTuple<>(targetVal, pNumber, priority));
            }
        }
    }

    public static String getGlValOnRow(Map<String,Object> rowData,String fieldKey, Map<String, String> fieldKeyMap){
        String fieldVal = null;
        if(rowData != null){
            // A field with a column in fieldKeyMap is read straight from the row; any other field
            // is looked up in the row's nested "assgrp" map. Values are cast to String, so they
            // must be strings or null; a null row gives null.
            String glFieldKey = fieldKeyMap.get(fieldKey);
            if(glFieldKey != null){
                fieldVal = (String)rowData.get(glFieldKey);
            }else{
                Object assgrpMap = rowData.get("assgrp");
                if(assgrpMap instanceof Map){
                    fieldVal = (String)((Map<String,Object>)assgrpMap).get(fieldKey);
                }
            }
        }
        return fieldVal;
    }

    public static ConditionExecutor parserCondition(List<GLMapCondition> conditions, Map<Long, String> accountOrgInfo){
        ConditionExecutor conditionExecutor = null;
        if(conditions!=null && conditions.size() > 0){
            // Each GL condition becomes an executor over its field and a set of value numbers; for
            // account fields the values are the accountOrgInfo strings found by member id, so an
            // id missing there adds null. Negated signs share the executor of their positive sign
            // with rollback set. A sign outside the listed cases gives a null executor, and null
            // or empty conditions give a null result.
            conditionExecutor = ConditionExecutorFactory.getExecutor(conditions, condition -> {
                GLMapCondition mapCondition = (GLMapCondition) condition;
                DimMapConditionExecutor executor = null;
                String fieldKey = mapCondition.getField();
                boolean isAccount = mapCondition.getFieldType() == GlBizFieldType.ACCOUNT;
                Set<String> filedValNumberSet = mapCondition.getMemValues().stream()
                        .map(obj -> isAccount ? accountOrgInfo.get(obj.getId()): obj.getNumber())
                        .collect(Collectors.toSet());
                CompareSign compareSign = mapCondition.getCompareSign();
                switch (compareSign){
                    case in:
                    case not_in:
                        executor = new DimMapInConditionExecutor(fieldKey, filedValNumberSet);
                        break;
                    case equals:
                    case not_equals:
                        executor = new DimMapEqualsConditionExecutor(fieldKey, filedValNumberSet);
                        break;
                    case is_null:
                    case is_notnull:
                        executor = new DimMapNullConditionExecutor(fieldKey, filedValNumberSet);
                        break;
                    default:
                        break;
                }
                if(executor != null){
                    executor.setRollback(compareSign==CompareSign.not_in || compareSign==CompareSign.not_equals || compareSign==CompareSign.is_notnull);
                }
                return executor;
            });
        }
        return conditionExecutor;
    }

    public static QFilter getGlDimMemberMapFilter(DataIntegrationType integrationType, GlBizFieldType fieldType,
        Long glObjId, Long costViewId, Long ebModelId, Long dataSetId, Long ebDimId, List<Long> dimViewId) {
        // Wraps the GL cost view, ledger object and business field key in a GlSysSetting and
        // builds the filter with the GL scheme.
        GlSysSetting sysSetting = new GlSysSetting();
        sysSetting.setCostView(costViewId);
        sysSetting.setGlObj(glObjId);
        sysSetting.setBizField(fieldType.getFieldKey());
        return getDimMemberMapFilter(integrationType, IntegrationSchemeType.GL, sysSetting, ebModelId, dataSetId,
            ebDimId, dimViewId == null ? null : dimViewId);
    }

    public static QFilter getEbDimMemberMapFilter(Long ebModelId, Long dataSetId, Long ebDimId, List<Long> dimViewId) {
        // For EB output the budget setting is the source side, so no separate source setting is
        // passed.
        return getDimMemberMapFilter(DataIntegrationType.OUTPUT, IntegrationSchemeType.EB, null, ebModelId, dataSetId, ebDimId, dimViewId == null ? null : dimViewId);
    }

    public static QFilter getBcmDimMemberMapFilter(DataIntegrationType integrationType, Long bcmModelId, Long bcmDimId,
        Long bcmDimViewId, Long ebModelId, Long dataSetId, Long ebDimId, List<Long> viewIds){
        // Wraps the consolidation model, dimension and view in a BcmSysSetting so the source side
        // is matched on those values.
        BcmSysSetting sysSetting = new BcmSysSetting();
        sysSetting.setModel(bcmModelId);
        sysSetting.setDim(bcmDimId);
        sysSetting.setView(bcmDimViewId);
        return getDimMemberMapFilter(integrationType, IntegrationSchemeType.BCM, sysSetting, ebModelId, dataSetId, ebDimId, viewIds);
    }

    public static QFilter getEasDimMemberMapFilter(DataIntegrationType integrationType, Long sourceObjId, Long ebModelId,
        Long dataSetId, Long ebDimId, List<Long> dimViewId, String ...bizFieldKey) {
        // The business field keys go into the setting's filter fields, which addSysFilter turns
        // into an IN condition on the map rows' business field column.
        EasSysSetting sysSetting = new EasSysSetting();
        sysSetting.setObj(sourceObjId);
        sysSetting.setFilterFields(bizFieldKey);
        return getDimMemberMapFilter(integrationType, IntegrationSchemeType.CUSTOM, sysSetting, ebModelId, dataSetId, ebDimId, dimViewId);
    }

    public static QFilter getDimMemberMapFilter(DataIntegrationType integrationType, IntegrationSchemeType schemeType, SysSettingInfo settingInfo,
        Long ebModelId, Long dataSetId, Long ebDimId, List<Long> viewIds){
        // Builds the member-map filter for a model and a budget dimension. With no views given
        // (and not for AuditTrail) the views of the dataset's view group are used. New-model
        // budgets drop views for every dimension except Entity by clearing the list in place,
        // which also empties a list the caller passed in. With views left, one filter per view is
        // made and those are OR-combined; without, a single filter leaves the view out.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ebModelId);
        Dimension dimension = modelCacheHelper.getDimension(ebDimId);
        EbSysSetting ebSysSetting = new EbSysSetting();
        ebSysSetting.setDim(ebDimId);
        if(CollectionUtils.isEmpty(viewIds) && !SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())){
            viewIds = new ArrayList<>(16);
            List<Long> datasetViewS = modelCacheHelper.getViewGroupViewsByDataSetAndDimNumber(dataSetId, dimension.getNumber());
            if(CollectionUtils.isNotEmpty(datasetViewS)){
                viewIds.addAll(datasetViewS);
            }
        }
        // 如果是新版模型，除组织维度外过滤条件中不应该有视角
        if(viewIds != null && modelCacheHelper.getModelobj().isModelByNewEB()
                && !SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())){
            viewIds.clear();
        }
        // Account 需要过滤数据集
        if(dimension.getNumber().equals(SysDimensionEnum.Account.getNumber())){
            // Account filters carry the dataset in the budget setting, so maps for the same
            // account dimension in other datasets do not match.
            ebSysSetting.setDataset(dataSetId);
        }
        QFilter qFilter = new QFilter("modelid", QCP.equals, ebModelId);
        if(viewIds != null && !viewIds.isEmpty()){
            List<QFilter> qFilters = new ArrayList<>(viewIds.size());
            for(Long viewId : viewIds){
                QFilter temp = new QFilter("modelid", QCP.equals, ebModelId);
                // The same setting object is reused for every view; it is serialized inside
                // addSysFilter before the next setView, so each filter keeps its own view.
                ebSysSetting.setView(viewId);
                addSysFilter(temp, integrationType, schemeType, settingInfo, ebSysSetting);
                qFilters.add(temp);
            }
            QFilter qFilter1 = null;
            for(QFilter filter : qFilters){
                if(qFilter1 == null){
                    qFilter1 = filter;
                }else{
                    qFilter1.or(filter);
                }
            }
            qFilter.and(qFilter1);
        }else{
            // A null view is left out of the JSON, so the LIKE prefix matches maps for any view.
            ebSysSetting.setView(null);
            addSysFilter(qFilter, integrationType, schemeType, settingInfo, ebSysSetting);
        }
        return qFilter;
    }
    private static void addSysFilter(QFilter temp, DataIntegrationType integrationType, IntegrationSchemeType schemeType,
        SysSettingInfo settingInfo, SysSettingInfo ebSysSetting){
        // For EB output the budget setting is matched against the source side; in every other case
        // it is matched against the target side and settingInfo, when given, against the source
        // side.
        if(integrationType == DataIntegrationType.OUTPUT && schemeType == IntegrationSchemeType.EB){
            temp.and("sourcesysinfo", QCP.like, serSysSetting4Like(ebSysSetting, false));
        }else{
            temp.and("targetsysinfo", QCP.like, serSysSetting4Like(ebSysSetting, false));
            // 对多业务字段的过滤条件进行处理
            if(settingInfo instanceof EasSysSetting){
                EasSysSetting easSysSetting = (EasSysSetting)settingInfo;
                // A copy is edited so the caller's setting keeps its filter fields. Maps match if
                // their source info equals the copy without filter fields and one of their rows
                // has a business field in the filter list, or if their source info matches the
                // copy with object and business field also cleared and all fields serialized, or
                // if it is a single space.
                EasSysSetting _easSysSetting = (EasSysSetting)easSysSetting.clone();
                _easSysSetting.setFilterFields(null);
                QFilter filter1 = new QFilter("sourcesysinfo", QCP.like, serSysSetting4Like(_easSysSetting, false));
                filter1.and("entryentity.bizfieldcol", QCP.in, easSysSetting.getFilterFields());
                // 清空出单选，放入过滤条件的过滤
                _easSysSetting.setObj(null);
                _easSysSetting.setBizField(null);
                filter1.or("sourcesysinfo", QCP.like, serSysSetting4Like(_easSysSetting, true));
                filter1.or("sourcesysinfo", QCP.equals, " ");
                temp.and(filter1);
            }else if(settingInfo!=null){
                temp.and("sourcesysinfo", QCP.like, serSysSetting4Like(settingInfo, false));
            }
        }
    }

    public static String parserRange2Show(List<DataIntegrationQuery> queryList, 
        IModelCacheHelper modelCacheHelper, boolean isOut, boolean checkPerm, Long bizModelId) {
        // Renders each query as the dimension name, a full-width colon, comma-separated
        // "number_name(range)" items and a full-width semicolon, the separators that
        // showExecuteRangeInfo splits on. An unknown dimension is shown by number with its member
        // list as JSON. With checkPerm, only the permitted part of each range is shown, taken from
        // selRangeMemberByPerm.
        StringBuilder sb = new StringBuilder();
        DimMembPermType checkPermType = null;
        if(checkPerm){
            // 输出需要判断读权限，输入需要判断写权限
            checkPermType = isOut ? DimMembPermType.READ : DimMembPermType.WRITE;
        }
        Long modelId = modelCacheHelper.getModelobj().getId();
        for (DataIntegrationQuery query : queryList) {
            String dimNumber = query.getDimNumber();
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            if (dimension == null) {
                sb.append(dimNumber).append('：');
                sb.append(SerializationUtils.toJsonString(query.getDataIntegrationMemberPojoList()));
            } else {
                Set<Long> permMemberIds = checkPermType == null ? null : DimMembPermHelper
                    .getPermMemberIds(dimNumber, modelId, bizModelId, query.getViewId(), checkPermType, true);
                sb.append(dimension.getName()).append('：');
                if (query.getDataIntegrationMemberPojoList().size() > 0) {
                    Long viewId = query.getViewId();
                    // 没有权限控制，则直接按成员范围展示成员
                    if (permMemberIds == null) {
                        for(DataIntegrationMemberPojo memberPojo : query.getDataIntegrationMemberPojoList()){
                            Member member = modelCacheHelper.getMember(dimNumber, viewId, memberPojo.getMemberNumberString());
                            sb.append(memberPojo.getMemberNumberString()).append('_');
                            if (member != null) {
                                sb.append(member.getName());
                            }
                            // A scope that is not a known range value is shown as its raw string.
                            RangeEnum rangeEnum = RangeEnum.getRangeByVal(memberPojo.getScopeString());
                            sb.append('(').append(rangeEnum == null ? memberPojo.getScopeString() : rangeEnum.getName()).append(')');
                            sb.append(',');
                        }
                    } else {
                        Map<Long, RangeEnum> allLegalMembers = selRangeMemberByPerm(query, modelCacheHelper, permMemberIds);
                        allLegalMembers.forEach((memberId, range) -> {
                            Member member = modelCacheHelper.getMember(dimNumber, viewId, memberId);
                            if (member != null) {
                                sb.append(member.getNumber()).append('_');
                                sb.append(member.getName());
                            } else {
                                sb.append(memberId);
                            }
                            sb.append('(').append(range.getName()).append(')');
                            sb.append(',');
                        });
                    }
                    // Removes the comma after the last item.
                    sb.setLength(sb.length() - 1);
                }

            }
            sb.append('；');
        }
        return sb.toString();
    }

    public static List<DataIntegrationQuery> changeRangeByPerm(List<DataIntegrationQuery> queryList,
        IModelCacheHelper modelCacheHelper, boolean isOut, Long bizModelId) {
        // Rewrites each query so it covers only members the user may read (output) or write
        // (input). A dimension with no permission restriction keeps its original query object;
        // otherwise a new query lists the permitted members with their merged ranges, skipping ids
        // no longer found in the model cache.
        DimMembPermType checkPermType = isOut ? DimMembPermType.READ : DimMembPermType.WRITE;
        List<DataIntegrationQuery> _queryList = new ArrayList<>(queryList.size());
        Long modelId = modelCacheHelper.getModelobj().getId();
        for (DataIntegrationQuery memberRange : queryList) {
            String dimNumber = memberRange.getDimNumber();
            Long viewId = memberRange.getViewId();
            Set<Long> permMembIds = DimMembPermHelper
                .getPermMembIds(dimNumber, modelId, bizModelId, viewId, checkPermType, true);
            if (permMembIds == null) {
                _queryList.add(memberRange);
            } else {
                Map<Long, RangeEnum> allLegalMembers = selRangeMemberByPerm(memberRange, modelCacheHelper, permMembIds);
                DataIntegrationQuery newMemberRange = new DataIntegrationQuery();
                newMemberRange.setDimNumber(dimNumber);
                newMemberRange.setViewId(viewId);
                List<DataIntegrationMemberPojo> memberPojoList = new ArrayList<>(allLegalMembers.size());
                allLegalMembers.forEach((memberId, range) -> {
                    DataIntegrationMemberPojo memberRangeObj = new DataIntegrationMemberPojo();
                    Member member = modelCacheHelper.getMember(dimNumber, viewId, memberId);
                    if (member != null) {
                        memberRangeObj.setScopeString(range.getIndStr());
                        memberRangeObj.setMemberNumberString(member.getNumber());
                        memberRangeObj.setMemberIdLong(memberId);
                        memberRangeObj.setDimensionNumberString(dimNumber);
                        memberPojoList.add(memberRangeObj);
                    }
                });
                newMemberRange.setDataIntegrationMemberPojoList(memberPojoList);
                _queryList.add(newMemberRange);
            }
        }
        return _queryList;
    }

    private static Map<Long, RangeEnum> selRangeMemberByPerm(DataIntegrationQuery integrationQuery,
        IModelCacheHelper modelCacheHelper, Set<Long> permMembIds) {
        // Checks each member entry of the query for permission into a scratch map, merges that
        // into the running result and clears the scratch map, so ranges from different entries are
        // combined by mergeRangeRecord and no entry's leftovers leak into the next.
        Map<Long, RangeEnum> legalChildes = new HashMap<>(16);
        Map<Long, RangeEnum> allLegalMembers = new HashMap<>(16);
        String dimNumber = integrationQuery.getDimNumber();
        Long viewId = integrationQuery.getViewId();
        for (DataIntegrationMemberPojo memberPojo : integrationQuery.getDataIntegrationMemberPojoList()) {
            Member member = modelCacheHelper.getMember(dimNumber, viewId, memberPojo.getMemberNumberString());
            RangeEnum rangeEnum = RangeEnum.getRangeByVal(memberPojo.getScopeString());
            checkLegality(member, permMembIds, legalChildes, rangeEnum, true);
            mergeRangeRecord(allLegalMembers, legalChildes, modelCacheHelper, dimNumber, viewId);
            legalChildes.clear();
        }
        return allLegalMembers;
    }

    private static void mergeRangeRecord(Map<Long, RangeEnum> allLegalMembers, Map<Long, RangeEnum> legalChildes,
        IModelCacheHelper modelCacheHelper, String dimNumber, Long viewId) {
        // Merges newly found ranges into the accumulated map, entry by entry, removing each from
        // legalChildes once handled so the map is empty afterwards. ALL replaces what is there,
        // and ALL_EXCLUDE on top of ONLY or ALL becomes ALL; for example M=ONLY merged with
        // M=ALL_EXCLUDE gives M=ALL. A detail range on top of ONLY is split into single members
        // with M kept as ONLY, while an existing ALL or ALL_EXCLUDE absorbs a detail or ONLY
        // range. Any combination not settled here takes the new range.
        if (legalChildes.size() > 0) {
            Iterator<Map.Entry<Long, RangeEnum>> entryIterator = legalChildes.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<Long, RangeEnum> memberInfo = entryIterator.next();
                Long memberId = memberInfo.getKey();
                RangeEnum sourceRange = allLegalMembers.get(memberId);
                RangeEnum targetRange = memberInfo.getValue();
                RangeEnum newRange = null;
                if (sourceRange == null) {
                    newRange = targetRange;
                } else {
                    switch (targetRange) {
                        case ALL:
                            newRange = targetRange;
                            break;
                        case ALL_EXCLUDE:
                            if (sourceRange == RangeEnum.ONLY || sourceRange == RangeEnum.ALL) {
                                newRange = RangeEnum.ALL;
                            }
                            break;
                        case ALL_DETAIL:
                        case ALL_NOTDETAIL:
                            if (sourceRange == RangeEnum.ONLY) {
                                split2SingleRange(memberId, targetRange, allLegalMembers, modelCacheHelper, dimNumber,
                                    viewId);
                                newRange = sourceRange;
                            } else if (sourceRange == RangeEnum.ALL_EXCLUDE || sourceRange == RangeEnum.ALL) {
                                newRange = sourceRange;
                            }
                            break;
                        case ONLY:
                            if (sourceRange == RangeEnum.ALL_DETAIL || sourceRange == RangeEnum.ALL_DETAIL_INCLUDE
                                || sourceRange == RangeEnum.ALL_NOTDETAIL) {
                                // The ranged entry is removed first, so that the recursive split
                                // re-adds its members as ONLY. Then newRange stays null and the
                                // member is stored as ONLY.
                                allLegalMembers.remove(memberId);
                                split2SingleRange(memberId, sourceRange, allLegalMembers, modelCacheHelper, dimNumber,
                                    viewId);
                            } else if (sourceRange == RangeEnum.ALL_EXCLUDE || sourceRange == RangeEnum.ALL) {
                                newRange = sourceRange;
                            }
                            break;
                        default:
                    }
                }
                if (newRange == null) {
                    newRange = targetRange;
                }
                allLegalMembers.put(memberId, newRange);
                entryIterator.remove();
            }
        }
    }

    private static void split2SingleRange(Long memberId, RangeEnum rangeEnum, Map<Long, RangeEnum> allMemberRange,
        IModelCacheHelper modelCacheHelper, String dimNumber, Long viewId) {
        // Expands a member's range into its concrete members and merges them all as ONLY, except
        // the member itself, whose entry the caller sets.
        List<Member> memberList = modelCacheHelper.getMember(dimNumber, viewId, memberId, rangeEnum.getIndex());
        if (memberList.size() > 0) {
            Map<Long, RangeEnum> singleRange = new HashMap<>(memberList.size());
            memberList.forEach(member -> singleRange.put(member.getId(), RangeEnum.ONLY));
            singleRange.remove(memberId);
            mergeRangeRecord(allMemberRange, singleRange, modelCacheHelper, dimNumber, viewId);
        }
    }

    private static boolean checkLegality(Member member, Set<Long> permMemberIds, Map<Long, RangeEnum> legalChildes,
        RangeEnum rangeEnum, boolean isFirst) {
        // Decides recursively whether a member and its range are fully permitted and records the
        // permitted part in legalChildes. Detail ranges check every leaf (ALL_DETAIL) or non-leaf
        // (ALL_NOTDETAIL) descendant as ONLY; ALL and ALL_EXCLUDE check each child with ALL. A
        // fully legal member is stored once with its range, or as ONLY for a leaf reached by
        // recursion; otherwise the legal pieces found below are kept, plus the member as ONLY when
        // permitted under ALL or ONLY. For P with range ALL and children A (permitted leaf) and B
        // (not permitted), a permitted P yields A=ONLY and P=ONLY and returns false.
        boolean hasPerm = false;
        boolean hasChildIllegal = false;
        Map<Long, RangeEnum> legalChild = new HashMap<>(16);
        if (member != null) {
            hasPerm = permMemberIds.contains(member.getId());
            if (rangeEnum == RangeEnum.ALL_DETAIL || rangeEnum == RangeEnum.ALL_NOTDETAIL) {
                Counter hasChildIllegalCount = new Counter();
                boolean needLeaf = rangeEnum == RangeEnum.ALL_DETAIL;
                member.iterateNoRoot(child -> {
                    if ((child.isLeaf() && needLeaf) || (!child.isLeaf() && !needLeaf)) {
                        if (!checkLegality(child, permMemberIds, legalChild, RangeEnum.ONLY, false)) {
                            hasChildIllegalCount.addOne();
                        }
                    }
                });
                hasChildIllegal = hasChildIllegalCount.getSize() != 0;
            } else if (rangeEnum == RangeEnum.ALL || rangeEnum == RangeEnum.ALL_EXCLUDE) {
                List<Member> children = member.getChildren();
                if (children != null) {
                    for (Member child : children) {
                        if (!checkLegality(child, permMemberIds, legalChild, RangeEnum.ALL, false)) {
                            hasChildIllegal = true;
                        }
                    }
                }
            }
        }
        boolean result = false;
        if (!hasChildIllegal && hasPerm) {
            // The member's own range already covers the children recorded below it, so they are
            // dropped in favour of one entry.
            legalChild.clear();
            result = true;
            // Only the top-level call keeps the requested range for a leaf; recursive hits on
            // leaves collapse to ONLY.
            if (member.isLeaf() && !isFirst) {
                legalChild.put(member.getId(), RangeEnum.ONLY);
            } else {
                legalChild.put(member.getId(), rangeEnum);
            }
        } else {
            // A partly permitted member still counts by itself under ALL or ONLY; for ALL_EXCLUDE
            // and the detail ranges only its legal descendants are kept.
            if (hasPerm && (RangeEnum.ALL == rangeEnum || RangeEnum.ONLY == rangeEnum)) {
                legalChild.put(member.getId(), RangeEnum.ONLY);
            }
        }
        legalChildes.putAll(legalChild);
        return result;
    }

    public static void showExecuteRangeInfo(String scopeString, IFormView formView) {
        // Splits the text from parserRange2Show on full-width semicolons and puts each dimension's
        // member list on the line after its name, with a blank line between dimensions, then shows
        // it in a read-more alert. An item without a full-width colon gets an empty name and its
        // whole text as the member part; blank input shows nothing.
        if (StringUtils.isBlank(scopeString)) {
            return;
        }
        String finalScopeString = Arrays.stream(scopeString.split("；")).map(item -> {
            int indexOfInt = item.indexOf("：");
            String dimensionNameString = item.substring(0, indexOfInt + 1);
            String memberScopeString = item.substring(indexOfInt + 1);
            return dimensionNameString + "\n" + memberScopeString;
        }).collect(Collectors.joining("\n\n", "\n", ""));
        DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
        dynamicAlertPojo.setTitleString(ResManager.loadKDString("执行范围",
            "DataIntegrationLogListPlugin_01", "epm-eb-formplugin"));
        dynamicAlertPojo.setOperationTypeString("read_more");
        dynamicAlertPojo.setMessageString(finalScopeString);
        DynamicAlertUtils.openDynamicAlert(formView, dynamicAlertPojo);
    }

    public static void setF7PermParam(RangeF7Param f7Param, Long modelId, boolean isInput){
        // Permission checks on the member picker are turned on only when the model's integration
        // filter switch is on; input needs write permission and output needs read permission.
        if(CommonUtils.integraitonFilterswitch(modelId)){
            if(isInput){
                f7Param.setPermType(DimMembPermType.WRITE);
            }else{
                f7Param.setPermType(DimMembPermType.READ);
            }
            f7Param.setNeedPermCheck(true);
        }else{
            f7Param.setNeedPermCheck(false);
        }
    }

    public static void setF7PermParam(MemberF7Parameter f7Param, Long modelId, boolean isInput){
        // Same rule as the RangeF7Param overload, but the switch is stored through
        // setVerifyPermission on the member F7 parameter.
        if(CommonUtils.integraitonFilterswitch(modelId)){
            if(isInput){
                f7Param.setPermType(DimMembPermType.WRITE);
            }else{
                f7Param.setPermType(DimMembPermType.READ);
            }
            f7Param.setVerifyPermission(true);
        }else{
            f7Param.setVerifyPermission(false);
        }
    }
}
