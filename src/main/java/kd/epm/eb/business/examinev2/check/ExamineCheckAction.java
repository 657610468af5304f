/*
 * Runs each configured examine rule over budget cube data for each check range and gathers the
 * failing coordinates into one ExamineCheckReport. Callers set the model, dataset, check ranges,
 * examine rules and relation filters through the setters, then call the public doExamineCheck. For
 * each rule and range it marks the related examine items, works out the members to iterate and
 * splits them into pages. Each page runs on the examine thread pool, where it builds a Cube,
 * queries OLAP data into a DataReader and evaluates the rule expression at every iterated
 * coordinate. The page results are merged by combine, sorted and trimmed.
 */
package kd.epm.eb.business.examinev2.check;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.domain.ExamineBo;
import kd.epm.eb.business.examinev2.domain.ExamineDataQuery;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.examinev2.vo.ReportShowExamineMemberBo;
import kd.epm.eb.business.examinev2.vo.ReportShowExamineRow;
import kd.epm.eb.business.expr.Coordy;
import kd.epm.eb.business.expr.Cube;
import kd.epm.eb.business.expr.CubeIterator;
import kd.epm.eb.business.expr.DataReader;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.calc.FunCalcFactory;
import kd.epm.eb.business.expr.expr.AbsoluteCompareExpr;
import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.expr.ConditionExpr;
import kd.epm.eb.business.expr.expr.FunctionExpr;
import kd.epm.eb.business.expr.expr.MemberExpr;
import kd.epm.eb.business.expr.expr.MemberGroupExpr;
import kd.epm.eb.business.expr.expr.NumberExpr;
import kd.epm.eb.business.expr.expr.RelativeCompareExpr;
import kd.epm.eb.business.expr.expr.StringExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.enums.ExamineBehaviorEnum;
import kd.epm.eb.common.enums.ExamineCheckTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.examine.bo.ExamineItem;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultForExamine;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultItem;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultRow;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultRowNew;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.enums.ExamineInfoTypeEnum;
import kd.epm.eb.common.examine.enums.ExamineRowCheckResultEnum;
import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.log.Stats;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateExpr;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.utils.PageUtil;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.collections4.CollectionUtils;

/**
 * One instance holds the configuration for one run; the pool tasks read its fields while they run.
 * setModelId and setDatasetId must both be called before doExamineCheck so that modelCache and
 * mainDatasetDims are filled.
 */
public class ExamineCheckAction {
    private static final Log log = LogFactory.getLog(ExamineCheckAction.class);

    /**
     * Read once at class load from the system property epm_examine_max_range; Long.getLong returns
     * 1000000 when the property is absent or is not a valid long.
     */
    private static final Long MAX_VALUE_RANGE = Long.getLong("epm_examine_max_range", 1000000L);
    /**
     * Row limit passed to ExamineReportRowCutHandler, which trims each examine's result in
     * doExamineCheck; overridable through the system property epm_examine_report_max_row.
     */
    private static final Integer REPORT_MAX_ROW = Integer.getInteger("epm_examine_report_max_row", 10000);
    /**
     * Sampling size passed to the same cut handler; overridable through
     * epm_examine_report_sampling_row, default 50.
     */
    private static final Integer SAMPLING_ROW_SIZE = Integer.getInteger("epm_examine_report_sampling_row", 50);
    private Long modelId;
    /**
     * Model cache resolved in setModelId; it serves dimension lists, members and view groups to
     * every step of the run.
     */
    private IModelCacheHelper modelCache;
    private Long datasetId;
    /**
     * Dimension numbers of the main dataset, filled by setMainDatasetDims; genOlapQueryInfo sends
     * only these dimensions to the main dataset query.
     */
    private Set<String> mainDatasetDims;
    private Long templateId;
    private Long reportProcessId;
    private TriggerEventEnum targetEvent;
    private ProcessTypeEnum processTypeEnum;
    private Long executorId;

    private List<CheckRange> checkRangeList;

    private List<ExamineBo> examineBoList;

    /**
     * Handed unchanged to each Evaluator created in the private doExamineCheck.
     */
    private Map<Long, String> templateIdToNumMap;

    /**
     * bizModelId, currPeriodId, dimRelMap and dimRelList are passed as they are to
     * DimensionRelationUtils.isValidRelation to drop coordinates whose member combination is not a
     * valid dimension relation.
     */
    private Long bizModelId;
    private Long currPeriodId;
    private Map<String, Set<String>> dimRelMap;
    private List<Long> dimRelList;

    /**
     * Run-wide statistics created in the constructor; they collect one entry per examine and are
     * logged once at the end of doExamineCheck.
     */
    private Stats mainStats;

    /**
     * Replaced for each examine and check range pair in doExamineCheck; calcItrScope appends to
     * it, so calcItrScope must only run after that assignment.
     */
    private Stats currentStats;

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Upper bound handed to PageUtil.getPageMapExcludeBp when the iterate scope is split into
     * pages; a range that is split by report row is not paged further.
     */
    private int pageSize = 1000000;
    /**
     * When true, hasItemRelate also checks the report relations, and the private doExamineCheck
     * skips coordinates that the evaluator does not flag as related. It is unboxed in both places,
     * so it must not be set to null.
     */
    private Boolean isCartesian = false;


    private Long approveBillId;

    public ExamineCheckAction() {
        this.mainStats = new Stats("doExamineCheck");
    }

