/*
 * Handles chart and map items on an analysis canvas. After the main query it runs one extra
 * calculation for series and view-switch dimensions, and it clears series and drill state. It also
 * records which datasets, views, dimensions and members each chart refers to, adds none members
 * for dimensions a chart lacks, and builds the member context for one chart config. Each method
 * reads the item's ChartModel through ModelHelper.getModel, and methods that change it write it
 * back with ModelHelper.updateModel. Dimension and member lookups use the model cache returned for
 * the chart's model id.
 */
package kd.epm.eb.business.analysiscanvas.item;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.ChartConfigModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimInfoDto;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MapModel;
import kd.epm.eb.business.analysiscanvas.model.MapValue;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.ValueDto;
import kd.epm.eb.business.analysiscanvas.query.QueryService;
import kd.epm.eb.business.analysiscanvas.query.chart.ISplitDataService;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.analysiscanvas.query.dto.SaveDto;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Chart-specific item service. The save, read, variable and cover hooks are left empty here, so
 * chart work happens in the query post-processing, quoting, none-member and dimension-info
 * methods.
 */
public class ChartItemService extends AbstractItemService {

    /**
     * Runs in three ordered steps. First, every successful item's split service appends its
     * queries to one shared list. Next, a single calc call fills that list. Last, each service
     * reads its own results back from the same list. Reordering these steps would hand services
     * unfilled queries.
     */
    @Override
    protected void afterProcessQueryResult(AnalysisCanvasBox canvasBox, List<CustomItem> itemList,
                                           AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        // 组装系列维度、视图切换维度的请求
        List<QueryDto> queryList = new ArrayList<>(16);
        // Failed items are skipped, as are items with no split service. Such items add nothing to
        // the shared list and are skipped again when results are read.
        itemList.forEach(item -> {
            if (!item.isSuccess()) {
                return;
            }
            ISplitDataService dataService = ISplitDataService.getInstance(canvasBox, item);
            if (dataService != null) {
                dataService.buildSplitQueryDim(item, queryList);
            }
        });

        // With no split queries, the calc call and the second pass are not made at all.
        if (CollectionUtils.isEmpty(queryList)) {
            return;
        }

        // The calculation mode follows the box kind: BASE when ModelHelper.isBaseBox is true,
        // otherwise SAND.
        AnalysisCanvasConstants.CalcType calcType;
        if (ModelHelper.isBaseBox(canvasBox)) {
            calcType = AnalysisCanvasConstants.CalcType.BASE;
        } else {
            calcType = AnalysisCanvasConstants.CalcType.SAND;
        }

        // This one call covers the split queries of all items together, so results are written
        // into the QueryDto objects in queryList, not returned.
        QueryService.getInstance().calc(canvasBox, calcType, optType, queryList, null);

        // Uses the same success filter and service lookup as the build pass, so each service meets
        // the queries it appended.
        itemList.forEach(item -> {
            if (!item.isSuccess()) {
                return;
            }
            ISplitDataService dataService = ISplitDataService.getInstance(canvasBox, item);
            if (dataService != null) {
                dataService.processQuerySplitResult(item, queryList);
            }
        });
    }

    @Override
    public void saveDataIntoBox(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, IFormView formView) {
        // 不需要
    }

    @Override
    public void getDataFromBox(List<CustomItem> itemList, AnalysisCanvasBox canvasBox, List<CustomItem> filterItemList,
                               Map<String, String> boxData, IFormView formView) {
        // 不需要
    }

    /**
     * Resets the series values and all four drill states (drillMem, dimDrill, pathDrill,
     * spinDrill) to null for every item.
     */
    @Override
    public void clearItemValue(List<CustomItem> itemList) {
        itemList.forEach(item -> {
            ChartModel chartModel = ModelHelper.getModel(item, ChartModel.class);
            chartModel.setSerVals(null);
            chartModel.setDrillMem(null);
            chartModel.setDimDrill(null);
            chartModel.setPathDrill(null);
            chartModel.setSpinDrill(null);

            // Without this write-back, the nulls set on chartModel would not reach the item.
            ModelHelper.updateModel(item, chartModel);
        });
    }

