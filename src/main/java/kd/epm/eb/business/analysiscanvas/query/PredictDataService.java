/*
 * Turns forecast results into sandbox changes for an analysis canvas. buildChangeMember expands
 * each forecast model's per-period values into full dataset cells. It keeps only numeric leaf
 * cells that no rule covers and the user may write, and returns them as merged change members.
 * processChangeMember later reads the change members stored on each canvas item, drops those that
 * newer calculated changes overtake, and saves the rest to the sandbox cube while running the rule
 * chain. getCoverData gathers the stored changes of every item into save records, while
 * buildQueryDim and processQueryResult have empty bodies.
 */
package kd.epm.eb.business.analysiscanvas.query;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasUtils;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.PredictModel;
import kd.epm.eb.business.analysiscanvas.model.ValueDto;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.analysiscanvas.query.dto.SaveDto;
import kd.epm.eb.business.forecast.model.PredModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 预测
 */
public class PredictDataService extends AbstractDataService implements IVarService {

    public PredictDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        super(canvasBox, formView);
    }

    @Override
    public void buildQueryDim(List<CustomItem> itemList, List<CustomItem> filterItemList,
                              List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType,
                              JSONObject calcParam) {
    }

    @Override
    public void processQueryResult(List<CustomItem> itemList, List<CustomItem> filterItemList,
                                   List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType,
                                   JSONObject calcParam) {
    }

    /**
     * 构造变化数据
     *
     * @param modelId   工作空间模型ID
     * @param datasetId 数据集ID
     * @return 变化数据
     */
    public List<Map<String, Object>> buildChangeMember(long modelId,
                                                       long datasetId,
                                                       List<PredModel> predModels) {
        // 数据集维度
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The dataset's dimension order fixes the key order of every member map and members key
        // built below, so all steps must use this same list.
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());

        // Keyed by the full cell, so when two forecast models hit the same cell, the later model
        // in the list overwrites the earlier value.
        Map<MembersKey, ValueDto> currChangeMap = new HashMap<>(50);
        for (PredModel predModel : predModels) {
            // 1.构造viewMap
            Map<String, Long> viewMap = predModel.getDimViewMap();
            // 2.构建member 指标+日期
            List<String> predIndexNumberList = predModel.getPredIndexNumberList();
            // Period numbers and forecast values are read in parallel by index, so predDataList
            // needs at least as many entries as predIndexNumberList.
            List<Double> predDataList = predModel.getPredDataList();
            List<String> members = predModel.getMembers();
            for (int i = 0; i < predIndexNumberList.size(); i++) {
                Double predValue = predDataList.get(i);
                // A missing forecast value skips only that period; the model's other periods are
                // still written.
                if (predValue == null) {
                    continue;
                }
                // 构造预测日期
                String periodNumber = predIndexNumberList.get(i);
                // 构造完整的维度成员
                Map<String, String> memberMap = new LinkedHashMap<>(sortedDimList.size());
                // Counts only the non-period dimensions, so the model's members are matched to the
                // dataset dimensions in order with the budget period skipped. An AtomicInteger is
                // used because the lambda cannot reassign a local int. For dimensions [Entity,
                // BudgetPeriod, Account, Currency] and members [E1, A1], the map becomes
                // Entity=E1, BudgetPeriod=the period, Account=A1, Currency=its none member.
                AtomicInteger index = new AtomicInteger(0);
                sortedDimList.forEach(dim -> {
                    if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dim)) {
                        // 填充预算期间
                        memberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber);
                    } else {
                        int j = index.getAndIncrement();
                        if (j >= members.size()) {
                            Dimension dimension = modelCache.getDimension(dim);
                            memberMap.put(dim, dimension.getNoneNumber());
                        } else {
                            memberMap.put(dim, members.get(j));
                        }
                    }
                });
                // 存在规则的单元格不处理
                RuleDto ruleDto = AnalysisCanvasUtils.getCellRule(modelId, datasetId, viewMap, memberMap);
                // Cells that a business rule already covers are left out of the changes, and the
                // loop moves on to the next period.
                if (ruleDto == null) {
                    // 判断成员是否为数值
                    String metricType = ModelHelper.getMetricType(memberMap, modelCache);
                    if (!MetricDataTypeEnum.isNumber(metricType)) {
                        // A non-numeric metric ends the whole period loop for this forecast model,
                        // not just the current period.
                        break;
                    }
                    // 看是否为叶子成员
                    boolean notLeaf = false;
                    // Each member is looked up in the view that the model's viewMap gives for its
                    // dimension; a member missing from that view counts as not a leaf.
                    for (Map.Entry<String, String> entry : memberMap.entrySet()) {
                        String dimNumber = entry.getKey();
                        String memNumber = entry.getValue();
                        Long viewId = viewMap.get(dimNumber);
                        Member realMember = modelCache.getMember(dimNumber, viewId, memNumber);
                        if (realMember == null || !realMember.isLeaf()) {
                            notLeaf = true;
                            break;
                        }
                    }
                    if (notLeaf) {
                        // As with the metric check, one non-leaf or unknown member stops the
                        // remaining periods of this forecast model.
                        break;
                    }
                    // 预测数据处理
                    BigDecimal dataUnitNum = new BigDecimal(predModel.getDataUnit());
                    // The forecast value is scaled by the model's data unit. For example, 1.5 with
                    // a unit of 10000 becomes 15000, which is stored as a string with the current
                    // time as its change timestamp.
                    BigDecimal newData = BigDecimal.valueOf(predValue).multiply(dataUnitNum);
                    MembersKey membersKey = transToMembersKey(memberMap, sortedDimList, modelCache);
                    currChangeMap.put(membersKey, new ValueDto(newData.toString(),
                            System.currentTimeMillis(), ModelHelper.getViewMap(viewMap, sortedDimList, modelCache, datasetId)));
                }
            }
        }
        // Write permission is checked once for the cells of all models after the loop, and only
        // writable cells remain.
        Map<MembersKey, ValueDto> changeMap = filterPermWrite(datasetId, currChangeMap, modelCache, sortedDimList);
        // When nothing remains, the immutable empty list is returned, so callers must not add to
        // the result.
        List<Map<String, Object>> changeMembers = Collections.emptyList();
        if (MapUtils.isNotEmpty(changeMap)) {
            changeMembers = mergeChangeMembers(changeMap, sortedDimList, null, modelCache);
        }
        return changeMembers;
    }

    @Override
    public void processChangeMember(List<CustomItem> itemList, List<CustomItem> filterItemList, Map<String, ValueDto> calcChangeMembers) {
        // Each item's model is read, its stored changes are saved, and the model is then written
        // back to the item with updateModel.
        itemList.forEach(item -> {
            PredictModel predictModel = ModelHelper.getModel(item, PredictModel.class);
            processItemChangeMember(predictModel, calcChangeMembers);
            ModelHelper.updateModel(item, predictModel);
        });
    }

    /**
     * Saves one canvas item's stored change members to the sandbox cube of its dataset. An entry
     * is dropped when the calculated changes hold the same cell with a strictly newer timestamp,
     * so the newer value wins; with an equal timestamp, the item's value is kept.
     */
    private void processItemChangeMember(PredictModel predictModel, Map<String, ValueDto> totalChangeMembers) {
        if (CollectionUtils.isEmpty(predictModel.getChangeMembers())) {
            return;
        }
        Long modelId = IDUtils.toLong(predictModel.getModel());
        Long datasetId = IDUtils.toLong(predictModel.getDataset());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        // 要查询的维度成员
        Map<String, Set<String>> queryDim = new HashMap<>(20);
        Map<MembersKey, ValueDto> changeMap = new HashMap<>(50);
        predictModel.getChangeMembers().forEach(memberMap -> {
            // 构造变化数据
            MembersKey membersKey = transToMembersKey(memberMap, sortedDimList, modelCache);
            // A change without "_t" gets time 0 and so loses to any timestamped calculated change
            // for the same cell.
            long changeTime = Long.parseLong(memberMap.getOrDefault("_t", 0L).toString());
            // The lookup uses the string form of the cell's keys from getMemberKeyStr, not the
            // MembersKey object.
            ValueDto valueDto = totalChangeMembers.get(getMemberKeyStr(membersKey.getKeys()));
            if (valueDto != null && valueDto.getT() != null && changeTime < valueDto.getT()) {
                return;
            }
            // Value, timestamp and view come from the "_v", "_t" and "_vw" entries of the stored
            // member map, and the value is passed on as stored.
            changeMap.put(membersKey, new ValueDto(memberMap.get("_v"),
                    Long.parseLong(memberMap.getOrDefault("_t", 0L).toString()),
                    ModelHelper.getViewMap(memberMap.get("_vw"), sortedDimList, modelCache, datasetId)));
            for (Dimension dim : allDims) {
                String dimNumber = dim.getNumber();
                Object memNumber = memberMap.get(dimNumber);
                if (memNumber == null) {
                    Dimension dimension = modelCache.getDimension(dimNumber);
                    memNumber = dimension.getNoneNumber();
                }
                Set<String> queryMemSet = queryDim.computeIfAbsent(dimNumber, s -> new HashSet<>(8));
                queryMemSet.add(memNumber.toString());
            }
        });
        if (MapUtils.isEmpty(changeMap)) {
            return;
        }
        // 构造沙盘保存bgCells
        Map<Long, Pair<List<BGCell>, Map<String, Long>>> changeCells = buildChangeCell(changeMap, sortedDimList);
        if (MapUtils.isEmpty(changeCells)) {
            return;
        }
        // The sandbox dataset is resolved once for this dataset, and all groups share it.
        AnalysisCanvasDataset canvasDataset = getAnalysisCubeId(canvasBox.getCanvasId(), canvasBox.getId(), datasetId);
        // 保存到沙盘
        changeCells.forEach((key, pair) -> saveToSandboxAndExecuteRuleChain(modelId,
                datasetId, canvasDataset, pair.getLeft(), pair.getRight()));
    }

    @Override
    public List<SaveDto> getCoverData(List<CustomItem> itemList, List<CustomItem> filterItemList) {
        // buildCoverData appends each item's records to this one shared list, so the result
        // follows item order.
        List<SaveDto> saveDtoList = new ArrayList<>(4);
        itemList.forEach(item -> {
            PredictModel predictModel = ModelHelper.getModel(item, PredictModel.class);
            buildCoverData(predictModel.getModel(), predictModel.getDataset(), predictModel.getChangeMembers(), saveDtoList);
        });
        return saveDtoList;
    }
}