    /**
     * Builds the report. For each examine rule and check range it binds the related items, picks
     * the page ranges, then for each page range computes the iterate scope and evaluates its pages
     * in parallel. Partial results for one rule are merged with combine across pages and ranges,
     * then sorted, trimmed and added to the report. Any failing page aborts the whole run with a
     * KDBizException.
     */
    public ExamineCheckReport doExamineCheck() {
        ExamineCheckReport examineCheckReport = new ExamineCheckReport();
        examineCheckReport.setModelId(modelId);
        examineCheckReport.setDatasetId(datasetId);
        examineCheckReport.setTargetEvent(targetEvent);
        examineCheckReport.setProcessTypeEnum(processTypeEnum);
        examineCheckReport.setExecutorId(executorId);
        examineCheckReport.setTemplateId(templateId);
        examineCheckReport.setReportProcessId(reportProcessId);
        examineCheckReport.setCheckRangeList(checkRangeList);
        examineCheckReport.setApproveBillId(approveBillId);
        mainStats.appendMessage("templateId:" + templateId + "reportProcessId:" + reportProcessId + "checkRangeSize:" + checkRangeList.size());
        for (CheckRange checkRange : checkRangeList) {
            mainStats.appendMessage(checkRange.toLogString());
        }
        // Starting status of the report; this method sets no other status on the report itself.
        examineCheckReport.setExamineCheckResultEnum(ExamineCheckResultEnum.NoExamine);
        // One cut handler is shared by all examines in the run.
        ExamineReportRowCutHandler rowCutHandler = new ExamineReportRowCutHandler(REPORT_MAX_ROW, SAMPLING_ROW_SIZE);
        Stopwatch sw = Stopwatch.createStarted();
        // Caches the product of member counts per check range seq, so each range's size is
        // computed only once across all examine rules.
        Map<Integer, BigInteger> sumMap = Maps.newHashMapWithExpectedSize(1);
        for (ExamineBo examineBo : examineBoList) {
            mainStats.createLinearStatItem("do examine:" + examineBo.getExamineDto().getNumber());
            // Accumulated result for this rule over all ranges and pages; it stays null until the
            // first page returns, and a rule whose ranges all yield no iterate scope adds nothing
            // to the report.
            ExamineCheckResultForExamine examineCheckResultForExamine = null;

            for (CheckRange checkRange : checkRangeList) {
                currentStats = new Stats("examine:" + examineBo.getExamineDto().getNumber() + ",checkRange:" + checkRange.getSeq());
                currentStats.createLinearStatItem("bindRelateItem");
                log.info(currentStats.toString("budget-examine-check:"));

                // Sets the relate flag on every item of examineBo for this range; calcItrScope
                // below filters on that flag, so the flags must be refreshed before each range.
                bindRelateItem(checkRange, examineBo);
                // The first relation defines the report rows used for splitting, so every check
                // range needs at least one relation.
                ReportRelation row = checkRange.getRelationList().get(0);
                boolean isRowHandle = false;
                // BigInteger keeps the product from overflowing. For example, three dimensions
                // with 10, 200 and 600 members give 1,200,000, which is not below 1,000,000, so
                // that range is split per row.
                BigInteger seqSum = sumMap.computeIfAbsent(checkRange.getSeq(), v -> {
                    BigInteger total = BigInteger.ONE;
                    for (Set<String> dimMembers : checkRange.getCheckRange().values()) {
                        total = total.multiply(BigInteger.valueOf(dimMembers.size()));
                    }
                    return total;
                });
                List<Map<String, Set<String>>> pageRangeList = Lists.newArrayListWithExpectedSize(10);
                // large check ranges are split into one range per report row
                if (seqSum.compareTo(BigInteger.valueOf(1000000L)) < 0) {
                    // A range under 1,000,000 combinations is processed as a single page range:
                    // its whole check range map.
                    pageRangeList = Lists.newArrayList(checkRange.getCheckRange());
                } else {
                    isRowHandle = true;
                    // Each row member combination becomes its own range. For example, row
                    // dimensions [Entity, Account] and row ["E1","A1"] give {Entity:{E1},
                    // Account:{A1}}.
                    for (String[] rowMembers : row.getMemberRelationList()) {
                        Map<String, Set<String>> map = new HashMap<>(16);
                        for (int i = 0; i < rowMembers.length; i++) {
                            map.put(row.getDimNumbers()[i], Sets.newHashSet(rowMembers[i]));
                        }
                        // The remaining dimensions take the full check range sets; computeIfAbsent
                        // leaves the row's single-member sets in place.
                        checkRange.getCheckRange().forEach((k, v) -> map.computeIfAbsent(k, x -> v));
                        pageRangeList.add(map);
                    }
                }
                for (Map<String, Set<String>> rowMemberMap : pageRangeList) {
                    // calcItrScope reads the range through getRowCheckRange, so the shared
                    // CheckRange must carry the current page range before that call.
                    checkRange.setRowCheckRange(rowMemberMap);
                    Map<String, Set<String>> iterateScope = calcItrScope(checkRange, examineBo);
                    // A null scope means no item is related or a report range and an examine scope
                    // share no member, so this page range is skipped.
                    if (iterateScope == null) {
                        continue;
                    }
                    // The combination count is only used in the log line below.
                    BigInteger sum = BigInteger.ONE;
                    for (Set<String> members : iterateScope.values()) {
                        sum = sum.multiply(BigInteger.valueOf(members.size()));
                    }
                    List<Map<String, Set<String>>> pageList;
                    if (!isRowHandle) {
                        log.info("examineCheck:" + examineBo.getExamineDto().getNumber() + ",iterateScopeSize:" + sum + ",time:" + sw.elapsed(TimeUnit.MILLISECONDS));
                        pageList = PageUtil.getPageMapExcludeBp(iterateScope, pageSize);
                    } else {
                        pageList = Lists.newArrayList(iterateScope);
                    }
                    List<Future<ExamineCheckResultForExamine>> futureList = new ArrayList<>(pageList.size());

                    for (Map<String, Set<String>> sub : pageList) {
                        // Each page becomes one pool task run under a copy of the current request
                        // context; the tasks share examineBo, checkRange and this instance's
                        // fields.
                        Future<ExamineCheckResultForExamine> future = EpmThreadPools.EXAMINE_POOL.submit(() -> {
                            // Sets the per-thread no-check-version flag for the model; the finally
                            // block clears this thread's locals so that pooled threads do not
                            // carry them to the next task.
                            EpmThreadLocalUtils.setDimNoCheckVersion(modelId);
                            try {

                                // Cube members are a copy of the page plus every member the
                                // expression references; they decide which dimensions become
                                // fixed.
                                Map<String, Set<String>> cubeMembers = calcCubeMembers(sub, examineBo);
                                // Must run before createCube, because createCube removes fixed
                                // dimensions from sub and the queries still need to restrict those
                                // dimensions.
                                List<ExamineDataQuery> examineDataQueryList = genOlapQueryInfo(sub, examineBo);

                                // Dimensions with one cube member, other than the main dimension,
                                // are pulled out of iteration as fixed members.
                                List<FixMember> fixMemberList = createFixMembers(cubeMembers, examineBo);

                                Cube cube = createCube(cubeMembers, sub, fixMemberList);
                                // Keys come from the cubeMembers map, so toMap never meets a
                                // duplicate dimension here.
                                Map<String, String> fixMemberMap = fixMemberList.stream().collect(Collectors.toMap(x -> x.getDimNumber(), x -> x.getMemberNumber()));
                                cube.setFixMemberMap(fixMemberMap);
                                if (checkRange.getRelationList() == null) {
                                    cube.setRelationMap(null);
                                } else {
                                    // dimension numbers -> member combinations joined with ":"
                                    Map<Object, Set<String>> relationMap = new HashMap<>(16);
                                    for (ReportRelation reportRelation : checkRange.getRelationList()) {
                                        // The keys are the String[] objects themselves, which hash
                                        // by identity, so relations share a set only when they
                                        // hold the same array instance.
                                        Set<String> strings = relationMap.computeIfAbsent(reportRelation.getDimNumbers(), x -> new HashSet<>(16));
                                        // Each member combination is joined with ":", for example
                                        // ["E1","A1"] becomes "E1:A1".
                                        Set<String> memNums = reportRelation.getMemberRelationList().stream().map(x -> StringUtils.join(x, ":")).collect(Collectors.toSet());
                                        strings.addAll(memNums);
                                    }
                                    cube.setRelationMap(relationMap);
                                }
                                cube.setCartesian(isCartesian);
                                DataReader dataReader = createDataReader(cube, examineDataQueryList);
                                // Evaluates the expression at every iterated coordinate of this
                                // page and returns the page's partial result.
                                return doExamineCheck(examineBo, dataReader, cube);
                            } finally {
                                EpmThreadLocalUtils.remove();
                            }

                        }, RequestContext.getOrCreate());
                        futureList.add(future);
                    }

                    // Futures are awaited in submission order, so merged items follow page order;
                    // the loop ends at the first task that throws.
                    for (Future<ExamineCheckResultForExamine> future : futureList) {
                        try {
                            ExamineCheckResultForExamine examineResult = future.get();
                            if (examineCheckResultForExamine == null) {
                                examineCheckResultForExamine = examineResult;
                            } else {
                                examineCheckResultForExamine = combine(examineBo, examineCheckResultForExamine, examineResult);
                            }
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                            // The message is loaded from the resource key DataGatherRunService_0
                            // with the request trace id as its only argument.
                            throw new KDBizException(ResManager.loadResFormat("\u6267\u884c\u8fc7\u7a0b\u51fa\u9519\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u67e5\u770b\u65e5\u5fd7[tranceId:%1]\u3002",
                                    "DataGatherRunService_0", "epm-eb-business",
                                    RequestContext.get().getTraceId()));
                        }
                    }
                }
            }


            // sort the result items by check result, worst first
            if (examineCheckResultForExamine != null) {
                // Sorts by descending check result index; the stream sort is stable, so items with
                // equal results keep their merged page order.
                List<ExamineCheckResultItem> sortedItem = examineCheckResultForExamine.getExamineCheckResultItemList().stream().sorted((a, b) -> {
                    int aIndex = a.getMainRow().getCheckResult().getIndex();
                    int bIndex = b.getMainRow().getCheckResult().getIndex();
                    return -Integer.compare(aIndex, bIndex);
                }).collect(Collectors.toList());
                examineCheckResultForExamine.setExamineCheckResultItemList(sortedItem);
                // Applies the REPORT_MAX_ROW and SAMPLING_ROW_SIZE limits to this examine's items
                // before they reach the report.
                rowCutHandler.handler(examineCheckResultForExamine);
                examineCheckReport.addExamineCheckResultForExamine(examineCheckResultForExamine);
            }
        }
        log.info(mainStats.toString("budget-examine-check:"));
        return examineCheckReport;
    }

