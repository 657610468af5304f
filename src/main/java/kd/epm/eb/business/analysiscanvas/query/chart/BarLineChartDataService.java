/*
 * Builds the multidimensional queries behind bar, line and combined bar-line charts on an analysis
 * canvas, then turns the query results back into chart series. buildChartQueryDim collects member
 * numbers for each dimension, covering the horizontal axis (in drill mode, for a single horizontal
 * dimension, or for a multi-dimension horizontal range) and each config's series. It merges them
 * with the filter, spin and other dimensions and folds them into the QueryDto list.
 * processChartQueryResult runs through the same axis and series selection, capped by the P007 and
 * P008 parameters. For each series and axis point it builds a full cell coordinate, reads that
 * cell from the query result and appends one ChartSerialModel per series. Both sides must choose
 * members the same way, or the cells read back will not be among those queried. The split methods
 * read split configs from a custom item and delegate them to the split processing.
 */
package kd.epm.eb.business.analysiscanvas.query.chart;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.ChartAxisModel;
import kd.epm.eb.business.analysiscanvas.model.ChartConfigModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.ChartSerialModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.DrillConfig;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.SplitConfig;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDtoHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Chart data service that works from a chart model holding a comma-separated horizontal dimension,
 * optional path and spin drills, and one or more chart configs, each with its own series
 * dimension, dataset and dimension views.
 */
public class BarLineChartDataService extends AbstractChartDataService implements ISplitDataService {

    /**
     * Hands the canvas and form view to the base service unchanged.
     */
    public BarLineChartDataService(AnalysisCanvasBox canvas, IFormView view) {
        super(canvas, view);
    }

