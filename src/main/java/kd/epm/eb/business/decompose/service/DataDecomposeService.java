/*
 * Writes decomposition adjustment values into the OLAP store of a budget model and reverses them.
 * adjustToOlap resolves each cell to one member per dimension and swaps non-leaf members for a
 * cosmic member or a decompose audit-trail child. It then saves numeric cells incrementally and
 * other cells plainly, and runs the rule chain on the numeric cells. The reversal paths
 * (adjustBack, rejectAdjust, deleteAdjustRecordForReportUnaudit) write the negated stored value
 * back through adjustToOlap, then delete the record rows and then the cosmic members, in that
 * order. Query helpers, a downward averaging routine and a rule gate (checkRules) complete the
 * service.
 */
package kd.epm.eb.business.decompose.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.business.bizrule.RuleFindService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.decompose.DecomposeStatus;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeDetail;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeQueryVO;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeRecord;
import kd.epm.eb.common.decompose.entity.BgNumberCell;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.AuditTrailUseEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

public class DataDecomposeService {
    /**
     * Holder idiom: the JVM creates instance when InnerClass is first initialized, which happens
     * on the first getInstance call, so one instance is shared.
     */
    private static class InnerClass {
        private static DataDecomposeService instance = new DataDecomposeService();
    }

    /**
     * The service keeps no per-instance state (only the static log), so every caller shares this
     * one object.
     */
    public static DataDecomposeService getInstance() {
        return DataDecomposeService.InnerClass.instance;
    }

    private static final Log log = LogFactory.getLog(DataDecomposeService.class);