    /**
     * Merges two partial results for one examine and returns one of the inputs; when both have
     * items, result1 is modified and returned. When both share the same fixed members and iterated
     * dimensions, items are appended as they are. Otherwise both item lists are rebuilt onto a
     * common set of iterated dimensions first.
     */
    private ExamineCheckResultForExamine combine(ExamineBo examineBo, ExamineCheckResultForExamine examineCheckResult1, ExamineCheckResultForExamine examineCheckResult2) {

        Map<String, String> sameMembers1 = examineCheckResult1.getSameMembers();
        Map<String, String> sameMembers2 = examineCheckResult2.getSameMembers();
        // Only dimensions iterated in result1 but not in result2 are counted in this difference.
        Sets.SetView<String> difference = Sets.difference(Sets.newHashSet(examineCheckResult1.getDiffDimensions()), Sets.newHashSet(examineCheckResult2.getDiffDimensions()));

        List<ExamineCheckResultItem> examineCheckResultItemList1 = examineCheckResult1.getExamineCheckResultItemList();
        List<ExamineCheckResultItem> examineCheckResultItemList2 = examineCheckResult2.getExamineCheckResultItemList();

        // An empty side is returned unchanged with its own status, so the status merge at the end
        // is not reached.
        if (examineCheckResultItemList1.isEmpty()) {
            return examineCheckResult2;
        }
        if (examineCheckResultItemList2.isEmpty()) {
            return examineCheckResult1;
        }
        // Items from result2 whose show panel JSON already occurs in result1 are dropped, so equal
        // failure displays appear once.
        if (sameMembers1.equals(sameMembers2) && difference.isEmpty()) {
            Set<String> panelSet1 = examineCheckResultItemList1.stream().map(ExamineCheckResultItem::getShowPanel).collect(Collectors.toSet());
            for (ExamineCheckResultItem item2 : examineCheckResultItemList2) {
                if (!panelSet1.contains(item2.getShowPanel())) {
                    examineCheckResultItemList1.add(item2);
                }
            }
        } else {
            // dimensions whose fixed member is not shared by both results become iterated dimensions
            List<String> diffDimNumbers = new ArrayList<>(16);
            // A used dimension stays fixed only if both results fix it to the same member. For
            // example, {Year:FY24, Entity:E1} and {Year:FY24, Entity:E2} make Entity iterated, and
            // a dimension fixed in neither result is also iterated.
            for (String dimNumber : examineBo.getUsedDimNumbers()) {
                String member1 = sameMembers1.get(dimNumber);
                String member2 = sameMembers2.get(dimNumber);
                if (member1 == null || !member1.equals(member2)) {
                    diffDimNumbers.add(dimNumber);
                }
            }
            // Both sides are re-laid onto diffDimNumbers so that positions in every itrMemberList
            // match result1's new diffDimensions.
            rebuildExamineCheckResultItemList(sameMembers1, examineCheckResult1.getDiffDimensions(), examineCheckResultItemList1, diffDimNumbers);
            rebuildExamineCheckResultItemList(sameMembers2, examineCheckResult2.getDiffDimensions(), examineCheckResultItemList2, diffDimNumbers);
            examineCheckResult1.setDiffDimensions(diffDimNumbers);
            Set<String> panelSet1 = examineCheckResultItemList1.stream().map(ExamineCheckResultItem::getShowPanel).collect(Collectors.toSet());
            for (ExamineCheckResultItem item2 : examineCheckResultItemList2) {
                if (!panelSet1.contains(item2.getShowPanel())) {
                    examineCheckResultItemList1.add(item2);
                }
            }
            // After this loop sameMembers1 keeps only the members fixed in common, matching the
            // new layout.
            for (String diffDimNumber : diffDimNumbers) {
                sameMembers1.remove(diffDimNumber);
            }
        }

        // result1 takes result2's status when ExamineCheckResultEnum.worse(result1, result2) is
        // true.
        if (ExamineCheckResultEnum.worse(examineCheckResult1.getExamineCheckResultEnum(), examineCheckResult2.getExamineCheckResultEnum())) {
            examineCheckResult1.setExamineCheckResultEnum(examineCheckResult2.getExamineCheckResultEnum());
        }


        return examineCheckResult1;
    }

    /**
     * Rewrites each item's iterated member list in the order of diffDimNumbers. A dimension fixed
     * in this result takes its fixed member; otherwise the member is read from its old position in
     * diffDimensions. For example, old dimensions [Entity, Account], item [E1, A1], fixed
     * {Year:FY24} and new order [Year, Entity, Account] give [FY24, E1, A1]. Every new dimension
     * must be either fixed or iterated in this result.
     */
    private void rebuildExamineCheckResultItemList(Map<String, String> sameMembers1, List<String> diffDimensions, List<ExamineCheckResultItem> examineCheckResultItemList1, List<String> diffDimNumbers) {
        // Maps each old iterated dimension to its position; toMap throws if diffDimensions lists a
        // dimension twice.
        Map<String, Integer> indexMap = diffDimensions.stream().collect(Collectors.toMap(k -> k, diffDimensions::indexOf));
        for (ExamineCheckResultItem examineCheckResultItem : examineCheckResultItemList1) {
            List<String> itrMemberList = examineCheckResultItem.getItrMemberList();
            List<String> newItrMemberList = Lists.newArrayListWithExpectedSize(diffDimNumbers.size());
            for (String diffDimNumber : diffDimNumbers) {
                if (sameMembers1.containsKey(diffDimNumber)) {
                    newItrMemberList.add(sameMembers1.get(diffDimNumber));
                } else {
                    newItrMemberList.add(itrMemberList.get(indexMap.get(diffDimNumber)));
                }
            }
            examineCheckResultItem.setItrMemberList(newItrMemberList);
        }
    }

    /**
     * Dimensions with exactly one member, except the main dimension, become fixed members.
     */
    private List<FixMember> createFixMembers(Map<String, Set<String>> cubeMembers, ExamineBo examineBo) {
        // For example, {Year:{FY24}, Account:{A1,A2}} gives a fixed member for Year only, while
        // the main dimension stays iterated even when it has a single member.
        List<FixMember> fixMemberList = Lists.newArrayListWithExpectedSize(10);
        cubeMembers.forEach((k, v) -> {
            if (v.size() == 1 && !k.equals(examineBo.getExamineDto().getMainDimension())) {
                fixMemberList.add(new FixMember(k, v.iterator().next()));
            }
        });
        return fixMemberList;
    }


    /**
     * Marks each examine item as related or not to the given check range.
     */
    private void bindRelateItem(CheckRange checkRange, ExamineBo examineBo) {
        // The relation test always uses the dimension list of the main dataset, whichever dataset
        // an item belongs to.
        Map<String, Set<String>> scopes = examineBo.getScopes();
        List<ExamineItem> examineItemList = examineBo.getExamineItemList();
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        for (ExamineItem examineItem : examineItemList) {
            examineItem.setRelate(hasItemRelate(checkRange, dimensionList, scopes, examineItem));
        }
    }


    /**
     * An item relates to a range when its dataset is the main dataset and, on each main-dataset
     * dimension, its own member lies in the range or, without one, the examine scope overlaps the
     * range. For example, an item fixed to Entity E3 is unrelated to a range with Entity {E1,E2}.
     * The range must list every dimension of the dataset, because checkMemNums is dereferenced
     * without a null check.
     */
    private boolean hasItemRelate(CheckRange checkRange, List<Dimension> dimensionList, Map<String, Set<String>> scopes, ExamineItem examineItem) {
        if (!datasetId.equals(examineItem.getDatasetId())) {
            return false;
        }
        Map<String, Set<String>> checkRangeMap = checkRange.getCheckRange();
        Map<String, String> itemMembers = examineItem.getMembers();
        for (Dimension dimension : dimensionList) {
            Set<String> checkMemNums = checkRangeMap.get(dimension.getNumber());
            String memNum = itemMembers.get(dimension.getNumber());
            if (StringUtils.isNotEmpty(memNum)) {
                if (!checkMemNums.contains(memNum)) {
                    return false;
                }
            } else {
                Set<String> scopeMemNums = scopes.get(dimension.getNumber());
                if (scopeMemNums != null) {
                    // A dimension with neither an item member nor an examine scope does not
                    // restrict the item.
                    if (checkMemNums.stream().noneMatch(scopeMemNums::contains)) {
                        return false;
                    }
                }
            }
        }
        // In Cartesian mode every report relation also needs at least one member combination that
        // agrees with the item's fixed members and, where the item fixes none, lies inside the
        // examine scope.
        if (isCartesian) {
            List<ReportRelation> relationList = checkRange.getRelationList();

            for (ReportRelation reportRelation : relationList) {
                List<String[]> currMemberRelationList = new LinkedList<>();
                String[] dimNumbers = reportRelation.getDimNumbers();
                List<String[]> memberRelationList = reportRelation.getMemberRelationList();
                for (String[] memberRelation : memberRelationList) {
                    boolean hasRelate = true;
                    for (int i = 0; i < dimNumbers.length; i++) {
                        String memNum = itemMembers.get(dimNumbers[i]);
                        Set<String> scopeMemNums = scopes.get(dimNumbers[i]);
                        String memNumber = memberRelation[i];
                        if (StringUtils.isNotEmpty(memNum)) {
                            if (!memNum.equals(memNumber)) {
                                hasRelate = false;
                                break;
                            }
                        } else if (scopeMemNums != null) {
                            if (!scopeMemNums.contains(memNumber)) {
                                hasRelate = false;
                                break;
                            }
                        }
                    }
                    if (hasRelate) {
                        currMemberRelationList.add(memberRelation);
                    }
                }
                if (currMemberRelationList.isEmpty()) {
                    return false;
                }
                ReportRelation newReportRelation = new ReportRelation();
                newReportRelation.setDimNumbers(dimNumbers);
                newReportRelation.setMemberRelationList(memberRelationList);
            }
        }

        return true;
    }