    @Override
    public void processChartQueryResult(ChartModel chartModel, ChartConfigModel chartConfig, Map<String, String> fixMemberMap, Map<MembersKey, BGCell> queryResult) {
        // A non-empty dataset on the config overrides the chart's dataset, and that dataset
        // decides which dimensions and which order are used for cell coordinates.
        Long actualDatasetId = StringUtils.isEmpty(chartConfig.getDataset()) ? IDUtils.toLong(chartModel.getDataset()) : IDUtils.toLong(chartConfig.getDataset());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(chartModel.getModel()));
        List<Dimension> allDims = modelCache.getDimensionList(actualDatasetId);
        // Dimension numbers in the dataset's order; used as the coordinate order when missing
        // members are filled in and cells are looked up.
        List<String> sortedDimList = allDims.stream().map(Dimension::getNumber).collect(Collectors.toList());
        // dimDrill is only built when the chart has none yet and has configs, so once set, later
        // calls for other configs leave it as it is.
        if (CollectionUtils.isEmpty(chartModel.getDimDrill()) && CollectionUtils.isNotEmpty(chartModel.getChartConfig())) {
            List<String> filterDimList = new ArrayList<>(16);
            // For a two-config barLine chart, each dataset dimension is tested. If both configs
            // select it with the S flag, it becomes a filter dimension only when their first
            // member numbers differ or either member list is empty, e.g. E1 on both sides is not a
            // filter but E1 against E2 is. Otherwise it becomes a filter dimension when it is
            // neither a series dimension of any config nor part of the horizontal dimension.
            if ("barLine".equals(chartModel.getType()) && chartModel.getChartConfig().size() == 2) {
                sortedDimList.forEach(dim -> {
                    ChartConfigModel leftConfig = chartModel.getChartConfig().get(0);
                    ChartConfigModel rightConfig = chartModel.getChartConfig().get(1);
                    Optional<DimensionModel> leftMember = leftConfig.getDims().stream().filter(e -> dim.equals(e.getDim()) && e.getS()).findFirst();
                    Optional<DimensionModel> rightMember = rightConfig.getDims().stream().filter(e -> dim.equals(e.getDim()) && e.getS()).findFirst();
                    if (leftMember.isPresent() && rightMember.isPresent()) {
                        boolean sameMember = CollectionUtils.isNotEmpty(leftMember.get().getMems())
                                && CollectionUtils.isNotEmpty(rightMember.get().getMems())
                                && leftMember.get().getMems().get(0).getNum().equals(rightMember.get().getMems().get(0).getNum());
                        if (!sameMember) {
                            filterDimList.add(dim);
                        }
                    } else if (chartModel.getChartConfig().stream().flatMap(e -> getDimensionRange(e.getSerDim()).stream()).noneMatch(dim::equals)
                            && !getDimensionRange(chartModel.getHorDim()).contains(dim)) {
                        filterDimList.add(dim);
                    }
                });
            }
            // 系列维度也要作为图表组件的dimDrill
            filterDimList.addAll(chartModel.getChartConfig().stream().flatMap(e -> getDimensionRange(e.getSerDim()).stream()).collect(Collectors.toList()));

            // Duplicates are dropped before joining, because a series dimension can already have
            // been added by the two-config test; the result is a comma list such as
            // "Entity,Account". buildDimDrill is built against the first config.
            String chartFilterDim = filterDimList.stream().distinct().collect(Collectors.joining(","));
            chartModel.setDimDrill(buildDimDrill(modelCache, allDims, chartFilterDim, chartModel.getHorDim(), chartModel, chartModel.getChartConfig().get(0)));
        }
        // horSize and serSize cap how many horizontal and series members are used: a longer list
        // is cut to its first N with subList. For example, 30 children with horSize 20 keep the
        // first 20. With a limit of 0, any non-empty list becomes empty.
        final int horSize = ParamQueryServiceHelper.getInt(0L, ParamEnum.P007);
        final int serSize = ParamQueryServiceHelper.getInt(0L, ParamEnum.P008);
        List<ChartSerialModel> serValList = chartModel.getSerVals();
        if (serValList == null) {
            serValList = new ArrayList<>(16);
            chartModel.setSerVals(serValList);
        }
        // Each entry is one horizontal axis point: its display name paired with the drill configs
        // that give its member on each horizontal dimension.
        List<Pair<String, List<DrillConfig>>> horMemberPair = new ArrayList<>();
        List<Pair<String, Map<String, String>>> serMemberPair;
        List<ChartSerialModel> serialModels = new ArrayList<>();
        JSONObject dimensionViews = getDimensionView(chartModel, chartConfig);
        String dimNumber = SysDimensionEnum.Metric.getNumber();
        // The metric member is resolved in the Metric dimension's view from the fixed Metric
        // member number; it is not taken from the axis or the series.
        String memNumber = fixMemberMap.get(SysDimensionEnum.Metric.getNumber());
        long metricViewId = getViewId(dimNumber, dimensionViews);
        Member metricMember = modelCache.getMember(dimNumber, metricViewId, memNumber);
        String horDim = chartModel.getHorDim();
        // Blank pieces are dropped, so "Entity," counts as one horizontal dimension while
        // "Entity,Product" counts as two.
        List<String> horDimRangeList = Arrays.stream(horDim.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toList());
        // Drill mode applies only when both path and spin drills exist; in that case the last
        // entry of each list is the current drill state, and the query side must use the same
        // test.
        if (CollectionUtils.isNotEmpty(chartModel.getPathDrill()) && CollectionUtils.isNotEmpty(chartModel.getSpinDrill())) {
            int spinSize = chartModel.getSpinDrill().size();
            List<DrillConfig> spinDrillConfigs = chartModel.getSpinDrill().get(spinSize - 1);
            int pathSize = chartModel.getPathDrill().size();
            DrillConfig pathDrillConfig = chartModel.getPathDrill().get(pathSize - 1);
            // With a single-dimension spin, or a spin that does not include the path dimension,
            // the axis is made of the direct children of the path member (the member itself
            // excluded). They pass through filterDrillMemberAgg and the horSize cap, and each
            // point carries a single drill config.
            if (spinDrillConfigs.size() == 1 || spinDrillConfigs.stream().noneMatch(e -> e.getDimNum().equals(pathDrillConfig.getDimNum()))) {
                String drillDim = pathDrillConfig.getDimNum();
                long drillViewId = getViewId(drillDim, dimensionViews);
                List<Member> drillMembers = modelCache.getMember(drillDim, drillViewId, pathDrillConfig.getMemNum(), RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
                drillMembers = filterDrillMemberAgg(drillMembers);
                List<Member> drillMemberRange = drillMembers.size() > horSize ? drillMembers.subList(0, horSize) : drillMembers;
                List<Pair<String, List<DrillConfig>>> collect = drillMemberRange.stream().map(e -> {
                    Dimension dimension = modelCache.getDimension(drillDim);
                    DrillConfig config = new DrillConfig();
                    config.setDimName(dimension.getName());
                    config.setDimNum(drillDim);
                    config.setLeaf(e.isLeaf());
                    config.setMemNum(e.getNumber());
                    config.setMemName(e.getName());
                    // The point counts as aggregating when the member's aggregation type is the
                    // add or the subtract sign; any other type gives false.
                    config.setAgg(AggOprtEnum.ADD.getSign().equals(e.getAggType()) || AggOprtEnum.SUBSTRACT.getSign().equals(e.getAggType()));
                    return Pair.of(e.getName(), Collections.singletonList(config));
                }).collect(Collectors.toList());
                horMemberPair.addAll(collect);
            } else {
                String dimNum = pathDrillConfig.getDimNum();
                long drillViewId = getViewId(dimNum, dimensionViews);
                List<Member> drillMembers = modelCache.getMember(dimNum, drillViewId, pathDrillConfig.getMemNum(), RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
                drillMembers = filterDrillMemberAgg(drillMembers);
                List<Member> drillMemberRange = drillMembers.size() > horSize ? drillMembers.subList(0, horSize) : drillMembers;
                List<Pair<String, List<DrillConfig>>> collect = drillMemberRange.stream().map(p -> {
                    List<DrillConfig> drillConfigs = new ArrayList<>();
                    spinDrillConfigs.forEach(drill -> {
                        String dim = drill.getDimNum();
                        Dimension dimension = modelCache.getDimension(dim);
                        Member member;
                        if(dimNum.equals(dim)){
                            member = p;
                        }else{
                            long horViewId = getViewId(dim, dimensionViews);
                            member = modelCache.getMember(dim, horViewId, drill.getMemNum());
                        }
                        if (member == null) {
                            return;
                        }
                        DrillConfig config = new DrillConfig();
                        config.setDimName(dimension.getName());
                        config.setDimNum(dim);
                        config.setLeaf(member.isLeaf());
                        config.setMemNum(member.getNumber());
                        config.setMemName(member.getName());
                        config.setAgg(AggOprtEnum.ADD.getSign().equals(member.getAggType()) || AggOprtEnum.SUBSTRACT.getSign().equals(member.getAggType()));
                        drillConfigs.add(config);
                    });
                    return Pair.of(p.getName(), drillConfigs);
                }).collect(Collectors.toList());
                horMemberPair.addAll(collect);
            }
        } else if (horDimRangeList.size() == 1) {
            long horViewId = getViewId(horDim, dimensionViews);
            List<MemberModel> horMems = chartModel.getHorMems();
            List<Member> horMemberList = new ArrayList<>(16);
            if (StringUtils.isNotBlank(chartModel.getDrillMem())) {
                List<Member> members = modelCache.getMember(horDim, horViewId, chartModel.getDrillMem(), RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
                horMemberList.addAll(members);
            } else {
                for (MemberModel horMem : horMems) {
                    horMemberList.addAll(modelCache.getMember(horDim, horViewId, horMem.getNum(), horMem.getScope()));
                }
            }
            // The cap is applied after expansion, so the members dropped are the ones at the end
            // of the concatenated list.
            List<Member> horMemberRange = horMemberList.size() > horSize ? horMemberList.subList(0, horSize) : horMemberList;
            List<Pair<String, List<DrillConfig>>> collect = horMemberRange.stream().map(e -> {
                Dimension dimension = modelCache.getDimension(horDim);
                DrillConfig config = new DrillConfig();
                config.setDimName(dimension.getName());
                config.setDimNum(horDim);
                config.setLeaf(e.isLeaf());
                config.setMemNum(e.getNumber());
                config.setMemName(e.getName());
                config.setAgg(AggOprtEnum.ADD.getSign().equals(e.getAggType()) || AggOprtEnum.SUBSTRACT.getSign().equals(e.getAggType()));
                return Pair.of(e.getName(), Collections.singletonList(config));
            }).collect(Collectors.toList());
            horMemberPair.addAll(collect);
        } else {
            List<Pair<String, List<DrillConfig>>> collect = chartModel.getHorRange().stream().map(p -> {
                List<DrillConfig> drillConfigs = new ArrayList<>();
                p.getDims().forEach(dim -> {
                    String dim1 = dim.getDim();
                    Dimension dimension = modelCache.getDimension(dim1);
                    long horViewId1 = getViewId(dim1, dimensionViews);
                    List<Member> horMembers = dim.getMems().stream().flatMap(e -> modelCache.getMember(dim1, horViewId1, e.getNum(), e.getScope()).stream()).collect(Collectors.toList());
                    if (CollectionUtils.isEmpty(horMembers)) {
                        return;
                    }
                    DrillConfig config = new DrillConfig();
                    config.setDimName(dimension.getName());
                    config.setDimNum(dim1);
                    config.setLeaf(horMembers.get(0).isLeaf());
                    config.setMemNum(horMembers.get(0).getNumber());
                    config.setMemName(horMembers.get(0).getName());
                    config.setAgg(AggOprtEnum.ADD.getSign().equals(horMembers.get(0).getAggType()) || AggOprtEnum.SUBSTRACT.getSign().equals(horMembers.get(0).getAggType()));
                    drillConfigs.add(config);
                });
                return Pair.of(p.getName(), drillConfigs);
            }).collect(Collectors.toList());
            horMemberPair.addAll(collect);
        }
        // Series members are chosen the same way: one dimension uses its expanded members capped
        // by serSize, each giving a one-entry map such as Entity to E1.
        List<String> serDimRangeList = Arrays.stream(chartConfig.getSerDim().split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toList());
        if (serDimRangeList.size() == 1) {
            String serialDim = serDimRangeList.get(0);
            long serialViewId = getViewId(serialDim, dimensionViews);
            List<Member> serMembers = chartConfig.getSerMems().stream().flatMap(e -> modelCache.getMember(serialDim, serialViewId, e.getNum(), e.getScope()).stream()).collect(Collectors.toList());
            List<Member> serMemberRange = serMembers.size() > serSize ? serMembers.subList(0, serSize) : serMembers;
            serMemberPair = serMemberRange.stream().map(e -> {
                Map<String, String> range = new HashMap<>();
                range.put(serialDim, e.getNumber());
                return Pair.of(e.getName(), range);
            }).collect(Collectors.toList());
        } else {
            serMemberPair = chartConfig.getSerRange().stream().map(p -> {
                Map<String, String> range = new HashMap<>();
                p.getDims().forEach(dim -> {
                    String dim1 = dim.getDim();
                    long horViewId1 = getViewId(dim1, dimensionViews);
                    List<Member> horMembers = dim.getMems().stream().flatMap(e -> modelCache.getMember(dim1, horViewId1, e.getNum(), e.getScope()).stream()).collect(Collectors.toList());
                    if (CollectionUtils.isEmpty(horMembers)) {
                        return;
                    }
                    range.put(dim1, horMembers.get(0).getNumber());
                });
                return Pair.of(p.getName(), range);
            }).collect(Collectors.toList());
        }

        // Later putAll calls override earlier ones, so the coordinate is the fixed members
        // overlaid first by the series members, then by the spin drill members, then by the
        // point's own members.
        serMemberPair.forEach(ser -> {
            Map<String, String> queryCellMap = new HashMap<>(fixMemberMap);
            queryCellMap.putAll(ser.getRight());
            Map<String, ChartAxisModel> axisMap = new LinkedHashMap<>();
            horMemberPair.forEach(hor -> {
                // Collectors.toMap needs distinct dimension numbers among a point's configs; a
                // repeated dimension makes it throw IllegalStateException.
                Map<String, String> dimMaps = hor.getRight().stream().collect(Collectors.toMap(DrillConfig::getDimNum, DrillConfig::getMemNum));
                queryCellMap.putAll(getSpinDimMap(chartModel.getSpinDrill()));
                queryCellMap.putAll(dimMaps);
                // The map is completed against sortedDimList before getCellValue reads the cell
                // from queryResult in that dimension order.
                fillMissMember(queryCellMap, sortedDimList, modelCache);
                Object value = getCellValue(modelCache, queryCellMap, sortedDimList, queryResult);
                // The key is the point's member numbers joined by commas, e.g. "E1,P1". Two points
                // with the same key collapse into one: the later value replaces the earlier one,
                // and the LinkedHashMap keeps the position of the first.
                String horMemNumber = hor.getRight().stream().map(DrillConfig::getMemNum).collect(Collectors.joining(","));
                ChartAxisModel model = new ChartAxisModel();
                model.setName(hor.getKey());
                model.setNum(horMemNumber);
                // A point with several drill configs comes from a multi-dimension horizontal range
                // and is always flagged as a leaf. A single-config point takes the member's own
                // leaf flag. A range that produced no configs, because every one of its
                // dimensions resolved to no member, is flagged as a leaf.
                model.setLeaf(hor.getRight().size() != 1 || hor.getRight().get(0).getLeaf());
                model.setValue(value);
                // Datatype and aggregation flag come from the metric resolved above, so every
                // point of every series shares them.
                model.setDt(metricMember.getDatatype());
                model.setDrill(hor.getRight());
                model.setMer(metricMember.hasAgg());
                axisMap.put(horMemNumber, model);
            });
            // The series type comes from the config being processed, so each config's series carry
            // that config's own type.
            ChartSerialModel serialModel = new ChartSerialModel();
            serialModel.setSerial(ser.getKey());
            serialModel.setType(chartConfig.getType());
            serialModel.setAxisList(Lists.newArrayList(axisMap.values()));
            serialModels.add(serialModel);
        });
        // Series are appended rather than replaced, so processing the same config twice would list
        // its series twice.
        serValList.addAll(serialModels);
    }

    /**
     * Adds the dimensions and members to query for every chart config into dtoList; it returns
     * without change when the chart has no configs. Horizontal members are gathered once, using
     * the first config's dimension views. Each config then gets a new map seeded with those
     * horizontal sets, adds its own series, other and spin dimensions, is checked, and is merged
     * into a QueryDto for its model, dataset and view map.
     */
    @Override
    void buildChartQueryDim(ChartModel chartModel, Map<String, String> filterDim, List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        if (CollectionUtils.isEmpty(chartModel.getChartConfig())) {
            return;
        }
        final int horSize = ParamQueryServiceHelper.getInt(0L, ParamEnum.P007);
        final int serSize = ParamQueryServiceHelper.getInt(0L, ParamEnum.P008);
        long modelId = IDUtils.toLong(chartModel.getModel());
        // The chart's dataset is only the default; a config with its own dataset is queried
        // against that one.
        long datasetId = IDUtils.toLong(chartModel.getDataset());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, Set<String>> horQueryDim = new HashMap<>(20);
        // The same drill-mode test and the same last path and spin entries as on the result side,
        // so the queried members match the cells read back later.
        if (CollectionUtils.isNotEmpty(chartModel.getPathDrill()) && CollectionUtils.isNotEmpty(chartModel.getSpinDrill())) {
            JSONObject dimensionViews = getDimensionView(chartModel, chartModel.getChartConfig().get(0));
            int spinSize = chartModel.getSpinDrill().size();
            List<DrillConfig> spinDrillConfigs = chartModel.getSpinDrill().get(spinSize - 1);
            int pathSize = chartModel.getPathDrill().size();
            DrillConfig pathDrillConfig = chartModel.getPathDrill().get(pathSize - 1);
            // Single-dimension spin, or a spin without the path dimension: only the capped,
            // aggregation-filtered direct children of the path member are queried on the path
            // dimension.
            if (spinDrillConfigs.size() == 1 || spinDrillConfigs.stream().noneMatch(e -> e.getDimNum().equals(pathDrillConfig.getDimNum()))) {
                String drillDim = pathDrillConfig.getDimNum();
                long drillViewId = getViewId(drillDim, dimensionViews);
                List<Member> drillMembers = modelCache.getMember(drillDim, drillViewId, pathDrillConfig.getMemNum(), RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
                drillMembers = filterDrillMemberAgg(drillMembers);
                List<Member> drillMemberRange = drillMembers.size() > horSize ? drillMembers.subList(0, horSize) : drillMembers;
                // Collecting into a set merges duplicate member numbers, so expansions that
                // overlap do not repeat members in the query.
                Set<String> memberSet = drillMemberRange.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                Set<String> querySet = horQueryDim.computeIfAbsent(drillDim, k -> new HashSet<>(memberSet.size()));
                querySet.addAll(memberSet);
            } else {
                // 旋转钻取为多维时，钻取维度取下级成员，其余维度取钻取成员
                spinDrillConfigs.forEach(p -> {
                    String drillDim = p.getDimNum();
                    if (drillDim.equals(pathDrillConfig.getDimNum())) {
                        long drillViewId = getViewId(drillDim, dimensionViews);
                        List<Member> drillMembers = modelCache.getMember(drillDim, drillViewId, pathDrillConfig.getMemNum(), RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
                        drillMembers = filterDrillMemberAgg(drillMembers);
                        List<Member> drillMemberRange = drillMembers.size() > horSize ? drillMembers.subList(0, horSize) : drillMembers;
                        Set<String> memberSet = drillMemberRange.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                        Set<String> querySet = horQueryDim.computeIfAbsent(drillDim, k -> new HashSet<>(memberSet.size()));
                        querySet.addAll(memberSet);
                    } else {
                        // A spin dimension other than the path dimension adds just its own spin
                        // member.
                        Set<String> querySet = horQueryDim.computeIfAbsent(drillDim, k -> new HashSet<>(16));
                        querySet.add(p.getMemNum());
                    }
                });
            }
        } else {
            // Horizontal members are resolved in the first config's views even when later configs
            // use other views.
            JSONObject dimensionViews = getDimensionView(chartModel, chartModel.getChartConfig().get(0));
            String horDim = chartModel.getHorDim();
            List<String> horDimRangeList = Arrays.stream(horDim.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toList());
            // A single horizontal dimension queries the same capped member list that the result
            // side builds.
            if (horDimRangeList.size() == 1) {
                long horViewId = getViewId(horDim, dimensionViews);
                List<Member> horMembers = StringUtils.isNotBlank(chartModel.getDrillMem())
                        ? modelCache.getMember(horDim, horViewId, chartModel.getDrillMem(), RangeEnum.DIRECTSUB_EXCLUDE.getIndex())
                        : chartModel.getHorMems().stream().flatMap(e -> modelCache.getMember(horDim, horViewId, e.getNum(), e.getScope()).stream()).collect(Collectors.toList());
                // As on the result side, a drill member replaces the configured horizontal
                // members with its direct children.
                List<Member> horMemberRange = horMembers.size() > horSize ? horMembers.subList(0, horSize) : horMembers;
                Set<String> memberSet = horMemberRange.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                Set<String> querySet = horQueryDim.computeIfAbsent(horDim, k -> new HashSet<>(memberSet.size()));
                querySet.addAll(memberSet);
            } else {
                // Multi-dimension range: every member expanded from every dimension of every range
                // entry is queried, without a cap. The result side uses only the first member per
                // dimension, so the query covers at least those cells.
                chartModel.getHorRange().forEach(p -> p.getDims().forEach(dim -> {
                    String dim1 = dim.getDim();
                    long horViewId1 = getViewId(dim1, dimensionViews);
                    List<Member> horMembers = dim.getMems().stream().flatMap(e -> modelCache.getMember(dim1, horViewId1, e.getNum(), e.getScope()).stream()).collect(Collectors.toList());
                    Set<String> memberSet = horMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                    Set<String> querySet = horQueryDim.computeIfAbsent(dim1, k -> new HashSet<>(memberSet.size()));
                    querySet.addAll(memberSet);
                }));
            }
        }

        // Each config is handled against its own dataset and its own dimension views.
        chartModel.getChartConfig().forEach(chartConfig -> {
            long actualDatasetId = StringUtils.isEmpty(chartConfig.getDataset()) ? datasetId : IDUtils.toLong(chartConfig.getDataset());
            JSONObject dimensionViews = getDimensionView(chartModel, chartConfig);
            Map<String, Long> viewMap = getViewMap(dimensionViews);
            // checkRelQueryDim runs first for each config, with the operation type, the config's
            // view map, its dataset and the calculation parameters.
            checkRelQueryDim(optType, viewMap, modelCache, actualDatasetId, calcParam);
            Map<String, Set<String>> queryDim = new HashMap<>(20);
            queryDim.putAll(horQueryDim);
            // Series dimensions follow the result-side selection: a single dimension is capped by
            // serSize, while several dimensions query all expanded members of every series range
            // entry.
            List<String> serDimRangeList = Arrays.stream(chartConfig.getSerDim().split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toList());
            if (serDimRangeList.size() == 1) {
                String serialDim = serDimRangeList.get(0);
                long serialViewId = getViewId(serialDim, dimensionViews);
                List<Member> serMembers = chartConfig.getSerMems().stream().flatMap(e -> modelCache.getMember(serialDim, serialViewId, e.getNum(), e.getScope()).stream()).collect(Collectors.toList());
                List<Member> serMemberRange = serMembers.size() > serSize ? serMembers.subList(0, serSize) : serMembers;
                Set<String> memberSet1 = serMemberRange.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                Set<String> querySet1 = queryDim.computeIfAbsent(serialDim, k -> new HashSet<>(memberSet1.size()));
                querySet1.addAll(memberSet1);
            } else {
                chartConfig.getSerRange().forEach(p -> p.getDims().forEach(dim -> {
                    String dim1 = dim.getDim();
                    long serialViewId1 = getViewId(dim1, dimensionViews);
                    List<Member> horMembers = dim.getMems().stream().flatMap(e -> modelCache.getMember(dim1, serialViewId1, e.getNum(), e.getScope()).stream()).collect(Collectors.toList());
                    Set<String> memberSet1 = horMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                    Set<String> querySet1 = queryDim.computeIfAbsent(dim1, k -> new HashSet<>(memberSet1.size()));
                    querySet1.addAll(memberSet1);
                }));
            }

            // setOtherDim receives the config's own dimensions and the incoming filter dimensions
            // and writes them into queryDim.
            setOtherDim(chartConfig.getDims(), filterDim, queryDim);
            // Spin dimensions are only added in drill mode, under the same condition that chose
            // the horizontal members above.
            if (CollectionUtils.isNotEmpty(chartModel.getPathDrill()) && CollectionUtils.isNotEmpty(chartModel.getSpinDrill())) {
                setSpinDim(chartModel.getSpinDrill(), queryDim);
            }
            // checkQueryDim runs on the finished map before it is merged. getQueryDto is given the
            // model, dataset, view map and dtoList, and the map is merged into the dto it returns.
            checkQueryDim(queryDim, viewMap, modelCache, actualDatasetId);
            QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, actualDatasetId, viewMap, dtoList);
            QueryDtoHelper.mergeQueryDim(queryDto, queryDim);
        });

    }

    /**
     * Reads the split configs stored on the custom item and passes them with dtoList to
     * processSplitConfig, which adds their query dimensions.
     */
    @Override
    public void buildSplitQueryDim(CustomItem item, List<QueryDto> dtoList) {
        List<SplitConfig> splitConfigs = ModelHelper.getSplitConfigs(item);
        processSplitConfig(item, splitConfigs, dtoList);
    }

    /**
     * Reads the item's split configs and lets processSplitConfigResult work through them with the
     * query dtos. It then stores them back on the item, so anything set on them during processing
     * is kept on the item.
     */
    @Override
    public void processQuerySplitResult(CustomItem item, List<QueryDto> dtoList) {
        List<SplitConfig> splitConfigs = ModelHelper.getSplitConfigs(item);
        processSplitConfigResult(splitConfigs, dtoList);
        ModelHelper.putSplitConfigs(item, splitConfigs);
    }
}
