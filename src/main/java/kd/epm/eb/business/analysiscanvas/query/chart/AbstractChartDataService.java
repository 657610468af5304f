/*
 * Chart data for analysis canvas items is handled in two passes: the first turns each chart item's
 * configuration into query dimensions on shared QueryDto objects, and the second reads each DTO's
 * query result back into the chart model. Both passes hand the per-chart work to abstract hooks
 * that subclasses implement. Errors raised while building queries are recorded on the item as a
 * code and message instead of being thrown, and the result pass skips items that do not report
 * success. Split (serial value) configs follow the same two-pass pattern, and dimension view
 * lookups prefer a chart config's views over the chart-level ones.
 */
package kd.epm.eb.business.analysiscanvas.query.chart;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.model.ChartConfigModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.DrillConfig;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.SplitConfig;
import kd.epm.eb.business.analysiscanvas.model.SplitModel;
import kd.epm.eb.business.analysiscanvas.query.AbstractDataService;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDtoHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 图表服务层
 *
 */
public abstract class AbstractChartDataService extends AbstractDataService {

    public AbstractChartDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        super(canvasBox, formView);
    }

    /**
     * Each item is read as a ChartModel together with the filter dimensions that selectors bind to
     * its id. The try sits inside the loop, so an AnalysisCanvasException from one item does not
     * stop the others. The failing item gets the exception's code, or 1 when that code is null,
     * plus the exception's message.
     */
    @Override
    public void buildQueryDim(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList,
                              AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        itemList.forEach(item -> {
            ChartModel chartModel = ModelHelper.getModel(item, ChartModel.class);
            Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);
            try {
                buildChartQueryDim(chartModel, filterDim, dtoList, optType, calcParam);
            } catch (AnalysisCanvasException e) {
                item.setCode(e.getCode() != null ? e.getCode() : 1);
                item.setMsg(e.getMessage());
            }
        });
    }

    /**
     *
     * 根据自定义项构建查询条件. 需子类继承
     * 
     * @param chartModel    图表项配置
     * @param filterDim     过滤器维度
     * @param dtoList       查询dto
     * @param calcParam 自定义项参数
     */
    abstract void buildChartQueryDim(ChartModel chartModel, Map<String, String> filterDim, List<QueryDto> dtoList,
                                     AnalysisCanvasConstants.OptType optType, JSONObject calcParam);

    /**
     * For each successful item and each of its chart configs, this finds the QueryDto keyed by
     * model, dataset and view map, builds the fixed member map from the config dims and the item's
     * filters, and applies the relative-selection parameters. It then passes the DTO's result to
     * the subclass hook. The changed model is written back to the item only after all configs are
     * processed.
     */
    @Override
    public void processQueryResult(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList,
                                   AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {

        itemList.forEach(item -> {
            if (!item.isSuccess()) {
                return;
            }
            ChartModel chartModel = ModelHelper.getModel(item, ChartModel.class);
            Long modelId = IDUtils.toLong(chartModel.getModel());
            Long datasetId = IDUtils.toLong(chartModel.getDataset());
            Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);
            //不同的子类实现各自的解析方式，构造各自的返回结果

            if (CollectionUtils.isEmpty(chartModel.getChartConfig())) {
                return;
            }
            //清除上一次的缓存结果
            chartModel.setSerVals(null);
            chartModel.getChartConfig().forEach(chartConfig -> {

                JSONObject dimensionViews = getDimensionView(chartModel, chartConfig);
                Map<String, Long> viewMap = getViewMap(dimensionViews);
                // The config's own dataset wins when it is non-empty; otherwise the chart-level
                // dataset is used. For example, a config dataset "" with chart dataset "42"
                // resolves to 42.
                QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId,
                        StringUtils.isEmpty(chartConfig.getDataset()) ? datasetId : IDUtils.toLong(chartConfig.getDataset()),
                        viewMap, dtoList);
                Map<MembersKey, BGCell> queryResult = queryDto.getQueryResult();

                Map<String, String> fixMemberMap = genFixMemberMap(chartConfig.getDims(), filterDim);
                //相对选择的查询条件套用到固定行中
                setRelQueryFixMember(optType, fixMemberMap, calcParam);

                processChartQueryResult(chartModel, chartConfig, fixMemberMap, queryResult);
            });
            ModelHelper.updateModel(item, chartModel);
        });
    }

    /**
     * Called once per chart config with that config's fixed members and the result map of the
     * matching QueryDto; implementations fill the chart model in place, since the caller writes
     * the model back to the item.
     */
    abstract void processChartQueryResult(ChartModel chartModel, ChartConfigModel chartConfig, Map<String, String
                                                            > fixMemberMap, Map<MembersKey, BGCell> queryResult);

    /**
     * 处理序值模型
     *
     * @param item          自定义项
     * @param splitConfigs  序值模型
     * @param dtoList       数据包
     */
    protected void processSplitConfig(CustomItem item, List<SplitConfig> splitConfigs, List<QueryDto> dtoList) {
        try {
            splitConfigs.forEach(config -> {
                SplitModel splitModel = config.getSplitModel();
                if (splitModel == null || splitModel.getModel() == null) {
                    return;
                }
                Long modelId = IDUtils.toLong(splitModel.getModel());
                Long datasetId = IDUtils.toLong(splitModel.getDataset());
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(modelId));

                //浏览态查询维度
                JSONObject dimensionViews = splitModel.getDimensionViews();
                Map<String, Long> viewMap = getViewMap(dimensionViews);

                // Starts empty for each config, so the serial dimension's set is always created
                // fresh here.
                Map<String, Set<String>> queryDim = new HashMap<>(20);
                //拼接前端传过来的查询维度信息
                String serialDim = splitModel.getDim();  //序值
                long serialViewId = getViewId(serialDim, dimensionViews);  //序值维度对应的视图
                List<Member> member = modelCache.getMember(serialDim, serialViewId,
                        splitModel.getMember().getNum(), splitModel.getMember().getScope());
                Set<String> memberSet = member.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                Set<String> querySet = queryDim.computeIfAbsent(serialDim, (key) -> new HashSet<>(memberSet.size()));
                querySet.addAll(memberSet);
                // An empty filter map is passed, so canvas filter selectors do not narrow split
                // queries.
                setOtherDim(splitModel.getDims(), new HashMap<>(), queryDim);
                checkQueryDim(queryDim, viewMap, modelCache, datasetId);

                QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);
                QueryDtoHelper.mergeQueryDim(queryDto, queryDim);
            });
        } catch (AnalysisCanvasException e) {
            item.setCode(e.getCode() != null ? e.getCode() : 1);
            item.setMsg(e.getMessage());
        }
    }

    /**
     * 处理序值配置结果
     *
     * @param splitConfigs 序值模型
     * @param dtoList      数据包
     */
    protected void processSplitConfigResult(List<SplitConfig> splitConfigs, List<QueryDto> dtoList) {
        // Mirrors processSplitConfig: it looks up the QueryDto with the same model, dataset and
        // view map, again with an empty filter map, and stores the single cell value found on the
        // config through setNum.
        splitConfigs.forEach(config -> {
            SplitModel splitModel = config.getSplitModel();
            if (splitModel == null || splitModel.getModel() == null) {
                return;
            }
            Long modelId = IDUtils.toLong(splitModel.getModel());
            Long datasetId = IDUtils.toLong(splitModel.getDataset());
            Map<String, String> filterDim = new HashMap<>();

            //维度视图参数
            JSONObject dimensionViews = splitModel.getDimensionViews();
            Map<String, Long> viewMap = getViewMap(dimensionViews);

            QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);
            Map<MembersKey, BGCell> queryResult = queryDto.getQueryResult();

            Map<String, String> fixMemberMap = genFixMemberMap(splitModel.getDims(), filterDim);

            Object value = getSplitQueryResult(splitModel, fixMemberMap, queryResult, viewMap);
            config.setNum(value);
        });
    }

    /**
     * Builds one cell coordinate: the fixed members, the serial dimension set to the configured
     * member number, and the other dataset dimensions filled by fillMissMember. It reads that cell
     * from the result and also sets the split model's member name.
     */
    private Object getSplitQueryResult(SplitModel splitModel, Map<String, String> fixMemberMap,
                                       Map<MembersKey, BGCell> queryResult, Map<String, Long> viewMap) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(splitModel.getModel()));
        //数据集所有维度
        List<Dimension> allDims = modelCache.getDimensionList(IDUtils.toLong(splitModel.getDataset()));
        // Dimension numbers are listed in the dataset's dimension order, which is the order
        // getCellValue uses to build the cell key.
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());

        String dim = splitModel.getDim();
        // The view map must hold an entry for the serial dimension, because a missing entry cannot
        // be unboxed to a long.
        long viewId = viewMap.get(dim);
        MemberModel member = splitModel.getMember();
        List<Member> members = modelCache.getMember(dim, viewId, member.getNum(), member.getScope());
        String serialNumber = member.getNum();
        Map<String, String> queryCellMap = new HashMap<>(fixMemberMap);
        queryCellMap.put(dim, serialNumber);
        fillMissMember(queryCellMap, sortedDimList, modelCache);
        // The member lookup must return at least one member, because the first one supplies the
        // display name.
        splitModel.setMemName(members.get(0).getName());
        return getCellValue(modelCache, queryCellMap, sortedDimList, queryResult);
    }

    /**
     * The config's own views take precedence. The result is null only when both the config and the
     * chart leave views unset.
     */
    protected JSONObject getDimensionView(ChartModel chartModel, ChartConfigModel chartConfig) {
        JSONObject dimensionViews = chartConfig.getDimensionViews();
        if (dimensionViews == null) {
            dimensionViews = chartModel.getDimensionViews();
        }
        return dimensionViews;
    }

    /**
     * Splits a comma-separated list of dimension numbers and drops blank entries. For example,
     * "Entity,,Account, " gives [Entity, Account]. A null or empty input gives an empty list that
     * cannot be modified.
     */
    protected List<String> getDimensionRange(String dimNumbers) {
        return org.apache.commons.lang3.StringUtils.isEmpty(dimNumbers) ? Collections.emptyList() :
                Arrays.stream(dimNumbers.split(",")).filter(org.apache.commons.lang3.StringUtils::isNotBlank).collect(Collectors.toList());
    }

    /**
     * 默认钻取
     *
     * @param chartFilterDim 配置的过滤器维度字符串集合, 对应的钻取不显示
     */
    protected List<DrillConfig> buildDimDrill(IModelCacheHelper modelCache, List<Dimension> dimensionList,
                                              String chartFilterDim, String needAddDimDrill, ChartModel chartModel, ChartConfigModel chartConfigModel) {
        List<String> serDimRange = getDimensionRange(chartFilterDim);
        List<String> needDimDrillList = getDimensionRange(needAddDimDrill);
        List<String> filterDim = new ArrayList<>(serDimRange);
        // The Version, DataType, Metric and Currency system dimensions never get a drill entry, in
        // addition to the configured filter dimensions.
        List<String> filterDims = Arrays.asList(SysDimensionEnum.Version.getNumber(), SysDimensionEnum.DataType.getNumber(),
                SysDimensionEnum.Metric.getNumber(), SysDimensionEnum.Currency.getNumber());
        filterDim.addAll(filterDims);

        JSONObject dimensionViews = getDimensionView(chartModel, chartConfigModel);
        // The result keeps the order of dimensionList, because entries for skipped dimensions are
        // mapped to null and removed afterwards.
        return dimensionList.stream()
                .filter(e -> !filterDim.contains(e.getNumber()))
                .map(e -> {
                    String dimNumber = e.getNumber();
                    // Only the first config dimension that matches this number and has getS() true
                    // is used. Its first member is the drill's starting point.
                    Optional<DimensionModel> optional = chartConfigModel.getDims().stream().filter(p -> p.getDim().equals(dimNumber) && p.getS()).findFirst();
                    if (optional.isPresent()) {
                        DimensionModel dimensionModel = optional.get();
                        List<MemberModel> members = dimensionModel.getMems();
                        // A selected dimension with no members produces no drill entry, and
                        // neither does a member number missing from the cache.
                        if (CollectionUtils.isNotEmpty(members)) {
                            // Uses the config's dimension views, else the chart-level ones. If
                            // neither is set, or the dimension has no view, the member is read
                            // from the base tree (view id 0).
                            Member member = modelCache.getMember(dimNumber, getViewId(dimNumber, dimensionViews),
                                    members.get(0).getNum());
                            if (member == null) {
                                return null;
                            }
                            DrillConfig drill = new DrillConfig();
                            drill.setDimNum(dimNumber);
                            drill.setDimName(e.getName());
                            drill.setMemNum(member.getNumber());
                            drill.setMemName(member.getName());
                            drill.setLeaf(member.isLeaf());
                            // The drill counts as aggregatable only when the member's aggregation
                            // type equals the add or the subtract sign.
                            drill.setAgg(AggOprtEnum.ADD.getSign().equals(member.getAggType()) ||
                                    AggOprtEnum.SUBSTRACT.getSign().equals(member.getAggType()));
                            return drill;
                        }
                        return null;
                    } else {
                        // Dimensions not selected in the config get a bare drill entry, with
                        // dimension number and name but no member, only when they are listed in
                        // needAddDimDrill.
                        if (CollectionUtils.isNotEmpty(needDimDrillList) && needDimDrillList.contains(dimNumber)) {
                            DrillConfig drill = new DrillConfig();
                            drill.setDimNum(dimNumber);
                            drill.setDimName(e.getName());
                            return drill;
                        }
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }
}