    /**
     * Computes the members to iterate for each used dimension; returns null when nothing is to be checked.
     */
    private Map<String, Set<String>> calcItrScope(CheckRange checkRange, ExamineBo examineBo) {
        // Only related items decide the iterated members; all items, related or not, decide which
        // dimensions count as selected.
        List<ExamineItem> examineItemList = examineBo.getExamineItemList();
        List<ExamineItem> relateExamineItem = examineItemList.stream().filter(ExamineItem::isRelate).collect(Collectors.toList());
        if (relateExamineItem.isEmpty()) {
            return null;
        }
        currentStats.appendMessage("relateItem:" + relateExamineItem.stream().map(ExamineItem::getMemberKey).collect(Collectors.toList()));
        Long busModelId = modelCache.getBusModelByDataSet(datasetId);
        // The scope is built over the business model's dimensions, narrowed to those the examine
        // uses.
        List<Dimension> dimensionList = modelCache.getDimensionListByBusModel(busModelId);
        Set<String> usedDimNumbers = examineBo.getUsedDimNumbers();
        dimensionList = dimensionList.stream().filter(dimension -> usedDimNumbers.contains(dimension.getNumber())).collect(Collectors.toList());
        Map<String, Dimension> currentDimensionMap = dimensionList.stream().collect(Collectors.toMap(BaseCache::getNumber, v -> v));
        Map<String, Set<String>> iterateScope = Maps.newHashMapWithExpectedSize(dimensionList.size());
        // The per-row range set by doExamineCheck, not the full check range.
        Map<String, Set<String>> checkRangeMap = checkRange.getRowCheckRange();

        Map<String, Set<String>> examineScope = examineBo.getScopes();

        // dimensions selected by every examine item
        Set<String> allSelectDims = null;
        // For an item whose dataset holds every used dimension, its selected dimensions are its
        // member keys. Otherwise they are the used dimensions missing from its dataset plus its
        // member keys. The intersection over all items is kept, so with item members {Account,
        // Year} and {Account}, only Account remains.
        Set<String> itemSelectDim = null;
        for (ExamineItem examineItem : examineItemList) {
            Long itemDatasetId = examineItem.getDatasetId();
            Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(itemDatasetId);
            HashSet<String> _usedDimNumbers = new HashSet<>(usedDimNumbers);
            _usedDimNumbers.removeAll(dimensionMap.keySet());
            if (_usedDimNumbers.isEmpty()) {
                itemSelectDim = examineItem.getMembers().keySet();
            } else {
                _usedDimNumbers.addAll(examineItem.getMembers().keySet());
                itemSelectDim = _usedDimNumbers;
            }
            if (allSelectDims == null) {
                allSelectDims = new HashSet<>(itemSelectDim);
            } else {
                allSelectDims.retainAll(itemSelectDim);
            }
        }
        // With no examine items the intersection stays null and is treated as empty.
        if (allSelectDims == null) {
            allSelectDims = new HashSet<>(0);
        }

        // Each commonly selected dimension is pinned to the first related item's member, or to the
        // dimension's none member when that item leaves it open.
        for (String selectDim : allSelectDims) {
            String memNumber = relateExamineItem.get(0).getMembers().get(selectDim);
            if (memNumber != null) {
                iterateScope.put(selectDim, Sets.newHashSet(memNumber));
            } else {
                iterateScope.put(selectDim, Sets.newHashSet(currentDimensionMap.get(selectDim).getNoneNumber()));
            }
        }

        // Dimensions fixed by some related item but not selected by every item must be iterated
        // over the examine scope.
        Set<String> useScopeDims = Sets.newHashSetWithExpectedSize(16);
        for (ExamineItem examineItem : relateExamineItem) {
            Map<String, String> members = examineItem.getMembers();
            for (String dimNum : members.keySet()) {
                if (allSelectDims.contains(dimNum)) {
                    continue;
                }
                useScopeDims.add(dimNum);
            }
        }
        if (!useScopeDims.isEmpty()) {
            currentStats.appendMessage("useScopeDim:" + useScopeDims);
        }

        for (String useScopeDim : useScopeDims) {
            Set<String> scopeMembers = examineScope.get(useScopeDim);
            if (scopeMembers == null) {
                scopeMembers = new HashSet<>(16);
            }
            if (CollectionUtils.isEmpty(scopeMembers)) {

                // no scope configured: fall back to all members of the dimension's views
                log.error("budget-examine-check:", "\u52fe\u7a3d\u5173\u7cfb\uff08" + examineBo.getExamineDto().getNumber() + "\uff09\u8bbe\u7f6e\u9519\u8bef\uff0c\u7b49\u5f0f\u53f3\u4fa7\u7ef4\u5ea6\uff08" + useScopeDim + "\uff09\u9009\u4e86\u6210\u5458\uff0c\u5de6\u4fa7\u5fc5\u987b\u9009\u62e9\u8303\u56f4");

                // With no scope configured, the members of all views in the dimension's view group
                // are used instead and an error is logged.
                List<Long> views = modelCache.getViewGroupViewsByBusModelAndDimNumber(examineBo.getBusModelId(), useScopeDim);

                for (Long view : views) {
                    List<Member> members = modelCache.getMembers(view, useScopeDim);
                    if (CollectionUtils.isNotEmpty(members)) {
                        scopeMembers.addAll(members.stream().map(x -> x.getNumber()).collect(Collectors.toSet()));
                    }
                }
                iterateScope.put(useScopeDim, scopeMembers);
            } else {
                iterateScope.put(useScopeDim, scopeMembers);
            }
        }

        // Remaining used dimensions are resolved from the report range and the examine scope.
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            if (iterateScope.containsKey(dimNumber)) {
                continue;
            }
            Set<String> reportRange = checkRangeMap.get(dimNumber);

            Set<String> examineScopeRange = examineScope.get(dimNumber);
            if (examineScopeRange == null) {
                examineScopeRange = new HashSet<>(16);
            }
            if (useScopeDims.contains(dimNumber)) {
                if (CollectionUtils.isEmpty(examineScopeRange)) {

                    log.error("budget-examine-check:", "\u52fe\u7a3d\u5173\u7cfb\uff08" + examineBo.getExamineDto().getNumber() + "\uff09\u8bbe\u7f6e\u9519\u8bef\uff0c\u7b49\u5f0f\u53f3\u4fa7\u7ef4\u5ea6\uff08" + dimNumber + "\uff09\u9009\u4e86\u6210\u5458\uff0c\u5de6\u4fa7\u5fc5\u987b\u9009\u62e9\u8303\u56f4");

                    List<Long> views = modelCache.getViewGroupViewsByBusModelAndDimNumber(examineBo.getBusModelId(), dimNumber);

                    for (Long view : views) {
                        List<Member> members = modelCache.getMembers(view, dimNumber);
                        if (CollectionUtils.isNotEmpty(members)) {
                            examineScopeRange.addAll(members.stream().map(x -> x.getNumber()).collect(Collectors.toSet()));
                        }
                    }
                }
                iterateScope.put(dimNumber, examineScopeRange);
            } else {
                // Without an examine scope the report range is used, and the none member when the
                // range has no entry for the dimension.
                if (CollectionUtils.isEmpty(examineScopeRange)) {
                    if (reportRange == null) {
                        iterateScope.put(dimNumber, Sets.newHashSet(dimension.getNoneNumber()));
                    } else {
                        iterateScope.put(dimNumber, reportRange);
                    }
                } else {
                    if (CollectionUtils.isEmpty(reportRange)) {
                        iterateScope.put(dimNumber, examineScopeRange);
                    } else {
                        // With both a range and a scope only shared members are iterated. For
                        // example, range {E1,E2} and scope {E2,E3} give {E2}; scope {E3} gives an
                        // empty intersection and the whole page range is dropped.
                        Set<String> intersection = reportRange.stream().filter(examineScopeRange::contains).collect(Collectors.toSet());
                        if (intersection.isEmpty()) {
                            return null;
                        } else {
                            iterateScope.put(dimNumber, intersection);
                        }
                    }
                }
            }
        }

