/*
 * Builds and checks the dimension-member sets behind analysis canvas queries and turns front-end
 * edits into cells to save. Read helpers combine control configuration, filter-area choices and
 * drill paths into per-dimension member maps, and getCellValue looks cells up by MembersKey. The
 * check methods validate those maps against the model cache and dimension views and throw
 * AnalysisCanvasException on any mismatch. The write helpers group edited cells by a hash of their
 * view map, and saveToSandboxAndExecuteRuleChain saves them inside an analysis context and then
 * runs the rule chain. The canvasBox field must be set before filterDrillMemberAgg or
 * saveToSandboxAndExecuteRuleChain runs, because both read it.
 */
package kd.epm.eb.business.analysiscanvas.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvas;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.DrillConfig;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.PageConfig;
import kd.epm.eb.business.analysiscanvas.model.ValueDto;
import kd.epm.eb.business.analysiscanvas.query.dto.SaveDto;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.elasticsearch.OlapDataAuditService;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.adminmode.CurrentModeEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Subclasses share the canvasBox and formView state set here, and rely on ModelHelper for key
 * conversions.
 */
public abstract class AbstractDataService implements IDataService {
    /**
     * Form view passed to the two-argument constructor; it stays null when the no-argument
     * constructor is used.
     */
    protected IFormView formView;
    /**
     * Control whose canvas id and box id are read when loading page config and when building the
     * analysis context.
     */
    protected AnalysisCanvasBox canvasBox;

    /**
     * Leaves both fields null, so a subclass using this constructor must assign canvasBox before
     * calling methods that read it.
     */
    public AbstractDataService() {

    }

