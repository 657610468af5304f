/*
 * Writes forecast series either into the model's stored cube data or into an analysis canvas
 * sandbox, depending on whether a canvas ID is given. On the cube path, each series becomes one
 * cell per period that has a value. Cells are dropped by rule, metric type and leaf checks, scaled
 * by the series' data unit, and grouped by a hash of their view IDs. Each group is saved in turn,
 * and each save is followed by the forecast rule chain on the changed cells. The sandbox path
 * stores the series as change members under the fixed item ID 10000, which clearSandboxPredData
 * later resets to an empty JSON object.
 */
package kd.epm.eb.business.forecast;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;
import com.google.common.hash.Hashing;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxDataService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasUtils;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBoxData;
import kd.epm.eb.business.analysiscanvas.item.PredictItemService;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.PredictModel;
import kd.epm.eb.business.analysiscanvas.query.PredictDataService;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.business.forecast.model.PredModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.elasticsearch.OlapDataAuditService;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

public class WriteService {
    private static final Log log = LogFactory.getLog(WriteService.class);
    private static final String LOG_PREFIX = "EB-FORECAST-WRITE";

    /**
     * Holder class whose static field is built once, when getInstance first touches this class.
     */
    private static class InnerClass {
        private static final WriteService instance = new WriteService();
    }

    public static WriteService getInstance() {
        return InnerClass.instance;
    }

    private WriteService() {
    }

    public void write(long modelId, long datasetId, Long canvasId, Long sandboxId, List<PredModel> predModels) {
        // When IDUtils.isEmptyLong reports the canvas ID empty, data goes to the cube; otherwise
        // it goes into the box loaded by sandboxId.
        if (IDUtils.isEmptyLong(canvasId)) {
            writeToBase(modelId, datasetId, predModels);
        } else {
            writeToSandboxData(modelId, datasetId, canvasId, sandboxId, predModels);
        }
    }

