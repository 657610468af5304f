/*
 * Reads and writes the typed business models that canvas components keep as JSON under their `c`
 * property, one key per model class, and resolves dimension view ids, member names, member keys
 * and hashes against the model cache. getModel(item) maps a component type to a model class, and
 * getModel(item, clazz) turns the JSON under that class's key into an object. Callers change the
 * object and hand it to updateModel, which writes it back under the same key. Member keys come
 * from transToMembersKey and are turned into strings by getMemberKeyStr; refreshChangeMembers
 * matches calculated values to stored change members by that string. The class holds no mutable
 * state of its own; buildOption also reads the form's page cache.
 */
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class ModelHelper {

    /**
     * Page cache key whose value is a JSON object from component id to the member number chosen
     * there; buildOption prefers it over the value saved in the model.
     */
    private static final String SELECT_CACHE_VALUES = "selectCacheValues";


    /**
     * Keeps only items whose type equals `type` exactly and returns them in a new list; items with
     * a null type drop out, but a null `type` throws.
     */
    public static List<CustomItem> getItems(String type, List<CustomItem> itemList) {
        return itemList.stream().filter(item -> type.equals(item.getType()))
                .collect(Collectors.toList());
    }

    /**
     * A null or empty list is left alone; otherwise every item is reset in place.
     */
    public static void resetItems(List<CustomItem> itemList) {
        if (CollectionUtils.isNotEmpty(itemList)) {
            itemList.forEach(CustomItem::reset);
        }
    }


    /**
     * Maps the component type to its model class, e.g. "slider" reads a VarModel and "table2" a
     * TableModel. An unknown type gives null, which refreshChangeMembers uses to skip the item; a
     * null type throws, since Java cannot switch on a null string.
     */
    public static BaseModel getModel(CustomItem item) {
        String type = item.getType();
        switch (type) {
            case "chart":
                return getModel(item, ChartModel.class);
            case "bizindicator":
                return getModel(item, BizModel.class);
            case "table":
                return getModel(item, TabModel.class);
            case "table2":
                return getModel(item, TableModel.class);
            case "select":
                return getModel(item, SelectModel.class);
            case "slider":
                return getModel(item, VarModel.class);
            case "report":
                return getModel(item, ReportModel.class);
            case "dupontnode":
                return getModel(item, DupontModel.class);
            case "predict":
                return getModel(item, PredictModel.class);
            default:
                return null;
        }
    }

    /**
     * 获取组件 c 属性里的业务模型
     */
    public static <T extends BaseModel> T getModel(CustomItem item, Class<T> clazz) {
        // The key is picked by exact class, so any class outside this chain, VarModel included,
        // reads from "varModel". If the key is absent, fastjson's getJSONObject returns null and
        // the conversion call then fails.
        String type;
        if (clazz == ChartModel.class) {
            type = INSTANCE_CHART;
        } else if (clazz == BizModel.class) {
            type = INSTANCE_BIZ;
        } else if (clazz == TabModel.class) {
            type = INSTANCE_TAB;
        } else if (clazz == TableModel.class) {
            type = INSTANCE_TABLE;
        } else if (clazz == SelectModel.class) {
            type = INSTANCE_SELECTOR;
        } else if (clazz == ReportModel.class) {
            type = INSTANCE_REPORT;
        } else if (clazz == DupontModel.class) {
            type = INSTANCE_DUPONT;
        } else if (clazz == PredictModel.class) {
            type = INSTANCE_PREDICT;
        } else {
            type = INSTANCE_VAR;
        }
        return item.getC().getJSONObject(type).toJavaObject(clazz);
    }

    /**
     * 更新组件 c 属性里的业务模型
     */
    public static <T extends BaseModel> void updateModel(CustomItem item, T model) {
        // Picks the key with the same mapping as getModel, so a model that is read, changed and
        // passed back here replaces the entry it came from. The object is put as is and is turned
        // back into a model by getModel's toJavaObject on the next read.
        String type;
        if (model instanceof ChartModel) {
            type = INSTANCE_CHART;
        } else if (model instanceof BizModel) {
            type = INSTANCE_BIZ;
        } else if (model instanceof TabModel) {
            type = INSTANCE_TAB;
        } else if (model instanceof TableModel) {
            type = INSTANCE_TABLE;
        } else if (model instanceof SelectModel) {
            type = INSTANCE_SELECTOR;
        } else if (model instanceof ReportModel) {
            type = INSTANCE_REPORT;
        } else if (model instanceof DupontModel) {
            type = INSTANCE_DUPONT;
        } else if (model instanceof PredictModel) {
            type = INSTANCE_PREDICT;
        } else {
            type = INSTANCE_VAR;
        }
        item.getC().put(type, model);
    }

    /**
     * Keys under a component's `c` object; getModel and updateModel must agree on them, or an
     * update would land where no reader looks.
     */
    private static final String INSTANCE_VAR = "varModel";

    private static final String INSTANCE_TAB = "tabModel";

    private static final String INSTANCE_CHART = "chartModel";

    private static final String INSTANCE_REPORT = "reportModel";

    private static final String INSTANCE_SELECTOR = "selectModel";

    private static final String INSTANCE_TABLE = "tableModel";

    private static final String INSTANCE_BIZ = "bizModel";

    private static final String INSTANCE_DUPONT = "dupontModel";

    private static final String INSTANCE_PREDICT = "predictModel";





    /**
     * Gauge charts keep their split bands in gaugeConfig.splits and other charts keep them in
     * markLineConfig. A gauge with no gaugeConfig gets one default SplitConfig; any other chart
     * with no markLineConfig gets an empty, immutable list. The list is built fresh from JSON, so
     * edits only last once they are passed to putSplitConfigs.
     */
    public static List<SplitConfig> getSplitConfigs(CustomItem item) {
        ChartModel chartModel = getModel(item, ChartModel.class);
        // 仪表图
        if ("gauge".equals(chartModel.getType())) {
            JSONObject gaugeConfig = item.getC().getJSONObject("gaugeConfig");
            if (gaugeConfig == null) {
                gaugeConfig = new JSONObject();
                gaugeConfig.fluentPut("splits",
                        new JSONArray().fluentAdd(new SplitConfig()));
                // The default is stored as the same JSON object that is read below, so later
                // edits to its splits are kept.
                item.getC().fluentPut("gaugeConfig", gaugeConfig);
            }
            JSONArray array = gaugeConfig.getJSONArray("splits");
            return array.toJavaList(SplitConfig.class);
        }
        JSONArray array = item.getC().getJSONArray("markLineConfig");
        return array == null ? Collections.emptyList()
                : array.toJavaList(SplitConfig.class);
    }

    /**
     * Writes to the same place getSplitConfigs reads from. For a gauge it needs gaugeConfig to
     * exist already; getSplitConfigs creates it, so calling that first meets this need.
     */
    public static void putSplitConfigs(CustomItem item, List<SplitConfig> splitConfigs) {
        ChartModel chartModel = getModel(item, ChartModel.class);
        if ("gauge".equals(chartModel.getType())) {
            item.getC().getJSONObject("gaugeConfig").put("splits", splitConfigs);
        } else {
            item.getC().put("markLineConfig", splitConfigs);
        }
    }

    /**
     * True only when the box type equals the BASE box value.
     */
    public static boolean isBaseBox(AnalysisCanvasBox canvasBox) {
        return AnalysisCanvasConstants.BoxType.BASE.getValue().equals(canvasBox.getType());
    }

    /**
     * Only the SAND calc type counts as a calc query.
     */
    public static boolean isCalcQuery(AnalysisCanvasConstants.CalcType calcType) {
        return AnalysisCanvasConstants.CalcType.SAND == calcType;
    }

    /**
     * Only CALC and SELECTOR_CHANGE operations are saved into the box.
     */
    public static boolean needSaveIntoBox(AnalysisCanvasConstants.OptType optType) {
        return AnalysisCanvasConstants.OptType.CALC == optType || AnalysisCanvasConstants.OptType.SELECTOR_CHANGE == optType;
    }


    /**
     * 降级获取视图
     *
     * @param dimNumber 维度编码
     * @return 无视图返回 0，不存在返回 0
     */
    public static long getViewId(String dimNumber, JSONObject dimensionViews, int index) {
        // Dimensions in View.NoViewDimNums never carry a view, so they skip the lookup.
        if (View.NoViewDimNums.contains(dimNumber)) {
            return 0L;
        }
        // The indexed key is tried first, then the plain one: for dimension "D" and index 2, "D_2"
        // is looked up, and only a zero result falls back to "D".
        String oneIndexDimNum = dimNumber + '_' + index;
        long viewId = getViewId(oneIndexDimNum, dimensionViews);
        if (viewId == 0) {
            viewId = getViewId(dimNumber, dimensionViews);
        }
        return viewId;
    }

    /**
     * 获取维度视图ID，无视图返回 0，不存在返回 0
     */
    public static long getViewId(String dimNumber, JSONObject dimensionViews) {
        // A null map leaves viewId null, and that null goes straight to IDUtils.toLong.
        String viewId = null;
        if (dimensionViews != null) {
            viewId = dimensionViews.getString(dimNumber);
        }
        return IDUtils.toLong(viewId);
    }

    /**
     * 获取维度-视图映射关系
     */
    public static Map<String, Long> getViewMap(JSONObject dimensionViews) {
        // A null map yields Collections.emptyMap(), which is immutable; callers that add to the
        // result need a non-null input.
        if (dimensionViews == null) {
            return Collections.emptyMap();
        }
        Set<Map.Entry<String, Object>> entrySet = dimensionViews.entrySet();
        // Copies every entry and converts each value to a view id with IDUtils.toLong.
        Map<String, Long> viewMap = new HashMap<>(entrySet.size());
        entrySet.forEach(
                entry -> {
                    Long previous = viewMap.put(entry.getKey(), IDUtils.toLong(entry.getValue()));
                });
        return viewMap;
    }

    /**
     * 获取维度-视图映射关系
     */
    public static Map<String, Long> getViewMap(JSONObject dimensionViews, List<DimensionModel> dimModelList) {
        // Keeps only the dimensions listed in dimModelList that also have a key in dimensionViews.
        // Unlike the one-argument overload, the result is a mutable map even when dimensionViews
        // is null.
        Map<String, Long> viewMap = new HashMap<>(dimModelList.size());
        if (dimensionViews == null){
            return viewMap;
        }
        dimModelList.forEach(dimModel -> {
            String dimNumber = dimModel.getDim();
            if (dimensionViews.containsKey(dimNumber)) {
                viewMap.put(dimNumber, IDUtils.toLong(dimensionViews.getString(dimNumber)));
            }
        });
        return viewMap;
    }


    /**
     * 获取维度成员名称
     */
    public static void fillTableDatas(TabModel tabModel) {
        // Fills the header and the display rows of a tab model from its raw rows, looking
        // dimension and member names up in the model's cache.
        Long modelId = IDUtils.toLong(tabModel.getModel());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        JSONObject dimensionViews = tabModel.getDimensionViews();
        List<DimensionModel> tabs = tabModel.getTabs();
        // The header maps each tab dimension number to its name, plus a "value" column with a
        // localized label.
        JSONObject header = new JSONObject();
        tabs.forEach(dim -> {
            Dimension dimension = modelCache.getDimension(dim.getDim());
            header.put(dim.getDim(), dimension.getName());
        });
        header.put("value", ResManager.loadResFormat("数据", "AnalysisService_4", "epm-eb-business"));
        tabModel.setHeader(header);
        // Each raw row lists member numbers in tab order, followed by the value: with tabs [A, B],
        // the row [a1, b1, 100] becomes {A: name of a1, B: name of b1, value: 100}.
        List<List> dataList = tabModel.getRawDatas().toJavaList(List.class);
        JSONArray newDatas = new JSONArray(16);
        dataList.forEach(data -> {
            JSONObject json = new JSONObject();
            for (int i = 0; i < tabs.size(); i++) {
                String dimNumber = tabs.get(i).getDim();
                // Uses the plain per-dimension view, without the indexed fallback of the
                // three-argument getViewId.
                Long viewId = getViewId(dimNumber, dimensionViews);
                Member member = modelCache.getMember(dimNumber, viewId, String.valueOf(data.get(i)));
                if (member == null) {
                    // This return only ends the lambda for the current row, so a row with any
                    // member missing from the cache is dropped and the other rows go on.
                    return;
                }
                json.put(dimNumber, member.getName());
            }
            json.put("value", data.get(tabs.size()));
            newDatas.add(json);
        });
        tabModel.setDatas(newDatas);
    }

    /**
     * 获取维度成员名称
     */
    public static void setMemberName(long modelId, List<BizValue> bizValueList) {
        // Each value resolves its own dimension's view; a null views object counts as empty. The
        // name is replaced only when the member is found, so otherwise the old name stays.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        bizValueList.forEach(config -> {
            JSONObject dimensionViews = config.getDimensionViews() == null ? new JSONObject(): config.getDimensionViews();
            String bizDim = config.getDim();
            String memNum = config.getNum();
            Long viewId = IDUtils.toLong(dimensionViews.getString(bizDim));
            Member member = modelCache.getMember(bizDim, viewId, memNum);
            if (member != null ) {
                config.setName(member.getName());
            }
        });
    }

    /**
     * Collects the selectors whose relation ids contain itemId and returns a map from each one's
     * dimension number to its selected member number.
     */
    public static Map<String, String> getFilterFromSelector(String itemId,
            List<CustomItem> selectItems) {
        List<SelectModel> selectModels = selectItems.stream()
                .map(item -> getModel(item, SelectModel.class)).
                filter(selectModel -> selectModel.getRelationId().contains(itemId))
                .collect(Collectors.toList());
        // Checks every matching selector before the map is built, so any single blank selection
        // aborts with a localized message naming that selector.
        selectModels.forEach(selectModel -> {
            if (StringUtils.isBlank(selectModel.getValue())) {
                throw new AnalysisCanvasException(ResManager.loadResFormat("请选择过滤器组件的%1维度成员。","AnalysisService_1","epm-eb-business", selectModel.getName()));
            }
        });
        // If two selectors filter the same dimension, the later one in selectItems wins, because
        // the merge function keeps v2.
        return selectModels.stream()
                .collect(Collectors.toMap(k -> k.getDim().getDim(),
                        SelectModel::getValue, (v1, v2) -> v2));
    }

    public static void buildOption(List<CustomItem> selectItems, IFormView formView) {
        // For each selector, works out its member options and current value and writes the model
        // back into the item.
        selectItems.forEach(item -> {
            SelectModel selectModel = getModel(item, SelectModel.class);
            String dimNumber = selectModel.getDim().getDim();
            List<MemberModel> memberModels = selectModel.getDim().getMems();
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(selectModel.getModel()));
            JSONObject dimensionViews = selectModel.getDimensionViews();
            long viewId = ModelHelper.getViewId(dimNumber, dimensionViews);
            // A non-zero view id that no longer exists in eb_dimensionview leaves this selector
            // untouched, with no options rebuilt and no update.
            if (viewId != 0 && !ModelHelper.viewExisted(viewId)) {
                return;
            }

            Dimension dimension = modelCache.getDimension(dimNumber);
            // Each configured member is expanded by its scope into sorted members. The
            // LinkedHashSet keeps the order in which numbers are first seen and drops repeats that
            // several scopes can produce.
            Set<String> memberNumbers = new LinkedHashSet<>(16);
            for (MemberModel memberModel : memberModels) {
                List<Member> members = modelCache.getMemberSort(dimNumber,
                        viewId, memberModel.getNum(), memberModel.getScope());
                if (CollectionUtils.isNotEmpty(members)) {
                    memberNumbers.addAll(members.stream().map(BaseCache::getNumber)
                            .collect(Collectors.toCollection(LinkedHashSet::new)));
                }
            }
            // Members that can no longer be resolved in this view are mapped to null and filtered
            // out, not turned into options.
            List<SelectOption> selectOptions = memberNumbers.stream().map(memberNumber -> {
                SelectOption selectOption = new SelectOption();
                Member member = modelCache.getMember(dimNumber, viewId, memberNumber);
                if (member == null) {
                    return null;
                }
                selectOption.setName(member.getName());
                selectOption.setNumber(memberNumber);
                return selectOption;
            }).filter(Objects::nonNull).collect(Collectors.toList());
            selectModel.setMembers(selectOptions);

            // The page cache is read and parsed again for every selector, inside the loop.
            String selectCacheValues = formView.getPageCache().get(SELECT_CACHE_VALUES);
            JSONObject cacheValues = StringUtils.isEmpty(selectCacheValues) ? new JSONObject() : JSON.parseObject(selectCacheValues);
            String cacheValue = cacheValues.getString(item.getId());
            // Precedence of the value: the cached choice for this component id, then the value
            // saved in the model, then the first option. That last fallback needs at least one
            // option.
            String value = StringUtils.isNotEmpty(cacheValue) ? cacheValue : selectModel.getValue();

            if (StringUtils.isEmpty(value)) {
                selectModel.setValue(selectOptions.get(0).getNumber());
            } else {
                selectModel.setValue(value);
            }
            selectModel.setName(dimension.getName());
            updateModel(item, selectModel);
        });
    }

    public static void refreshChangeMembers(List<CustomItem> customItemList, Map<String, ValueDto> calcChangeMembers) {
        // For every component whose model keeps change members, merges newer calculated values
        // into them and saves the model.
        customItemList.forEach(item -> {
            List<Map<String, Object>> changeMembers = Collections.emptyList();
            BaseModel baseModel = ModelHelper.getModel(item);
            // Types with no model class are skipped; types with a model but no change members keep
            // the empty list and return below.
            if (baseModel == null) {
                return;
            }
            switch (item.getType()) {
                case "slider":
                    changeMembers = ((VarModel) baseModel).getChangeMembers();
                    break;
                case "report":
                    changeMembers = ((ReportModel) baseModel).getChangeMembers();
                    break;
                case "dupontnode":
                    changeMembers = ((DupontModel) baseModel).getChangeMembers();
                    break;
                case "table2":
                    changeMembers = ((TableModel) baseModel).getChangeMembers();
                    break;
                case "predict":
                    changeMembers = ((PredictModel) baseModel).getChangeMembers();
                    break;
                default:
                    break;
            }
            // Nothing is rewritten when the component has no change members or there are no
            // calculated values.
            if (CollectionUtils.isEmpty(changeMembers) || MapUtils.isEmpty(calcChangeMembers)) {
                return;
            }
            Long modelId = IDUtils.toLong(baseModel.getModel());
            Long datasetId = IDUtils.toLong(baseModel.getDataset());
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // Keys follow the dataset's dimension order. calcChangeMembers must be keyed the same
            // way, by getMemberKeyStr over transToMembersKey, or no entry will match.
            List<Dimension> allDims = modelCache.getDimensionList(datasetId);
            List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());
            // Indexes change members by member key string; if two share a key, the later one wins,
            // and the LinkedHashMap keeps the order of first appearance.
            Map<String, Map<String, Object>> changeMemberMap = changeMembers.stream().collect(Collectors.toMap(m -> ModelHelper.getMemberKeyStr(transToMembersKey(m, sortedDimList, modelCache).getKeys()), v -> v, (oldValue, newValue) -> newValue, LinkedHashMap::new));
            for (Map.Entry<String, ValueDto> entry : calcChangeMembers.entrySet()) {
                Map<String, Object> changeMember = changeMemberMap.get(entry.getKey());
                if (changeMember != null) {
                    // A missing "_t" counts as 0. The stored value is replaced only when strictly
                    // older: stored 100 against calculated 150 updates it, but 150 against 150
                    // keeps it.
                    long changeTime = Long.parseLong(changeMember.getOrDefault("_t", 0L).toString());
                    ValueDto valueDto = entry.getValue();
                    if (changeTime < valueDto.getT()) {
                        changeMember.put("_v", valueDto.getV());
                        changeMember.put("_t", valueDto.getT());
                        changeMember.put("_vw", JSONObject.toJSONString(valueDto.getVw()));
                    }
                }
            }
            // The model is written back even when no entry matched.
            ModelHelper.updateModel(item, baseModel);
        });
    }

    /**
     * Looks only in this dataset's dimension map; a missing dimension raises a localized error
     * that names the component and the dimension number.
     */
    public static Dimension getDimension(String itemName, IModelCacheHelper modelCache, long datasetId, String dimNumber) {
        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(datasetId);
        Dimension dimension = dimensionMap.get(dimNumber);
        if (dimension == null) {
            throw new AnalysisCanvasException(ResManager.loadResFormat("组件：%1，维度[%2]已不存在，请删除或重新配置组件。", "AnalysisService_9", "epm-eb-business", itemName, dimNumber));
        }
        return dimension;
    }

    /**
     * Like getDimension, but for a member in the given view; not finding it is an error, not a
     * null.
     */
    public static Member getMember(String itemName, IModelCacheHelper modelCache, String dimNumber, Long viewId, String memNumber) {
        Member member = modelCache.getMember(dimNumber, viewId, memNumber);
        if (member == null) {
            throw new AnalysisCanvasException(ResManager.loadResFormat("组件：%1，维度[%2]的成员[%3]已不存在，请重新配置组件。", "AnalysisService_10", "epm-eb-business", itemName, dimNumber, memNumber));
        }
        return member;
    }

    /**
     * Returns "" when the member map has no Metric entry; otherwise the data type of that member,
     * looked up with a null view.
     */
    public static String getMetricType(Map<String, String> memberMap, IModelCacheHelper modelCache) {
        String memNumber = memberMap.get(SysDimensionEnum.Metric.getNumber());
        if (kd.epm.eb.common.utils.StringUtils.isEmpty(memNumber)) {
            return "";
        }
        return modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, memNumber).getDatatype();
    }

    /**
     * Runs a database query against eb_dimensionview on every call; nothing is cached here.
     */
    public static boolean viewExisted(Long viewId) {
        return QueryServiceHelper.exists("eb_dimensionview", new QFilter[]{new QFilter("id", "=", viewId)});
    }

    /**
     * View id 0 means the dimension has no view and is skipped; the first id that no longer exists
     * throws, with the component name in the message.
     */
    public static void checkViewIdExisted(String itemName, JSONObject dimensionViews) {
        if (dimensionViews == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : dimensionViews.entrySet()) {
            Long viewIdLong = IDUtils.toLong(entry.getValue());
            if (viewIdLong != 0L && !viewExisted(viewIdLong)) {
                throw new AnalysisCanvasException(ResManager.loadResFormat("组件：%1，维度“%2”的视图已不存在，视图id为“%3”，请删除或重新配置组件。","AnalysisService_14","epm-eb-business",itemName, entry.getKey(), viewIdLong));
            }
        }
    }

    /**
     * Same check as the overload above, with a message that asks for the member to be chosen again
     * instead of naming a component.
     */
    public static void checkViewIdExisted(JSONObject dimensionViews) {
        if (dimensionViews == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : dimensionViews.entrySet()) {
            Long viewIdLong = IDUtils.toLong(entry.getValue());
            if (viewIdLong != 0L && !viewExisted(viewIdLong)) {
                throw new AnalysisCanvasException(ResManager.loadResFormat("维度“%1”的视图已不存在，视图id为“%2”，请重新选择该维度成员。","AnalysisService_20","epm-eb-business", entry.getKey(), viewIdLong));
            }
        }
    }

    /**
     * Slot 0 of the key array is left null and dimension i fills slot i + 1. A dimension with no
     * entry takes its dimension's none member: with dims [A, B] and {A: a1}, the result is [null,
     * a1, B's none number].
     */
    public static MembersKey transToMembersKey(Map<String, ?> cellMemberMap, List<String> sortedDimList, IModelCacheHelper modelCache) {
        String[] keys = new String[sortedDimList.size() + 1];
        for (int i = 0; i < sortedDimList.size(); i++) {
            String dimNumber = sortedDimList.get(i);
            Object memNumber = cellMemberMap.get(dimNumber);
            if (memNumber == null) {
                Dimension dimension = modelCache.getDimension(dimNumber);
                memNumber = dimension.getNoneNumber();
            }
            keys[i + 1] = memNumber.toString();
        }
        return new MembersKey(keys);
    }

    /**
     * Reverses transToMembersKey: an array whose length is not the dimension count plus one gives
     * null, and slot 0 is ignored.
     */
    public static Map<String, String> transToMemberMap(Object[] membersKeys, List<String> sortedDimList) {
        if (membersKeys.length != sortedDimList.size() + 1) {
            return null;
        }
        Map<String, String> memberMap = new LinkedHashMap<>(sortedDimList.size());
        for (int i = 0; i < sortedDimList.size(); i++) {
            String dimNumber = sortedDimList.get(i);
            memberMap.put(dimNumber, membersKeys[i+1].toString());
        }
        return memberMap;
    }

    /**
     * Null slots, such as slot 0 from transToMembersKey, are dropped before joining with '!':
     * [null, a1, b1] gives "a1!b1".
     */
    public static String getMemberKeyStr(Object[] keys) {
        List<String> memList = Arrays.stream(keys).filter(Objects::nonNull).map(String::valueOf).collect(Collectors.toList());
        return String.join(String.valueOf('!'), memList);
    }

    /**
     * Changes the map in place, giving every listed dimension with no entry its dimension's none
     * member.
     */
    public static void fillMissMember(Map<String, String> queryCellMap, List<String> sortedDimList, IModelCacheHelper modelCache) {
        sortedDimList.forEach(dimNumber -> {
            if (!queryCellMap.containsKey(dimNumber)) {
                Dimension dimension = modelCache.getDimension(dimNumber);
                queryCellMap.put(dimNumber, dimension.getNoneNumber());
            }
        });
    }

    public static Long genDimMemHash(List<Dimension> dimensionList, Map<String, String> cellDimMap) {
        // Joins the member numbers in dimensionList order with ',', skipping dimensions with no or
        // empty member. The long is the first eight bytes of the SHA-256 of that string.
        String cellMembers = dimensionList.stream().map(dim -> cellDimMap.get(dim.getNumber())).filter(StringUtils::isNotEmpty).collect(Collectors.joining(","));
        return Hashing.sha256().hashString(cellMembers, StandardCharsets.UTF_8).padToLong();
    }

    public static Long getViewHash(List<String> sortedDimList, Map<String, Long> viewMap) {
        // Only dimensions that can carry views count; missing or empty view ids are dropped, and
        // the others are joined with '!' in sortedDimList order before hashing.
        String key = sortedDimList.stream().filter(dim -> !View.NoViewDimNums.contains(dim)).map(viewMap::get).filter(IDUtils::isNotEmptyLong).map(Object::toString).collect(Collectors.joining("!"));
        return Hashing.sha256().hashString(key, StandardCharsets.UTF_8).padToLong();
    }

    public static Map<String, Long> getViewMap(Object viewString, List<String> sortedDimList, IModelCacheHelper modelCache, Long dataset) {
        // The view object may be a JSON string or any object, which is serialized first. For each
        // dimension that can carry views, a non-empty id in it wins; otherwise the dataset's
        // default view for that dimension is used. sortedDimList must hold no repeats, because
        // toMap has no merge function.
        if (viewString != null && StringUtils.isNotEmpty(viewString.toString())) {
            JSONObject jsonView = JSONObject.parseObject(viewString instanceof String ? (String) viewString : JSON.toJSONString(viewString));
            return sortedDimList.stream().filter(e -> !View.NoViewDimNums.contains(e)).collect(Collectors.toMap(e -> e, e -> IDUtils.isNotEmptyLong(jsonView.getLong(e)) ? jsonView.getLong(e) : modelCache.getViewByDataSetAndDimNumber(dataset, e)));
        } else {
            return sortedDimList.stream().filter(e -> !View.NoViewDimNums.contains(e)).collect(Collectors.toMap(e -> e, e -> modelCache.getViewByDataSetAndDimNumber(dataset, e)));
        }
    }

    public static Map<String, Long> getViewMap(JSONObject jsonView, List<String> sortedDimList, IModelCacheHelper modelCache, Long dataset) {
        // Same rule as the overload above, for an already parsed, non-null JSON object.
        return sortedDimList.stream().filter(e -> !View.NoViewDimNums.contains(e)).collect(Collectors.toMap(e -> e, e -> IDUtils.isNotEmptyLong(jsonView.getLong(e)) ? jsonView.getLong(e) : modelCache.getViewByDataSetAndDimNumber(dataset, e)));
    }

    public static Map<String, Long> getViewMap(Map<String, Long> viewMap, List<String> sortedDimList, IModelCacheHelper modelCache, Long dataset) {
        // Starts from viewMap's keys, so dimensions in sortedDimList but not in viewMap are not
        // added. Empty ids are replaced by the dataset's default view.
        return viewMap.entrySet().stream().filter(e -> !View.NoViewDimNums.contains(e.getKey()) && sortedDimList.contains(e.getKey())).collect(Collectors.toMap(Map.Entry::getKey, e -> IDUtils.isNotEmptyLong(e.getValue()) ? e.getValue() : modelCache.getViewByDataSetAndDimNumber(dataset, e.getKey())));
    }
}