    public AbstractDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        this.formView = formView;
        this.canvasBox = canvasBox;
    }

    /**
     * Fills the member map in place with entries for any listed dimension it lacks; buildCoverData
     * calls this before building each cell.
     */
    protected void fillMissMember(Map<String, String> queryCellMap, List<String> sortedDimList,
                                  IModelCacheHelper modelCache) {
        ModelHelper.fillMissMember(queryCellMap, sortedDimList, modelCache);
    }

    /**
     * Overload that yields 0d, a Double zero, when no cell exists for the key.
     */
    protected Object getCellValue(IModelCacheHelper modelCache, Map<String, String> queryCellMap,
                                  List<String> sortedDimList, Map<MembersKey, BGCell> keyBGCellMap) {
        return getCellValue(modelCache, queryCellMap, sortedDimList, keyBGCellMap, 0d);
    }

    protected Object getCellValue(IModelCacheHelper modelCache, Map<String, String> queryCellMap,
                                  List<String> sortedDimList, Map<MembersKey, BGCell> keyBGCellMap, Object defaultValue) {
        // The array has one more slot than there are dimensions: slot 0 is never written here and
        // dimension i goes to slot i+1. For example, with dims [Entity, Account] and queryCellMap
        // {Entity: E1}, keys becomes [null, E1, Account's none member].
        String[] keys = new String[sortedDimList.size() + 1];
        for (int i = 0; i < sortedDimList.size(); i++) {
            String dimNumber = sortedDimList.get(i);
            if (queryCellMap.containsKey(dimNumber)) {
                keys[i + 1] = queryCellMap.get(dimNumber);
            } else {
                // A dimension missing from queryCellMap falls back to its none member, so partial
                // maps still form a full-length key.
                Dimension dimension = modelCache.getDimension(dimNumber);
                keys[i + 1] = dimension.getNoneNumber();
            }
        }
        MembersKey membersKey = new MembersKey(keys);
        // The lookup works only if the MembersKey built here equals the one used to fill
        // keyBGCellMap, including the leading empty slot.
        BGCell bgCell = keyBGCellMap.get(membersKey);
        Object value;
        if (bgCell == null) {
            value = defaultValue;
        } else {
            value = bgCell.getValue();
        }
        return value;
    }

    /**
     * 设置其他封装维度信息
     *
     * @param dims        控件配置中的维度信息
     * @param filterDim   过滤区选择的维度信息
     * @param queryDim    查询的维度信息
     */
    protected void setOtherDim(List<DimensionModel> dims, Map<String, String> filterDim,
                               Map<String, Set<String>> queryDim) {
        // Each configured dimension adds one member to its set: the fixed member when getS() is
        // true, otherwise the filter-area choice, which is null if filterDim lacks that dimension.
        dims.forEach(dimModel -> {
            String dimNumber = dimModel.getDim();
            String memNumber;
            if (dimModel.getS()) {
                // 选择了默认成员，获取固定的成员
                MemberModel member = dimModel.getMems().get(0);
                memNumber = member.getNum();
            } else {
                memNumber = filterDim.get(dimNumber);
            }

            Set<String> querySet = queryDim.computeIfAbsent(dimNumber, k -> new HashSet<>(1));
            querySet.add(memNumber);
        });
    }

    /**
     * 设置钻取的查询维度成员
     *
     * @param spinDrill 钻取的维度信息
     * @param queryDim  查询的维度信息，示例：{"Year": ["2023"], "Scenario", ["Actual"]}
     */
    protected void setSpinDim(List<List<DrillConfig>> spinDrill, Map<String, Set<String>> queryDim) {
        Map<String, String> spinDimMap = getSpinDimMap(spinDrill);
        // Drill members are added to any sets already in queryDim rather than replacing them, so a
        // dimension can end up queried for several members.
        spinDimMap.forEach((key, value) -> {
            Set<String> querySet = queryDim.computeIfAbsent(key, k -> new HashSet<>(1));
            querySet.add(value);
        });
    }

    /**
     * 获取下钻的维度成员map
     *
     * @param spinDrill 钻取的维度信息
     * @return 下钻的维度成员map
     */
    protected Map<String, String> getSpinDimMap(List<List<DrillConfig>> spinDrill) {
        // A null or empty drill list yields an immutable empty map, so callers must not write into
        // the result.
        if (CollectionUtils.isEmpty(spinDrill)) {
            return Collections.emptyMap();
        }
        // Flattens all drill levels in order and skips null entries; a dimension that appears
        // twice keeps the later member. For example, [[Entity:E1],[Entity:E11, Account:A1]] gives
        // {Entity:E11, Account:A1}. A null member number makes Collectors.toMap throw
        // NullPointerException.
        return spinDrill.stream().flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(DrillConfig::getDimNum, DrillConfig::getMemNum, (o1, o2) -> o2));
    }

    /**
     * 生成过滤维度成员
     *
     * @param dims      所有参与计算的维度信息
     * @param filterDim 过滤区选中的成员
     * @return 过滤区固定信息
     */
    protected Map<String, String> genFixMemberMap(List<DimensionModel> dims, Map<String, String> filterDim) {
        // Uses the same fixed-or-filter rule as setOtherDim but keeps one member per dimension, in
        // configuration order thanks to the LinkedHashMap. Values may be null when the filter has
        // no choice for a dimension.
        Map<String, String> fixMemberMap = new LinkedHashMap<>(dims.size());
        dims.forEach(dimModel -> {
            String dimNumber = dimModel.getDim();
            String memNumber;
            if (dimModel.getS()) {
                // 选择了默认成员，获取固定的成员
                MemberModel member = dimModel.getMems().get(0);
                memNumber = member.getNum();
            } else {
                memNumber = filterDim.get(dimNumber);
            }
            fixMemberMap.put(dimNumber, memNumber);
        });
        return fixMemberMap;
    }

    /**
     * 校验联动查询的维度是否存在
     *
     * @param optType         操作类型
     * @param viewMap         需要打开的视图
     * @param modelCache      模型缓存帮助类
     * @param datasetId       数据集id
     * @param calcParam 联动查询时的传参
     */
    protected void checkRelQueryDim(AnalysisCanvasConstants.OptType optType, Map<String, Long> viewMap,
                                    IModelCacheHelper modelCache, long datasetId, JSONObject calcParam) {
        // Runs only for linked queries that carry a "drill" array; every other operation type
        // returns without checking.
        if (optType != AnalysisCanvasConstants.OptType.REL_QUERY || calcParam == null ||
                calcParam.getJSONArray("drill") == null) {
            return;
        }
        // The JSON array is written out as a string and parsed again to get typed DrillConfig
        // objects.
        List<DrillConfig> drillConfigs = JSONObject.parseArray(JSONObject.toJSONString(calcParam.getJSONArray("drill")),
                DrillConfig.class);
        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(datasetId);
        for (DrillConfig drillConfig : drillConfigs) {
            String dimNumber = drillConfig.getDimNum();
            String memNumber = drillConfig.getMemNum();
            if (StringUtils.isBlank(dimNumber) || StringUtils.isBlank(memNumber)) {
                // The first entry with a blank dimension or member stops the loop, so later
                // entries are not checked at all.
                break;
            }
            Dimension dimension = dimensionMap.get(dimNumber);
            if (dimension == null) {
                throw new AnalysisCanvasException(
                        ResManager.loadResFormat("联动查询缺少关联维度: %1。", "AnalysisService_7",
                                "epm-eb-business", dimNumber));
            }
            // The member is looked up in the view chosen for that dimension; a dimension absent
            // from viewMap passes a null view id.
            Member member = dimension.getMember(viewMap.get(dimNumber), memNumber);
            if (member == null) {
                throw new AnalysisCanvasException(
                        ResManager.loadResFormat("联动查询缺少关联维度成员: %1[%2]。",
                                "AnalysisService_8", "epm-eb-business", dimNumber, memNumber));
            }
            // An Account member that belongs to a different dataset is reported as missing, with
            // the same message as a member that was not found.
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber) && member.getDatasetId() != null
                    && datasetId != member.getDatasetId()) {
                throw new AnalysisCanvasException(
                        ResManager.loadResFormat("联动查询缺少关联维度成员: %1[%2]。",
                                "AnalysisService_8", "epm-eb-business", dimNumber, memNumber));
            }
        }
    }

    /**
     * 过滤控件中统计方式的成员
     *
     * @param members 下钻的成员
     */
    protected List<Member> filterDrillMemberAgg(List<Member> members) {
        List<Member> filterMembers = members;
        // The canvas is loaded again on every call to read its page config; this depends on
        // canvasBox being set.
        AnalysisCanvas canvas = AnalysisCanvasService.getInstance().load(canvasBox.getCanvasId());
        PageConfig pageConfig = JSON.parseObject(canvas.getPage(), PageConfig.class);
        // Members are filtered only when the page setting "agg" is "1"; in that case members whose
        // aggregation sign equals the SKIP sign are dropped.
        if (pageConfig != null && "1".equals(pageConfig.getAgg())) {
            filterMembers = members.stream()
                    .filter(m -> !AggOprtEnum.SKIP.getSign().equals(m.getAggType()))
                    .collect(Collectors.toList());
        }
        // An empty result throws even when no filtering was applied, so an empty input list is
        // always rejected.
        if (CollectionUtils.isEmpty(filterMembers)) {
            throw new AnalysisCanvasException(ResManager.loadKDString(
                    "下钻后聚合算法非“忽略”的维度成员为空，无法下钻。",
                    "AnalysisService_29",
                    "epm-eb-business"));
        }
        return filterMembers;
    }

    /**
     * 设置联动查询的固定维度
     *
     * @param optType     操作类型
     * @param fixMemberMap    固定维度
     * @param calcParam 联动查询时的传参
     */
    protected void setRelQueryFixMember(AnalysisCanvasConstants.OptType optType, Map<String, String> fixMemberMap, JSONObject calcParam) {
        if (optType != AnalysisCanvasConstants.OptType.REL_QUERY || calcParam == null ||
                calcParam.getJSONArray("drill") == null) {
            return;
        }
        List<DrillConfig> drillConfigs = JSONObject.parseArray(JSONObject.toJSONString(calcParam.getJSONArray("drill")),
                DrillConfig.class);
        for (DrillConfig drillConfig : drillConfigs) {
            String dimNumber = drillConfig.getDimNum();
            String memNumber = drillConfig.getMemNum();
            if (StringUtils.isBlank(dimNumber) || StringUtils.isBlank(memNumber)) {
                break;
            }
            fixMemberMap.put(dimNumber, memNumber);
        }
    }

    /**
     * 校验封装的查询维度是否存在
     *
     * @param queryDim   封装的查询维度
     * @param viewMap    需要打开的视图
     * @param modelCache 模型cache
     * @param datasetId  数据集id
     */
    protected void checkQueryDim(Map<String, Set<String>> queryDim, Map<String, Long> viewMap,
                                 IModelCacheHelper modelCache, long datasetId) {
        // A null queryDim or model cache skips every check, including the maintenance-mode check
        // below.
        if (queryDim == null || modelCache == null) {
            return;
        }
        // Reads only the "currentmode" field of the model record, via the cache.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(modelCache.getModelobj().getId(),
                "epm_model", "currentmode");
        // While the model is in admin mode, the query is refused before any dimension is looked
        // at.
        if (dynamicObject != null && CurrentModeEnum.ADMIN.getIndex().equals(dynamicObject.getString("currentmode"))) {
            throw new AnalysisCanvasException(
                    ResManager.loadResFormat("当前控件所属体系处于运维中，不允许查看或修改数据。",
                            "AnalysisService_27", "epm-eb-business"));
        }
        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(datasetId);
        // Every exception raised inside, including the AnalysisCanvasExceptions thrown below, is
        // rethrown as a new AnalysisCanvasException that carries only the message text.
        try {
            queryDim.forEach((dimNumber, memSet) -> {
                // Each dimension in queryDim must have at least one member, even a dimension whose
                // set was created but left empty.
                if (CollectionUtils.isEmpty(memSet)) {
                    throw new AnalysisCanvasException(
                            ResManager.loadResFormat("维度[%1]缺少成员，请重新配置。",
                                    "AnalysisService_11", "epm-eb-business", dimNumber));
                }
                Dimension dimension = dimensionMap.get(dimNumber);
                if (dimension == null) {
                    throw new AnalysisCanvasException(
                            ResManager.loadResFormat("维度[%1]不存在，请重新配置。",
                                    "AnalysisService_12", "epm-eb-business", dimNumber));
                }
                memSet.forEach(memNumber -> {
                    Member member = dimension.getMember(viewMap.get(dimNumber), memNumber);
                    if (member == null) {
                        // 过滤区域选中的成员在视图中不存在
                        throw new AnalysisCanvasException(
                                ResManager.loadResFormat("[%1]维度成员[%2]不存在，请重新配置。",
                                        "AnalysisService_13", "epm-eb-business", dimNumber, memNumber));
                    }
                    // Account members bound to another dataset are treated as missing from this
                    // dataset.
                    if (SysDimensionEnum.Account.getNumber().equals(dimNumber) && member.getDatasetId() != null
                            && datasetId != member.getDatasetId()) {
                        throw new AnalysisCanvasException(
                                ResManager.loadResFormat("[%1]维度成员[%2]不存在，请重新配置。",
                                        "AnalysisService_13", "epm-eb-business", dimNumber, memNumber));
                    }
                });
            });
        } catch (Exception e) {
            throw new AnalysisCanvasException(e.getMessage());
        }
    }

    /**
     * 获取维度当前视图id
     *
     * @param dimNumber    维度编码
     * @param dimensionViews 维度视图
     * @return 维度当前视图id
     */
    protected long getViewId(String dimNumber, JSONObject dimensionViews) {
        return ModelHelper.getViewId(dimNumber, dimensionViews);
    }

    /**
     * 获取维度编码对应的视图Map
     *
     * @param dimensionViews 维度视图
     * @return Map<String, Long> key-维度编码，value-维度视图id
     */
    protected Map<String, Long> getViewMap(JSONObject dimensionViews) {
        return ModelHelper.getViewMap(dimensionViews);
    }

    /**
     * 获取联动分析的数据集信息
     *
     * @param canvasId  看板id
     * @param boxId     控件id
     * @param datasetId 数据集id
     * @return 联动分析的数据集信息
     */
    protected AnalysisCanvasDataset getAnalysisCubeId(long canvasId, long boxId, long datasetId) {
        return AnalysisCubeService.getInstance().getAnalysisDataset(canvasId, boxId, datasetId);
    }

    /**
     * 对维度排序，转化成MembersKey
     *
     * @param cellMemberMap 成员Map
     * @param sortedDimList 维度排序List，不包含公共维
     * @param modelCache    模型缓存帮助类
     * @return MembersKey
     */
    protected MembersKey transToMembersKey(Map<String, ?> cellMemberMap, List<String> sortedDimList,
                                           IModelCacheHelper modelCache) {
        return ModelHelper.transToMembersKey(cellMemberMap, sortedDimList, modelCache);
    }

    /**
     * 将membersKeys转换回成员Map
     *
     * @param membersKeys   membersKeys。不包含公共维度
     * @param sortedDimList 维度排序List，不包含公共维度
     * @return Map<String, String> key-维度编码，value-成员编码
     */
    protected Map<String, String> transToMemberMap(Object[] membersKeys, List<String> sortedDimList) {
        return ModelHelper.transToMemberMap(membersKeys, sortedDimList);
    }

    /**
     * 生成membersKeys的字符串表示
     *
     * @param keys keys，不包含公共维度
     * @return key的字符串表示
     */
    protected String getMemberKeyStr(Object[] keys) {
        return ModelHelper.getMemberKeyStr(keys);
    }

    /**
     * 合并前端修改的值与已有的修改成员。最终返回值合并前端修改的值
     *
     * @param changeMap     前端修改的值
     * @param sortedDimList 维度排序List，不包含公共维度
     * @param changeMembers 已有的修改成员
     * @param modelCache    模型缓存帮助类
     * @return 合并后的修改成员
     */
    protected List<Map<String, Object>> mergeChangeMembers(Map<MembersKey, ValueDto> changeMap, List<String> sortedDimList,
                                                           List<Map<String, Object>> changeMembers,
                                                           IModelCacheHelper modelCache) {
        // A null changeMembers list is replaced by a new list, so a null input still yields the
        // front-end edits.
        if (changeMembers == null) {
            changeMembers = new ArrayList<>(changeMap.size());
        }
        List<Map<String, Object>> newDatas = new ArrayList<>(changeMembers.size());
        List<Map<String, Object>> removeDatas = new ArrayList<>(changeMembers.size());
        changeMembers.forEach(map -> {
            // An entry is kept as it is only when its size, minus 1 (or minus 2 when "_t" is
            // present), equals the dimension count. For example, 3 dimensions plus "_v" and "_t"
            // gives 5 − 2 = 3 and the entry is kept; any other size is rebuilt.
            int reduceKeySize = map.containsKey("_t") ? 2 : 1;
            if (map.size() - reduceKeySize != sortedDimList.size()) {
                // 维度数与模型维度不一致，补齐缺失维度
                removeDatas.add(map);
                // Rebuilt entries list every dimension in sortedDimList order, using the none
                // member for absent ones, and default "_t" to 0L; any other keys are dropped.
                Map<String, Object> newMemberMap = new LinkedHashMap<>(sortedDimList.size() + 2);
                for (String dimNumber : sortedDimList) {
                    Object memNumber = map.get(dimNumber);
                    if (memNumber == null) {
                        Dimension dimension = modelCache.getDimension(dimNumber);
                        memNumber = dimension.getNoneNumber();
                    }
                    newMemberMap.put(dimNumber, memNumber);
                }
                newMemberMap.put("_v", map.get("_v"));
                newMemberMap.put("_t", map.getOrDefault("_t", 0l));
                newMemberMap.put("_vw", map.get("_vw"));
                newDatas.add(newMemberMap);
            }
        });
        if (CollectionUtils.isNotEmpty(removeDatas)) {
            // Rebuilt entries replace the originals and are appended at the end of the list, so
            // their position changes.
            changeMembers.removeAll(removeDatas);
        }
        if (CollectionUtils.isNotEmpty(newDatas)) {
            changeMembers.addAll(newDatas);
        }

        // Entries are keyed by their MembersKey in list order; when two entries share a key, the
        // later one wins.
        Map<MembersKey, Map<String, Object>> changeMemberMap =
                changeMembers.stream()
                        .collect(Collectors.toMap((m) -> transToMembersKey(m, sortedDimList, modelCache), (v) -> v,
                                (o1, o2) -> o2, LinkedHashMap::new));
        changeMap.forEach((k, dto) -> {
            // The key is removed first so that the put below moves the edited cell to the end of
            // the LinkedHashMap instead of keeping its old position.
            changeMemberMap.remove(k);
            Map<String, String> memberMap = transToMemberMap(k.getKeys(), sortedDimList);
            // If the key cannot be converted, the earlier entry for it has already been removed,
            // so that cell drops out of the result.
            if (memberMap == null) {
                return;
            }
            Map<String, Object> newMemberMap = new LinkedHashMap<>(sortedDimList.size() + 2);
            newMemberMap.putAll(memberMap);
            newMemberMap.put("_v", dto.getV());
            newMemberMap.put("_t", dto.getT());
            // The view map of an edited cell is stored as a JSON string, while entries that are
            // kept or rebuilt carry "_vw" as they had it.
            newMemberMap.put("_vw", JSONObject.toJSONString(dto.getVw()));
            changeMemberMap.put(k, newMemberMap);
        });
        return new ArrayList<>(changeMemberMap.values());
    }

    /**
     * 过滤changeMap中没有权限保存的成员
     *
     * @param datasetId     数据集id
     * @param changeMap     前端修改的值
     * @param modelCache    模型缓存帮助类
     * @param sortedDimList 维度排序List，不包含公共维度
     * @return changeMap中有权限保存的值
     */
    protected Map<MembersKey, ValueDto> filterPermWrite(long datasetId, Map<MembersKey, ValueDto> changeMap,
                                                        IModelCacheHelper modelCache, List<String> sortedDimList) {
        // Groups cells by the hash of their view map, so one permission check runs for each
        // distinct view combination.
        Map<Long, Pair<List<BGCell>, Map<String, Long>>> bgCellListMap = Maps.newHashMapWithExpectedSize(changeMap.size());
        changeMap.forEach((key, valueDto) -> {
            if (valueDto == null) {
                return;
            }
            // Cells are built from member maps without filling missing dimensions, so the keys
            // must already be complete.
            Map<String, String> memberMap = transToMemberMap(key.getKeys(), sortedDimList);
            Map<String, Long> viewMap = valueDto.getVw();

            //计算viewMap的hash值
            Long hashId = ModelHelper.getViewHash(sortedDimList,viewMap);

            Pair<List<BGCell>, Map<String, Long>> listMapPair = bgCellListMap
                    .computeIfAbsent(hashId, e -> Pair.of(new ArrayList<>(), viewMap));
            BGCell newCell = new BGCell(memberMap);
            // The value is parsed from its string form, so a non-numeric value fails here.
            // Unlike buildChangeCell, this method keeps a null value so the cell is still checked.
            newCell.setValue(valueDto.getV() == null ? null : new BigDecimal(valueDto.getV().toString()));
            listMapPair.getLeft().add(newCell);
        });
        if (MapUtils.isEmpty(bgCellListMap)) {
            return new HashMap<>(16);
        }
        List<BGCell> datas = Lists.newArrayListWithExpectedSize(changeMap.size());
        bgCellListMap.forEach((hashId, pair) -> {
            // Each group becomes a SaveRequest; the cells still in request.getDatas() after
            // AlgoCalcUtils.filterPermWrite are the ones kept.
            SaveRequest request =
                    new SaveRequest(modelCache.getModelobj().getId(), datasetId, pair.getLeft(), pair.getRight());
            //过滤权限
            AlgoCalcUtils.filterPermWrite(request, modelCache);
            //放到datas里面
            if (CollectionUtils.isNotEmpty(request.getDatas())) {
                datas.addAll(request.getDatas());
            }
        });
        if (CollectionUtils.isEmpty(datas)) {
            // When nothing is left, a new mutable map is returned rather than a shared empty one.
            return new HashMap<>(16);
        }
        Map<MembersKey, ValueDto> resultMap = new HashMap<>(changeMap.size());
        datas.forEach((bgCell) -> {
            // Each kept cell's member map is turned back into a MembersKey to fetch its original
            // ValueDto; if the rebuilt key differs from the original key, the stored value is
            // null.
            MembersKey key = transToMembersKey(bgCell.getMemberMap(), sortedDimList, modelCache);
            resultMap.put(key, changeMap.get(key));
        });
        return resultMap;
    }

    /**
     * 按视图分组构建需要保存的数据
     *
     * @param changeMap     前端修改的值
     * @param sortedDimList 维度排序List，不包含公共维度
     * @return 按视图分组的数据
     */
    protected Map<Long, Pair<List<BGCell>, Map<String, Long>>> buildChangeCell(Map<MembersKey, ValueDto> changeMap,
                                                                               List<String> sortedDimList) {
        Map<Long, Pair<List<BGCell>, Map<String, Long>>> bgCellListMap = Maps.newHashMapWithExpectedSize(changeMap.size());
        changeMap.forEach((key, valueDto) -> {
            // Edits with no value are skipped, so clearing a cell to null never produces a cell to
            // save.
            if (valueDto == null || valueDto.getV() == null) {
                return;
            }
            Map<String, Long> viewMap = valueDto.getVw();

            //计算viewMap的hash值
            Long hashId = ModelHelper.getViewHash(sortedDimList,viewMap);

            Map<String, String> memberMap = transToMemberMap(key.getKeys(), sortedDimList);
            BGCell newCell = new BGCell(memberMap);
            // The value is parsed from its string form, so a value that is not a number throws
            // NumberFormatException.
            newCell.setValue(new BigDecimal(valueDto.getV().toString()));
            Pair<List<BGCell>, Map<String, Long>> cellPair = bgCellListMap
                    .computeIfAbsent(hashId, e -> Pair.of(new ArrayList<>(), viewMap));
            cellPair.getLeft().add(newCell);
        });
        return bgCellListMap;
    }

    /**
     * 在分析上下文中保存数据，并执行规则链
     *
     * @param modelId        模型id
     * @param datasetId      数据集id
     * @param canvasDataset  联动分析配置信息
     * @param changeCells    需要保存的值
     * @param viewMap        视图map
     */
    protected void saveToSandboxAndExecuteRuleChain(long modelId, long datasetId,
                                                    AnalysisCanvasDataset canvasDataset, List<BGCell> changeCells,
                                                    Map<String, Long> viewMap) {
        try {
            // The analysis context ties the save to the linked analysis cube, the canvas, the box
            // and the dataset's sequence number.
            AnalysisContext analysisContext =
                    new AnalysisContext(canvasDataset.getAnalysisCubeId(), canvasBox.getCanvasId(), canvasBox.getId(),
                            canvasDataset.getSeq());
            OlapContext.setAnalysisContext(analysisContext);
            // Maps the dataset to its analysis cube number so that the save below writes into that
            // cube.
            analysisContext.getAnalysisCubeMap().put(datasetId, canvasDataset.getAnalysisCubeNum());
            OlapDataAuditService.getInstance()
                    .setOperationContextDefaultFormId(OlapDataAuditEventEnum.AnalysisCanvas.getDesc());
            // Audit and trace settings mark this write as coming from the analysis canvas before
            // the save runs.
            OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.AnalysisCanvas));
            OlapTraceServiceHelper.setTraceOpInfo(AnalysisCanvasBoxService.getInstance().loadCacheName(canvasDataset.getBoxId()));
            SaveRequest request = new SaveRequest(modelId, datasetId, changeCells, viewMap);
            SaveBizTemplate saveBizTemplate = SaveBizTemplate.newInstance();
            OlapWriteOption opt = new OlapWriteOption();
            // Data locks are ignored for this save.
            opt.setIgnoreDataLock(true);
            saveBizTemplate.setOlapWriteOption(opt);
            // The rule chain runs on the cells the template reports as saved, not on the raw input
            // cells, and uses the same analysis context.
            List<BGCell> saveCells = saveBizTemplate.doService(request);
            Options options = new Options();
            options.setUseAnalysis(true);
            options.setAnalysisContext(analysisContext);
            RuleExecutionService.getInstance().executeRuleChain(null, datasetId, modelId,
                    saveCells, RuleExecuteTypeEnum.ANALYSIS.getType(), options);
        } finally {
            // Only the analysis context is cleared here, even when the save or the rules throw;
            // the save data context set above is left as it is.
            OlapContext.clearAnalysisContext();
        }
    }

    /**
     * 按“@”拆分为4段，段数不足时只保留第一段，其余取默认值
     *
     * @param obj obj
     */
    protected Object[] splitChangeObj(Object obj) {
        // A null input gives null rather than an array.
        if (obj == null) {
            return null;
        }
        Object[] datas = new Object[4];
        // Parts come out as Strings, while the defaults below are Integers. For example, "5@a@2@3"
        // gives ["5","a","2","3"]; "5" gives ["5", null, 1, 1]; and "5@a" gives ["5", null, 1, 1],
        // so "a" is lost.
        String[] split = obj.toString().split("@");
        if (split.length == 4) {
            System.arraycopy(split, 0, datas, 0, 4);
        } else {
            datas[0] = split[0];
            datas[1] = null;
            datas[2] = 1;
            datas[3] = 1;
        }
        return datas;
    }
    
    
    
    /**
     * 从changeMembers构建覆盖数据
     */
    protected void buildCoverData(String modelIdStr, String datasetIdStr, List<Map<String, Object>> changeMembers, List<SaveDto> saveDtoList){
    	
    	//覆盖转换逻辑
        if (CollectionUtils.isEmpty(changeMembers)) {
            return;
        }

        // Both ids arrive as strings and are converted here; the cache for the model is fetched or
        // created on demand.
        Long modelId=IDUtils.toLong(modelIdStr);
        Long datasetId=IDUtils.toLong(datasetIdStr);		
        
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        // The dataset's dimension order sets the dimension order used for filling members and
        // hashing views.
        List<String> sortedDimList =
                allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        changeMembers.forEach(changeMap -> {
            Object val = changeMap.get("_v");
            // Entries with no "_v" value add no cell.
            if (val == null) {
                return;
            }
            //1 组织memberMap
            Map<String, String> memberMap =  new LinkedHashMap<>(sortedDimList.size());
            changeMap.forEach((k, v) -> {
            	//这里基本过滤掉_v _t _vw ，剩下的就是member维度和成员了
                if (!"_v".equals(k) && !"_t".equals(k) && !"_vw".equals(k)) {
                    // Every key other than "_v", "_t" and "_vw" is treated as a dimension; a null
                    // member value throws NullPointerException on toString.
                    memberMap.put(k, v.toString());
                }
            });
            
            //2 填充缺失维度，模型的所有维度，编码必填
            fillMissMember(memberMap,sortedDimList,modelCache);
            
            BGCell data = new BGCell(memberMap);
            // The value is parsed from its string form, so a value that is not a number throws
            // NumberFormatException here.
            BigDecimal newData = new BigDecimal(val.toString());
            data.setValue(newData);

            //3 viewId
            Map<String, Long> viewMap=ModelHelper.getViewMap(changeMap.get("_vw"),sortedDimList,modelCache,datasetId);
            //获取hashId
            Long viewHash=ModelHelper.getViewHash(sortedDimList,viewMap);

            // Searches the caller's list linearly for a SaveDto with the same model, dataset and
            // view hash; the hash is stored in the SaveDto's viewId.
            Optional<SaveDto> optional =
                    saveDtoList.stream().filter(e -> modelId.equals(e.getModelId())
                            && datasetId.equals(e.getDatasetId())
                            && viewHash.equals(e.getViewId())).findFirst();
            if (optional.isPresent()) {
                optional.get().getCells().add(data);
            } else {
                // A new group records the view map of its first cell; the new SaveDto is appended
                // to the caller's list, which this method changes in place.
                SaveDto saveDto = new SaveDto(modelId, datasetId, viewHash, viewMap);
                saveDto.getCells().add(data);
                saveDtoList.add(saveDto);
            }
        });    	
    	
    }    
   
}