    /**
     * Appends quote records to the caller's list and does not deduplicate them. Every item first
     * adds a DATASET record, with zero in the dataset and dimension slots. Map charts then quote
     * their selected dimensions and map-dimension members. Other charts quote views, selected
     * dimensions, series and horizontal members for each chart config.
     */
    @Override
    public void buildItemQuote(long canvasId, List<CustomItem> itemList, List<MemberQuoteDao> quotes) {
        itemList.forEach(item -> {
            ChartModel chartModel = ModelHelper.getModel(item, ChartModel.class);
            Long modelId = IDUtils.toLong(chartModel.getModel());
            Long datasetId = IDUtils.toLong(chartModel.getDataset());
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // 数据集
            quotes.add(new MemberQuoteDao(modelId, 0L, 0L, datasetId, MemberTypeEnum.DATASET, MemberQuoteResourceEnum.AnalysisCanvas, canvasId));

            // Map charts use the chart-level dimensionViews and the chart dataset, never a
            // config-level override.
            if ("map".equals(chartModel.getType())) {
                MapModel mapModel = chartModel.getMap();
                JSONObject dimensionViews = chartModel.getDimensionViews();
                mapModel.getDims().forEach(dim -> {
                    // Only dimensions with the S flag are quoted, and only through their first
                    // member. Each such dimension must therefore carry at least one member.
                    if (dim.getS()) {
                        String dimNumber = dim.getDim();
                        String memNumber = dim.getMems().get(0).getNum();
                        long viewId = ModelHelper.getViewId(dimNumber, dimensionViews);
                        Dimension dimension = ModelHelper.getDimension(item.getName(), modelCache, datasetId, dimNumber);
                        Member member = ModelHelper.getMember(item.getName(), modelCache, dimNumber, viewId, memNumber);
                        quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), member.getId(),
                                MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
                    }
                });

                String mapDim = mapModel.getMapDim();
                Dimension dimension = ModelHelper.getDimension(item.getName(), modelCache, datasetId, mapDim);
                long viewId = ModelHelper.getViewId(mapDim, dimensionViews);
                // Map values without a member are dropped, so each remaining value yields exactly
                // one quote on the map dimension.
                List<MemberModel> data = mapModel.getMapValues().stream()
                        .map(MapValue::getMember)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());

                for (MemberModel memberModel : data) {
                    Member member = ModelHelper.getMember(item.getName(), modelCache, mapDim, viewId, memberModel.getNum());
                    quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), member.getId(),
                            MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
                }
            } else {
                // The counter lets the lambda tell the first config from the rest. The horizontal
                // dimension is quoted only on the first pass, using that config's dataset and
                // views. For example, with two configs the horizontal members are quoted once, on
                // config 0.
                AtomicInteger counter = new AtomicInteger(0);
                chartModel.getChartConfig().forEach(config -> {
                    // An empty config dataset falls back to the chart dataset. The same fallback
                    // applies to dimensionViews on the next line when the config's views are null.
                    Long actualDatasetId = StringUtils.isEmpty(config.getDataset()) ? datasetId : IDUtils.toLong(config.getDataset());
                    // 视图
                    JSONObject dimensionViews = config.getDimensionViews() == null ? chartModel.getDimensionViews() : config.getDimensionViews();
                    // View quotes are added only when QuoteBuilder.buildView returns a non-empty
                    // list.
                    Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews);
                    List<MemberQuoteDao> viewQuoteDao = QuoteBuilder.buildView(modelId, actualDatasetId, viewMap,
                            MemberQuoteResourceEnum.AnalysisCanvas, canvasId, modelCache);
                    if (CollectionUtils.isNotEmpty(viewQuoteDao)) {
                        quotes.addAll(viewQuoteDao);
                    }
                    // 维度
                    config.getDims().forEach(dim -> {
                        // Like the map branch, a selected dimension is quoted through its first
                        // member only, here against the config's effective dataset.
                        if (dim.getS()) {
                            String dimNumber = dim.getDim();
                            String memNumber = dim.getMems().get(0).getNum();
                            long viewId = ModelHelper.getViewId(dimNumber, dimensionViews);
                            Dimension dimension = ModelHelper.getDimension(item.getName(), modelCache, actualDatasetId, dimNumber);
                            Member member = ModelHelper.getMember(item.getName(), modelCache, dimNumber, viewId, memNumber);
                            quotes.add(new MemberQuoteDao(modelId, actualDatasetId, dimension.getId(), member.getId(),
                                    MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
                        }
                    });
                    // 系列维度
                    if (StringUtils.isNotBlank(config.getSerDim())) {
                        String serDim = config.getSerDim();
                        List<String> serDimRangeList = Arrays.stream(serDim.split(","))
                                .filter(StringUtils::isNotBlank)
                                .collect(Collectors.toList());
                        // A series dimension holding exactly one non-blank entry (for example
                        // "Account" or "Account,") is quoted from serMems. Two or more entries
                        // (for example "Account,Entity") switch to serRange, where each range
                        // dimension carries its own members. The single-entry branch looks up the
                        // split entry, so a trailing comma does not reach the lookup.
                        if (serDimRangeList.size() == 1) {
                            String serDimNumber = serDimRangeList.get(0);
                            Dimension serDimension = ModelHelper.getDimension(item.getName(), modelCache, actualDatasetId, serDimNumber);
                            long viewId = ModelHelper.getViewId(serDimNumber, dimensionViews);
                            for (MemberModel memberModel : config.getSerMems()) {
                                Member member = ModelHelper.getMember(item.getName(), modelCache, serDimNumber, viewId, memberModel.getNum());
                                quotes.add(new MemberQuoteDao(modelId, actualDatasetId, serDimension.getId(), member.getId(),
                                        MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
                            }
                        } else {
                            // In range mode, each range dimension is looked up with its own view
                            // id. Every member listed under it becomes a quote.
                            config.getSerRange().stream().flatMap(p -> p.getDims().stream())
                                    .forEach(range -> {
                                        String dim = range.getDim();
                                        Dimension serDimension = ModelHelper.getDimension(item.getName(), modelCache, actualDatasetId, dim);
                                        long viewId = ModelHelper.getViewId(dim, dimensionViews);
                                        for (MemberModel memberModel : range.getMems()) {
                                            Member member = ModelHelper.getMember(item.getName(), modelCache, dim, viewId, memberModel.getNum());
                                            quotes.add(new MemberQuoteDao(modelId, actualDatasetId, serDimension.getId(), member.getId(),
                                                    MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
                                        }
                                    });
                        }
                    }
                    // 横向维度
                    if (counter.getAndIncrement() == 0 && StringUtils.isNotBlank(chartModel.getHorDim())) {
                        String horDim = chartModel.getHorDim();
                        List<String> horDimRangeList = Arrays.stream(horDim.split(","))
                                .filter(StringUtils::isNotBlank)
                                .collect(Collectors.toList());
                        // A single non-blank entry quotes horMems. Two or more entries switch to
                        // the dimensions and members listed in horRange.
                        if (horDimRangeList.size() == 1) {
                            Dimension horDimension = ModelHelper.getDimension(item.getName(), modelCache, actualDatasetId, horDim);
                            long viewId = ModelHelper.getViewId(horDim, dimensionViews);
                            for (MemberModel memberModel : chartModel.getHorMems()) {
                                Member member = ModelHelper.getMember(item.getName(), modelCache, horDim, viewId, memberModel.getNum());
                                quotes.add(new MemberQuoteDao(modelId, actualDatasetId, horDimension.getId(), member.getId(),
                                        MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
                            }
                        } else {
                            // The horizontal range is read from the chart model, not the config,
                            // and is quoted once, because of the first-pass check.
                            chartModel.getHorRange().stream().flatMap(p -> p.getDims().stream())
                                    .forEach(range -> {
                                        String dim = range.getDim();
                                        Dimension serDimension = ModelHelper.getDimension(item.getName(), modelCache, actualDatasetId, dim);
                                        long viewId = ModelHelper.getViewId(dim, dimensionViews);
                                        for (MemberModel memberModel : range.getMems()) {
                                            Member member = ModelHelper.getMember(item.getName(), modelCache, dim, viewId, memberModel.getNum());
                                            quotes.add(new MemberQuoteDao(modelId, actualDatasetId, serDimension.getId(), member.getId(),
                                                    MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
                                        }
                                    });
                        }
                    }
                });
            }
        });
    }

    /**
     * For each chart whose chart-level dataset equals datasetId, adds every dimension number in
     * dimNumbers that a config or the map does not yet hold. Each added dimension is marked
     * selected and carries one member: that dimension's none-member number, with ONLY scope.
     */
    @Override
    public void addNoneMember(long datasetId, List<CustomItem> itemList, Collection<String> dimNumbers) {
        itemList.forEach(item -> {
            ChartModel chartModel = ModelHelper.getModel(item, ChartModel.class);
            // Items bound to another chart-level dataset are left untouched and are not written
            // back.
            if (datasetId != IDUtils.toLong(chartModel.getDataset())) {
                return;
            }

            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(chartModel.getModel()));
            // 图表
            chartModel.getChartConfig().forEach(config -> {
                // The merge function keeps the later entry when two dims share a number, so
                // duplicate keys do not make toMap throw. The map is only used for presence
                // checks.
                Map<String, DimensionModel> modelDimMap = config.getDims().stream()
                        .collect(Collectors.toMap(DimensionModel::getDim, v -> v, (o1, o2) -> o2));

                dimNumbers.forEach(dimNumber -> {
                    if (modelDimMap.containsKey(dimNumber)) {
                        return;
                    }

                    // The new entry is appended to the config's own dims list, so that list must
                    // accept additions.
                    DimensionModel dimensionModel = new DimensionModel();
                    dimensionModel.setDim(dimNumber);
                    dimensionModel.setS(Boolean.TRUE);
                    MemberModel memberModel = new MemberModel();
                    Dimension dimension = modelCache.getDimension(dimNumber);
                    memberModel.setNum(dimension.getNoneNumber());
                    memberModel.setScope(RangeEnum.ONLY.getIndex());
                    dimensionModel.setMems(Collections.singletonList(memberModel));
                    config.getDims().add(dimensionModel);
                });
            });

            // The map part is optional. When it is present, it gets the same none-member additions
            // as each chart config.
            if (chartModel.getMap() != null) {
                MapModel mapModel = chartModel.getMap();
                Map<String, DimensionModel> modelDimMap = mapModel.getDims().stream()
                        .collect(Collectors.toMap(DimensionModel::getDim, v -> v, (o1, o2) -> o2));

                dimNumbers.forEach(dimNumber -> {
                    if (modelDimMap.containsKey(dimNumber)) {
                        return;
                    }

                    DimensionModel dimensionModel = new DimensionModel();
                    dimensionModel.setDim(dimNumber);
                    dimensionModel.setS(Boolean.TRUE);
                    MemberModel memberModel = new MemberModel();
                    Dimension dimension = modelCache.getDimension(dimNumber);
                    memberModel.setNum(dimension.getNoneNumber());
                    memberModel.setScope(RangeEnum.ONLY.getIndex());
                    dimensionModel.setMems(Collections.singletonList(memberModel));
                    mapModel.getDims().add(dimensionModel);
                });
            }

            // Writes back changes to both the configs and the map in one update per matching item.
            ModelHelper.updateModel(item, chartModel);
        });
    }

    @Override
    public void processItemVar(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList,
                               Map<String, ValueDto> calcChangeMembers, IFormView formView) {

    }

    @Override
    public List<SaveDto> buildCoverData(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList, IFormView formView) {
        return null;
    }

    /**
     * Builds the member context for one chart config, chosen by the request's configIndex
     * (fastjson's getIntValue gives 0 when the key is absent). It returns null when the selected
     * config entry is null.
     */
    @Override
    public DimInfoDto getDimInfo(AnalysisCanvasBox canvasBox, CustomItem item, List<CustomItem> filterItemList, JSONObject reqParam, IFormView formView) {
        ChartModel chartModel = ModelHelper.getModel(item, ChartModel.class);
        Long modelId = IDUtils.toLong(chartModel.getModel());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        ChartConfigModel config = chartModel.getChartConfig().get(reqParam.getIntValue("configIndex"));
        if (config == null) {
            return null;
        }
        // The dataset is taken from the config when it is set, otherwise from the chart. The
        // dimension list, and hence the order used for filling members, comes from that dataset.
        Long datasetId = StringUtils.isEmpty(config.getDataset()) ? IDUtils.toLong(chartModel.getDataset()) : IDUtils.toLong(config.getDataset());
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        JSONObject dimensionViews = config.getDimensionViews() == null ? chartModel.getDimensionViews() : config.getDimensionViews();
        Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews);
        // Filter selections from the selector items that apply to this item are passed on to
        // setOtherDim together with the config's dims.
        Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);
        // 系列维度、横向维度
        Map<String, String> memberInfo = new HashMap<>(20);
        // 暂时只支持单层级
        if (StringUtils.isNotBlank(chartModel.getHorDim())) {
            // Only the first horizontal member is used, so horMems must not be empty when horDim
            // is set.
            memberInfo.put(chartModel.getHorDim(), chartModel.getHorMems().get(0).getNum());
        }
        if (StringUtils.isNotBlank(config.getSerDim())) {
            // Leading and trailing commas are stripped from the series key, so "Account," is
            // stored as "Account". Because this put comes after the horizontal one, it wins if
            // both keys are equal.
            memberInfo.put(StringUtils.strip(config.getSerDim(), ","), config.getSerMems().get(0).getNum());
        }
        // Series and horizontal entries go into memberInfo before setOtherDim and fillMissMember
        // run, so those later steps see them already filled.
        setOtherDim(config.getDims(), filterDim, memberInfo);
        // Any dimension of the dataset still without a member is filled in by
        // ModelHelper.fillMissMember, which receives sortedDimList in dataset order.
        ModelHelper.fillMissMember(memberInfo, sortedDimList, modelCache);
        DimInfoDto dto = new DimInfoDto();
        dto.setModelId(modelId);
        dto.setDatasetId(datasetId);
        dto.setMemberInfo(memberInfo);
        dto.setViewMap(viewMap);
        return dto;
    }
}
