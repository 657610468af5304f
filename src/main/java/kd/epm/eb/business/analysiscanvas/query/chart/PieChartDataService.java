/*
 * Builds the data for a pie chart in an analysis canvas. It works in two steps: buildChartQueryDim
 * collects, for each chart config, the member sets to query per dimension and merges them into
 * entries of the shared QueryDto list, and processChartQueryResult later reads the returned cells
 * and appends one single-point series per pie slice to the chart model. Both steps choose slices
 * the same way, so the two must be changed together. When both the path and spin drill lists are
 * non-empty, the slices are the direct children of the last path drill member, passed through
 * filterDrillMemberAgg and capped by parameter P008. Otherwise the slices come from the series
 * dimension members or, when several series dimensions are named, from the config's series ranges.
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
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.ChartAxisModel;
import kd.epm.eb.business.analysiscanvas.model.ChartConfigModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.ChartSerialModel;
import kd.epm.eb.business.analysiscanvas.model.DrillConfig;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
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
 * Each pie slice becomes its own ChartSerialModel holding exactly one ChartAxisModel, so the slice
 * name doubles as the series name.
 */
public class PieChartDataService extends AbstractChartDataService {

    public PieChartDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        super(canvasBox, formView);
    }

    /**
     * Turns the query result into slices and appends them to chartModel's serVals; existing
     * entries are never cleared, so calling this twice on one model duplicates the slices.
     */
    @Override
    void processChartQueryResult(ChartModel chartModel, ChartConfigModel chartConfig,
                                 Map<String, String> fixMemberMap, Map<MembersKey, BGCell> queryResult) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(chartModel.getModel()));
        List<Dimension> allDims = modelCache.getDimensionList(IDUtils.toLong(chartModel.getDataset()));
        // Dimension numbers in dataset order; fillMissMember and getCellValue both take this list
        // to complete and locate each cell key.
        List<String> sortedDimList = allDims.stream()
                .map(BaseCache::getNumber)
                .collect(Collectors.toList());
        // The dim drill list is built only once, when it is still empty, and always from the first
        // chart config's series dimension, not the config passed in.
        if (CollectionUtils.isEmpty(chartModel.getDimDrill()) && CollectionUtils.isNotEmpty(chartModel.getChartConfig())) {
            chartModel.setDimDrill(buildDimDrill(modelCache, allDims, null, chartModel.getChartConfig().get(0).getSerDim(), chartModel, chartModel.getChartConfig().get(0)));
        }
        List<ChartSerialModel> serialModels = new ArrayList<>();
        List<ChartSerialModel> serValList = chartModel.getSerVals();
        // A missing serVals list is created and stored on the model first, so the final addAll
        // writes into the model's own list.
        if (serValList == null) {
            serValList = new ArrayList<>(16);
            chartModel.setSerVals(serValList);
        }
        // Slice cap shared with buildChartQueryDim. For example, with P008 at 10 and 25 child
        // members, only the first 10 in getMember order become slices. A value of 0 yields no
        // slices whenever any member exists, because subList(0, 0) is empty.
        int serSize = ParamQueryServiceHelper.getInt(0L, ParamEnum.P008);
        JSONObject dimensionViews = getDimensionView(chartModel, chartConfig);
        String dimNumber = SysDimensionEnum.Metric.getNumber();
        // The fixed metric member supplies the datatype and merge flag for every slice, so it is
        // dereferenced once per slice and must resolve whenever at least one slice is built.
        String memNumber = fixMemberMap.get(SysDimensionEnum.Metric.getNumber());
        long metricViewId = getViewId(dimNumber, dimensionViews);
        Member metricMember = modelCache.getMember(dimNumber, metricViewId, memNumber);
        List<Pair<String, List<DrillConfig>>> serMemberPair;
        // Drill mode needs both lists non-empty; the last entry of each is the level currently
        // shown.
        if (CollectionUtils.isNotEmpty(chartModel.getPathDrill()) && CollectionUtils.isNotEmpty(chartModel.getSpinDrill())) {
            int spinSize = chartModel.getSpinDrill().size();
            List<DrillConfig> spinDrillConfigs = chartModel.getSpinDrill().get(spinSize - 1);
            int pathSize = chartModel.getPathDrill().size();
            DrillConfig pathDrillConfig = chartModel.getPathDrill().get(pathSize - 1);
            // If the spin level has a single config, or none of its configs is on the path drill
            // dimension, each slice carries only the path dimension member. Otherwise each slice
            // rebuilds the whole spin combination with the path dimension swapped for the child.
            if (spinDrillConfigs.size() == 1 || spinDrillConfigs.stream().noneMatch(e -> (e.getDimNum().equals(pathDrillConfig.getDimNum())))) {
                String drillDim = pathDrillConfig.getDimNum();
                long drillViewId = getViewId(drillDim, dimensionViews);
                List<Member> drillMembers = modelCache.getMember(drillDim, drillViewId, pathDrillConfig.getMemNum(), RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
                drillMembers = filterDrillMemberAgg(drillMembers);
                // The cap is applied after the aggregation filter, so filtered-out children do not
                // use up slots.
                List<Member> drillMemberRange = drillMembers.size() > serSize ? drillMembers.subList(0, serSize) : drillMembers;
                serMemberPair = drillMemberRange.stream()
                        .map(e -> {
                            Dimension dimension = modelCache.getDimension(drillDim);
                            DrillConfig config = new DrillConfig();
                            config.setDimName(dimension.getName());
                            config.setDimNum(drillDim);
                            config.setLeaf(e.isLeaf());
                            config.setMemNum(e.getNumber());
                            config.setMemName(e.getName());
                            // The agg flag is true only when the member's aggregation type equals
                            // the ADD or SUBSTRACT sign.
                            config.setAgg(AggOprtEnum.ADD.getSign().equals(e.getAggType())
                                    || AggOprtEnum.SUBSTRACT.getSign().equals(e.getAggType()));
                            // Left is the slice display name and right is the list of coordinates
                            // the slice's cell is looked up with.
                            return Pair.of(e.getName(), Collections.singletonList(config));
                        }).collect(Collectors.toList());
            } else {
                String dimNum = pathDrillConfig.getDimNum();
                long drillViewId = getViewId(dimNum, dimensionViews);
                List<Member> drillMembers = modelCache.getMember(dimNum, drillViewId, pathDrillConfig.getMemNum(), RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
                drillMembers = filterDrillMemberAgg(drillMembers);
                List<Member> drillMemberRange = drillMembers.size() > serSize ? drillMembers.subList(0, serSize) : drillMembers;
                serMemberPair = drillMemberRange.stream()
                        .map(p -> {
                            List<DrillConfig> drillConfigs = new ArrayList<>();
                            spinDrillConfigs.forEach(drill -> {
                                String drillDimNum = drill.getDimNum();
                                Dimension dimension = modelCache.getDimension(drillDimNum);
                                Member member;
                                // On the path dimension the child member is used; every other spin
                                // dimension keeps the member it was spun to.
                                if (dimNum.equals(drillDimNum)) {
                                    member = p;
                                } else {
                                    long horViewId = getViewId(drillDimNum, dimensionViews);
                                    member = modelCache.getMember(drillDimNum, horViewId, drill.getMemNum());
                                }
                                // Unresolved spin members are skipped, so a slice can end up with
                                // fewer configs than the spin level has.
                                if (member == null) {
                                    return;
                                }
                                DrillConfig config = new DrillConfig();
                                config.setDimName(dimension.getName());
                                config.setDimNum(drillDimNum);
                                config.setLeaf(member.isLeaf());
                                config.setMemNum(member.getNumber());
                                config.setMemName(member.getName());
                                config.setAgg(AggOprtEnum.ADD.getSign().equals(member.getAggType())
                                        || AggOprtEnum.SUBSTRACT.getSign().equals(member.getAggType()));
                                drillConfigs.add(config);
                            });
                            return Pair.of(p.getName(), drillConfigs);
                        }).collect(Collectors.toList());
            }
        } else {
            // serDim is a comma-separated list with blanks dropped; for example "Entity," gives
            // one entry and takes the single-dimension branch.
            List<String> serDimRangeList = Arrays.stream(chartConfig.getSerDim().split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toList());
            if (serDimRangeList.size() == 1) {
                String serialDim = serDimRangeList.get(0);
                long serViewId = getViewId(serialDim, dimensionViews);
                List<MemberModel> serMems = chartConfig.getSerMems();
                List<Member> serMemberList = new ArrayList<>(16);
                // A drill member replaces the configured series members with its direct children.
                if (StringUtils.isNotBlank(chartModel.getDrillMem())) {
                    List<Member> members = modelCache.getMember(serialDim, serViewId, chartModel.getDrillMem(), RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
                    serMemberList.addAll(members);
                } else {
                    for (MemberModel serMem : serMems) {
                        serMemberList.addAll(modelCache.getMember(serialDim, serViewId, serMem.getNum(), serMem.getScope()));
                    }
                }
                // The cap is applied after all scopes are concatenated, so a member reached by two
                // overlapping scopes appears twice and counts twice toward the cap.
                List<Member> serMemberRange = serMemberList.size() > serSize ? serMemberList.subList(0, serSize) : serMemberList;
                serMemberPair = serMemberRange.stream()
                        .map(e -> {
                            Dimension dimension = modelCache.getDimension(serialDim);
                            DrillConfig config = new DrillConfig();
                            config.setDimName(dimension.getName());
                            config.setDimNum(serialDim);
                            config.setLeaf(e.isLeaf());
                            config.setMemNum(e.getNumber());
                            config.setMemName(e.getName());
                            config.setAgg(AggOprtEnum.ADD.getSign().equals(e.getAggType())
                                    || AggOprtEnum.SUBSTRACT.getSign().equals(e.getAggType()));
                            return Pair.of(e.getName(), Collections.singletonList(config));
                        }).collect(Collectors.toList());
            } else {
                // Each series range becomes one slice named after the range, whatever the number
                // of members; this branch applies no P008 cap.
                serMemberPair = chartConfig.getSerRange()
                        .stream()
                        .map(p -> {
                            List<DrillConfig> drillConfigs = new ArrayList<>();
                            p.getDims().forEach(dim -> {
                                String horDimNum = dim.getDim();
                                Dimension dimension = modelCache.getDimension(horDimNum);
                                long horViewId = getViewId(horDimNum, dimensionViews);
                                List<Member> horMembers = dim.getMems().stream().flatMap(e ->
                                        modelCache.getMember(horDimNum, horViewId, e.getNum(), e.getScope()).stream())
                                        .collect(Collectors.toList());
                                // A range dimension that resolves to no members adds no
                                // coordinate, so the slice falls back to the fixed or spin member
                                // for that dimension.
                                if (CollectionUtils.isEmpty(horMembers)) {
                                    return;
                                }
                                DrillConfig config = new DrillConfig();
                                config.setDimName(dimension.getName());
                                config.setDimNum(horDimNum);
                                // Only the first resolved member of each range dimension becomes
                                // the coordinate, while the query step requests all of them.
                                config.setLeaf(horMembers.get(0).isLeaf());
                                config.setMemNum(horMembers.get(0).getNumber());
                                config.setMemName(horMembers.get(0).getName());
                                config.setAgg(AggOprtEnum.ADD.getSign().equals(horMembers.get(0).getAggType())
                                        || AggOprtEnum.SUBSTRACT.getSign().equals(horMembers.get(0).getAggType()));
                                drillConfigs.add(config);
                            });
                            return Pair.of(p.getName(), drillConfigs);
                        }).collect(Collectors.toList());
            }
        }
        serMemberPair.forEach(ser -> {
            // The slice number joins its coordinate members in config order; for example, members
            // E01 and P02 give "E01,P02".
            String serialNumber = ser.getRight().stream().map(DrillConfig::getMemNum).collect(Collectors.joining(","));
            // Collectors.toMap throws IllegalStateException if two configs of one slice share a
            // dimension number.
            Map<String, String> dimMaps = ser.getRight().stream().collect(Collectors.toMap(DrillConfig::getDimNum, DrillConfig::getMemNum));
            // The layering order matters: fixed members first, then spin drill members, then slice
            // coordinates, so a slice coordinate overrides a fixed or spin member on the same
            // dimension.
            Map<String, String> queryCellMap = new HashMap<>(fixMemberMap);
            queryCellMap.putAll(getSpinDimMap(chartModel.getSpinDrill()));
            queryCellMap.putAll(dimMaps);
            // Dimensions still unset after the layering are completed by fillMissMember, so the
            // key covers every entry in sortedDimList before the lookup.
            fillMissMember(queryCellMap, sortedDimList, modelCache);
            // The value is read from the cells returned by the query that buildChartQueryDim
            // prepared.
            Object value = getCellValue(modelCache, queryCellMap, sortedDimList, queryResult);
            ChartAxisModel model = new ChartAxisModel();
            model.setName(ser.getLeft());
            model.setNum(serialNumber);
            // A slice combining several dimensions, or a range slice that ended up with no
            // configs, is always treated as a leaf.
            model.setLeaf(ser.getRight().size() != 1 || ser.getRight().get(0).getLeaf());
            model.setValue(value);
            // Datatype and merge flag come from the metric member, not from the slice's own
            // members.
            model.setDt(metricMember.getDatatype());
            model.setDrill(ser.getRight());
            model.setMer(metricMember.hasAgg());

            ChartSerialModel serialModel = new ChartSerialModel();
            serialModel.setSerial(ser.getLeft());
            serialModel.setType(chartModel.getType());
            serialModel.setAxisList(Collections.singletonList(model));
            serialModels.add(serialModel);
        });
        // All slices are appended in one step after they are built, keeping the order in which the
        // members were selected.
        serValList.addAll(serialModels);
    }

    /**
     * Does nothing when there are no chart configs. Otherwise, for each config, it builds a
     * dimension-to-members map and merges it into the QueryDto that QueryDtoHelper finds for this
     * model, dataset and view map in dtoList.
     */
    @Override
    void buildChartQueryDim(ChartModel chartModel, Map<String, String> filterDim, List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        if (CollectionUtils.isEmpty(chartModel.getChartConfig())) {
            return;
        }
        int serSize = ParamQueryServiceHelper.getInt(0L, ParamEnum.P008);
        long modelId = IDUtils.toLong(chartModel.getModel());
        long datasetId = IDUtils.toLong(chartModel.getDataset());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // This test must match the one in processChartQueryResult, or slices will look up cells
        // that were never queried.
        if (CollectionUtils.isNotEmpty(chartModel.getPathDrill()) && CollectionUtils.isNotEmpty(chartModel.getSpinDrill())) {
            chartModel.getChartConfig().forEach(chartConfig -> {
                JSONObject dimensionViews = getDimensionView(chartModel, chartConfig);
                Map<String, Long> viewMap = getViewMap(dimensionViews);
                // Called before any members are collected, with the same view map that is later
                // used to pick the QueryDto.
                checkRelQueryDim(optType, viewMap, modelCache, datasetId, calcParam);
                Map<String, Set<String>> queryDim = new HashMap<>(20);
                int spinSize = chartModel.getSpinDrill().size();
                List<DrillConfig> spinDrillConfigs = chartModel.getSpinDrill().get(spinSize - 1);
                int pathSize = chartModel.getPathDrill().size();
                DrillConfig pathDrillConfig = chartModel.getPathDrill().get(pathSize - 1);
                // Same branch test as the result step; the first branch queries only the capped
                // children of the path drill member.
                if (spinDrillConfigs.size() == 1 || spinDrillConfigs.stream().noneMatch(e -> (e.getDimNum().equals(pathDrillConfig.getDimNum())))) {
                    String drillDim = pathDrillConfig.getDimNum();
                    long drillViewId = getViewId(drillDim, dimensionViews);
                    List<Member> drillMembers = modelCache.getMember(drillDim, drillViewId, pathDrillConfig.getMemNum(), RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
                    drillMembers = filterDrillMemberAgg(drillMembers);
                    List<Member> drillMemberRange = drillMembers.size() > serSize ? drillMembers.subList(0, serSize) : drillMembers;
                    Set<String> memberSet = drillMemberRange.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                    // computeIfAbsent merges into any set already present, so several sources for
                    // one dimension add up instead of replacing each other.
                    Set<String> querySet = queryDim.computeIfAbsent(drillDim, k -> new HashSet<>(memberSet.size()));
                    querySet.addAll(memberSet);
                } else {
                    spinDrillConfigs.forEach(p -> {
                        String spinDimNum = p.getDimNum();
                        // Only the spin config on the path dimension expands to the capped
                        // children; other spin dimensions query just their own spun member,
                        // matching the result step's lookup.
                        if (spinDimNum.equals(pathDrillConfig.getDimNum())) {
                            long spinViewId = getViewId(spinDimNum, dimensionViews);
                            List<Member> spinMembers = modelCache.getMember(spinDimNum, spinViewId, pathDrillConfig.getMemNum(), RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
                            spinMembers = filterDrillMemberAgg(spinMembers);
                            List<Member> spinMemberRange = spinMembers.size() > serSize ? spinMembers.subList(0, serSize) : spinMembers;
                            Set<String> spinMemberSet = spinMemberRange.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                            Set<String> spinQuerySet = queryDim.computeIfAbsent(spinDimNum, k -> new HashSet<>(spinMemberSet.size()));
                            spinQuerySet.addAll(spinMemberSet);
                        } else {
                            Set<String> querySet = queryDim.computeIfAbsent(spinDimNum, k -> new HashSet<>(16));
                            querySet.add(p.getMemNum());
                        }
                    });
                }
                // setOtherDim adds the config's remaining dimensions and the filter members after
                // the slice members have been placed.
                setOtherDim(chartConfig.getDims(), filterDim, queryDim);
                // Spin drill members are added only in drill mode; the other branch never calls
                // setSpinDim.
                setSpinDim(chartModel.getSpinDrill(), queryDim);
                // The member map is checked against the view map before it is merged into the
                // shared list.
                checkQueryDim(queryDim, viewMap, modelCache, datasetId);
                QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);
                QueryDtoHelper.mergeQueryDim(queryDto, queryDim);
            });
        } else {
            chartModel.getChartConfig().forEach(chartConfig -> {
                JSONObject dimensionViews = getDimensionView(chartModel, chartConfig);
                Map<String, Long> viewMap = getViewMap(dimensionViews);
                checkRelQueryDim(optType, viewMap, modelCache, datasetId, calcParam);
                Map<String, Set<String>> queryDim = new HashMap<>(20);
                List<String> serDimRangeList = Arrays.stream(chartConfig.getSerDim().split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toList());
                if (serDimRangeList.size() == 1) {
                    String serialDim = serDimRangeList.get(0);
                    long serialViewId = getViewId(serialDim, dimensionViews);
                    // As in the result step, a drill member replaces the configured series
                    // members with its direct children; either way they are capped the same way.
                    List<Member> serMembers = StringUtils.isNotBlank(chartModel.getDrillMem())
                            ? modelCache.getMember(serialDim, serialViewId, chartModel.getDrillMem(), RangeEnum.DIRECTSUB_EXCLUDE.getIndex())
                            : chartConfig.getSerMems().stream().flatMap(e -> modelCache.getMember(serialDim, serialViewId, e.getNum(), e.getScope()).stream()).collect(Collectors.toList());
                    List<Member> serMemberRange = serMembers.size() > serSize ? serMembers.subList(0, serSize) : serMembers;
                    Set<String> memberSet = serMemberRange.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                    Set<String> querySet = queryDim.computeIfAbsent(serialDim, k -> new HashSet<>(memberSet.size()));
                    querySet.addAll(memberSet);
                } else {
                    // In range mode every resolved member of every range dimension is queried,
                    // without a cap, although the result step keeps only the first member per
                    // dimension.
                    chartConfig.getSerRange().forEach(p -> p.getDims().forEach(dim -> {
                        String horDimNum = dim.getDim();
                        long horViewId = getViewId(horDimNum, dimensionViews);
                        List<Member> horMembers = dim.getMems().stream().flatMap(e -> modelCache.getMember(horDimNum, horViewId, e.getNum(), e.getScope()).stream()).collect(Collectors.toList());
                        Set<String> horMemberSet = horMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                        Set<String> horQuerySet = queryDim.computeIfAbsent(horDimNum, k -> new HashSet<>(horMemberSet.size()));
                        horQuerySet.addAll(horMemberSet);
                    }));
                }
                // The other dimensions and the filters are applied after the series members, as in
                // the drill branch.
                setOtherDim(chartConfig.getDims(), filterDim, queryDim);
                checkQueryDim(queryDim, viewMap, modelCache, datasetId);
                // Configs that share a model, dataset and view map are merged into one QueryDto,
                // so their member sets are combined into one query.
                QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);
                QueryDtoHelper.mergeQueryDim(queryDto, queryDim);
            });
        }
    }
}