        return iterateScope;
    }

    /**
     * Cube members: the iterate scope plus all members referenced by the expression.
     */
    private Map<String, Set<String>> calcCubeMembers(Map<String, Set<String>> iterateScope, ExamineBo examineBo) {
        // The page sets are copied so that adding expression references widens only the cube. For
        // example, iterating Account {A1} with a reference to A2 gives a cube Account of {A1,A2}
        // while iteration stays {A1}; that dimension then has two cube members and is not fixed.
        Map<String, Set<String>> cubeMembers = Maps.newHashMapWithExpectedSize(16);
        iterateScope.forEach((dimNum, v) -> cubeMembers.put(dimNum, new HashSet<>(v)));
        Map<Long, Map<String, Set<String>>> exprRefMembers = examineBo.getExprRefMembers();
        for (Map.Entry<Long, Map<String, Set<String>>> entry : exprRefMembers.entrySet()) {
            for (Map.Entry<String, Set<String>> valueEntry : entry.getValue().entrySet()) {
                cubeMembers.computeIfAbsent(valueEntry.getKey(), v -> new HashSet<>(16)).addAll(valueEntry.getValue());
            }
        }
        return cubeMembers;
    }

    /**
     * Builds one query for the main dataset and one for each item from another dataset. The main
     * query takes the page scope on main-dataset dimensions plus each main-dataset item's explicit
     * members, so referenced members outside the page are read too. A query for another dataset
     * takes the item's member where it has one and the page's iterate set elsewhere.
     */
    private List<ExamineDataQuery> genOlapQueryInfo(Map<String, Set<String>> iterateScope, ExamineBo examineBo) {
        List<ExamineDataQuery> examineDataQueryList = Lists.newLinkedList();
        ExamineDataQuery mainDataSetQuery = new ExamineDataQuery(datasetId);
        iterateScope.forEach((k, v) -> {
            if (mainDatasetDims.contains(k)) {
                mainDataSetQuery.addScope(k, new HashSet<>(v));
            }
        });
        examineDataQueryList.add(mainDataSetQuery);

        for (ExamineItem examineItem : examineBo.getExamineItemList()) {
            Long itemDatasetId = examineItem.getDatasetId();
            Map<String, String> members = examineItem.getMembers();
            if (datasetId.equals(itemDatasetId)) {
                for (Map.Entry<String, String> entry : members.entrySet()) {
                    if (mainDatasetDims.contains(entry.getKey())) {
                        mainDataSetQuery.addMember(entry.getKey(), entry.getValue());
                    }
                }
            } else {
                ExamineDataQuery itemExamineDataQuery = new ExamineDataQuery(itemDatasetId);
                List<Dimension> dimensionList = modelCache.getDimensionList(itemDatasetId);
                for (Dimension dimension : dimensionList) {
                    String memNumber = members.get(dimension.getNumber());
                    if (memNumber != null) {
                        itemExamineDataQuery.addMember(dimension.getNumber(), memNumber);
                    } else {
                        Set<String> itrMemNumber = iterateScope.get(dimension.getNumber());
                        itemExamineDataQuery.addScope(dimension.getNumber(), itrMemNumber);
                    }
                }
                examineDataQueryList.add(itemExamineDataQuery);
            }

        }
        return examineDataQueryList;
    }

    /**
     * Removes fixed dimensions from both maps passed in, then adds one cube dimension for each
     * remaining business model dimension that has cube members, in model order and numbered from
     * 1. Members are added in sorted number order, and only those also in the iterate set go to
     * the iterator, so referenced-only members are readable but never iterated. Each dimension
     * present in cubeMembers must also appear in iterateScope.
     */
    private Cube createCube(Map<String, Set<String>> cubeMembers, Map<String, Set<String>> iterateScope, List<FixMember> fixMemberList) {
        for (FixMember fixMember : fixMemberList) {
            cubeMembers.remove(fixMember.getDimNumber());
            iterateScope.remove(fixMember.getDimNumber());
        }
        Cube cube = new Cube();
        List<kd.epm.eb.business.expr.Dimension> cubeDimensionList = Lists.newArrayListWithExpectedSize(16);
        CubeIterator cubeIterator = new CubeIterator();
        cube.setDimensionList(cubeDimensionList);
        cube.setFixMemberList(fixMemberList);
        cube.setIterator(cubeIterator);

        List<Dimension> dimensionList = modelCache.getDimensionListByBusModel(modelCache.getBusModelByDataSet(datasetId));
        int seq = 1;
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            Set<String> memNumbers = cubeMembers.get(dimNumber);
            Set<String> itrMemNumbers = iterateScope.get(dimNumber);
            if (memNumbers != null) {
                List<kd.epm.eb.business.expr.Member> itrMemberList = Lists.newArrayListWithExpectedSize(itrMemNumbers.size());
                kd.epm.eb.business.expr.Dimension cubeDimension = new kd.epm.eb.business.expr.Dimension(dimNumber, seq++, memNumbers.size());
                memNumbers.stream().sorted().forEach(memNumber -> {
                    kd.epm.eb.business.expr.Member member = cubeDimension.addMember(memNumber);
                    if (member != null && itrMemNumbers.contains(memNumber)) {
                        itrMemberList.add(member);
                    }
                });
                cubeDimension.setNoneNumber(dimension.getNoneNumber());
                cubeDimensionList.add(cubeDimension);
                cubeIterator.addDimension(dimNumber, itrMemberList);
            }
        }

        return cube;
    }

    /**
     * Shared by all pool threads; every use is synchronized on this instance.
     */
    private final static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
    /**
     * A string cell value must fully match this pattern (String.matches) before it is converted by
     * ConvertUtils.from and reformatted as yyyy/MM/dd.
     */
    private final static String OA_MATCHES = ("/OADate\\(\\d+\\)/");

    /**
     * Runs every query against OLAP and stores each returned cell under its coordinate in the
     * cube's dimension order. A dimension missing from a cell, or empty in it, falls back to that
     * dimension's none member. Fixed dimensions are not cube dimensions, so they take no part in
     * the coordinate.
     */
    private DataReader createDataReader(Cube cube, List<ExamineDataQuery> examineDataQueryList) {
        List<kd.epm.eb.business.expr.Dimension> dimensionList = cube.getDimensionList();
        List<FixMember> fixMemberList = cube.getFixMemberList();
        Coordy coordy = new Coordy(dimensionList);
        DataReader dataReader = new DataReader(coordy);
        Map<String, Member> metricMemberMap = new HashMap<>(16);
        for (ExamineDataQuery examineDataQuery : examineDataQueryList) {
            Map<String, Set<String>> queryScopes = examineDataQuery.getQueryScopes();
            QueryRequest request = new QueryRequest(modelId, examineDataQuery.getDatasetId(), queryScopes);
            List<BGCell> bgCells = OlapCommService.getInstance().queryList(request);
            if (bgCells.isEmpty()) {
                continue;
            }
            for (BGCell bgCell : bgCells) {
                kd.epm.eb.business.expr.Member[] members = new kd.epm.eb.business.expr.Member[dimensionList.size()];
                for (int i = 0; i < dimensionList.size(); i++) {
                    kd.epm.eb.business.expr.Dimension dimension = dimensionList.get(i);
                    String memNumber = bgCell.getMemberMap().get(dimension.getNumber());
                    if (StringUtils.isEmpty(memNumber)) {
                        memNumber = dimension.getNoneNumber();
                    }
                    members[i] = dimension.getMember(memNumber);
                }
                Object value = bgCell.getValue();

                String metricNumber = bgCell.getMemberMap().get(SysDimensionEnum.Metric.getNumber());
                // Metric members are cached per metric number for this reader; a null lookup is
                // not stored by computeIfAbsent, so it is repeated for the next cell.
                Member metricMember = metricMemberMap.computeIfAbsent(metricNumber, k -> modelCache.getMember(SysDimensionEnum.Metric.getNumber(), metricNumber));
                // Values of text metrics are read as strings, and a null text value becomes "".
                if (metricMember != null && MetricDataTypeEnum.TEXT.getIndex().equals(metricMember.getDatatype())) {
                    value = (Objects.isNull(value)) ? "" : value.toString();
                }

                if (value instanceof String && ((String) value).matches(ExamineCheckAction.OA_MATCHES)) {
                    // the shared formatter is used from several pool threads
                    synchronized (simpleDateFormat) {
                        value = simpleDateFormat.format(ConvertUtils.from(((String) value)));
                    }
                }
                dataReader.addData(members, value);
            }
        }
        return dataReader;
    }

    /**
     * Sets up an Evaluator over the cube and data, optionally wraps numeric comparisons with a
     * tolerance, then walks every iterated coordinate. Coordinates with an invalid dimension
     * relation, a true result, no data, or no relation in Cartesian mode are skipped. Each
     * remaining coordinate becomes a result item with a rendered show panel, and the final status
     * follows the examine's behavior setting.
     */
    private ExamineCheckResultForExamine doExamineCheck(ExamineBo examineBo, DataReader dataReader, Cube cube) {
        IExpress beginExpr = examineBo.getExpr();
        PanelEnvironment environment = new PanelEnvironment();
        environment.setRuleKey(examineBo.getExamineDto().getNumber());

        IExpress execExpr = beginExpr;
        Evaluator evaluator = new Evaluator();
        evaluator.setNumber(examineBo.getExamineDto().getNumber());
        evaluator.setDataReader(dataReader);
        evaluator.setFunCalcFactory(FunCalcFactory.getInstance());
        evaluator.setCube(cube);
        evaluator.setMainDim(examineBo.getExamineDto().getMainDimension());
        evaluator.setTemplateIdToNumMap(templateIdToNumMap);
        evaluator.setModelCache(modelCache);
        execExpr.init(evaluator);
        // Checked on the expression before any tolerance rewrite.
        boolean hasNumber = analyzeExpr(beginExpr);
        ExamineCheckTypeEnum examineCheckTypeEnum = examineBo.getExamineDto().getExamineCheckTypeEnum();
        BigDecimal tolerance = examineBo.getExamineDto().getTolerance();
        // The rewrite applies only to the absolute and relative check types; other types evaluate
        // the expression as written.
        if (examineCheckTypeEnum == ExamineCheckTypeEnum.ABSOLUTE_VALUE || examineCheckTypeEnum == ExamineCheckTypeEnum.RELATIVE_VALUE) {
            execExpr = replaceExpr(tolerance, beginExpr, examineCheckTypeEnum, evaluator);
        }
        CubeIterator cubeIterator = cube.getIterator();


        ExamineCheckResultForExamine examineCheckResultForExamine = new ExamineCheckResultForExamine();
        examineCheckResultForExamine.setExamineNumber(examineBo.getExamineDto().getNumber());
        examineCheckResultForExamine.setExamineId(examineBo.getExamineDto().getId());
        examineCheckResultForExamine.setExamineDto(examineBo.getExamineDto());
        List<FixMember> fixMemberList = cube.getFixMemberList();
        // Fixed members give the result's same members, and the iterator's dimension order gives
        // diffDimensions, which is the order of each item's itrMemberList.
        Map<String, String> sameMembers = fixMemberList.stream().collect(Collectors.toMap(FixMember::getDimNumber, FixMember::getMemberNumber));
        examineCheckResultForExamine.setSameMembers(sameMembers);
        examineCheckResultForExamine.setDiffDimensions(cubeIterator.getDimNumbers());
        examineCheckResultForExamine.setMemberKeyUsedDimMap(examineBo.getMemberKeyUsedDimMap());

        // Dimension numbers of the whole model, used to lay out each row's dimension to member
        // information.
        List<String> dimList = modelCache.getDimensionList().stream().map(x -> x.getNumber()).collect(Collectors.toList());
        // Position of each iterated dimension within the current member array.
        Map<String, Integer> dimIndexMap = cubeIterator.getDimNumbers().stream().collect(Collectors.toMap(str -> str, str -> cubeIterator.getDimNumbers().indexOf(str)));
        evaluator.setDimIndexMap(dimIndexMap);

        // With no cell data the loop runs only if analyzeExpr found a constant or NOTNULL part;
        // otherwise the page passes without iterating.
        if (!dataReader.isEmpty() || hasNumber) {
            while (cubeIterator.hasNext()) {
                kd.epm.eb.business.expr.Member[] currentMembers = cubeIterator.next();

                evaluator.setCurrentMembers(currentMembers);

                // Iterated members plus fixed members give the full combination that is checked
                // against the dimension relations before evaluation.
                Map<String, String> memMap = Arrays.stream(currentMembers).collect(Collectors.toMap(x -> x.getDimension().getNumber(), x -> x.getNumber()));
                memMap.putAll(sameMembers);
                if (!DimensionRelationUtils.isValidRelation(modelCache, bizModelId, currPeriodId, memMap, dimRelMap, dimRelList)) {
                    continue;
                }

                // Per-coordinate evaluator state is reset before calc, which then sets allNull and
                // relate; the expression must return a Boolean for the cast.
                evaluator.getMedianCache().clear();
                evaluator.setAllNull(true);
                evaluator.setRelate(false);
                boolean result = (Boolean) execExpr.calc(evaluator);

                // skip passed rows, unrelated rows in cartesian mode and rows without any data
                if (result || (isCartesian && !evaluator.isRelate()) || evaluator.isAllNull()) {
                    continue;
                }
                // The check comes before adding, so a page keeps at most 10001 items.
                if (examineCheckResultForExamine.getExamineCheckResultItemList().size() > 10000) {
                    break;
                }
                // result is always false here, so the main row is marked NoPass.
                ExamineCheckResultItem examineCheckResultItem = genExamineResultItem(examineBo, execExpr, evaluator, result);
                // The row's dimension to member map is built from the fixed members, the iterated
                // members and the dimensions used by the main row's member key.
                Map<String, String> rowDimMemberInfo = ExamineCheckReportServiceImpl.getInstance().getRowDimMemberInfo(examineCheckResultForExamine.getSameMembers(),
                        examineCheckResultForExamine.getDiffDimensions(),
                        examineCheckResultItem.getItrMemberList(),
                        examineCheckResultForExamine.getMemberKeyUsedDimMap().get(examineCheckResultItem.getMainRow().getMemberKey()),
                        dimList);
                ReportShowExamineRow reportShowExamineRow = new ReportShowExamineRow();
                getShowExamineMember(examineCheckResultItem.getChildRows(), reportShowExamineRow, datasetId, rowDimMemberInfo);
                PanelEnvironment panelEnvironment = new PanelEnvironment();
                panelEnvironment.setRuleKey(examineBo.getExamineDto().getNumber());
                panelEnvironment.setExamineMemberBoMap(reportShowExamineRow.getExamineMemberBoMap());
                // The original examine expression is rendered with this row's member values; the
                // JSON later lets combine drop duplicate items.
                List<ExprPanel> exprPanels = examineBo.getExpr().toPanel(panelEnvironment);
                String jsonString = JSON.toJSONString(exprPanels);

                examineCheckResultItem.setShowPanel(jsonString);
                examineCheckResultForExamine.addExamineCheckResultItem(examineCheckResultItem);

            }
        }
        // A page with no failing items passes, including one skipped for lack of data. Otherwise
        // HINT gives NoPassIgnore, POSTIL gives NoPassCanAnnotation and any other behavior gives
        // NoPass.
        boolean pass = examineCheckResultForExamine.getExamineCheckResultItemList().isEmpty();
        if (pass) {
            examineCheckResultForExamine.setExamineCheckResultEnum(ExamineCheckResultEnum.Pass);
        } else {
            if (examineBo.getExamineDto().getExamineBehaviorEnum() == ExamineBehaviorEnum.HINT) {
                examineCheckResultForExamine.setExamineCheckResultEnum(ExamineCheckResultEnum.NoPassIgnore);
            } else if (examineBo.getExamineDto().getExamineBehaviorEnum() == ExamineBehaviorEnum.POSTIL) {
                examineCheckResultForExamine.setExamineCheckResultEnum(ExamineCheckResultEnum.NoPassCanAnnotation);
            } else {
                examineCheckResultForExamine.setExamineCheckResultEnum(ExamineCheckResultEnum.NoPass);
            }
        }
        return examineCheckResultForExamine;
    }

    /**
     * Whether the expression yields a value without cube data, e.g. constants or NOTNULL.
     */
    private boolean analyzeExpr(IExpress beginExpr) {
        // Returns true when some part of the expression yields a value without cube data. For
        // example, A > 100 is true through its NumberExpr, while A > B over member expressions is
        // false. NOTNULL is matched case-sensitively and AND/OR case-insensitively; any other
        // function returns false, and a condition checks only its first left and first right
        // branches.
        if (beginExpr instanceof FunctionExpr) {
            String functionName = ((FunctionExpr) beginExpr).getFunctionName();
            if (functionName.equals("NOTNULL")) {
                return true;
            }
            if (functionName.equalsIgnoreCase("AND") || functionName.equalsIgnoreCase("OR")) {
                List<IExpress> params = ((FunctionExpr) beginExpr).getParams();
                for (IExpress param : params) {
                    if (analyzeExpr(param)) {
                        return true;
                    }
                }
                return false;
            }
        } else {
            if (beginExpr instanceof MemberExpr || beginExpr instanceof MemberGroupExpr) {
                return false;
            } else if (beginExpr instanceof ConditionExpr) {
                return analyzeExpr(((ConditionExpr) beginExpr).getLefts().get(0)) || analyzeExpr(((ConditionExpr) beginExpr).getRights().get(0));
            } else if (beginExpr instanceof BinaryExpr) {
                return analyzeExpr(((BinaryExpr) beginExpr).getLeft()) || analyzeExpr(((BinaryExpr) beginExpr).getRight());
            } else if (beginExpr instanceof DateExpr || beginExpr instanceof StringExpr || beginExpr instanceof NumberExpr) {
                return true;
            } else if (beginExpr instanceof AbsoluteCompareExpr) {
                return analyzeExpr(((AbsoluteCompareExpr) beginExpr).getArgs()[0]);
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Replaces numeric boolean comparisons with absolute or relative tolerance comparisons.
     */
    private IExpress replaceExpr(BigDecimal tolerance, IExpress beginExpr, ExamineCheckTypeEnum examineCheckTypeEnum, Evaluator evaluator) {
        // Walks condition branches and AND/OR parameters and replaces each Boolean binary
        // comparison whose sides are numeric with a tolerance compare over [original, tolerance].
        // For example, A = B with tolerance 0.01 under ABSOLUTE_VALUE becomes
        // AbsoluteCompareExpr(A = B, 0.01). Children are replaced in place and their parents
        // re-initialised. A top-level binary is returned as the new node, which is why the caller
        // uses the return value.
        if (beginExpr instanceof ConditionExpr) {
            if (CollectionUtils.isNotEmpty(((ConditionExpr) beginExpr).getLefts())) {
                ((ConditionExpr) beginExpr).getLefts().set(0, replaceExpr(tolerance, ((ConditionExpr) beginExpr).getLefts().get(0), examineCheckTypeEnum, evaluator));
            }
            if (CollectionUtils.isNotEmpty(((ConditionExpr) beginExpr).getRights())) {
                ((ConditionExpr) beginExpr).getRights().set(0, replaceExpr(tolerance, ((ConditionExpr) beginExpr).getRights().get(0), examineCheckTypeEnum, evaluator));
            }
            ((ConditionExpr) beginExpr).init(evaluator);
        } else if (beginExpr instanceof FunctionExpr) {
            String funName = "";
            // AND and OR are matched case-sensitively here.
            if ((funName = ((FunctionExpr) beginExpr).getFunctionName()).equals("AND") || funName.equals("OR")) {
                for (int i = 0; i < ((FunctionExpr) beginExpr).getParams().size(); i++) {
                    ((FunctionExpr) beginExpr).getParams().set(i, replaceExpr(tolerance, ((FunctionExpr) beginExpr).getParams().get(i), examineCheckTypeEnum, evaluator));
                }
                ((FunctionExpr) beginExpr).init(evaluator);
            }
        } else if (beginExpr instanceof BinaryExpr) {
            if (beginExpr.getReturnType() == Type.Boolean && checkReturnTypeIsNumber(((BinaryExpr) beginExpr).getLeft().getReturnType()) && checkReturnTypeIsNumber(((BinaryExpr) beginExpr).getRight().getReturnType())) {
                IExpress[] params = new IExpress[]{beginExpr, new NumberExpr(tolerance)};
                if (examineCheckTypeEnum == ExamineCheckTypeEnum.ABSOLUTE_VALUE) {
                    AbsoluteCompareExpr absoluteCompareExpr = new AbsoluteCompareExpr(params);
                    absoluteCompareExpr.init(evaluator);
                    return absoluteCompareExpr;
                } else if (examineCheckTypeEnum == ExamineCheckTypeEnum.RELATIVE_VALUE) {
                    RelativeCompareExpr relativeCompareExpr = new RelativeCompareExpr(params);
                    relativeCompareExpr.init(evaluator);
                    return relativeCompareExpr;
                }
            }

        }
        return beginExpr;
    }

    /**
     * Type.All is accepted as numeric, so sides whose type is not fixed still get the tolerance
     * compare.
     */
    private boolean checkReturnTypeIsNumber(Type type) {
        return type == Type.Number || type == Type.All;
    }

    private ExamineCheckResultItem genExamineResultItem(ExamineBo examineBo, IExpress beginExpr, Evaluator evaluator, boolean result) {
        ExamineCheckResultItem examineCheckResultItem = new ExamineCheckResultItem();
        // fillExpr is handed mainRow; the collecting BinaryExpr fillExpr writes the side values
        // and difference into it.
        ExamineCheckResultRow mainRow = new ExamineCheckResultRow();
        mainRow.setName(examineBo.getExamineDto().getName() + "(" + examineBo.getExamineDto().getNumber() + ")");
        mainRow.setCheckResult(result ? ExamineRowCheckResultEnum.Pass : ExamineRowCheckResultEnum.NoPass);
        examineCheckResultItem.setMainRow(mainRow);
        kd.epm.eb.business.expr.Member[] currentMembers = evaluator.getCurrentMembers();
        // Members follow the iterator's dimension order, matching the result's diffDimensions.
        List<String> itrMemberList = Arrays.stream(currentMembers).map(kd.epm.eb.business.expr.Member::getNumber).collect(Collectors.toList());
        examineCheckResultItem.setItrMemberList(itrMemberList);
        List<ExamineCheckResultRowNew> examineCheckResultRowNews = new ArrayList<>(16);
        // The top level starts collecting, so the first comparison reached on the collecting path
        // writes its values into mainRow.
        List<ExamineCheckResultRow> examineCheckResultRows = fillExpr(examineBo, beginExpr, evaluator, mainRow, true, examineCheckResultRowNews, 0);
        if (beginExpr.getReturnType() == Type.Boolean) {
        }

        examineCheckResultItem.setChildRow(examineCheckResultRows);
        examineCheckResultItem.setNewChildRows(examineCheckResultRowNews);
        return examineCheckResultItem;
    }

    /**
     * Walks the row tree depth-first and turns every row with a member key into a show member
     * whose value is the row's left value. Its dimension map is the row information overlaid by
     * the row's own diff members; a row without diff members gets an empty map.
     */
    private void getShowExamineMember(List<ExamineCheckResultRow> examineCheckResultRows, ReportShowExamineRow reportShowExamineRow, Long datasetId, Map<String, String> rowDimMemberInfo) {
        examineCheckResultRows.stream().forEach(x -> {
            if (!StringUtils.isEmpty(x.getMemberKey())) {
                ReportShowExamineMemberBo reportShowExamineMemberBo = new ReportShowExamineMemberBo(x.getName(), x.getName(), x.getMemberKey(), datasetId);
                reportShowExamineMemberBo.setValue(x.getLeftValue());
                Map<String, String> dimMemberInfo = new HashMap<>(16);
                if (x.getDiffMembers() != null) {
                    dimMemberInfo.putAll(rowDimMemberInfo);
                    dimMemberInfo.putAll(x.getDiffMembers());
                }
                reportShowExamineMemberBo.setDimToMemMap(dimMemberInfo);
                reportShowExamineRow.addReportShowExamineMemberBo(reportShowExamineMemberBo);
            }
            if (x.getChildRows() != null) {
                getShowExamineMember(x.getChildRows(), reportShowExamineRow, datasetId, rowDimMemberInfo);
            }
        });
    }

    /**
     * Dispatches on the node type. Tolerance compares are unwrapped to their first argument, so
     * the tolerance constant gets no row, and leaf nodes other than member groups give no rows.
     */
    private List<ExamineCheckResultRow> fillExpr(ExamineBo examineBo, IExpress iExpress, Evaluator evaluator, ExamineCheckResultRow mainRow, boolean collectToMainRow, List<ExamineCheckResultRowNew> examineCheckResultRowNews, int examineType) {
        if (iExpress instanceof ConditionExpr) {
            return Lists.newArrayList(fillExpr(examineBo, (ConditionExpr) iExpress, evaluator, mainRow, collectToMainRow, examineCheckResultRowNews, examineType));
        } else if (iExpress instanceof BinaryExpr) {
            return fillExpr(examineBo, (BinaryExpr) iExpress, evaluator, mainRow, collectToMainRow, examineCheckResultRowNews, examineType);
        } else if (iExpress instanceof FunctionExpr) {
            return Lists.newArrayList(fillExpr(examineBo, (FunctionExpr) iExpress, evaluator, mainRow, collectToMainRow, examineCheckResultRowNews, examineType));
        } else if (iExpress instanceof MemberGroupExpr) {
            return Lists.newArrayList(fillExpr(examineBo, (MemberGroupExpr) iExpress, evaluator, examineCheckResultRowNews, examineType));
        } else if (iExpress instanceof AbsoluteCompareExpr || iExpress instanceof RelativeCompareExpr) {
            IExpress[] args;
            if (iExpress instanceof AbsoluteCompareExpr) {
                args = ((AbsoluteCompareExpr) iExpress).getArgs();
            } else {
                args = ((RelativeCompareExpr) iExpress).getArgs();
            }
            return fillExpr(examineBo, args[0], evaluator, mainRow, collectToMainRow, examineCheckResultRowNews, examineType);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Builds a row for the condition node, with rows for its condition and its first left and
     * first right branches as children. The condition never collects into the main row. When
     * collecting, a true condition lets the left branch collect and a false one the right; a
     * non-Boolean condition leaves the left branch collecting. The new row is added to the
     * caller's list before its children are filled.
     */
    private ExamineCheckResultRow fillExpr(ExamineBo examineBo, ConditionExpr conditionExpr, Evaluator evaluator, ExamineCheckResultRow mainRow, boolean collectToMainRow, List<ExamineCheckResultRowNew> examineCheckResultRowNews, int examineType) {
        ExamineCheckResultRow currRow = new ExamineCheckResultRow();
        currRow.setName(conditionExpr.getShowString(evaluator));
        currRow.setLeftValue(handValue(conditionExpr.calc(evaluator)));
        List<ExamineCheckResultRow> childRows = new ArrayList<>(16);
        ArrayList<ExamineCheckResultRowNew> newChildRows = new ArrayList<>(16);

        childRows.addAll(fillExpr(examineBo, conditionExpr.getCondition(), evaluator, mainRow, false, newChildRows, examineType));
        currRow.setChildRows(childRows);
        ExamineCheckResultRowNew newCurrRow = new ExamineCheckResultRowNew();
        newCurrRow.setName(conditionExpr.getShowString(evaluator));
        newCurrRow.setValue(handValue(conditionExpr.calc(evaluator)));
        newCurrRow.setExaminetype(examineType);
        examineCheckResultRowNews.add(newCurrRow);

        Object calc = conditionExpr.getCondition().calc(evaluator);
        if (!collectToMainRow) {
            IExpress leftExpress = conditionExpr.getLefts().get(0);
            childRows.addAll(fillExpr(examineBo, leftExpress, evaluator, mainRow, false, newChildRows, examineType));
            IExpress rightExpress = conditionExpr.getRights().get(0);
            childRows.addAll(fillExpr(examineBo, rightExpress, evaluator, mainRow, false, newChildRows, examineType));
        } else {
            // only the branch selected by the condition fills the main row
            boolean leftCollect = collectToMainRow;
            if (calc instanceof Boolean) {
                leftCollect = (boolean) calc;
            }

            IExpress leftExpress = conditionExpr.getLefts().get(0);
            childRows.addAll(fillExpr(examineBo, leftExpress, evaluator, mainRow, leftCollect, newChildRows, examineType));
            IExpress rightExpress = conditionExpr.getRights().get(0);
            childRows.addAll(fillExpr(examineBo, rightExpress, evaluator, mainRow, !leftCollect, newChildRows, examineType));
        }
        newCurrRow.setChildRows(newChildRows);
        return currRow;
    }

    /**
     * Every parameter receives the same collect flag, so under AND or OR a later comparison
     * overwrites the main row values written by an earlier one.
     */
    private ExamineCheckResultRow fillExpr(ExamineBo examineBo, FunctionExpr functionExpr, Evaluator evaluator, ExamineCheckResultRow mainRow, boolean collectToMainRow, List<ExamineCheckResultRowNew> examineCheckResultRowNews, int examineType) {
        ExamineCheckResultRow currRow = new ExamineCheckResultRow();
        currRow.setName(functionExpr.getShowString(evaluator));
        currRow.setLeftValue(handValue(functionExpr.calc(evaluator)));
        List<ExamineCheckResultRow> childRows = new ArrayList<>(16);
        currRow.setChildRows(childRows);
        ExamineCheckResultRowNew newCurrRow = new ExamineCheckResultRowNew();
        newCurrRow.setName(functionExpr.getShowString(evaluator));
        newCurrRow.setValue(handValue(functionExpr.calc(evaluator)));
        List<ExamineCheckResultRowNew> newchildRows = new ArrayList<>(16);
        List<IExpress> params = functionExpr.getParams();
        if (params != null) {
            for (IExpress param : params) {
                childRows.addAll(fillExpr(examineBo, param, evaluator, mainRow, collectToMainRow, newchildRows, examineType));
            }
        }
        newCurrRow.setChildRows(newchildRows);
        examineCheckResultRowNews.add(newCurrRow);
        return currRow;
    }

    // when collecting, fills the main row with both sides, the operator and their difference
    private List<ExamineCheckResultRow> fillExpr(ExamineBo examineBo, BinaryExpr binaryExpr, Evaluator evaluator, ExamineCheckResultRow mainRow, boolean collect, List<ExamineCheckResultRowNew> examineCheckResultRowNews, int examineType) {
        List<ExamineCheckResultRow> childRows = new ArrayList<>(16);
        List<ExamineCheckResultRowNew> leftChild = new ArrayList<>(16);
        List<ExamineCheckResultRowNew> rightChild = new ArrayList<>(16);
        childRows.addAll(fillExpr(examineBo, binaryExpr.getLeft(), evaluator, mainRow, false, leftChild, ExamineInfoTypeEnum.LEFT_DIVISOR.getIndex()));
        childRows.addAll(fillExpr(examineBo, binaryExpr.getRight(), evaluator, mainRow, false, rightChild, ExamineInfoTypeEnum.RIGHT_DIVISOR.getIndex()));
        if (collect) {
            Object leftCalc = binaryExpr.getLeft().calc(evaluator);
            Object rightCalc = binaryExpr.getRight().calc(evaluator);
            String difference = null;
            try {
                {
                    if (leftCalc == null && rightCalc == null) {
                    } else {
                        if (leftCalc == null) {
                            difference = handValue(Convert.toBigDecimal(rightCalc).multiply(BigDecimal.valueOf(-1.0)));
                        } else if (rightCalc == null) {
                            difference = handValue(Convert.toBigDecimal(leftCalc));
                        } else {
                            difference = handValue(Convert.toBigDecimal(leftCalc).subtract(Convert.toBigDecimal(rightCalc)));
                        }
                    }
                }
            } catch (ConversionException e) {
                // A side that cannot be converted to a number leaves the difference null, which is
                // then shown as "null".
                log.error("cast is error!", e);
            }
            mainRow.setLeftValue(handValue(binaryExpr.getLeft().calc(evaluator)));
            mainRow.setRightValue(handValue(binaryExpr.getRight().calc(evaluator)));
            mainRow.setSymbol(binaryExpr.getOperType().getOper());
            mainRow.setDifference(handValue(difference));
        }
        ExamineCheckResultRowNew leftRow = new ExamineCheckResultRowNew();
        leftRow.setName(binaryExpr.getLeft().getShowString(evaluator));
        leftRow.setValue(handValue(binaryExpr.getLeft().calc(evaluator)));
        leftRow.setExaminetype(ExamineInfoTypeEnum.LEFT_VALUE.getIndex());
        leftRow.setChildRows(leftChild);
        examineCheckResultRowNews.add(leftRow);

        ExamineCheckResultRowNew rightRow = new ExamineCheckResultRowNew();
        rightRow.setName(binaryExpr.getRight().getShowString(evaluator));
        rightRow.setValue(handValue(binaryExpr.getRight().calc(evaluator)));
        rightRow.setExaminetype(ExamineInfoTypeEnum.RIGHT_VALUE.getIndex());
        rightRow.setChildRows(rightChild);
        examineCheckResultRowNews.add(rightRow);

        // A comparison returns one row wrapping the side rows; an arithmetic node returns its side
        // rows flat, so they join its parent's children.
        if (binaryExpr.getReturnType() == Type.Boolean) {
            ExamineCheckResultRow currRow = new ExamineCheckResultRow();
            currRow.setName(binaryExpr.getShowString(evaluator));
            currRow.setLeftValue(handValue(binaryExpr.calc(evaluator)));
            currRow.setChildRows(childRows);
            return Lists.newArrayList(currRow);
        }
        return childRows;
    }

    /**
     * Produces the leaf row for a member group, with the value, member key, the item's relate flag
     * and the group's members keyed by dimension. The member key must be present in the examine
     * item map, and the group must not list two members of one dimension, because toMap would
     * throw.
     */
    private ExamineCheckResultRow fillExpr(ExamineBo examineBo, MemberGroupExpr memberGroupExpr, Evaluator evaluator, List<ExamineCheckResultRowNew> examineCheckResultRowNews, int examineType) {
        ExamineCheckResultRow childRow = new ExamineCheckResultRow();
        childRow.setName(memberGroupExpr.getShowString(evaluator));
        childRow.setLeftValue(handValue(memberGroupExpr.calc(evaluator)));
        childRow.setMemberKey(memberGroupExpr.getMemberKey());
        childRow.setIntersection(examineBo.getExamineItemMap().get(memberGroupExpr.getMemberKey()).isRelate());
        Map<String, String> diffMembers = memberGroupExpr.getRealMembers().stream().collect(Collectors.toMap(MemberExpr::getDimNumber, MemberExpr::getNumber));
        childRow.setDiffMembers(diffMembers);

        ExamineCheckResultRowNew newChildRow = new ExamineCheckResultRowNew();
        newChildRow.setName(memberGroupExpr.getShowString(evaluator));
        newChildRow.setValue(handValue(memberGroupExpr.calc(evaluator)));
        newChildRow.setMemberKey(memberGroupExpr.getMemberKey());
        newChildRow.setIntersection(examineBo.getExamineItemMap().get(memberGroupExpr.getMemberKey()).isRelate());
        newChildRow.setDiffMembers(diffMembers);
        newChildRow.setExaminetype(examineType);
        examineCheckResultRowNews.add(newChildRow);
        return childRow;
    }

    /**
     * Formats values for display: null becomes the text "null", and a BigDecimal loses trailing
     * zeros in plain notation, so 1.500 gives "1.5" and 1E+3 gives "1000".
     */
    private String handValue(Object calc) {
        if (calc == null) {
            return "null";
        }
        if (calc instanceof BigDecimal) {
            return ((BigDecimal) calc).stripTrailingZeros().toPlainString();
        } else {
            return calc.toString();
        }
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    /**
     * Also resolves the model cache and recomputes the main dataset dimensions.
     */
    public void setModelId(Long modelId) {
        this.modelId = modelId;
        this.modelCache = ModelCacheContext.getOrCreate(modelId);
        setMainDatasetDims();
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
        setMainDatasetDims();
    }

    /**
     * Fills mainDatasetDims only once both the cache and the dataset id are known, so setModelId
     * and setDatasetId may be called in either order.
     */
    private void setMainDatasetDims() {
        if (modelCache != null && datasetId != null) {
            this.mainDatasetDims = modelCache.getDimensionMap(datasetId).keySet();
        }
    }

    public void setTargetEvent(TriggerEventEnum targetEvent) {
        this.targetEvent = targetEvent;
    }

    public TriggerEventEnum getTargetEvent() {
        return targetEvent;
    }

    public ProcessTypeEnum getProcessTypeEnum() {
        return processTypeEnum;
    }

    public void setProcessTypeEnum(ProcessTypeEnum processTypeEnum) {
        this.processTypeEnum = processTypeEnum;
    }

    public void setCheckRangeList(List<CheckRange> checkRangeList) {
        this.checkRangeList = checkRangeList;
    }

    public void setExamineBoList(List<ExamineBo> examineBoList) {
        this.examineBoList = examineBoList;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public void setExecutorId(Long executorId) {
        this.executorId = executorId;
    }

    public Long getExecutorId() {
        return executorId;
    }

    public void setTemplateIdToNumMap(Map<Long, String> templateIdToNumMap) {
        this.templateIdToNumMap = templateIdToNumMap;
    }

    public Boolean getCartesian() {
        return isCartesian;
    }

    public void setCartesian(Boolean cartesian) {
        isCartesian = cartesian;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public void setCurrPeriodId(Long currPeriodId) {
        this.currPeriodId = currPeriodId;
    }

    public void setDimRelMap(Map<String, Set<String>> dimRelMap) {
        this.dimRelMap = dimRelMap;
    }

    public void setDimRelList(List<Long> dimRelList) {
        this.dimRelList = dimRelList;
    }
}