    /**
     * 数据写入基础数据库
     */
    public void writeToBase(long modelId, long datasetId, List<PredModel> predModels) {
        Stopwatch totalStopwatch = Stopwatch.createStarted();

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        // Dimension numbers in the dataset's order; this order fixes both how members are laid out
        // in each cell and how the view hash key is built.
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        // Keyed by view hash; each value pairs the cells to save with the view map of the first
        // series that produced that hash.
        Map<Long, Pair<List<BGCell>, Map<String, Long>>> bgCellListMap = Maps.newHashMapWithExpectedSize(predModels.size());

        for (PredModel predModel : predModels) {
            Map<String, Long> viewMap = predModel.getDimViewMap();
            Long hashId = calcHashIdByView(sortedDimList, viewMap);
            List<String> predIndexNumberList = predModel.getPredIndexNumberList();
            List<Double> predDataList = predModel.getPredDataList();
            List<String> members = predModel.getMembers();
            // predDataList is read with the same index as predIndexNumberList, so it must be at
            // least as long.
            for (int i = 0; i < predIndexNumberList.size(); i++) {
                Double predValue = predDataList.get(i);
                if (predValue == null) {
                    // A null value skips only this period; later periods of the series are still
                    // tried.
                    continue;
                }
                String periodNumber = predIndexNumberList.get(i);
                Map<String, String> memberMap = new LinkedHashMap<>(sortedDimList.size());
                AtomicInteger index = new AtomicInteger(0);
                // BudgetPeriod takes the period number, and every other dimension takes the next
                // unused entry of members. For example, dims [Entity, BudgetPeriod, Account,
                // Version] with members [E1, A1] give E1, the period, A1 and Version's none
                // member.
                sortedDimList.forEach(dim -> {
                    if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dim)) {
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
                // 解析规则
                RuleDto ruleDto = AnalysisCanvasUtils.getCellRule(modelId, datasetId, viewMap, memberMap);
                // 存在规则 则不写入
                if (ruleDto != null) {
                    // A cell that already has a rule is not written, and the loop moves on to the
                    // next period.
                    continue;
                }
                // 非数值不填写
                String metricType = ModelHelper.getMetricType(memberMap, modelCache);
                if (!MetricDataTypeEnum.isNumber(metricType)) {
                    // break leaves the period loop, so no later period of this series is written
                    // either; the next series is still processed.
                    break;
                }
                // 跳过维度 非末级成员不写入
                boolean notLeaf = false;
                // Every member, the period included, is looked up in the view given for its
                // dimension. A dimension missing from viewMap is looked up with a null view ID.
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
                // As with the metric check, this break ends the whole series, not just this
                // period.
                if (notLeaf) {
                    break;
                }
                // The value is scaled by the series' data unit: a unit of 10000 and a value of 1.5
                // give 15000.0.
                BigDecimal dataUnitNum = new BigDecimal(predModel.getDataUnit());
                BigDecimal newData = getValueWithDataUnit(dataUnitNum, predValue);
                // Series that share a view hash add to one list, so they are saved together with
                // the first series' view map.
                Pair<List<BGCell>, Map<String, Long>> listMapPair = bgCellListMap.computeIfAbsent(hashId, k -> Pair.of(new ArrayList<>(), viewMap));
                listMapPair.getLeft().add(new BGCell(memberMap, newData));
            }
        }
        log.info(LOG_PREFIX + " doWrite datas:{}", bgCellListMap);

        // When no cell survived the filters, no save context is set and no rule chain runs.
        if (MapUtils.isEmpty(bgCellListMap)) {
            return;
        }
        bgCellListMap.forEach((hashId, pair) -> {
            // Trace, audit form and save context are set again before each save, so each group's
            // save is recorded as a forecast write keyed by its hash.
            OlapTraceServiceHelper.setTraceOpInfo(String.valueOf(hashId));
            OlapDataAuditService.getInstance().setOperationContextDefaultFormId(OlapDataAuditEventEnum.PredictWrite.getDesc());
            OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.PredictWrite));

            SaveRequest request = new SaveRequest(modelId, datasetId, pair.getLeft(), pair.getRight());
            SaveBizTemplate saveBizTemplate = SaveBizTemplate.newInstance();
            List<BGCell> changedCells = saveBizTemplate.doService(request);
            // Elapsed time since the last reset: for the first group it includes building all
            // cells, and for later groups it includes the previous group's rule chain.
            log.info(LOG_PREFIX + " doWrite Save modelId:{} datasetId:{} dataSize:{} cost:{}ms", modelId, datasetId, pair.getLeft().size(), totalStopwatch.elapsed(TimeUnit.MILLISECONDS));
            totalStopwatch.reset().start();
            // Only the cells the save reports as changed are passed to the forecast rule chain.
            RuleExecutionService.getInstance().executeRuleChain(null, datasetId, modelId, changedCells, RuleExecuteTypeEnum.FORECAST.getType());
            log.info(LOG_PREFIX + " executeRuleChain modelId:{} datasetId:{} cost:{}ms", modelId, datasetId, totalStopwatch.elapsed(TimeUnit.MILLISECONDS));
        });
    }

    public void writeToSandboxData(long modelId, long datasetId, long canvasId, long sandboxId, List<PredModel> predModels) {
        // The box is loaded by sandboxId alone; canvasId appears only in the log line below.
        AnalysisCanvasBox canvasBox = AnalysisCanvasBoxService.getInstance().load(sandboxId);
        PredictDataService predictDataService = new PredictDataService(canvasBox, null);
        List<Map<String, Object>> changeMembers = predictDataService.buildChangeMember(modelId, datasetId, predModels);
        log.info(LOG_PREFIX + " modelId:{} datasetId:{} canvasId:{} boxId:{} saveChangeMember datas:{}", modelId, datasetId, canvasId, sandboxId, changeMembers);

        PredictModel predictModel = new PredictModel();
        predictModel.setModel(String.valueOf(modelId));
        predictModel.setDataset(String.valueOf(datasetId));
        predictModel.setChangeMembers(changeMembers);
        CustomItem customItem = new CustomItem();
        // 预测项固定 ID
        customItem.setId(String.valueOf(10000L));
        // The predict model is stored under the key "predictModel" of the item content;
        // clearSandboxPredData finds the item by the same ID 10000.
        customItem.setC(new JSONObject().fluentPut("predictModel", predictModel));
        PredictItemService predictItemService = new PredictItemService();
        // 保存项所在的分析画布看板数据
        predictItemService.saveDataIntoBox(canvasBox, Collections.singletonList(customItem), null);
    }

    // 清空沙盘预测数据
    public void clearSandboxPredData(long canvasId, long sandboxId) {
        // Must equal the item ID used in writeToSandboxData, or the stored forecast would not be
        // found.
        String itemId = String.valueOf(10000L);
        // 沙盘数据
        Map<String, AnalysisCanvasBoxData> boxDataMap = AnalysisCanvasBoxDataService.getInstance().querySandboxData(sandboxId, Collections.singletonList(itemId));
        AnalysisCanvasBoxData boxData = boxDataMap.get(itemId);
        if (boxData != null) {
            // The record is kept but its data is replaced with an empty JSON object; if the
            // sandbox has no such item, nothing is saved.
            boxData.setData(new JSONObject().toJSONString());
            AnalysisCanvasBoxDataService.getInstance().save(Collections.singletonList(boxData));
        }
    }

    /**
     * Returns null if either argument is null. No rounding is applied, so the result's scale is
     * the sum of both scales.
     */
    private BigDecimal getValueWithDataUnit(BigDecimal unit, Double value) {
        if (value == null || unit == null) {
            return null;
        }
        return BigDecimal.valueOf(value).multiply(unit);
    }

    private Long calcHashIdByView(List<String> sortedDimList, Map<String, Long> viewMap) {
        // Dimensions in View.NoViewDimNums and those without a non-empty view ID are left out.
        // Remaining view IDs are joined with "!" in dataset order, e.g. "101!205", so series with
        // the same views produce the same key and land in one save request.
        String key = sortedDimList.stream().filter(dim -> !View.NoViewDimNums.contains(dim))
                .map(viewMap::get).filter(IDUtils::isNotEmptyLong)
                .map(Object::toString).collect(Collectors.joining("!"));
        return Hashing.sha256().hashString(key, StandardCharsets.UTF_8).padToLong();
    }
}