    /**
     * 删除明细数据
     */
    public void delDetail(long modelId, Long dataSetId, Map<String, String> memberMap) {
        // For each dataset dimension the member from memberMap is expanded to all its detail
        // members and put into deleteRange keyed by dimension number. The metric member is also
        // passed separately. Any failure is logged with its stack trace and rethrown as
        // KDBizException carrying only the message.
        try {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            List<Dimension> dimensions = modelCache.getDimensionList(dataSetId);
            Map<String, Long> viewMap = modelCache.getViewsByDataSet(dataSetId);
            Map<String, Set<String>> deleteRange = new HashMap<>(16);
            String metricNumber = "";
            for (Dimension dim: dimensions) {
                String dimNumber = dim.getNumber();
                // Resolves this dimension's member number from memberMap using the dataset's
                // views; the same resolver is used by every method here, so deletes, writes and
                // queries address members alike.
                String memberNumber = AdjustServiceHelper.getMemberNumberWithNone(modelCache,dim,memberMap,viewMap);
                Set<String> memberDetailList = modelCache.getMemberIncludeCosmic(dimNumber, viewMap.get(dimNumber), memberNumber, RangeEnum.ALL_DETAIL.getIndex())
                        .stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                // A dimension whose expansion is empty is left out of deleteRange instead of being
                // given an empty set.
                if (!memberDetailList.isEmpty()) {
                    deleteRange.put(dimNumber, memberDetailList);
                }
                // The metric member is kept unexpanded; if the dataset has no metric dimension,
                // metricNumber stays as initialised.
                if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                    metricNumber = memberNumber;
                }
            }
            ShrekOlapServiceHelper.deleteData(modelId, dataSetId, deleteRange, metricNumber);
        } catch (Exception  e) {
            log.error(CommonServiceHelper.getStackTraceStr(e));
            throw new KDBizException(e.getMessage());
        }

    }

    /**
     * One model cache is shared across all cells, but each cell is averaged and saved on its own,
     * so there is one saveToOlap call per cell.
     */
    public void avgToDetail(long modelId, List<BgNumberCell> numberCellS) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (BgNumberCell numberCell: numberCellS) {
            avgToDetail(modelCache, numberCell);
        }
    }
    /**
     * Reverses one adjustment: value 50 becomes a delta of -50 written with deleteOld=true, so
     * rules run synchronously. The cosmic member for decDimNumber is deleted only after that
     * write.
     */
    public void adjustBack(Long modelId, Long datasetId, Map<String, String> memberMap, BigDecimal value, String decDimNumber, Map<String, Long> dimViewMap) {
        BgNumberCell bgNumberCell = new BgNumberCell(datasetId, memberMap, BigDecimal.ZERO.subtract(value));
        Map<String, Map<String, Long>> cellViewMap = new HashMap<>(1);
        // Keyed by memberMap.toString() because adjustToOlap looks the view map up with that same
        // key.
        cellViewMap.put(memberMap.toString(),dimViewMap);
        adjustToOlap(modelId, Collections.singletonList(bgNumberCell), true, cellViewMap);
        CusMemberServiceHelper.deleteCosmicMember(modelId, memberMap, decDimNumber, dimViewMap);
    }
    /**
     * 将调整值数据调整到olap的维度成员上
     */
    public void adjustToOlap(long modelId, List<BgNumberCell> numberCells, Map<String, Map<String, Long>> cellViewMap) {
        // deleteOld=false means the follow-up rule chain is submitted to the rule thread pool
        // instead of run in this thread.
        adjustToOlap(modelId, numberCells, false, cellViewMap);
    }

    public void adjustToOlap(long modelId, List<BgNumberCell> numberCells, boolean deleteOld, Map<String, Map<String, Long>> cellViewMap) {
        // Returning early on empty input keeps get(0) below from failing.
        if (numberCells.isEmpty()) {
            return;
        }
        // The first cell's dataset is used for the whole batch, so callers pass cells of one
        // dataset only.
        Long datasetId = numberCells.get(0).getDatasetId();
        List<BGCell> cells = new ArrayList<>(numberCells.size());
        for (BgNumberCell numberCell : numberCells) {
            BGCell bgCell = new BGCell(numberCell.getMemberMap(), numberCell.getValue());
            cells.add(bgCell);
        }
        adjustToOlap(modelId, datasetId, cells, deleteOld, cellViewMap);

    }
    public void adjustToOlap(long modelId, Long datasetId, List<BGCell> cells, boolean deleteOld, Map<String, Map<String, Long>> cellViewMap) {
        if (cells.isEmpty()) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<BGCell> valueCells = new ArrayList<>(cells.size());
        List<BGCell> otherCells = new ArrayList<>(cells.size());
        // The business model id lets getMemberByAnyView find members regardless of which view they
        // sit in.
        Long businessModelId = modelCache.getBusModelByDataSet(datasetId);
        for (BGCell cell : cells) {
            Object value = cell.getValue();
            List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
            Map<String, String> memMap = cell.getMemberMap();
            // A missing entry yields an empty view map, so no per-dimension view overrides apply
            // to this cell.
            Map<String, Long> dimViewMap = cellViewMap.get(memMap.toString()) == null ? Maps.newHashMap() : cellViewMap.get(memMap.toString());
            // Slot 0 holds the value and slots 1..n hold member numbers in dimension-list order;
            // with 3 dimensions the array has length 4.
            Object[] members = new Object[dimensionList.size() + 1];
            Member metric = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, memMap.get(SysDimensionEnum.Metric.getNumber()));

            // The metric's data type decides whether the cell goes to the incremental numeric save
            // and the rule run, or to the plain save.
            boolean isNumberMetric = AdjustServiceHelper.isNumberMetric(metric.getDatatype());
            for (int i = 0; i < dimensionList.size(); i++) {
                Dimension dimension = dimensionList.get(i);
                String memberNumber = AdjustServiceHelper.getMemberNumberWithNone(modelCache, dimension, memMap, dimViewMap);
                members[i + 1] = memberNumber;
                // When isNoLeafStorage is false, every non-leaf member below is replaced so the
                // value lands on a member that has no children of its own.
                if (!metric.isNoLeafStorage()) {
                    //维度自设视图
                    Long dimViewId = dimViewMap.get(dimension.getNumber());
                    Member member = modelCache.getMemberByAnyView(businessModelId, dimension.getNumber(), memberNumber);
                    if (member != null && !member.isLeaf()) {
                        Member decomposeAuditTrail = null;
                        // On the audit-trail dimension, with a numeric aggregating metric, an
                        // existing decompose child of the audit-trail member is reused instead of
                        // creating a cosmic member.
                        if (SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber()) && isNumberMetric && metric.hasAgg()) {
                            //非叶子成员，如果存在分解调整，直接修改分解调整
                            decomposeAuditTrail = AdjustServiceHelper.getChildDecomposeAuditTrail(modelCache, memberNumber);
                        }
                        // Otherwise a cosmic member is added under the non-leaf member in the
                        // dimension's own view; if addCosmicMember returns null, the non-leaf
                        // number stays in place.
                        if (decomposeAuditTrail == null) {
                            //如果是非叶子维度成员，添加宇宙成员
                            Member cosmicMember = CusMemberServiceHelper.addCosmicMember(modelId, member, dimViewId);
                            if (cosmicMember != null) {
                                members[i + 1] = cosmicMember.getNumber();
                            }
                        } else {
                            members[i + 1] = decomposeAuditTrail.getNumber();
                        }
                    }
                }
            }
            members[0] = value;
            IKDCell ikdCell = KDCell.of(members, true);
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            // Numeric cells go to valueCells and everything else to otherCells.
            if (isNumberMetric) {
                valueCells.add(AlgoCalcUtils.toBGCell(ikdCell, modelCacheHelper, dimensionList, dimViewMap));
            } else {
                otherCells.add(AlgoCalcUtils.toBGCell(ikdCell, modelCacheHelper, dimensionList, dimViewMap));
            }
        }
        // Order: numeric cells are saved incrementally, so reversals work by adding a negative
        // delta (stored 100, adjust +30 gives 130, reversal -30 gives 100). Non-numeric cells are
        // saved plainly, and only numeric cells trigger rules.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        //数值数据增量保存
        saveToOlap(modelCacheHelper, datasetId, valueCells, true);
        //非数值只保存
        saveToOlap(modelCacheHelper,datasetId, otherCells, false);
        //对数值数据执行业务规则
        executeRuleForDecomposeAdjust(modelCache, datasetId, valueCells, deleteOld);
    }

    /**
     * 撤回审批单数据的调整
     */
    public void rejectAdjust(Set<Long> approveBillIds) {
        // Collects entry ids of every processed record for the single batch delete after all OLAP
        // reversals.
        List<Object[]> params = new ArrayList<>();
        //查询所有审批单关联的任务
        Map<Long, ReportProcess> approveRefReportProcessInfo = ApproveUtils.getInstance().getApproveRefReportProcessInfo(approveBillIds);
        // Member maps collected for cosmic member cleanup; index i matches memberModelIds at index
        // i.
        List<Map<String, String>> memberList = new ArrayList<>(approveRefReportProcessInfo.size());
        // The cosmic member cleanup below uses the model id recorded with each collected member
        // map.
        List<Long> memberModelIds = new ArrayList<>(approveRefReportProcessInfo.size());
        // Tags OLAP trace records with the comma-joined bill numbers of the approve bills.
        OlapTraceServiceHelper.setTraceOpInfo(StringUtils.join(ApproveUtils.getApproveBillNumber(approveBillIds).toArray(),","));
        // The save context must be set before the adjustToOlap calls so their writes are recorded
        // as the AdjustDecompose audit event.
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.AdjustDecompose));
        // Shared across all records and keyed by memberMap.toString(); two records with the same
        // member map leave only the later view map for the cleanup loop.
        Map<String, Map<String, Long>> cellViewMap = new HashMap<>(1);
        for (ReportProcess report : approveRefReportProcessInfo.values()) {
            long modelId = report.getModelId();
            Long reportProcessId = report.getId();
            // The query selects WAIT-status adjustment detail rows of this model, report process
            // and approve bill.
            AdjustDecomposeRecord record = new AdjustDecomposeRecord();
            record.setModelId(modelId);

            AdjustDecomposeDetail adjustDecomposeDetail = new AdjustDecomposeDetail();
            adjustDecomposeDetail.setStatus(DecomposeStatus.WAIT.getValue());
            adjustDecomposeDetail.setReportProcessId(reportProcessId);
            adjustDecomposeDetail.setApproveBillId(report.getApproveBillId());
            AdjustDecomposeQueryVO queryVO = new AdjustDecomposeQueryVO();
            queryVO.setAdjustDecomposeRecord(record);
            queryVO.setAdjustDecomposeDetail(adjustDecomposeDetail);

            //调整单
            DynamicObjectCollection adjusts = AdjustServiceHelper.queryAdjustDecomposeRecordList(queryVO);
            // Each record is reversed on its own: its entry id is kept, adjusttrial is negated (20
            // becomes -20), and its stored view and dimension JSON rebuild the cell.
            for (DynamicObject adjust : adjusts) {
                params.add(new Object[]{adjust.getLong("entryid")});
                //调整值
                BigDecimal value = adjust.getBigDecimal("adjusttrial");

                String viewJsonStr = adjust.getString("viewjson");
                Map<String, String> viewMap = JSON.parseObject(viewJsonStr, HashMap.class);
                String srcdimensionjson = adjust.getString("dimensionjson");
                Map<String, String> memberMap = JSON.parseObject(srcdimensionjson, HashMap.class);
                long datasetId = adjust.getLong("dataset");
                BgNumberCell bgNumberCell = new BgNumberCell(datasetId, memberMap, BigDecimal.ZERO.subtract(value));
                // Converts the stored string view ids into the Long-valued map that adjustToOlap
                // expects per dimension.
                Map<String, Long> dimViewMap = AdjustServiceHelper.getDimViewMap(viewMap);
                cellViewMap.put(memberMap.toString(),dimViewMap);
                //操作olap:已调整值往回走
                adjustToOlap(modelId, Collections.singletonList(bgNumberCell), true, cellViewMap);
                // Appended in lockstep with memberModelIds so both lists stay index-aligned.
                memberList.add(memberMap);
                memberModelIds.add(modelId);
            }
        }
        //删除调整单
        if (!params.isEmpty()) {
            DB.executeBatch(BgFormConstant.DBROUTE,  "delete from t_eb_decomposeadjustsub where fentryid = ?", params);
        }
        //删除宇宙成员
        for (int i = 0; i < memberList.size(); i++) {
            Map<String, String> memberMap = memberList.get(i);
            Map<String, Long> dimViewMap = cellViewMap.get(memberMap.toString());
            CusMemberServiceHelper.deleteCosmicMember(memberModelIds.get(i), memberMap, dimViewMap);
        }

    }

    /**
     * 向下平均值
     */
    public List<IKDCell> avgCells(IModelCacheHelper modelCache, BgNumberCell numberCell) {
        // Includes disabled detail members.
        return avgCells(modelCache, numberCell, true);
    }


    /**
     * 向下平均值
     * @param includeDisable 是否包含禁用成员
     */
    public List<IKDCell> avgCells(IModelCacheHelper modelCache, BgNumberCell numberCell, boolean includeDisable) {
        // Builds one candidate list per dimension, in dimension-list order, for the Cartesian
        // product below.
        Long datasetId = numberCell.getDatasetId();
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(datasetId);
        // 获取所有的维度成员的明细成员
        List<List<String>> detailMemberList = new ArrayList<>(10);
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        Map<String, String> memMap = numberCell.getMemberMap();
        Long businessModelId = modelCache.getBusModelByDataSet(datasetId);
        for (Dimension dim: dimensionList) {
            String dimNumber = dim.getNumber();
            String memberNumber = AdjustServiceHelper.getMemberNumberWithNone(modelCache,dim,memMap,viewMap);
            Member member = modelCache.getMemberByAnyView(businessModelId,dimNumber,memberNumber);
            // If any dimension's member cannot be found in any view, nothing is distributed and an
            // empty list is returned.
            if (member == null) {
                return new ArrayList<>(10);
            }
            List<String> memberList = new ArrayList<>(10);
            // The metric is never expanded; every generated cell keeps the source metric.
            if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                memberList.add(member.getNumber());
            } else if (member.isLeaf()) {
                memberList.add(member.getNumber());
            } else {
                // A non-leaf member is expanded to all its detail members across views.
                List<Member> details = modelCache.getMemberByAnyView(dimNumber,businessModelId,memberNumber,RangeEnum.ALL_DETAIL.getIndex());
                // On the account dimension (matched with endsWith against the account number),
                // only additive members are kept; if none remain, a warning is logged and nothing
                // is distributed.
                if (SysDimensionEnum.Account.getNumber().endsWith(dimNumber)) {
                    details = details.stream().filter(e -> AggOprtEnum.ADD.getSign().equals(e.getAggType())).collect(Collectors.toList());
                    if (details.isEmpty()) {
                        log.warn("没有科目为加的成员");
                        return Collections.emptyList();
                    }
                }
                // Disabled members are dropped only when includeDisable is false; if this empties
                // a list, the product below is empty and the method returns empty.
                memberList.addAll(details.stream().filter( member1 -> {
                    if (!includeDisable && member1.isDisable()) {
                        return false;
                    }
                    return true;
                }).map(BaseCache::getNumber).collect(Collectors.toList()));
            }
            detailMemberList.add(memberList);
        }
        // 生成笛卡尔积
        detailMemberList = Lists.cartesianProduct(detailMemberList);

        int size = detailMemberList.size();
        log.info("明细的笛卡尔积size:" + size);
        if (size < 1) {
            return Collections.emptyList();
        }
        BigDecimal value = numberCell.getValue();
        String metricNumber = numberCell.getMemberMap().get(SysDimensionEnum.Metric.getNumber());
        Member metricMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metricNumber);
        // An aggregating metric has its value split across the cells; otherwise each cell gets the
        // full value.
        boolean isAggMetric = metricMember.hasAgg();
        BigDecimal avg;
        if (isAggMetric && detailMemberList.size() != 1) {
            // Two decimals, half-up: 100 over 3 cells gives 33.33 each.
            avg = value.divide(new BigDecimal(detailMemberList.size()), 2, BigDecimal.ROUND_HALF_UP);
        } else {
            avg = value;
        }
        // collect keeps encounter order even on a parallel stream, so the last cell is the last
        // combination.
        List<IKDCell> cells = detailMemberList.parallelStream().map(memberList -> {
            String[] memberMeta = memberList.toArray(new String[memberList.size()]);
            return KDCell.of(memberMeta, avg);
        }).collect(Collectors.toList());
        // Remainder fix: the last cell gets value minus avg times (size-1), so 100 over 3 gives
        // 33.33, 33.33 and 33.34, and the cells sum exactly to value.
        if (isAggMetric && cells.size() > 1) {
            //补尾差
            IKDCell cell = cells.get(size - 1);
            BigDecimal other = avg.multiply(new BigDecimal(size - 1));
            BigDecimal diff = value.subtract(other);
            cell.setValue(new KDValue(diff));
        }
        return cells;
    }

    /**
     * 向下平均值
     */
    public void avgToDetail(IModelCacheHelper modelCache, BgNumberCell numberCell) {
        // Cells are converted with the dataset's default views and saved with increment=false; an
        // empty average result makes saveToOlap return without writing.
        Long datasetId = numberCell.getDatasetId();
        List<Dimension> dimensions = modelCache.getDimensionList(datasetId);
        List<IKDCell> cells = avgCells(modelCache, numberCell);
        List<BGCell> bgCells = new ArrayList<>(cells.size());
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(datasetId);
        for (IKDCell kdCell : cells) {
            bgCells.add(AlgoCalcUtils.toBGCell(kdCell, modelCache, dimensions, viewMap));
        }
        saveToOlap(modelCache, datasetId, bgCells, false);
    }

    /**
     * 查询一个单元格的数据
     */
    public IKDCell queryCell(Long datasetId, Map<String, String> memberMap, IModelCacheHelper modelCache, Map<String, Long> dimViewMap) {
        // Returns the first row read for this single member map, or null when the query returns no
        // rows.
        List<IKDCell> cells = queryCells(datasetId, Collections.singletonList(memberMap), modelCache, dimViewMap);
        if (cells.size() > 0) {
            return cells.get(0);
        }
        return null;
    }

    /**
     * 查询单元格的数据匹配
     *
     * @param dim 取多维表列值的维度编码 默认按维度查询值
     * @param memberMaps 元素为多维表元素的多维表元素值<维度编码， 维度成员编码> 表示单一分录，而不是多个维度分录
     */
    public Map<String, BigDecimal> queryValues(String dim, Long datasetId, List<Map<String, String>> memberMaps, IModelCacheHelper modelCache, Map<String, Long> dimViewMap) {
        // Each member map is resolved again with the dataset's default views and matched to query
        // rows by exact, ordered equality of member numbers. Maps without a matching row are
        // absent from the result. Maps sharing the same dim member overwrite one another.
        Map<String, BigDecimal> memberValueMap = new HashMap<>(16);
        List<IKDCell> cells = queryCells(datasetId, memberMaps, modelCache, dimViewMap);
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        Map<String, Long> viewIds = modelCache.getViewsByDataSet(datasetId);
        for (Map<String, String> memberMap : memberMaps) {
            String[] members = new String[dimensionList.size()];
            for (int i = 0; i < dimensionList.size(); i++) {
                members[i] = AdjustServiceHelper.getMemberNumberWithNone(modelCache, dimensionList.get(i), memberMap, viewIds);
            }
            for (IKDCell cell : cells) {
                String[] numbers = cell.getMeta().getNumber();
                if (Arrays.equals(numbers, members)) {
                    memberValueMap.put(memberMap.get(dim), cell.getValue().getDecimal());
                }
            }
        }
        return memberValueMap;
    }

    /**
     * 查询单元格的数据匹配
     *
     * @param memberMaps 元素为多维表元素的多维表元素值<维度编码， 维度成员编码> 表示单一分录，而不是多个维度分录
     */
    public Map<String, IKDValue> queryValues(Long datasetId, List<Map<String, String>> memberMaps, IModelCacheHelper modelCache, Map<String, Long> dimViewMap) {
        // Returns an empty map without querying when no member maps are given.
        Map<String, IKDValue> memberValueMap = new HashMap<>(16);
        if (memberMaps.isEmpty()) {
            return memberValueMap;
        }
        List<IKDCell> cells = queryCells(datasetId, memberMaps, modelCache, dimViewMap);
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        Map<String, Long> viewIds = modelCache.getViewsByDataSet(datasetId);
        for (Map<String, String> memberMap : memberMaps) {
            String[] members = new String[dimensionList.size()];
            for (int i = 0; i < dimensionList.size(); i++) {
                members[i] = AdjustServiceHelper.getMemberNumberWithNone(modelCache, dimensionList.get(i), memberMap, viewIds);
            }
            for (IKDCell cell : cells) {
                // Skips any null entry in the query result.
                if (cell == null) {
                    continue;
                }
                String[] numbers = cell.getMeta().getNumber();
                if (Arrays.equals(numbers, members)) {
                    //memberMap 成员是包括虚拟成员等，值要为原始维度key
                    memberValueMap.put(JSON.toJSONString(AdjustServiceHelper.removeCustomDimNoneMember(memberMap, modelCache)), cell.getValue());
                }
            }

        }

        return memberValueMap;
    }

    /**
     * 查询单元格的数据
     */
    public List<IKDCell> queryCells(Long datasetId, List<Map<String, String>> memberMaps, IModelCacheHelper modelCache, Map<String, Long> dimViewMap) {
        // Each dimension filter is the union of members over all maps, so the query covers the
        // whole cross region. For maps {E1,P1} and {E2,P2} it may return an E1/P2 row, which is
        // why queryValues matches each map again.
        List<Dimension> dimensions = modelCache.getDimensionList(datasetId);

        SelectCommandInfo queryInfo = new SelectCommandInfo();
        for (Dimension dim: dimensions) {
            String dimNumber = dim.getNumber();
            Set<String> members = new HashSet<>(16);
            for (Map<String, String> memberMap : memberMaps) {
                members.add(AdjustServiceHelper.getMemberNumberWithNone(modelCache,dim,memberMap,dimViewMap));
            }
            queryInfo.addFilter(dimNumber,members.toArray(new String[]{}));
        }
        // Only the money field is read as the measure.
        queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(datasetId);
        queryInfo.setDimensions(Arrays.asList(modelCache.getDimensionNums(datasetId)));
        List<IKDCell> cells = new ArrayList<>(10);
        // try-with-resources closes the reader once every row has been turned into a KDCell.
        try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(modelCache.getModelobj(), dataSet, queryInfo, new LogStats("portionToDetailFromEntityInput"))) {
            while (reader.hasNext()) {
                Object[] row = reader.next();
                cells.add(KDCell.of(row));
            }

        }

        return cells;
    }

    public void saveToOlap(IModelCacheHelper modelCache,Long datasetId, List<BGCell> bgCells, boolean increment) {
        // A null or empty list makes no save call.
        if (bgCells == null || bgCells.isEmpty()) {
            return;
        }
        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("begin-saveToOlap");
        stats.addInfo("data_size:" + bgCells.size());
        modelCache.getViewsByDataSet(datasetId);
        modelCache.getDimensionList(datasetId);
        OlapWriteOption olapWriteOption = new OlapWriteOption();
        // Incremental writes are used for numeric adjustment deltas; plain writes are used for
        // non-numeric cells and averaged details.
        olapWriteOption.setIncrement(increment);
        // Asks the writer to raise an error when the target data is locked.
        olapWriteOption.setDataLockThrowErr(true);
        OlapManager.getInstance().saveList(new SaveRequest(modelCache.getModelobj().getId(),datasetId, bgCells), olapWriteOption);
    }

    /**
     * Slots follow dimension order; a dimension absent from memberMap yields null, since no
     * default member is filled in here.
     */
    public String[] toMemberArr(Map<String,String> memberMap, List<Dimension> dimensions) {
        String[] memberMeta = new String[dimensions.size()];
        for (int i = 0; i < dimensions.size(); i++) {
            Dimension dim = dimensions.get(i);
            memberMeta[i] = memberMap.get(dim.getNumber());
        }
        return memberMeta;
    }

    /**
     * 数据单元，是否存在分解调整成员，且分解调整成员没有数据规则。（这样数据单元才能调整）
     */
    private static boolean checkCellATAdjustMemHasNotRule(Long modelId, Long datasetId, Map<String, String> dimMemData, Map<String, Long> dimMemViewIdMap) {
        // Returns true only if all hold: the model id is not empty, the cell's AuditTrail member
        // exists and is not a leaf, a descendant has the DECOMPOSE use, and the cell with
        // AuditTrail swapped to that descendant has no rule.
        if (IDUtils.isEmptyLong(modelId)) {
            return false;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Member atMember = modelCacheHelper.getMember("AuditTrail", null, dimMemData.get("AuditTrail"));
        if (atMember == null) {
            //非成员
            return false;
        }
        if (atMember.isLeaf()) {
            //叶子
            return false;
        }
        //获取所有下级成员
        List<Member> members = modelCacheHelper.getMember("AuditTrail", 0L, atMember.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());
        // Only the first DECOMPOSE descendant found is checked.
        if (CollectionUtils.isNotEmpty(members)) {
            //查找调整成员
           Optional<Member> first = members.stream().filter(e -> StringUtils.equals(e.getAuditTrailUse(), AuditTrailUseEnum.DECOMPOSE.getCode())).findFirst();
           if (first.isPresent()) {
               Member atAdjustMember = first.get();
               // A copy keeps the caller's map unchanged while AuditTrail is replaced for the rule
               // lookup.
               Map<String, String> dimMemDataCopy = Maps.newHashMap();
               dimMemDataCopy.putAll(dimMemData);
               dimMemDataCopy.put("AuditTrail", atAdjustMember.getNumber());
               //判断调整成员下是否有规则
               log.info("checkCellATAdjustMemHasNotRule" + SerializationUtils.toJsonString(dimMemDataCopy));
               return !RuleFindService.getInstance().checkCellDetailHasRule(modelId, datasetId, dimMemDataCopy, dimMemViewIdMap);
           }
        }


        return false;
    }

    /**
     保存数据后执行一次业务规则：数值类型
     */
    private void executeRuleForDecomposeAdjust(IModelCacheHelper modelCache, Long datasetId, List<BGCell> bgCells, boolean deleteOld) {
        Model modelobj = modelCache.getModelobj();
        // Without a model object no rules run.
        if (modelobj == null) {
            return;
        }
        // Batches of at most 100000 cells, so 250000 cells give 3 rule runs.
        List<List<BGCell>> partition = Lists.partition(bgCells, 100000);
        // The trace id is read on the calling thread so pool threads can carry it over.
        String traceId = RequestContext.getOrCreate().getTraceId();
        // 回退场景同步执行，否则提交到规则执行线程池
        for (List<BGCell> bgCellList : partition) {
            if (deleteOld) {
                adjustExecuteRuleChain(datasetId, modelobj, traceId,bgCellList);
            } else {
                EpmThreadPools.RULE_EXECUTION_POOL.execute(() -> adjustExecuteRuleChain(datasetId, modelobj, traceId,bgCellList));
            }

        }
    }

    private void adjustExecuteRuleChain(Long datasetId,Model modelobj,String traceId, List<BGCell> bgCellList) {
        // Sets the trace id on the executing thread, which may be a pool thread, before the rule
        // chain runs.
        RequestContext.getOrCreate().setTraceId(traceId);
        Options opt = new Options();
        opt.setSkipTrust(true);
        // Runs the chain with the DECOMPOSE_ADJUST execute type and the skipTrust option, on
        // exactly these cells.
        RuleExecutionService.getInstance().executeRuleChain(null, datasetId, modelobj.getId(), bgCellList, RuleExecuteTypeEnum.DECOMPOSE_ADJUST.getType(), opt);
    }


    public static void checkRules(Long modelId, Long datasetId, Map<String, String> dimenData, Map<String, String> dimViewMap) {
        // View ids arrive as strings and are converted with IDUtils.toLong for the rule lookup.
        Map<String, Long> dimMemViewIdMap = new HashMap<>(16);
        for (Map.Entry<String, String> entry : dimViewMap.entrySet()) {
            dimMemViewIdMap.put(entry.getKey(), IDUtils.toLong(entry.getValue()));
        }
        boolean hasRule = RuleFindService.getInstance().checkCellDetailHasRule(modelId, datasetId, dimenData, dimMemViewIdMap);
        log.info("checkCellDetailHasRule:"+hasRule);
        //如果包含分解调整节点，判断分解调整节点是否包含规则
        if (hasRule) {
            boolean atAdjustMemHasNotRule = checkCellATAdjustMemHasNotRule(modelId, datasetId, dimenData, dimMemViewIdMap);
            if (atAdjustMemHasNotRule) {
                return;
            }
            throw new KDBizException(ResManager.loadKDString("数据由业务规则计算得出，不允许对此数据进行直接调整。", "Fn_8", "epm-eb-formplugin"));
        }
    }

    /**
     * 反审核时删除分解调整记录
     * */
    public void deleteAdjustRecordForReportUnaudit(Map<Long, Long> reportModelMap) {
        // Same reversal as rejectAdjust, but records are selected by report process and model
        // only. Trace info holds the report process ids, and the members to clean up are grouped
        // per model.
        OlapTraceServiceHelper.setTraceOpInfo(StringUtils.join(reportModelMap.keySet().toArray(),","));
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.AdjustDecompose));
        List<Object[]> params = new ArrayList<>();
        Map<Long, List<Map<String, String>>> modelMemberMap = new HashMap<>(16);
        Map<String, Map<String, Long>> cellViewMap = new HashMap<>(1);
        for (Map.Entry<Long, Long> entry : reportModelMap.entrySet()) {
            Long reportProcessId = entry.getKey();
            Long modelId = entry.getValue();
            AdjustDecomposeRecord record = new AdjustDecomposeRecord();
            record.setModelId(modelId);
            AdjustDecomposeDetail adjustDecomposeDetail = new AdjustDecomposeDetail();
            adjustDecomposeDetail.setStatus(DecomposeStatus.WAIT.getValue());
            adjustDecomposeDetail.setReportProcessId(reportProcessId);
            AdjustDecomposeQueryVO queryVO = new AdjustDecomposeQueryVO();
            queryVO.setAdjustDecomposeRecord(record);
            queryVO.setAdjustDecomposeDetail(adjustDecomposeDetail);
            //调整单
            DynamicObjectCollection adjusts = AdjustServiceHelper.queryAdjustDecomposeRecordList(queryVO);
            for (DynamicObject adjust : adjusts) {
                params.add(new Object[]{adjust.getLong("entryid")});
                //调整值
                BigDecimal value = adjust.getBigDecimal("adjusttrial");

                String viewJsonStr = adjust.getString("viewjson");
                Map<String, String> viewMap = JSON.parseObject(viewJsonStr, HashMap.class);
                String srcdimensionjson = adjust.getString("dimensionjson");
                Map<String, String> memberMap = JSON.parseObject(srcdimensionjson, HashMap.class);
                long datasetId = adjust.getLong("dataset");
                BgNumberCell bgNumberCell = new BgNumberCell(datasetId, memberMap, BigDecimal.ZERO.subtract(value));
                Map<String, Long> dimViewMap = AdjustServiceHelper.getDimViewMap(viewMap);
                cellViewMap.put(memberMap.toString(),dimViewMap);
                //操作olap:已调整值往回走
                adjustToOlap(modelId, Collections.singletonList(bgNumberCell), true, cellViewMap);
                // Groups member maps per model so cosmic members are deleted with the right model
                // id.
                List<Map<String, String>> memberList = modelMemberMap.computeIfAbsent(modelId, v-> new ArrayList<>(16));
                memberList.add(memberMap);
            }

        }
        //删除调整单
        if (!params.isEmpty()) {
            DB.executeBatch(BgFormConstant.DBROUTE,  "delete from t_eb_decomposeadjustsub where fentryid = ?", params);
        }
        //删除宇宙成员
        for (Map.Entry<Long, List<Map<String, String>>> entry : modelMemberMap.entrySet()) {
            Long modelId = entry.getKey();
            List<Map<String, String>> memberList = entry.getValue();
            for (Map<String, String> memberMap : memberList) {
                Map<String, Long> dimViewMap = cellViewMap.get(memberMap.toString());
                CusMemberServiceHelper.deleteCosmicMember(modelId, memberMap, dimViewMap);
            }
        }

    }
}
