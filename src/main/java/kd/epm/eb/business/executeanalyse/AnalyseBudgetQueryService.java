/*
 * Builds the rows of a budget execution-analysis report: it walks every combination of
 * row-dimension members, reads matching cells from OLAP data, and fills data columns, derived
 * columns (actual, balance, execution rate), formula columns and budget-control columns.
 * getAnalyseData drives the flow. It can cut the row combinations into SplitDimRange segments that
 * reQueryOlap loads one at a time, then recurses through addDimMember, which hands each finished
 * row to fillOtherData; rows are buffered and dealControlCols adds balance values in batches. All
 * working state lives in the AnalyseQueryParameter passed in, including the paging counters, the
 * buffered rows and the denied column types under "#", a column member or "amountRange". Setup
 * calls must come first: queryAuditTrail before filterPageDimPerm (dealSingleMemberPerm calls
 * equals on the adjust audit trail), and classifyAnalyseColType before any row is filled.
 */
package kd.epm.eb.business.executeanalyse;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.CompoundId;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseColTypeGroup;
import kd.epm.eb.common.execanalyse.AnalyseExportParameter;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.ExecAnalyseConstant;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeColType;
import kd.epm.eb.common.execanalyse.SplitDimRange;
import kd.epm.eb.common.execanalyse.SplitMemberRange;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.calc.eums.CalculatorTypeEnum;
import kd.epm.eb.control.calc.face.Calculator;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.olap.impl.ext.expr.AnalyseExprParse;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;
import kd.epm.eb.olap.impl.ext.expr.impl.EmptyExpr;
import kd.epm.eb.olap.impl.ext.expr.impl.MonthOnMonth;
import kd.epm.eb.olap.impl.ext.expr.impl.YearOnYear;
import kd.epm.eb.olap.impl.metadata.DataRow;

/**
 * Singleton service whose only fields are static, so calls share nothing except what they write
 * into the AnalyseQueryParameter they receive.
 */
public class AnalyseBudgetQueryService {

    private static final AnalyseBudgetQueryService instance = new AnalyseBudgetQueryService();

    private static final Log log = LogFactory.getLog(AnalyseBudgetQueryService.class);

    /**
     * Returns the shared instance; the same object is also used inside getAllBalances,
     * filterPageDimPerm and filterColDimPerm.
     */
    public static AnalyseBudgetQueryService getInstance() {
        return instance;
    }

    /**
     * Produces one page of report rows. Split ranges are worked out first when the query is
     * segmented; otherwise a single OLAP query loads everything up front. Row members are then
     * filled recursively, and any rows still buffered get their balance columns before the
     * collected rows are returned.
     */
    public List<Object[]> getAnalyseData(AnalyseQueryParameter queryParameter) {
        // 分类超过最大模型数的行维度区间
        if (queryParameter.getMaxQueryData() != 0 && queryParameter.isNeedSplit()) {
            // Segments are only needed when a page size is set and the row combinations exceed it;
            // reQueryOlap later walks this list by index.
            queryParameter.setSplitDimRanges(getSplitRanges(queryParameter));
        }
        // 临时数据存放区
        Map<MembersKey, IKDCell> dataMap = new HashMap<>(16);
        // Index d of this list holds the "!"-joined member keys of the first d+1 row dimensions
        // that have OLAP data, and existOlapData reads it by depth.
        List<Set<String>> dataKeyList = new ArrayList<>(16);
        // 无需分段时请求数据
        if (!queryParameter.isNeedSplit()) {
            // In segmented mode no query is made here; isNotNextSplitExistData loads segments
            // lazily when a row prefix has no data in the loaded one.
            reQueryOlap(queryParameter, null, dataMap, dataKeyList);
        }
        // Shown columns are kept, and so are hidden preset columns other than BUD_ACT_RATE and
        // BALANCE. That lets formula variables (getAllVariables) and permission lookups
        // (relDataColNotHasPerm) still resolve hidden inputs through colSettingMap.
        List<SchemeColSetting> schemeCol_afterFilter = queryParameter.getColSettings().stream()
                .filter(e -> e.getShow() ||
                        (SchemeColType.PRESET == e.getColType() &&
                                !AnalysePreColType.BUD_ACT_RATE.getNumber().equals(e.getNumber()) &&
                                !AnalysePreColType.BALANCE.getNumber().equals(e.getNumber())))
                .collect(Collectors.toList());
        // 存放列配置信息
        Map<Long, SchemeColSetting> colSettingMap = schemeCol_afterFilter.stream()
                .collect(Collectors.toMap(SchemeColSetting::getId, e -> e, (n1, n2) -> n2));

        // 将列配置转换为数据行
        List<IDataRow> dataRows = convertToDataRows(schemeCol_afterFilter, queryParameter);

        // When a page resumes from a given start row, the range counter must be moved to that row
        // before the recursion compares it with segment sizes.
        updateCountByNextPageStartRowMembers(queryParameter);
        // 获取控制维度
        getControlDimensions(queryParameter);
        // 补齐维度
        addDimMember(queryParameter, null, dataMap, dataKeyList, colSettingMap, dataRows, 0);

        // fillOtherData only flushes balances every 5000 buffered rows, so the remainder of fewer
        // rows is handled here. Skipping this would drop the last rows from the result.
        if (queryParameter.getTmpData().size() != 0) {
            // 获取预算余额以及该维度预算值，并设置单元格值
            // 此处共有两处计算预算余额，另一处见 fillOtherData
            Map<String, IBudgetBalance> balanceMap = getAllBalances(queryParameter);
            CommonServiceHelper.handleLog(log, "AnalyseBudgetQueryService_queryBalance: ", balanceMap.toString());
            dealControlCols(queryParameter, balanceMap, null);
        }
        // Rows with every value column empty were already left out by dealControlCols.
        return queryParameter.getAnalyseData();
    }

    /**
     * Converts the start row of the requested page into a linear position. For each row dimension,
     * the index of its start member is weighted by the product of the member counts of the deeper
     * dimensions. Example: dimensions of 3 and 4 members with start members at indexes 1 and 2
     * give 1*4 + 2 = 6 rows already passed.
     */
    private void updateCountByNextPageStartRowMembers(AnalyseQueryParameter queryParameter) {
        String[] nextPageStartRowMembers = queryParameter.getNextPageStartRowMembers();
        if (nextPageStartRowMembers == null) {
            return;
        }
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        for (int i = 0; i < rowDimKeys.size(); i++) {
            int index = queryParam.get(rowDimKeys.get(i)).indexOf(nextPageStartRowMembers[i]);
            updateRangeCount(index, queryParameter, i);
        }
        // Picks the segment just before the one holding the start row. With 6 rows passed and a
        // page size of 5, this gives 6/5 - 1 = 0, so the first segment test in reQueryOlap is made
        // against segment 0.
        queryParameter.setCurQueryDataCount((queryParameter.getCurRangeCount() / queryParameter.getMaxQueryData() - 1));
    }

    /**
     * Fills balance and control columns for every buffered row. tmpData and balanceMemberList are
     * index-aligned, one member map per buffered row. For each balance column the budget period is
     * resolved, the balance is looked up by control key and permissions are checked, and both
     * buffers are cleared at the end. exportParameter may be null; when it is given, the indexes
     * of the kept rows are recorded.
     */
    public void dealControlCols(AnalyseQueryParameter queryParameter,
                                Map<String, IBudgetBalance> balanceMap,
                                AnalyseExportParameter exportParameter) {
        List<String> balanceCols = queryParameter.getAnalyseColTypeGroup().getBalanceCols();
        Map<String, String> colKeys = queryParameter.getColKeys();
        List<String> colKeyList = queryParameter.getColKeyList();
        List<Map<String, String>> balanceMemberList = queryParameter.getBalanceMemberList();
        AnalyseColTypeGroup analyseColTypeGroup = queryParameter.getAnalyseColTypeGroup();
        Map<String, Map<String, String>> controlCols = analyseColTypeGroup.getControlCols();
        // Balance values are always shown with two decimals and half-up rounding.
        int defaultScale = 2;
        // A null checker means no cell-level member check, and checkCellDimNotHasPerm then reports
        // access.
        DimMemberPermChecker checker = getDimPermChecker(queryParameter);
        for (int i = 0; i < balanceMemberList.size(); i++) {
            Object[] analyseData = queryParameter.getTmpData().get(i);
            Map<String, String> balanceMemberMap = balanceMemberList.get(i);
            for (String balanceCol : balanceCols) {
                // Balance columns whose stored number is not a known preset type are skipped.
                AnalysePreColType preColType = AnalysePreColType.getColByNumber(colKeys.get(balanceCol));
                if (preColType == null) {
                    continue;
                }
                String colMember = analyseColTypeGroup.getColMemberMap().get(balanceCol);
                String bPeriod;
                // A balance column with no column member is the cumulative amount column, which
                // looks up its period under the "amountRange" key of maxMonthMap. When the column
                // dimension is the budget period, the column member itself is the period.
                // Otherwise the row's own period is used and the column-dimension member is
                // written into the row's map.
                if (colMember == null) {
                    bPeriod = "amountRange";
                } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(queryParameter.getColDimKey())) {
                    bPeriod = colKeys.get(colMember);
                } else {
                    bPeriod = balanceMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
                    // This writes into the shared map held in balanceMemberList. getAllBalances
                    // makes the same write with the same value, so the two methods build identical
                    // control keys.
                    balanceMemberMap.put(queryParameter.getColDimKey(), colKeys.get(colMember));
                }
                // Two copies are taken. The _new copy has its period replaced by the mapped
                // maximum month and is used for the balance lookup. The _perm copy keeps the row's
                // period for permission checks, except for amount-range columns, which also use
                // the mapped period.
                Map<String, String> balanceMemberMap_new = new HashMap<>(balanceMemberMap);
                Map<String, String> balanceMemberMap_perm = new HashMap<>(balanceMemberMap);
                balanceMemberMap_new.put(SysDimensionEnum.BudgetPeriod.getNumber(), queryParameter.getMaxMonthMap().get(bPeriod));
                if ("amountRange".equals(bPeriod)) {
                    balanceMemberMap_perm.put(SysDimensionEnum.BudgetPeriod.getNumber(), queryParameter.getMaxMonthMap().get(bPeriod));
                }
                // 根据期间映射将月份更新为最大月份
                IBudgetBalance budgetBalance = balanceMap.get(getCtlKey(balanceMemberMap_new, queryParameter.getControlDimensions()));
                if (budgetBalance == null) {
                    continue;
                }
                // Caches the denial result per column type for this balance column only; the
                // permission map and member map stay fixed within one balance column, which
                // checkSingleColTypeNotHasPerm relies on.
                Map<AnalysePreColType, Boolean> permMap = new HashMap<>(16);
                boolean showBalanceValue = false;
                // 获取预算余额列值
                if (!checkCurColTypeNotHasPerm(queryParameter,
                        Arrays.asList(AnalysePreColType.BUDGET, AnalysePreColType.CONTROL_OCCUPY,
                                AnalysePreColType.CONTROL_EXECUTE, AnalysePreColType.INIT_ACTUAL,
                                AnalysePreColType.BUD_OCCUPY),
                        Arrays.asList("#", (colMember == null ? "amountRange" : colMember)),
                        balanceMemberMap_perm, permMap, checker)) {
                    // A balance is written only when the calculator yields an actual or a budget
                    // figure. showBalanceValue also decides whether the control type name is
                    // shown.
                    if (Calculator.calc(budgetBalance, CalculatorTypeEnum.ACTUAL.getNumber()) != null ||
                            Calculator.calc(budgetBalance, CalculatorTypeEnum.BUDGET.getNumber()) != null) {
                        showBalanceValue = true;
                        BigDecimal balance = budgetBalance.getBalance();
                        if (balance != null) {
                            analyseData[colKeyList.indexOf(balanceCol)] = balance.setScale(defaultScale, BigDecimal.ROUND_HALF_UP);
                        }
                    }
                }
                if (controlCols == null) {
                    continue;
                }
                // 获取预算控制结果列值
                Map<String, String> controlColMap = controlCols.get(balanceCol);
                if (controlColMap == null) {
                    continue;
                }
                for (Map.Entry<String, String> entry : controlColMap.entrySet()) {
                    String colType = entry.getKey();
                    String colKey = entry.getValue();
                    AnalysePreColType preColType_1 = AnalysePreColType.getColByNumber(colType);
                    if (preColType_1 == null) {
                        continue;
                    }
                    if (AnalysePreColType.CONTROL_TYPE == preColType_1) {
                        // The control type name is shown only alongside a shown balance, so a
                        // hidden balance never reveals its setting.
                        if (budgetBalance.getSetting() != null && showBalanceValue) {
                            analyseData[colKeyList.indexOf(colKey)] = budgetBalance.getSetting().getSettingType().getName();
                        }
                    } else if (AnalysePreColType.CONTROL_BUD_ACT_RATE == preColType_1) {
                        // 预算执行率
                        BigDecimal actualData = null;
                        // The execution rate needs both the actual parts and the budget to be
                        // visible; if either is denied, that operand stays null and the cell is
                        // left unchanged.
                        if (!checkCurColTypeNotHasPerm(queryParameter,
                                Arrays.asList(AnalysePreColType.CONTROL_OCCUPY, AnalysePreColType.CONTROL_EXECUTE,
                                        AnalysePreColType.INIT_ACTUAL, AnalysePreColType.BUD_OCCUPY),
                                Arrays.asList("#", (colMember == null ? "amountRange" : colMember)),
                                balanceMemberMap_perm, permMap, checker)) {
                            actualData = ConvertUtils.toDecimal(
                                    Calculator.calc(budgetBalance, CalculatorTypeEnum.ACTUAL.getNumber()));
                        }
                        BigDecimal budgetData = null;
                        if (!checkCurColTypeNotHasPerm(queryParameter,
                                Collections.singletonList(AnalysePreColType.BUDGET),
                                Arrays.asList("#", (colMember == null ? "amountRange" : colMember)),
                                balanceMemberMap_perm, permMap, checker)) {
                            budgetData = ConvertUtils.toDecimal(
                                    Calculator.calc(budgetBalance, CalculatorTypeEnum.BUDGET.getNumber()));
                        }
                        if (actualData == null || budgetData == null) {
                            continue;
                        }
                        // A zero budget or zero actual gives "0.00%", which also avoids division
                        // by zero.
                        if (budgetData.compareTo(BigDecimal.ZERO) == 0 || actualData.compareTo(BigDecimal.ZERO) == 0) {
                            analyseData[colKeyList.indexOf(colKey)] = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP) + "%";
                            continue;
                        }
                        // The rate is actual*100/budget with two decimals. Example: actual 250 and
                        // budget 1000 give 25000/1000 = "25.00%".
                        analyseData[colKeyList.indexOf(colKey)] = actualData.multiply(BigDecimal.TEN.pow(2))
                                .divide(budgetData, 2, BigDecimal.ROUND_HALF_UP) + "%";
                    } else if (AnalysePreColType.CONTROL_ACTUAL == preColType_1) {
                        // CONTROL_ACTUAL is checked against all actual component types rather than
                        // its own type, unlike the other control columns below.
                        CalculatorTypeEnum calculatorType = getCalculateType(preColType_1);
                        if (calculatorType == null) {
                            continue;
                        }
                        if (checkCurColTypeNotHasPerm(queryParameter,
                                Arrays.asList(AnalysePreColType.CONTROL_OCCUPY, AnalysePreColType.CONTROL_EXECUTE,
                                        AnalysePreColType.INIT_ACTUAL, AnalysePreColType.BUD_OCCUPY),
                                Arrays.asList("#", (colMember == null ? "amountRange" : colMember)),
                                balanceMemberMap_perm, permMap, checker)) {
                            continue;
                        }
                        analyseData[colKeyList.indexOf(colKey)] = ConvertUtils.toDecimal(Calculator.calc(budgetBalance, calculatorType.getNumber()));
                    } else {
                        CalculatorTypeEnum calculatorType = getCalculateType(preColType_1);
                        if (calculatorType == null) {
                            continue;
                        }
                        if (checkCurColTypeNotHasPerm(queryParameter,
                                Collections.singletonList(preColType_1),
                                Arrays.asList("#", (colMember == null ? "amountRange" : colMember)),
                                balanceMemberMap_perm, permMap, checker)) {
                            continue;
                        }
                        analyseData[colKeyList.indexOf(colKey)] = ConvertUtils.toDecimal(Calculator.calc(budgetBalance, calculatorType.getNumber()));
                    }
                }
            }

            // A row is published only if some non-dimension column holds a nonzero number;
            // otherwise it is dropped, along with its export index.
            if (!isAllColEmpty(analyseData, colKeys, colKeyList, queryParameter.getModelCacheHelper())) {
                queryParameter.getAnalyseData().add(analyseData);
                if (exportParameter != null) {
                    exportParameter.getEnableRowIndex().add(i);
                }
            }
        }

        // Both buffers are cleared together, so the next batch starts index-aligned.
        queryParameter.getTmpData().clear();
        queryParameter.getBalanceMemberList().clear();
    }

    /**
     * Maps the three control value columns to calculator types; every other type yields null,
     * which callers treat as "skip this column".
     */
    private CalculatorTypeEnum getCalculateType(AnalysePreColType preColType) {
        if (preColType == null) {
            return null;
        }
        CalculatorTypeEnum calculatorType = null;
        switch (preColType) {
            case CONTROL_OCCUPY:
                calculatorType = CalculatorTypeEnum.OCCUPATION;
                break;
            case CONTROL_EXECUTE:
                calculatorType = CalculatorTypeEnum.EXECUTE;
                break;
            case CONTROL_ACTUAL:
                calculatorType = CalculatorTypeEnum.ACTUAL;
                break;
            default:
        }
        return calculatorType;
    }

    /**
     * Cuts the row-dimension Cartesian product into segments of at most maxQueryData rows. The
     * segment end is kept as a mixed-radix counter: one digit per row dimension, advanced from the
     * innermost dimension outward with carries. Example: dimensions of 2 and 3 members with 4 rows
     * per segment. Segment one ends at digits (1,1), i.e. 1*3+1 = 4 rows. Segment two starts there
     * and wraps. Segments are produced until their count times maxQueryData reaches the total of
     * 6.
     */
    private List<SplitDimRange> getSplitRanges(AnalyseQueryParameter queryParameter) {
        List<SplitDimRange> splitDimRanges = new ArrayList<>(16);
        // 行维度key
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        // 维度成员列表
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        // 最大查询数据量
        int maxQueryData = queryParameter.getMaxQueryData();
        int maxSize = 1;
        // 计算最大模型数
        for (String rowDimKey : rowDimKeys) {
            // Total combinations is the product of the member counts, so an empty member list
            // makes it zero and no segment is built.
            maxSize *= queryParam.get(rowDimKey).size();
        }
        SplitDimRange preRange = null;
        Stack<SplitMemberRange> stack = new Stack<>();
        int curSize = 0;
        while (curSize < maxSize) {
            // retainSize starts as the rows this segment adds, and after each dimension it becomes
            // the carry passed outward.
            int retainSize = maxQueryData;
            for (int i = rowDimKeys.size() - 1; i >= 0; i--) {
                String dimKey = rowDimKeys.get(i);
                List<String> memberList = queryParam.get(dimKey);
                int memberListSize = memberList.size();
                // 当前维度平均分到的查询数量
                int curDimRetainSize = retainSize % memberListSize;
                // 除去当前维度，剩余维度需要查询的数量
                retainSize = retainSize / memberListSize;
                int preSize = 0;
                if (preRange != null) {
                    // A segment starts where the previous one ended, digit by digit.
                    preSize = preRange.getMemberRange(i).getEnd();
                }
                curDimRetainSize = curDimRetainSize + preSize;
                // 当前维度不够分或者除不尽，多余分到前面的维度
                if (curDimRetainSize >= memberListSize) {
                    retainSize++;
                    curDimRetainSize = curDimRetainSize - memberListSize;
                }
                // Clamps the digit so it stays a valid member index.
                if (curDimRetainSize >= memberListSize) {
                    curDimRetainSize = memberListSize - 1;
                }
                boolean isContainsAll = checkIsContainsAll(retainSize, preSize, curDimRetainSize);
                stack.push(new SplitMemberRange(preSize, curDimRetainSize, isContainsAll));
                // With no carry left, the outer dimensions are untouched in this segment and take
                // their members from the previous segment below.
                if (retainSize == 0) {
                    break;
                }
            }
            SplitDimRange range = new SplitDimRange();
            // Rebuilds the range in row-dimension order. Outer dimensions the carry never reached
            // reuse the previous segment's range, or (0,0) for the first segment. The popped
            // entries come out from the outermost reached dimension inward, which matches their
            // order in the list.
            for (int i = rowDimKeys.size(); i > 0; i--) {
                if (i > stack.size()) {
                    if (preRange == null) {
                        range.addMemberRange(new SplitMemberRange(0, 0, false));
                    } else {
                        range.addMemberRange(preRange.getMemberRange(rowDimKeys.size() - i));
                    }
                } else {
                    range.addMemberRange(stack.pop());
                }
            }
            splitDimRanges.add(range);
            preRange = range;
            curSize = splitDimRanges.size() * maxQueryData;
        }
        return splitDimRanges;
    }

    /**
     * Tells whether a segment covers every member of one dimension. No carry means only a slice.
     * Exactly one carry covers all members only when the start index is not after the end index.
     * Two or more carries mean the dimension cycled through fully.
     */
    public boolean checkIsContainsAll(int retainSize, int preSize, int curDimRetainSize) {
        if (retainSize == 0) {
            return false;
        } else if (retainSize == 1) {
            return preSize <= curDimRetainSize;
        } else {
            return true;
        }
    }

    // 补充需要的查询数据
    public void dealQueryParam(Map<String, Set<String>> queryParam, AnalyseQueryParameter queryParameter) {
        // 补齐期间列或行分析配置中，未选择的维度
        fillCustomMembers(queryParam, queryParameter);
        // 补充期间列金额行专用期间范围
        addAmountPeriodRange(queryParam, queryParameter);
        // 补充页面维度
        addPageDims(queryParam, queryParameter);
        // 添加录入项，预算余额信息
        addSpecialMembers(queryParam, queryParameter);
        // 添加引用期间
        addRefPeriods(queryParam, queryParameter);
    }

    /**
     * Adds the lead periods that formula columns reference (collected in addFormulaRelDataCols) so
     * their base-period cells are loaded too.
     */
    private void addRefPeriods(Map<String, Set<String>> queryParam, AnalyseQueryParameter queryParameter) {
        List<String> refPeriods = queryParameter.getRefPeriods();
        if (refPeriods != null) {
            queryParam.get(SysDimensionEnum.BudgetPeriod.getNumber()).addAll(refPeriods);
        }
    }

    // 计算所有预算余额1对多
    public Map<String, IBudgetBalance> getAllBalances(AnalyseQueryParameter queryParameter) {
        List<String> controlDimensions = queryParameter.getControlDimensions();
        List<Map<String, String>> balanceMemberList = queryParameter.getBalanceMemberList();
        AnalyseColTypeGroup analyseColTypeGroup = queryParameter.getAnalyseColTypeGroup();
        List<String> balanceCols = analyseColTypeGroup.getBalanceCols();
        Map<String, String> colKeys = queryParameter.getColKeys();
        List<Map<String, String>> balanceMemberList_new = new ArrayList<>(16);
        Set<String> balanceMemberJson = new HashSet<>(16);
        for (Map<String, String> balanceMemberMap : balanceMemberList) {
            for (String balanceCol : balanceCols) {
                AnalysePreColType preColType = AnalysePreColType.getColByNumber(colKeys.get(balanceCol));
                if (preColType == null) {
                    continue;
                }
                String colMember = analyseColTypeGroup.getColMemberMap().get(balanceCol);
                String bPeriod;
                if (colMember == null) {
                    bPeriod = "amountRange";
                } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(queryParameter.getColDimKey())) {
                    bPeriod = colKeys.get(colMember);
                } else {
                    bPeriod = balanceMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
                    // Same write as in dealControlCols; whichever of the two runs first leaves the
                    // row map holding the column-dimension member.
                    balanceMemberMap.put(queryParameter.getColDimKey(), colKeys.get(colMember));
                }
                Map<String, String> balanceMemberMap_new = new HashMap<>(balanceMemberMap);
                balanceMemberMap_new.put(SysDimensionEnum.BudgetPeriod.getNumber(), queryParameter.getMaxMonthMap().get(bPeriod));
                String membersJson = SerializationUtils.toJsonString(balanceMemberMap_new);
                if (balanceMemberJson.add(membersJson)) {
                    balanceMemberList_new.add(balanceMemberMap_new);
                }
            }
        }

        List<String> types = new ArrayList<>(16);
        types.add(BgControlSettingTypeEnum.MONTH.getNumber());
        CommonServiceHelper.handleLog(log, "AnalyseBudgetQueryService_queryBalance(members): ",
                balanceMemberList_new.toString());
        // The two true flags are passed through unchanged to queryBalance, whose meaning is not
        // visible here.
        Collection<IBudgetBalance> balances = new BgControlCallerImpl().queryBalance(queryParameter.getModelId(), balanceMemberList_new, types, true,
                true, queryParameter.getBizModelId());
        Map<String, IBudgetBalance> balanceMap = new HashMap<>(16);
        balances.forEach(e -> {
            // If two balances produce the same control key, the later one replaces the earlier.
            IBudgetBalance balance = balanceMap.put(instance.getCtlKey(e, controlDimensions), e);
        });

        return balanceMap;
    }

    /**
     * Sorts every non-dimension column key into groups that later steps read. Pre-formula, balance
     * and control columns add the hidden input columns they depend on, and formula columns get
     * their referenced data columns. New keys are gathered in toAddKeyMap and merged into colKeys
     * only after the loop, because colKeys is being iterated.
     */
    public AnalyseColTypeGroup classifyAnalyseColType(AnalyseQueryParameter queryParameter) {
        AnalyseColTypeGroup analyseColTypeGroup = new AnalyseColTypeGroup();
        Map<String, String> colKeys = queryParameter.getColKeys();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Map<String, String> toAddKeyMap = new HashMap<>(16);
        for (Map.Entry<String, String> colKey : colKeys.entrySet()) {
            String key = colKey.getKey();
            String value = colKey.getValue();
            // Columns whose value names a model dimension hold row members, not values, and need
            // no classification.
            if (isDimensionCol(value, modelCacheHelper)) {
                continue;
            }
            addToColMemberMap(analyseColTypeGroup, key, value);
            AnalysePreColType preColType = AnalysePreColType.getColByNumber(value);
            if (preColType == null) {
                // Non-preset values of the form "formula<id>" carry the formula column's id after
                // the prefix. Example: "formula42" gives id 42. Anything else is an other column.
                if (value.startsWith("formula")) {
                    analyseColTypeGroup.addFormulaCol(key);
                    analyseColTypeGroup.addFormulaInfo(key, Long.parseLong(value.replace("formula", "")));
                } else {
                    analyseColTypeGroup.addOtherCol(key);
                }
                continue;
            }
            switch (preColType) {
                case BUD_ACT_RATE:
                    analyseColTypeGroup.addPreFormulaCol(key);
                    // The listed input types are added as hidden data columns under the same
                    // column member; the set check in addRelateDataCol turns repeated types into
                    // no-ops.
                    addRelateDataCol(analyseColTypeGroup, toAddKeyMap, queryParameter,
                            Arrays.asList(AnalysePreColType.OCCUPY, AnalysePreColType.EXECUTE, AnalysePreColType.EXECUTE,
                                    AnalysePreColType.INIT_ACTUAL, AnalysePreColType.BUDGET),
                            null, key);
                    break;
                case ACTUAL:
                    analyseColTypeGroup.addPreFormulaCol(key);
                    addRelateDataCol(analyseColTypeGroup, toAddKeyMap, queryParameter,
                            Arrays.asList(AnalysePreColType.OCCUPY, AnalysePreColType.EXECUTE, AnalysePreColType.EXECUTE,
                                    AnalysePreColType.INIT_ACTUAL),
                            null, key);
                    break;
                case BALANCE:
                    analyseColTypeGroup.addPreFormulaCol(key);
                    addRelateDataCol(analyseColTypeGroup, toAddKeyMap, queryParameter,
                            Arrays.asList(AnalysePreColType.OCCUPY, AnalysePreColType.EXECUTE, AnalysePreColType.BUDGET,
                                    AnalysePreColType.INIT_ACTUAL, AnalysePreColType.BUD_OCCUPY), null, key);
                    break;
                case CONTROL_BALANCE:
                    analyseColTypeGroup.addBalanceCol(key);
                    break;
                default:
                    // Types marked as control-derived are grouped under a CONTROL_BALANCE key
                    // built from the same column member. That key is appended to colKeyList if
                    // absent, so the balance is queried even when its column is not shown.
                    if (preColType.getControlRefCol()) {
                        String balanceKey = getPreColKey(analyseColTypeGroup.getColMemberMap(), key, AnalysePreColType.CONTROL_BALANCE);
                        analyseColTypeGroup.addControlCol(balanceKey, key, preColType);
                        if (!queryParameter.getColKeyList().contains(balanceKey)) {
                            queryParameter.getColKeyList().add(balanceKey);
                            addToColMemberMap(analyseColTypeGroup, balanceKey, AnalysePreColType.CONTROL_BALANCE.getNumber());
                            toAddKeyMap.put(balanceKey, AnalysePreColType.CONTROL_BALANCE.getNumber());
                        }
                    } else {
                        analyseColTypeGroup.addDataCol(key);
                    }
                    break;
            }
        }
        addFormulaRelDataCols(analyseColTypeGroup, queryParameter, colKeys, toAddKeyMap);
        colKeys.putAll(toAddKeyMap);
        return analyseColTypeGroup;
    }

    /**
     * Resolves which data columns each formula column reads and which extra budget periods those
     * reads need, then adds the referenced preset columns as hidden data columns. It stores
     * refPeriods and formulaRelDataMap for later steps: addRefPeriods, convertToDataRows through
     * refColTypes, and relDataColNotHasPerm.
     */
    private void addFormulaRelDataCols(AnalyseColTypeGroup analyseColTypeGroup, AnalyseQueryParameter queryParameter, Map<String, String> colKeys,
                                       Map<String, String> toAddKeyMap) {
        Map<String, Long> formulaMap = analyseColTypeGroup.getFormulaMap();
        if (formulaMap.size() == 0) {
            return;
        }
        QFilter qFilter = new QFilter("id", "in", formulaMap.values());
        DynamicObjectCollection cols = QueryServiceHelper.query("eb_execcolentity", "id, formula", new QFilter[]{qFilter});
        if (cols.size() == 0) {
            return;
        }

        List<String> toAddPeriods = new ArrayList<>(16);
        Map<String, Set<String>> formulaRelPeriodMap = new HashMap<>(16);

        List<Long> relDataIds = new ArrayList<>(16);
        Map<Long, List<Long>> formulaRelDataMap = new HashMap<>(16);
        for (DynamicObject col : cols) {
            long id = col.getLong("id");
            String formulaString = col.getString("formula");
            // The stored formula is a JSON object; "expr" holds the expression text and "fm" the
            // display format later read by getFormulaValue.
            Map<String, String> formulaInfoMap = SerializationUtils.fromJsonString(formulaString, Map.class);
            String expr = formulaInfoMap.get("expr");
            List<Long> relDataList = new ArrayList<>(16);
            DataRow dataRow = new DataRow();
            dataRow.setExpression(expr);
            IAnalyseExpr analyseExpr = AnalyseExprParse.parse(dataRow, queryParameter.getModelCacheHelper(), null,
                    null);
            // An EmptyExpr means the analysis-expression parser did not recognise the text, so it
            // is treated as an Excel formula and its references are collected from the syntax
            // tree.
            if (analyseExpr instanceof EmptyExpr) {
                // excel 公式
                Expr expression = FormulaEngine.parseFormula(expr);
                // Only a binary expression is walked, so a formula that is a lone reference or a
                // function call adds no ids here.
                if (expression instanceof BinaryExpr) {
                    BinaryExpr binaryExpr = (BinaryExpr) expression;
                    addRelDataId(binaryExpr, relDataList);
                }
            } else {
                List<String> params = analyseExpr.getParams();
                Map<String, IDataRow> dataRowMap = new HashMap<>(16);
                params.forEach(e -> {
                    // Parameters have the form "A<id>", matching the index convertToDataRows gives
                    // each data row; dropping the first character yields the column id.
                    relDataList.add(Long.parseLong(e.substring(1)));
                    // 存入空数据用于计算基准期间
                    DataRow row = new DataRow();
                    row.setIndex(e);
                    row.setMetas(new HashMap<>(16));
                    dataRowMap.put(e, row);
                });
                analyseExpr.setDataRowMap(dataRowMap);

                addPeriod(analyseExpr, queryParameter, dataRow, formulaMap, colKeys, toAddPeriods, formulaRelPeriodMap,
                        id);
            }
            formulaRelDataMap.put(id, relDataList);
            relDataIds.addAll(relDataList);
        }
        // refPeriods is set before the early return below, so addRefPeriods sees the lead periods
        // even when no referenced column could be resolved.
        queryParameter.setRefPeriods(toAddPeriods);
        QFilter qf = new QFilter("id", "in", relDataIds);
        DynamicObjectCollection execCols = QueryServiceHelper.query("eb_execcolentity", "id, number",
                new QFilter[]{qf});
        if (execCols.size() == 0) {
            return;
        }
        Map<Long, String> colInfo = execCols.stream()
                .collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("number")));
        for (Map.Entry<Long, List<Long>> entry : formulaRelDataMap.entrySet()) {
            Long formulaId = entry.getKey();
            List<Long> colIds = entry.getValue();
            for (Long colId : colIds) {
                String colKey = colInfo.get(colId);
                AnalysePreColType analysePreColType = AnalysePreColType.getColByNumber(colKey);
                // Several column keys can share one formula id (one per column member), and each
                // gets its own referenced columns.
                List<String> formulaKeys = getKeysByValue(formulaMap, formulaId);
                formulaKeys.forEach(e -> {
                    Set<String> refPeriods = formulaRelPeriodMap.get(e);
                    // Without recorded lead periods, the referenced column sits under the
                    // formula's own column member. With them, one hidden column per lead period is
                    // added, keyed by that period, and the period is remembered as a referenced
                    // amount period.
                    if (refPeriods == null) {
                        addRelateDataCol(analyseColTypeGroup, toAddKeyMap, queryParameter, analysePreColType, null, e);
                        queryParameter.addRefColTypes(analysePreColType);
                    } else {
                        for (String refPeriod : refPeriods) {
                            addRelateDataCol(analyseColTypeGroup, toAddKeyMap, queryParameter, analysePreColType,
                                    refPeriod, e);
                            queryParameter.addRefColTypes(analysePreColType);
                            queryParameter.addReferAmountPeriods(refPeriod);
                        }
                    }
                });
            }
        }
        queryParameter.setFormulaRelDataMap(formulaRelDataMap);
    }

    /**
     * Collects the lead periods a period-relative expression needs. If the column dimension is not
     * the budget period, every queried period is tried on a fresh instance of the same expression
     * class, and only periods not already queried are added. Otherwise each column key of this
     * formula is resolved to its own period, or to all amount periods for "amountrange", and is
     * reparsed with it. The per-key set is recorded in formulaRelPeriodMap.
     */
    private void addPeriod(IAnalyseExpr analyseExpr, AnalyseQueryParameter queryParameter, DataRow dataRow,
                           Map<String, Long> formulaMap, Map<String, String> colKeys, List<String> toAddPeriods,
                           Map<String, Set<String>> formulaRelPeriodMap, long id) {
        String colDimKey = queryParameter.getColDimKey();
        List<String> controlKeys = null;
        List<String> curPeriods = new ArrayList<>(16);
        List<String> periodNumbers = queryParameter.getQueryParam().get(SysDimensionEnum.BudgetPeriod.getNumber());
        Map<String, String> commonMap = new HashMap<>(16);
        analyseExpr.setCommMemberMap(commonMap);
        if (!SysDimensionEnum.BudgetPeriod.getNumber().equals(colDimKey)) {
            curPeriods.addAll(periodNumbers);
            for (String curPeriod : curPeriods) {
                Class<? extends IAnalyseExpr> aClass = analyseExpr.getClass();
                IAnalyseExpr tmp = TypesContainer.createInstance(aClass);
                tmp.setParams(analyseExpr.getParams());
                tmp.setCommMemberMap(analyseExpr.getCommMemberMap());
                tmp.setDataRowMap(analyseExpr.getDataRowMap());
                tmp.setModelCacheHelper(analyseExpr.getModelCacheHelper());
                // The period is written into commonMap before leadPeriod reads the metas, so each
                // pass sees its own current period.
                commonMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), curPeriod);
                leadPeriod(tmp, toAddPeriods, periodNumbers);
            }
        } else {
            controlKeys = getKeysByValue(formulaMap, id);
            for (String controlKey : controlKeys) {
                boolean checkContain = true;
                // The column member is recovered from the key by stripping the "_formula<id>"
                // suffix and the "entryentity_" prefix; "amountrange" marks the cumulative column.
                String replace = controlKey.replace("_formula" + id, "");
                replace = replace.replace("entryentity_", "");
                Set<String> periods = new HashSet<>(16);
                if ("amountrange".equals(replace)) {
                    periods.addAll(queryParameter.getAmountPeriods());
                    // For the cumulative column every lead period is added, even one already in
                    // the query.
                    checkContain = false;
                } else {
                    String colDimNumber = colKeys.get(replace);
                    if (periodNumbers.contains(colDimNumber)) {
                        periods.add(colDimNumber);
                    }
                }

                Set<String> allLeadPeriods = new HashSet<>(16);
                for (String period : periods) {
                    commonMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), period);
                    IAnalyseExpr analyseExpr_new = AnalyseExprParse.parse(dataRow,
                            analyseExpr.getModelCacheHelper(), analyseExpr.getDataRowMap(), commonMap);
                    Map<String, Set<String>> metas = analyseExpr_new.getMetas();
                    if (metas == null) {
                        continue;
                    }
                    Set<String> leadPeriods = metas.get(SysDimensionEnum.BudgetPeriod.getNumber());
                    if (leadPeriods == null) {
                        continue;
                    }
                    allLeadPeriods.addAll(leadPeriods);
                    for (String leadPeriod : leadPeriods) {
                        if (checkContain && periodNumbers.contains(leadPeriod)) {
                            continue;
                        }
                        toAddPeriods.add(leadPeriod);
                    }
                }
                // The set is stored even when empty; an empty set later adds no referenced
                // columns, unlike a missing entry.
                formulaRelPeriodMap.put(controlKey, allLeadPeriods);
            }
        }
    }

    /**
     * Reverse lookup from a formula id to every column key that uses it; it returns an empty list
     * for an empty map.
     */
    private List<String> getKeysByValue(Map<String, Long> map, Long entryKey) {
        List<String> keyList = new ArrayList<>(16);
        if (map.size() == 0) {
            return keyList;
        }
        map.forEach((key, value) -> {
            if (value.equals(entryKey)) {
                keyList.add(key);
            }
        });
        return keyList;
    }

    /**
     * Walks both sides of a binary expression recursively. Each CompoundId operand is a reference
     * like "A12", whose number after the first character is the referenced column id (12 here).
     */
    private void addRelDataId(BinaryExpr binaryExpr, List<Long> relDataList) {
        Expr left = binaryExpr.getLeft();
        if (left instanceof BinaryExpr) {
            addRelDataId((BinaryExpr) left, relDataList);
        } else if (left instanceof CompoundId) {
            CompoundId compoundId = (CompoundId) left;
            relDataList.add(Long.parseLong(compoundId.toString().substring(1)));
        }
        Expr right = binaryExpr.getRight();
        if (right instanceof BinaryExpr) {
            addRelDataId((BinaryExpr) right, relDataList);
        } else if (right instanceof CompoundId) {
            CompoundId compoundId = (CompoundId) right;
            relDataList.add(Long.parseLong(compoundId.toString().substring(1)));
        }
    }

    /**
     * Adds lead periods named in the expression's metas that the query does not already contain;
     * missing metas or a missing period entry add nothing.
     */
    private void leadPeriod(IAnalyseExpr analyseExpr, List<String> toAddPeriods, List<String> periodNumbers) {
        Map<String, Set<String>> metas = analyseExpr.getMetas();
        if (metas == null) {
            return;
        }
        Set<String> periods = metas.get(SysDimensionEnum.BudgetPeriod.getNumber());
        if (periods == null) {
            return;
        }
        for (String period : periods) {
            if (!periodNumbers.contains(period)) {
                toAddPeriods.add(period);
            }
        }
    }

    /**
     * Derives a key's column member by removing "entryentity_" and "_<number>". Example:
     * "entryentity_x_N" with number N gives "x". Amount-range keys get no entry, so getPreColKey
     * falls back to "amountrange" for them.
     */
    private void addToColMemberMap(AnalyseColTypeGroup analyseColTypeGroup, String key, String colNumber) {
        String controlKey = key.replace("entryentity_", "");
        controlKey = controlKey.replace("_" + colNumber, "");
        if (!"amountrange".equals(controlKey)) {
            analyseColTypeGroup.addColMember(key, controlKey);
        }
    }

    private void addRelateDataCol(AnalyseColTypeGroup analyseColTypeGroup,
                                  Map<String, String> toAddKeyMap,
                                  AnalyseQueryParameter queryParameter,
                                  AnalysePreColType colType, String period, String colKey) {
        addRelateDataCol(analyseColTypeGroup, toAddKeyMap, queryParameter, Collections.singletonList(colType),
                period, colKey);
    }

    /**
     * Appends hidden input columns for each type to colKeyList and registers them as data columns
     * or, for control-derived types, under a CONTROL_BALANCE key. colSet is a copy of the list, so
     * duplicate keys are added once.
     */
    private void addRelateDataCol(AnalyseColTypeGroup analyseColTypeGroup,
                                  Map<String, String> toAddKeyMap,
                                  AnalyseQueryParameter queryParameter,
                                  List<AnalysePreColType> colTypes, String period, String colKey) {
        Map<String, String> colMemberMap = analyseColTypeGroup.getColMemberMap();
        List<String> colKeyList = queryParameter.getColKeyList();
        Set<String> colSet = new HashSet<>(colKeyList);
        for (AnalysePreColType colType : colTypes) {
            String preColKey;
            if (period == null) {
                preColKey = getPreColKey(colMemberMap, colKey, colType);
            } else {
                // A key for a lead period is built from the period number, with dots turned into
                // underscores and the text lowercased. Example: period "FY.M1" and type N give
                // "entryentity_fy_m1_N".
                preColKey = "entryentity_" + period.replaceAll("\\.", "_")
                        .toLowerCase() + "_" + colType.getNumber();
            }
            if (colSet.add(preColKey)) {
                colKeyList.add(preColKey);
                addToColMemberMap(analyseColTypeGroup, preColKey, colType.getNumber());
                if (colType.getControlRefCol()) {
                    String balanceKey = getPreColKey(colMemberMap, preColKey, AnalysePreColType.CONTROL_BALANCE);
                    analyseColTypeGroup.addControlCol(balanceKey, preColKey, colType);
                    if (colSet.add(balanceKey)) {
                        colKeyList.add(balanceKey);
                        addToColMemberMap(analyseColTypeGroup, balanceKey, AnalysePreColType.CONTROL_BALANCE.getNumber());
                        toAddKeyMap.put(balanceKey, AnalysePreColType.CONTROL_BALANCE.getNumber());
                    }
                } else {
                    analyseColTypeGroup.addDataCol(preColKey);
                }
                toAddKeyMap.put(preColKey, colType.getNumber());
            }
        }
    }

    /**
     * Widens the special dimensions so one OLAP query also returns the occupation, execution,
     * actual-change and budget-occupation cells that preset columns read. Copies are taken so the
     * original sets are replaced, not changed. Without permission lists, every needed member is
     * added, including the two adjust audit trails when set. With them, members are added only for
     * column types not denied at page level ("#").
     */
    private void addSpecialMembers(Map<String, Set<String>> queryInfo, AnalyseQueryParameter queryParameter) {
        Set<String> tmp = queryInfo.get(SysDimensionEnum.ChangeType.getNumber());
        Set<String> changeTypeMembers = new HashSet<>(tmp);
        tmp = queryInfo.get(SysDimensionEnum.AuditTrail.getNumber());
        Set<String> auditTrails = new HashSet<>(tmp);
        tmp = queryInfo.get(SysDimensionEnum.DataType.getNumber());
        Set<String> dataTypes = new HashSet<>(tmp);
        tmp = queryInfo.get(SysDimensionEnum.Version.getNumber());
        Set<String> versions = new HashSet<>(tmp);

        Map<String, List<AnalysePreColType>> notHasPermColTypes = queryParameter.getNotHasPermColTypes();
        if (!queryParameter.isCheckDimPerm() || notHasPermColTypes == null) {
            changeTypeMembers.add("Occupation");
            changeTypeMembers.add("Execute");
            changeTypeMembers.add("ActualChanges");

            auditTrails.add("EntityInput");
            auditTrails.add("BudgetOccupation");
            String adjustAuditTrail = queryParameter.getAdjustAuditTrail();
            if (StringUtils.isNotEmpty(adjustAuditTrail)) {
                auditTrails.add(adjustAuditTrail);
            }
            String adjpstAuditTrail = queryParameter.getAdjpstAuditTrail();
            if (StringUtils.isNotEmpty(adjpstAuditTrail)) {
                auditTrails.add(adjpstAuditTrail);
            }

            dataTypes.add("Actual");

            versions.add("ACTUAL");
        } else {
            List<AnalysePreColType> analysePreColTypes = notHasPermColTypes.get("#");
            if (analysePreColTypes.contains(AnalysePreColType.BUDGET)) {
                // A denied budget removes the originally selected audit trails. If budget
                // occupation is also denied, the change type, data type and version selections are
                // dropped too, and only members for still-allowed actual types are added back
                // below.
                auditTrails.clear();
                if (analysePreColTypes.contains(AnalysePreColType.BUD_OCCUPY)) {
                    changeTypeMembers.clear();
                    dataTypes.clear();
                    versions.clear();
                }
            }
            if (!analysePreColTypes.contains(AnalysePreColType.OCCUPY)) {
                changeTypeMembers.add("Occupation");
                auditTrails.add("EntityInput");
                dataTypes.add("Actual");
                versions.add("ACTUAL");
            }
            if (!analysePreColTypes.contains(AnalysePreColType.EXECUTE)) {
                changeTypeMembers.add("Execute");
                auditTrails.add("EntityInput");
                dataTypes.add("Actual");
                versions.add("ACTUAL");
            }
            if (!analysePreColTypes.contains(AnalysePreColType.INIT_ACTUAL)) {
                changeTypeMembers.add("ActualChanges");
                auditTrails.add("EntityInput");
                dataTypes.add("Actual");
                versions.add("ACTUAL");
            }
            if (!analysePreColTypes.contains(AnalysePreColType.BUD_OCCUPY)) {
                auditTrails.add("BudgetOccupation");
            }
        }
        queryInfo.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeMembers);
        queryInfo.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrails);
        queryInfo.put(SysDimensionEnum.DataType.getNumber(), dataTypes);
        queryInfo.put(SysDimensionEnum.Version.getNumber(), versions);
    }

    /**
     * Adds the cumulative-range periods to the selected budget periods in a new set; duplicates
     * merge.
     */
    private void addAmountPeriodRange(Map<String, Set<String>> queryParam, AnalyseQueryParameter queryParameter) {
        Set<String> amountPeriods = queryParameter.getAmountPeriods();
        Set<String> members = queryParam.get(SysDimensionEnum.BudgetPeriod.getNumber());
        Set<String> periods = new HashSet<>(amountPeriods);
        periods.addAll(members);
        queryParam.put(SysDimensionEnum.BudgetPeriod.getNumber(), periods);
    }

    // 补全未选择的维度
    public void fillCustomMembers(Map<String, Set<String>> queryParam, AnalyseQueryParameter queryParameter) {
        List<Dimension> dimensionList = queryParameter.getModelCacheHelper().getDimensionList(queryParameter.getDatasetId());
        Map<String, String> dimMembers = queryParameter.getDimMembers();
        dimensionList.forEach(e -> {
            String number = e.getNumber();
            if (!queryParam.containsKey(number)) {
                String defaultMember;
                Set<String> customMembers = new HashSet<>(16);
                if (SysDimensionEnum.InternalCompany.getNumber().equals(number)) {
                    defaultMember = e.getNoneNumber();
                } else {
                    defaultMember = number;
                }
                customMembers.add(defaultMember);
                queryParam.put(number, customMembers);
                dimMembers.put(number, defaultMember);
            }
        });
    }

    // 添加其他数据
    public void fillOtherData(AnalyseQueryParameter queryParameter,
                              Object[] analyseData,
                              Map<MembersKey, IKDCell> dataMap,
                              Map<Long, SchemeColSetting> colSettingMap,
                              List<IDataRow> dataRows, Boolean dealBalance) {
        Map<String, String> dimMembers_new = new HashMap<>(queryParameter.getDimMembers());

        // 根据查询到的维度成员，填充行属性
        Map<String, String> colKeys = queryParameter.getColKeys();
        // Each row control key maps, through colKeys, to its dimension number; the row's member
        // for that dimension overrides the page or default member.
        queryParameter.getRowDimControlKeys().forEach(e -> {
            String s = dimMembers_new.put(colKeys.get(e),
                    getDimMemberFromObjectArray(analyseData, e, queryParameter.getColKeyList()));
        });

        dealDataCols(queryParameter, analyseData, dataMap, dimMembers_new);

        dealPreFormulaCols(queryParameter, analyseData);
        dealFormulaCols(queryParameter, analyseData, colSettingMap, dataRows, dimMembers_new, dataMap);

        dealOtherCols(queryParameter, analyseData);

        // addDimMember reuses one array for every member at a level, so the row must be copied
        // before it is buffered.
        Object[] tmp = new Object[analyseData.length];
        System.arraycopy(analyseData, 0, tmp, 0, analyseData.length);
        queryParameter.getTmpData().add(tmp);
        queryParameter.addBalanceMember(dimMembers_new);
        // 暂存数据达到数量后，批量计算预算余额
        if (!dealBalance || queryParameter.getTmpData().size() < 5000) {
            return;
        }
        // 获取预算余额以及该维度预算值，并设置单元格值
        // 此处共有两处计算预算余额，另一处见 getAnalyseData
        Map<String, IBudgetBalance> balanceMap = getAllBalances(queryParameter);
        CommonServiceHelper.handleLog(log, "AnalyseBudgetQueryService_queryBalance: ",
                JSONUtils.toString(balanceMap));
        dealControlCols(queryParameter, balanceMap, null);

    }

    /**
     * Creates the data rows that analysis expressions resolve "A<id>" references against. Hidden
     * and formula columns are skipped unless their preset type is one a formula references.
     */
    public List<IDataRow> convertToDataRows(List<SchemeColSetting> schemeColSettings, AnalyseQueryParameter queryParameter) {
        List<IDataRow> dataRows = new ArrayList<>(16);
        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            if ((!schemeColSetting.getShow() || schemeColSetting.getColType() == SchemeColType.FORMULA) &&
                    !isRefCol(schemeColSetting.getNumber(), queryParameter)) {
                continue;
            }
            DataRow dataRow = new DataRow();
            dataRow.setIndex("A" + schemeColSetting.getId());
            dataRow.setDataRowType(DataRowEnum.DATA);
            dataRow.setLead("0");
            dataRows.add(dataRow);
        }
        return dataRows;
    }

    /**
     * True only when the column's preset type is among the types formula columns reference; an
     * unknown number is looked up as null.
     */
    private boolean isRefCol(String number, AnalyseQueryParameter queryParameter) {
        Set<AnalysePreColType> refColTypes = queryParameter.getRefColTypes();
        if (refColTypes == null) {
            return false;
        }
        AnalysePreColType preColType = AnalysePreColType.getColByNumber(number);
        return refColTypes.contains(preColType);
    }

    /**
     * A row is empty unless a non-dimension column converts to a nonzero number. Example: a row
     * whose only values are null, 0 and a marker string is empty. A null row is always empty.
     */
    public boolean isAllColEmpty(Object[] analyseData, Map<String, String> colKeys, List<String> colKeyList,
                                 IModelCacheHelper modelCacheHelper) {
        if (analyseData == null) {
            return true;
        }
        for (int i = 0; i < analyseData.length; i++) {
            String colKey = colKeyList.get(i);
            if (isDimensionCol(colKeys.get(colKey), modelCacheHelper)) {
                continue;
            }
            Object value = analyseData[i];
            if (value != null && ConvertUtils.toDecimal(value) != null &&
                    BigDecimal.ZERO.doubleValue() != ConvertUtils.toDecimal(value).doubleValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fills plain data columns from the loaded cells. A type denied at page level leaves the cell
     * untouched, while a denial for the column member writes "notPermCell". A single-period column
     * reads one cell, and budget occupation is negated. A cumulative column (no column member)
     * sums over the amount periods. Results are finally rounded to the display digits configured
     * for the row's Metric member.
     */
    private void dealDataCols(AnalyseQueryParameter queryParameter, Object[] analyseDataMap, Map<MembersKey, IKDCell> dataMap,
                              Map<String, String> dimMembers) {
        List<String> dataCols = queryParameter.getAnalyseColTypeGroup().getDataCols();
        if (dataCols == null) {
            return;
        }
        Map<String, String> colKeys = queryParameter.getColKeys();
        String colDimKey = queryParameter.getColDimKey();
        String[] dimensionList = queryParameter.getDimensionList();
        Set<String> amountPeriods = queryParameter.getAmountPeriods();
        DimMemberPermChecker checker = getDimPermChecker(queryParameter);
        Map<String, Integer> metricDisplay = queryParameter.getMetricDisplay();
        for (String dataCol : dataCols) {
            AnalysePreColType preColType = AnalysePreColType.getColByNumber(colKeys.get(dataCol));
            if (preColType == null) {
                continue;
            }
            if (checkCurColTypeNotHasPerm(queryParameter, preColType, "#")) {
                continue;
            }
            Map<String, String> memberMap = addColDimMember(queryParameter, dataCol, dimMembers, colDimKey);
            replaceDimRangeByPreColType(queryParameter, memberMap, preColType);
            String colMember = memberMap.get(colDimKey);
            Object result = null;
            String metricNumber = memberMap.get("Metric");
            // A column member is present for period columns; a null one marks the cumulative
            // amount column.
            if (colMember != null) {
                if (checkCurColTypeNotHasPerm(queryParameter, preColType, colMember)) {
                    result = "notPermCell";
                    analyseDataMap[queryParameter.getColKeyList().indexOf(dataCol)] = result;
                    continue;
                }
                if (checkCellDimNotHasPerm(queryParameter, memberMap, checker)) {
                    result = "notPermCell";
                    analyseDataMap[queryParameter.getColKeyList().indexOf(dataCol)] = result;
                    continue;
                }
                MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(memberMap, dimensionList);
                IKDCell cell = dataMap.get(membersKey);
                if (cell != null) {
                    result = cell.getValue().getValue();
                    // Budget-occupation cells are shown negated. Example: a cell of 80 is shown as
                    // -80.
                    if (AnalysePreColType.BUD_OCCUPY == preColType) {
                        result = BigDecimal.valueOf(-ConvertUtils.toDecimal(cell.getValue().getValue()).doubleValue());
                    }
                }
            } else {
                if (checkCurColTypeNotHasPerm(queryParameter, preColType, "amountRange")) {
                    result = "notPermCell";
                    analyseDataMap[queryParameter.getColKeyList().indexOf(dataCol)] = result;
                    continue;
                }
                // Sums every amount period that has a cell, with budget occupation subtracted
                // instead. Example: cells 100 and 50 give 150, or -150 for budget occupation.
                // Periods without a cell add nothing; if none has a cell, the result stays null.
                for (String amountPeriod : amountPeriods) {
                    if (checkCurColTypeNotHasPerm(queryParameter, preColType, amountPeriod)) {
                        result = "notPermCell";
                        analyseDataMap[queryParameter.getColKeyList().indexOf(dataCol)] = result;
                        // After a denied period the result holds the marker string, so the
                        // instanceof checks stop any further summing for this column.
                        continue;
                    }
                    memberMap.put(colDimKey, amountPeriod);
                    if (checkCellDimNotHasPerm(queryParameter, memberMap, checker)) {
                        result = "notPermCell";
                        analyseDataMap[queryParameter.getColKeyList().indexOf(dataCol)] = result;
                        continue;
                    }
                    MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(memberMap, dimensionList);
                    IKDCell cell = dataMap.get(membersKey);
                    if (cell != null) {
                        if (result == null) {
                            result = BigDecimal.ZERO;
                        }
                        if (result instanceof BigDecimal) {
                            if (AnalysePreColType.BUD_OCCUPY == preColType) {
                                result = ((BigDecimal) result).subtract(ConvertUtils.toDecimal(cell.getValue().getValue()));
                            } else {
                                result = ((BigDecimal) result).add(ConvertUtils.toDecimal(cell.getValue().getValue()));
                            }
                        }
                    }
                }
            }
            // Rounding only applies when a digit count is configured for the Metric member; marker
            // strings and nulls pass through to setValue.
            if (result instanceof BigDecimal && metricDisplay.get(metricNumber) != null) {
                result = ((BigDecimal) result).setScale(metricDisplay.get(metricNumber), BigDecimal.ROUND_HALF_UP);
            }
            setValue(analyseDataMap, result, queryParameter.getColKeyList().indexOf(dataCol));
        }
    }

    /**
     * Returns null, meaning no cell-level check, when checks are off, no permission groups exist,
     * no group fully matches the dataset's dimensions, or the matched dimensions equal the set
     * already checked at page or column level. Otherwise it returns a read checker for the current
     * user over all dataset dimensions.
     */
    public DimMemberPermChecker getDimPermChecker(AnalyseQueryParameter queryParameter) {
        if (!queryParameter.isCheckDimPerm()) {
            return null;
        }
        List<PermDimGroup> permDimGroups = queryParameter.getPermDimGroups();
        if (permDimGroups == null) {
            return null;
        }
        List<String> dimNums = Arrays.asList(queryParameter.getDimensionList());
        Set<String> matchedDims = matchNeedCheckPermDims(permDimGroups, dimNums);
        Set<String> hasCheckedPermDims = queryParameter.getHasCheckedPermDims();
        if (matchedDims.size() == 0) {
            return null;
        }
        if (hasCheckedPermDims != null && matchedDims.containsAll(hasCheckedPermDims) &&
                hasCheckedPermDims.containsAll(matchedDims)) {
            return null;
        }
        return DimMembPermHelper.getPermChecker(queryParameter.getModelId(), queryParameter.getBizModelId(),
                dimNums, UserUtils.getUserId(), DimMembPermType.READ);
    }

    /**
     * Resolves each member number to its id through the dataset views and asks the checker.
     * Members the cache cannot find are left out of the check.
     */
    private boolean checkCellDimNotHasPerm(AnalyseQueryParameter queryParameter, Map<String, String> memberMap, DimMemberPermChecker checker) {
        if (checker == null) {
            return false;
        }
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(queryParameter.getDatasetId());
        Map<String, MemberItem> memberItemMap = new HashMap<>(memberMap.size());
        for (Map.Entry<String, String> entry : memberMap.entrySet()) {
            String dimKey = entry.getKey();
            String member = entry.getValue();
            Member mem = modelCacheHelper.getMember(dimKey, viewMap.get(dimKey), member);
            if (mem != null) {
                memberItemMap.put(dimKey, new MemberItem(true, mem.getId()));
            }
        }
        return !checker.check(memberItemMap);
    }

    /**
     * True means the type is listed as denied under permKey; the local named hasPerm carries that
     * denial flag.
     */
    private boolean checkCurColTypeNotHasPerm(AnalyseQueryParameter queryParameter, AnalysePreColType preColType, String permKey) {
        boolean hasPerm = false;
        if (queryParameter.isCheckDimPerm() && queryParameter.getNotHasPermColTypes() != null) {
            List<AnalysePreColType> analysePreColTypes = queryParameter.getNotHasPermColTypes().get(permKey);
            if (analysePreColTypes != null && analysePreColTypes.contains(preColType)) {
                hasPerm = true;
            }
        }
        return hasPerm;
    }

    /**
     * True as soon as any listed type is denied; the loop short-circuits on the first one.
     */
    private boolean checkCurColTypeNotHasPerm(AnalyseQueryParameter queryParameter,
                                              List<AnalysePreColType> preColTypes, List<String> permKeys,
                                              Map<String, String> dimMemberMap, Map<AnalysePreColType, Boolean> permMap,
                                              DimMemberPermChecker checker) {
        if (!queryParameter.isCheckDimPerm()) {
            return false;
        }
        for (AnalysePreColType preColType : preColTypes) {
            if (checkSingleColTypeNotHasPerm(queryParameter, preColType, permKeys, dimMemberMap, permMap, checker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides a denial for one type in three steps. First the per-column cache, then the denial
     * lists under each permission key, and finally a cell-level check with the row's members
     * replaced by the type's fixed members. The cache is keyed only by type, so a permMap must not
     * be reused across different member maps or permission keys.
     */
    private boolean checkSingleColTypeNotHasPerm(AnalyseQueryParameter queryParameter,
                                                 AnalysePreColType preColType, List<String> permKeys,
                                                 Map<String, String> dimMemberMap, Map<AnalysePreColType, Boolean> permMap,
                                                 DimMemberPermChecker checker) {
        if (!queryParameter.isCheckDimPerm()) {
            return false;
        }
        Boolean notHasPerm = permMap.get(preColType);
        if (notHasPerm != null) {
            return notHasPerm;
        }
        Map<String, List<AnalysePreColType>> notHasPermColTypes = queryParameter.getNotHasPermColTypes();
        if (notHasPermColTypes != null) {
            for (String permKey : permKeys) {
                List<AnalysePreColType> analysePreColTypes = queryParameter.getNotHasPermColTypes().get(permKey);
                if (analysePreColTypes != null && analysePreColTypes.contains(preColType)) {
                    permMap.put(preColType, Boolean.TRUE);
                    return true;
                }
            }
        }
        Map<String, String> tmp = new HashMap<>(dimMemberMap);
        replaceDimRangeByPreColType(queryParameter, tmp, preColType);
        notHasPerm = checkCellDimNotHasPerm(queryParameter, tmp, checker);
        permMap.put(preColType, notHasPerm);
        return notHasPerm;
    }

    /**
     * Writes only values that convert to a decimal or strings ending in "%"; nulls and other
     * strings leave the cell as it was.
     */
    private void setValue(Object[] analyseDataMap, Object result, int index) {
        BigDecimal bigDecimal = ConvertUtils.toDecimal(result);
        if (bigDecimal == null && (result == null || !result.toString()
                .endsWith("%"))) {
            return;
        }
        analyseDataMap[index] = result;
    }

    /**
     * Computes actual, balance and execution-rate columns from the hidden input columns already
     * filled by dealDataCols under the same column member. A "notPermCell" input leaves the
     * derived cell untouched.
     */
    public void dealPreFormulaCols(AnalyseQueryParameter queryParameter, Object[] analyseDataMap) {
        AnalyseColTypeGroup analyseColTypeGroup = queryParameter.getAnalyseColTypeGroup();
        List<String> preFormulaCols = analyseColTypeGroup.getPreFormulaCols();
        Map<String, String> colKeys = queryParameter.getColKeys();
        Map<String, String> colMemberMap = analyseColTypeGroup.getColMemberMap();
        for (String preFormulaCol : preFormulaCols) {
            AnalysePreColType preColType = AnalysePreColType.getColByNumber(colKeys.get(preFormulaCol));
            if (preColType == null) {
                continue;
            }
            List<String> colKeyList = queryParameter.getColKeyList();
            int colIndex = colKeyList.indexOf(preFormulaCol);
            switch (preColType) {
                case BUD_ACT_RATE:
                    Object actualDataObj = getActualData(colMemberMap, preFormulaCol, analyseDataMap, colKeyList);
                    Object budgetValueObj = getAnalyseValue(analyseDataMap,
                            getPreColKey(colMemberMap, preFormulaCol, AnalysePreColType.BUDGET), colKeyList);
                    if ("notPermCell".equals(actualDataObj) || "notPermCell".equals(budgetValueObj)) {
                        break;
                    }
                    BigDecimal actualData = ConvertUtils.toDecimal(actualDataObj);
                    BigDecimal budgetValue = ConvertUtils.toDecimal(budgetValueObj);
                    if (actualData == null || budgetValue == null) {
                        break;
                    }
                    if (budgetValue.compareTo(BigDecimal.ZERO) == 0 || actualData.compareTo(BigDecimal.ZERO) == 0) {
                        analyseDataMap[colIndex] = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP) + "%";
                        break;
                    }
                    // Rate is actual*100/budget at two decimals. Example: actual 30 and budget 120
                    // give 3000/120 = "25.00%".
                    analyseDataMap[colIndex] = actualData.multiply(BigDecimal.TEN.pow(2))
                            .divide(budgetValue, 2, BigDecimal.ROUND_HALF_UP) + "%";
                    break;
                case ACTUAL:
                    Object actualDataObj1 = getActualData(colMemberMap, preFormulaCol, analyseDataMap, colKeyList);
                    if ("notPermCell".equals(actualDataObj1)) {
                        break;
                    }
                    setValue(analyseDataMap, ConvertUtils.toDecimal(actualDataObj1), colIndex);
                    break;
                case BALANCE:
                    Object balanceData = getBalanceData(colMemberMap, preFormulaCol, analyseDataMap, colKeyList);
                    if ("notPermCell".equals(balanceData)) {
                        break;
                    }
                    setValue(analyseDataMap, ConvertUtils.toDecimal(balanceData), colIndex);
                    break;
            }
        }
    }

    /**
     * Balance is budget minus occupation, execution, initial actual and budget occupation, each as
     * stored in its column. Example: 1000 - 200 - 300 - 0 - (-100) = 600 when budget occupation is
     * stored as -100.
     */
    private Object getBalanceData(Map<String, String> colMemberMap, String preFormulaCol, Object[] analyseDataMap, List<String> colKeyList) {
        return subtractValue(getAnalyseValue(analyseDataMap, getPreColKey(colMemberMap, preFormulaCol, AnalysePreColType.BUDGET), colKeyList),
                getAnalyseValue(analyseDataMap, getPreColKey(colMemberMap, preFormulaCol, AnalysePreColType.OCCUPY), colKeyList),
                getAnalyseValue(analyseDataMap, getPreColKey(colMemberMap, preFormulaCol, AnalysePreColType.EXECUTE), colKeyList),
                getAnalyseValue(analyseDataMap, getPreColKey(colMemberMap, preFormulaCol, AnalysePreColType.INIT_ACTUAL), colKeyList),
                getAnalyseValue(analyseDataMap, getPreColKey(colMemberMap, preFormulaCol, AnalysePreColType.BUD_OCCUPY), colKeyList));
    }

    /**
     * The first value is the starting amount and every later one is subtracted. Values that cannot
     * be converted count as zero, and any marker makes the whole result the marker.
     */
    private Object subtractValue(Object... values) {
        BigDecimal retValue = null;
        for (Object value : values) {
            if ("notPermCell".equals(value)) {
                return "notPermCell";
            }
            BigDecimal decimal = ConvertUtils.toDecimal(value);
            if (decimal == null) {
                decimal = BigDecimal.ZERO;
            }
            if (retValue == null) {
                retValue = decimal;
            } else {
                retValue = retValue.subtract(decimal);
            }
        }
        return retValue;
    }

    /**
     * Actual is the sum of occupation, execution and initial actual.
     */
    private Object getActualData(Map<String, String> colMemberMap, String preFormulaCol, Object[] analyseDataMap, List<String> colKeyList) {
        return addAllValues(getAnalyseValue(analyseDataMap, getPreColKey(colMemberMap, preFormulaCol, AnalysePreColType.OCCUPY), colKeyList),
                getAnalyseValue(analyseDataMap, getPreColKey(colMemberMap, preFormulaCol, AnalysePreColType.EXECUTE), colKeyList),
                getAnalyseValue(analyseDataMap, getPreColKey(colMemberMap, preFormulaCol, AnalysePreColType.INIT_ACTUAL), colKeyList));
    }

    /**
     * Skips values that cannot be converted; returns null only when none of them is a number, and
     * returns the marker if any input is one.
     */
    private Object addAllValues(Object... values) {
        BigDecimal retValue = null;
        for (Object value : values) {
            if ("notPermCell".equals(value)) {
                return "notPermCell";
            }
            BigDecimal decimal = ConvertUtils.toDecimal(value);
            if (decimal != null) {
                if (retValue == null) {
                    retValue = BigDecimal.ZERO;
                }
                retValue = retValue.add(decimal);
            }
        }
        return retValue;
    }

    /**
     * The key must already be in colKeyList; classifyAnalyseColType appends every input key a
     * derived column needs.
     */
    private Object getAnalyseValue(Object[] analyseDataMap, String preColKey, List<String> colKeyList) {
        return analyseDataMap[colKeyList.indexOf(preColKey)];
    }

    /**
     * Builds the sibling key "entryentity_<column member>_<type number>". Keys with no column
     * member use "amountrange", the cumulative column.
     */
    private String getPreColKey(Map<String, String> colMemberMap, String key, AnalysePreColType preColType) {
        String colMember = colMemberMap.get(key);
        if (colMember == null) {
            colMember = "amountrange";
        }
        return "entryentity_" + colMember + "_" + preColType.getNumber();
    }

    /**
     * Groups formula column keys by formula id, then evaluates each key separately, because keys
     * of one formula differ by column member.
     */
    public void dealFormulaCols(AnalyseQueryParameter queryParameter, Object[] analyseData,
                                Map<Long, SchemeColSetting> colSettingMap, List<IDataRow> dataRows,
                                Map<String, String> memberMap, Map<MembersKey, IKDCell> dataMap) {
        List<String> formulaCols = queryParameter.getAnalyseColTypeGroup().getFormulaCols();
        if (formulaCols == null) {
            return;
        }

        Map<Long, Set<String>> formulaMap = new HashMap<>(16);
        for (String formulaCol : formulaCols) {
            Long colId = queryParameter.getAnalyseColTypeGroup().getFormulaMap().get(formulaCol);
            Set<String> controlKeys = formulaMap.computeIfAbsent(colId, k -> new HashSet<>(16));
            controlKeys.add(formulaCol);
        }

        List<String> colKeyList = queryParameter.getColKeyList();
        for (Map.Entry<Long, Set<String>> formulaEntry : formulaMap.entrySet()) {
            for (String controlKey : formulaEntry.getValue()) {
                Object formulaValue = getFormulaValue(queryParameter, analyseData, colSettingMap, formulaEntry.getKey(), controlKey, dataRows,
                        memberMap, dataMap);
                setValue(analyseData, formulaValue, colKeyList.indexOf(controlKey));
            }
        }
    }

    /**
     * Evaluates one formula cell. If a referenced data column is denied, the result is null.
     * Excel-style formulas run over "A<id>" variables taken from the row. Analysis expressions
     * read cells directly, and for the cumulative column they compare summed current values with
     * summed lead-period values. Numeric results are formatted by the "fm" setting.
     */
    private Object getFormulaValue(AnalyseQueryParameter queryParameter, Object[] analyseData, Map<Long, SchemeColSetting> colSettingMap,
                                   Long colId, String controlKey, List<IDataRow> dataRows, Map<String, String> memberMap,
                                   Map<MembersKey, IKDCell> dataMap) {
        Map<String, IDataRow> dataRowMap = dataRows.stream().collect(Collectors.toMap(IDataRow::getIndex, v -> v));
        SchemeColSetting schemeColSetting = colSettingMap.get(colId);
        String formula = schemeColSetting.getFormula();
        Map<String, String> formulaMap = SerializationUtils.fromJsonString(formula, Map.class);
        String expr = formulaMap.get("expr");
        DataRow dataRow = new DataRow();
        dataRow.setExpression(expr);
        Map<String, String> dimMembers = addColDimMember(queryParameter, controlKey, memberMap, queryParameter.getColDimKey());
        IAnalyseExpr analyseExpr = AnalyseExprParse.parse(dataRow, queryParameter.getModelCacheHelper(), dataRowMap, dimMembers);
        if (relDataColNotHasPerm(queryParameter, dimMembers, colSettingMap, colId)) {
            return null;
        }
        Object value = null;
        if (analyseExpr instanceof EmptyExpr) {
            Expr expression = FormulaEngine.parseFormula(expr);
            Map<String, Object> variableMap = getAllVariables(analyseData, controlKey, queryParameter, colSettingMap);
            try {
                value = FormulaEngine.execExcelFormula(expression, variableMap);
            } catch (Throwable ex) {
                log.error("analyse-calc-error:", ex);
                log.error("analyse-calc-exp: " + expr);
                if (ex instanceof ArithmeticException || ex instanceof FormulaException) {
                    value = null;
                } else {
                    throw new KDBizException(ex.getMessage());
                }
            }
        } else {
            String[] dimensionList = queryParameter.getDimensionList();
            Map<String, Integer> dimIndexMap = new HashMap<>(16);
            for (int i = 0; i < dimensionList.length; i++) {
                dimIndexMap.put(dimensionList[i], i);
            }
            List<String> params = analyseExpr.getParams();
            // 有值就是引用关系，无值就是静态关系
            if (params == null || params.size() == 0) {
                // 固定数据
            } else {
                Long refColId = Long.parseLong(params.get(0).substring(1));
                SchemeColSetting colSetting = colSettingMap.get(refColId);
                if (colSetting == null) {
                    return null;
                }
                AnalysePreColType refPreColType = AnalysePreColType.getColByNumber(colSetting.getNumber());
                if (refPreColType != null) {
                    // The referenced column's preset type pins ChangeType, AuditTrail, DataType
                    // and Version, so the cell keys hit that column's data.
                    replaceDimRangeByPreColType(queryParameter, dimMembers, refPreColType);
                }
                if (controlKey.contains("amountrange")) {
                    // 累计值，需要依次取值再计算
                    BigDecimal sum = BigDecimal.ZERO;
                    BigDecimal divider = BigDecimal.ZERO;
                    Map<String, String> dimMember_new = new HashMap<>(dimMembers);
                    Set<String> amountPeriods = queryParameter.getAmountPeriods();
                    for (String amountPeriod : amountPeriods) {
                        dimMember_new.put(SysDimensionEnum.BudgetPeriod.getNumber(), amountPeriod);
                        IAnalyseExpr analyseExpr_new = AnalyseExprParse.parse(dataRow, queryParameter.getModelCacheHelper(), dataRowMap, dimMember_new);
                        // The returned metas are not used; the call comes before the leads and the
                        // calculation are read.
                        analyseExpr_new.getMetas();
                        MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(dimMember_new, dimensionList);
                        IKDCell cell = dataMap.get(membersKey);
                        sum = sum.add(cell == null ? BigDecimal.ZERO : ConvertUtils.toDecimal(cell.getValue().getValue()));
                        MembersKey leadKey = leadPeriod(membersKey, dimIndexMap, getLeadByAnalyseExpr(analyseExpr_new));
                        cell = dataMap.get(leadKey);
                        divider = divider.add(cell == null ? BigDecimal.ZERO : ConvertUtils.toDecimal(cell.getValue().getValue()));
                    }
                    if (sum != null && divider != null && divider.compareTo(BigDecimal.ZERO) != 0) {
                        value = sum.subtract(divider).divide(divider, 15, BigDecimal.ROUND_HALF_UP);
                    }
                } else {
                    analyseExpr.getMetas();
                    value = analyseExpr.calc(BgApplyBillUtils.getInstance().getMembersKey(dimMembers, dimensionList), dataMap, dimIndexMap);
                }
            }
        }

        String fm = formulaMap.get("fm");
        if (value instanceof BigDecimal) {
            boolean isRate = false;
            // A format ending in "%" multiplies by 100 and appends "%", and zero becomes empty.
            // Example: 0.2 with a two-decimal format becomes "20.00%".
            if (fm.endsWith("%")) {
                value = ((BigDecimal) value).multiply(BigDecimal.TEN.pow(2));
                isRate = true;
            }
            int scale = ExecuteAnalyseUtil.getInstance().getScaleByFm(fm);
            value = ((BigDecimal) value).setScale(scale, BigDecimal.ROUND_HALF_UP);
            if (isRate) {
                if (((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0) {
                    value = null;
                } else {
                    value = value + "%";
                }
            }
        }
        return value;
    }

    /**
     * True when any preset column the formula reads is denied, at page level ("#") or for the
     * cell's column member, with "amountRange" used for the cumulative column. Checks that are off
     * or have no recorded references give false.
     */
    private boolean relDataColNotHasPerm(AnalyseQueryParameter queryParameter, Map<String, String> dimMembers,
                                         Map<Long, SchemeColSetting> colSettingMap, Long colId) {
        if (!queryParameter.isCheckDimPerm()) {
            return false;
        }
        Map<Long, List<Long>> formulaRelDataMap = queryParameter.getFormulaRelDataMap();
        if (formulaRelDataMap == null || formulaRelDataMap.size() == 0) {
            return false;
        }
        List<Long> refDataColIds = formulaRelDataMap.get(colId);
        if (refDataColIds == null || refDataColIds.size() == 0) {
            return false;
        }
        Map<String, List<AnalysePreColType>> notHasPermColTypes = queryParameter.getNotHasPermColTypes();
        if (notHasPermColTypes == null) {
            return false;
        }
        String colMember = dimMembers.get(queryParameter.getColDimKey());
        for (Long refDataColId : refDataColIds) {
            SchemeColSetting schemeColSetting = colSettingMap.get(refDataColId);
            if (schemeColSetting == null) {
                continue;
            }
            AnalysePreColType preColType = AnalysePreColType.getColByNumber(schemeColSetting.getNumber());
            if (preColType == null) {
                continue;
            }
            List<AnalysePreColType> analysePreColTypes = notHasPermColTypes.get("#");
            if (analysePreColTypes != null && analysePreColTypes.contains(preColType)) {
                return true;
            }
            if (colMember == null) {
                colMember = "amountRange";
            }
            analysePreColTypes = notHasPermColTypes.get(colMember);
            if (analysePreColTypes != null && analysePreColTypes.contains(preColType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only year-on-year and month-on-month expressions carry lead mappings; other expression kinds
     * get an empty map, so their lead key is null and their lead cells count as zero.
     */
    private Map<String, String> getLeadByAnalyseExpr(IAnalyseExpr analyseExpr) {
        Map<String, String> leads = new HashMap<>(16);
        if (analyseExpr instanceof YearOnYear) {
            leads = ((YearOnYear) analyseExpr).getLeads();
        } else if (analyseExpr instanceof MonthOnMonth) {
            leads = ((MonthOnMonth) analyseExpr).getLeads();
        }
        return leads;
    }

    /**
     * Swaps the period in a cell key for its mapped lead period. The period sits one slot after
     * its position in dimensionList within the key array. Null is returned when the key, index or
     * mapping is missing.
     */
    private MembersKey leadPeriod(MembersKey currKey, Map<String, Integer> dimIndexMap, Map<String, String> leads) {
        if (currKey == null || dimIndexMap == null) {
            return null;
        }
        Integer index = dimIndexMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        if (index == null) {
            log.warn("YearOnYear calc error. periodIndex is null.");
            return null;
        }
        int periodIndex = index + 1;
        Object[] metas = currKey.getKeys();
        if (metas == null || metas.length <= periodIndex) {
            return null;
        }
        Object[] clone = new Object[metas.length];
        System.arraycopy(metas, 0, clone, 0, metas.length);
        String leadPeriod = leads.get(metas[periodIndex]);
        if (leadPeriod != null) {
            clone[periodIndex] = leadPeriod;
            return new MembersKey(clone);
        }
        return null;
    }

    /**
     * Builds the Excel variables for a formula key. For each column setting, the formula's number
     * in the key is replaced by that setting's number to reach the sibling column. Example:
     * "entryentity_x_formula7" with setting number N reads column "entryentity_x_N" into variable
     * "A<id>". Nulls and markers are left out, so the formula sees them as undefined.
     */
    private Map<String, Object> getAllVariables(Object[] analyseData, String controlKey,
                                                AnalyseQueryParameter queryParameter, Map<Long, SchemeColSetting> colSettingMap) {
        Map<String, Object> variableMap = new HashMap<>(16);
        Map<String, String> colKeys = queryParameter.getColKeys();
        List<String> colKeyList = queryParameter.getColKeyList();
        for (Map.Entry<Long, SchemeColSetting> entry : colSettingMap.entrySet()) {
            Long pkId = entry.getKey();
            SchemeColSetting schemeColSetting = entry.getValue();
            String number = schemeColSetting.getNumber();
            // 列key
            String replaceKey = controlKey.replace(colKeys.get(controlKey), number);
            // 列索引
            int index = colKeyList.indexOf(replaceKey);
            if (index == -1) {
                continue;
            }
            Object value = analyseData[index];
            if (value != null && !"notPermCell".equals(value.toString())) {
                variableMap.put("A" + pkId, value);
            }
        }
        return variableMap;
    }

    public void dealOtherCols(AnalyseQueryParameter queryParameter, Object[] analyseData) {

    }

    /**
     * Pins the special dimension members that identify a preset column's data in a number-based
     * member map. Types not listed leave the map unchanged.
     */
    private void replaceDimRangeByPreColType(AnalyseQueryParameter queryParameter, Map<String, String> memberMap,
                                             AnalysePreColType preColType) {
        switch (preColType) {
            case OCCUPY:
                memberMap.put(SysDimensionEnum.ChangeType.getNumber(), "Occupation");
                memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
                memberMap.put(SysDimensionEnum.DataType.getNumber(), "Actual");
                memberMap.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
                break;
            case EXECUTE:
                memberMap.put(SysDimensionEnum.ChangeType.getNumber(), "Execute");
                memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
                memberMap.put(SysDimensionEnum.DataType.getNumber(), "Actual");
                memberMap.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
                break;
            case INIT_ACTUAL:
                memberMap.put(SysDimensionEnum.ChangeType.getNumber(), "ActualChanges");
                memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
                memberMap.put(SysDimensionEnum.DataType.getNumber(), "Actual");
                memberMap.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
                break;
            case BUD_OCCUPY:
                memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), "BudgetOccupation");
                break;
            case TOTAL_ADJUST:
            case TOTAL_ADJUST_ADJUST:
                memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), queryParameter.getAdjustAuditTrail());
                break;
            case TOTAL_ADJUST_ADJPST:
                memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), queryParameter.getAdjpstAuditTrail());
                break;
            default:
        }
    }

    /**
     * Id-based counterpart used for permission checks. It also covers the control occupation and
     * execution types, and skips members the cache cannot resolve.
     */
    public void replaceDimRangeByPreColType(AnalyseQueryParameter queryParameter, Map<String, MemberItem> memberMap,
                                            AnalysePreColType preColType, IModelCacheHelper modelCacheHelper) {
        Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(queryParameter.getDatasetId());
        switch (preColType) {
            case CONTROL_OCCUPY:
            case OCCUPY:
                addMember(SysDimensionEnum.ChangeType.getNumber(), "Occupation", memberMap, modelCacheHelper, viewMap);
                addMember(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput", memberMap, modelCacheHelper, viewMap);
                addMember(SysDimensionEnum.DataType.getNumber(), "Actual", memberMap, modelCacheHelper, viewMap);
                addMember(SysDimensionEnum.Version.getNumber(), "ACTUAL", memberMap, modelCacheHelper, viewMap);
                break;
            case CONTROL_EXECUTE:
            case EXECUTE:
                addMember(SysDimensionEnum.ChangeType.getNumber(), "Execute", memberMap, modelCacheHelper, viewMap);
                addMember(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput", memberMap, modelCacheHelper, viewMap);
                addMember(SysDimensionEnum.DataType.getNumber(), "Actual", memberMap, modelCacheHelper, viewMap);
                addMember(SysDimensionEnum.Version.getNumber(), "ACTUAL", memberMap, modelCacheHelper, viewMap);
                break;
            case INIT_ACTUAL:
                addMember(SysDimensionEnum.ChangeType.getNumber(), "ActualChanges", memberMap, modelCacheHelper, viewMap);
                addMember(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput", memberMap, modelCacheHelper, viewMap);
                addMember(SysDimensionEnum.DataType.getNumber(), "Actual", memberMap, modelCacheHelper, viewMap);
                addMember(SysDimensionEnum.Version.getNumber(), "ACTUAL", memberMap, modelCacheHelper, viewMap);
                break;
            case BUD_OCCUPY:
                addMember(SysDimensionEnum.AuditTrail.getNumber(), "BudgetOccupation", memberMap, modelCacheHelper, viewMap);
                break;
            case TOTAL_ADJUST:
            case TOTAL_ADJUST_ADJUST:
                addMember(SysDimensionEnum.AuditTrail.getNumber(), queryParameter.getAdjustAuditTrail(), memberMap, modelCacheHelper, viewMap);
                break;
            case TOTAL_ADJUST_ADJPST:
                addMember(SysDimensionEnum.AuditTrail.getNumber(), queryParameter.getAdjpstAuditTrail(), memberMap, modelCacheHelper, viewMap);
                break;
            default:
        }
    }

    private void addMember(String dimKey, String member, Map<String, MemberItem> memberMap, IModelCacheHelper modelCacheHelper,
                           Map<String, Long> viewMap) {
        Member mem = modelCacheHelper.getMember(dimKey, viewMap.get(dimKey), member);
        if (mem != null) {
            memberMap.put(dimKey, new MemberItem(true, mem.getId()));
        }
    }

    /**
     * The column member is stored in colMemberMap as a key of colKeys, whose value is the actual
     * dimension member, so two lookups are needed. Cumulative keys have no column member, and
     * dealDataCols reads a null result as a range column.
     */
    private Map<String, String> addColDimMember(AnalyseQueryParameter queryParameter, String controlKey,
                                                Map<String, String> dimMembers, String colDimKey) {
        Map<String, String> memberMap = new HashMap<>(dimMembers);
        AnalyseColTypeGroup analyseColTypeGroup = queryParameter.getAnalyseColTypeGroup();
        String colMember = analyseColTypeGroup.getColMemberMap().get(controlKey);
        memberMap.put(colDimKey, queryParameter.getColKeys().get(colMember));
        return memberMap;
    }

    /**
     * A value counts as a dimension column when the model cache resolves it as a dimension; null
     * is never one.
     */
    public boolean isDimensionCol(String dimKey, IModelCacheHelper modelCacheHelper) {
        if (dimKey == null) {
            return false;
        }
        Dimension dimension = modelCacheHelper.getDimension(dimKey);
        return dimension != null;
    }

    /**
     * Fixes one member per page dimension in dimMembers. If a set holds several members, the one
     * taken depends on the set's iteration order; empty sets are skipped.
     */
    public void addPageDims(Map<String, Set<String>> queryInfo, AnalyseQueryParameter queryParameter) {
        List<String> pageDimKeys = queryParameter.getPageDimKeys();
        Map<String, String> dimMembers = queryParameter.getDimMembers();
        for (String pageDimKey : pageDimKeys) {
            Set<String> members = queryInfo.get(pageDimKey);
            if (members.size() == 0) {
                continue;
            }
            dimMembers.put(pageDimKey, members.iterator().next());
        }
    }

    /**
     * Recursively fills row dimension dimSize with each of its members, in query order. A prefix
     * with no OLAP data in the loaded segment (or in later ones) is skipped, along with its whole
     * subtree. The last dimension produces a finished row. The recursion stops as soon as the page
     * is full.
     */
    private void addDimMember(AnalyseQueryParameter queryParameter, Object[] curData, Map<MembersKey, IKDCell> dataMap,
                              List<Set<String>> dataKeyList, Map<Long, SchemeColSetting> colSettingMap, List<IDataRow> dataRows, int dimSize) {
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        int size = rowDimKeys.size() - 1;
        String rowDimKey = rowDimKeys.get(dimSize);
        List<String> memberList = queryParameter.getQueryParam().get(rowDimKey);
        List<String> rowDimControlKeys = queryParameter.getRowDimControlKeys();
        List<String> colKeyList = queryParameter.getColKeyList();
        String controlKey = rowDimControlKeys.get(dimSize);
        int dimIndex = colKeyList.indexOf(controlKey);
        // 查找olap数据是否存在时使用的成员key
        StringBuilder memberKey = new StringBuilder();
        String[] nextPageStartRowMembers = queryParameter.getNextPageStartRowMembers();
        boolean isMatch = false;
        Object[] tmp = new Object[colKeyList.size()];
        for (String memberNumber : memberList) {
            // When resuming a page, members before the start member are skipped, but only while
            // the outer members still equal the start row. After the first member is accepted,
            // isMatch lets every later member through.
            if (nextPageStartRowMembers != null && !isMatch && isPreMemberSame(curData, nextPageStartRowMembers,
                    rowDimControlKeys, colKeyList, dimSize) && !nextPageStartRowMembers[dimSize].equals(memberNumber)) {
                continue;
            }
            isMatch = true;
            if (curData != null) {
                System.arraycopy(curData, 0, tmp, 0, curData.length);
            } else {
                Arrays.fill(tmp, null);
            }
            tmp[dimIndex] = memberNumber;

            // 是否存在OLAP数据，存在数据时继续补齐数据行
            if (!existOlapData(tmp, queryParameter, rowDimControlKeys, colKeyList, dataKeyList, memberKey, true, dimSize)) {
                boolean notNextSplitExistData = isNotNextSplitExistData(queryParameter, null,
                        dataMap, dataKeyList, tmp, memberKey, dimSize);
                if (notNextSplitExistData) {
                    continue;
                }
            }
            // 补齐行维过程
            if (dimSize < size) {
                addDimMember(queryParameter, tmp, dataMap, dataKeyList, colSettingMap, dataRows, dimSize + 1);
                if (isQueryFinish(queryParameter, queryParameter.getAnalyseData().size())) {
                    return;
                }
            } else if (dimSize == size) {
                // 增加区域数据数量
                queryParameter.increaseRangeCount();
                fillOtherData(queryParameter, tmp, dataMap, colSettingMap, dataRows, true);
                if (isQueryFinish(queryParameter, queryParameter.getAnalyseData().size())) {
                    return;
                }
            }
        }
    }

    /**
     * Returns true when the row prefix should be skipped. Without segmentation a missing prefix is
     * always skipped. Otherwise the counter moves past the prefix's whole subtree, and later
     * segments are loaded until one contains the prefix. If one does, the counter goes back to its
     * earlier value so the subtree is counted again as it is walked.
     */
    public boolean isNotNextSplitExistData(AnalyseQueryParameter queryParameter, AnalyseExportParameter exportParameter,
                                           Map<MembersKey, IKDCell> dataMap, List<Set<String>> dataKeyList,
                                           Object[] analyseData, StringBuilder memberKey, int dimSize) {
        if (queryParameter.getMaxQueryData() == 0 || !queryParameter.isNeedSplit()) {
            return true;
        }
        // 分段查询数据量
        int curRangeCount = queryParameter.getCurRangeCount();
        updateRangeCount(1, queryParameter, dimSize);
        // 查询olap数据
        while (reQueryOlap(queryParameter, exportParameter, dataMap, dataKeyList)) {
            if (existOlapData(analyseData, queryParameter, queryParameter.getRowDimControlKeys(), queryParameter.getColKeyList(), dataKeyList,
                    memberKey, false, dimSize)) {
                // 恢复分段查询数据量
                queryParameter.setCurRangeCount(curRangeCount);
                return false;
            }
        }
        return true;
    }

    /**
     * Adds increaseSize times the product of the deeper dimensions' member counts. Example: sizes
     * 2, 3 and 4 at depth 0 with an increase of 1 add 12.
     */
    private void updateRangeCount(int increaseSize, AnalyseQueryParameter queryParameter, int dimSize) {
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        int size = rowDimKeys.size() - 1;
        if (dimSize != size) {
            Map<String, List<String>> queryParam = queryParameter.getQueryParam();
            for (int i = dimSize + 1; i <= size; i++) {
                increaseSize *= queryParam.get(rowDimKeys.get(i)).size();
            }
        }
        queryParameter.setCurRangeCount(queryParameter.getCurRangeCount() + increaseSize);
    }

    /**
     * Checks whether the row prefix up to dimSize has OLAP data. Key example: members m0 and m1
     * give "m0!m1". A depth beyond what the loaded data covers counts as no data. Once the account
     * dimension is part of the prefix, accounts in exceptAccounts count as present even without
     * data.
     */
    public boolean existOlapData(Object[] analyseData, AnalyseQueryParameter queryParameter, List<String> rowDimControlKeys,
                                 List<String> colKeyList, List<Set<String>> dataKeyList, StringBuilder memberKey,
                                 boolean buildKey, int dimSize) {
        if (buildKey) {
            memberKey.setLength(0);
            for (int i = 0; i <= dimSize; i++) {
                String rowDimControlKey = rowDimControlKeys.get(i);
                if (memberKey.length() != 0) {
                    memberKey.append("!");
                }
                memberKey.append(getDimMemberFromObjectArray(analyseData, rowDimControlKey, colKeyList));
            }
        }
        String memberKeyString = memberKey.toString();
        if (dataKeyList.size() <= dimSize) {
            return false;
        }
        Set<String> dataKeys = dataKeyList.get(dimSize);
        if (dataKeys.contains(memberKeyString)) {
            return true;
        }
        // 是否是不需要查询结果的科目数据，是则直接补齐数据
        int index = queryParameter.getRowDimKeys().indexOf(SysDimensionEnum.Account.getNumber());
        if (index != -1 && dimSize >= index) {
            String account = getDimMemberFromObjectArray(analyseData, rowDimControlKeys.get(index), colKeyList);
            return queryParameter.getExceptAccounts()
                    .contains(account);
        }
        return false;
    }

    /**
     * True when the first dimSize entries match the start row; depth zero has no outer members and
     * always matches.
     */
    public boolean isPreMemberSame(String[] curRange, String[] nextPageStartRowMembers, int dimSize) {
        if (dimSize == 0) {
            return true;
        }
        for (int i = 0; i < dimSize; i++) {
            if (!curRange[i].equals(nextPageStartRowMembers[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same test, reading the outer members from a row array through their control keys.
     */
    public boolean isPreMemberSame(Object[] analyseMap, String[] nextPageStartRowMembers, List<String> controlKeys, List<String> colKeyList, int dimSize) {
        if (dimSize == 0) {
            return true;
        }
        for (int i = 0; i < dimSize; i++) {
            if (!nextPageStartRowMembers[i].equals(getDimMemberFromObjectArray(analyseMap, controlKeys.get(i), colKeyList))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps each row dimension to the column key that holds its member in a row array.
     */
    public List<String> getRowDimControlKeys(List<String> rowDimKeys, Map<String, String> colKeys) {
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        return rowDimKeys.stream().map(e -> instance.getControlKey(e, colKeys))
                .collect(Collectors.toList());
    }

    public Map<String, String> getRowDimControlKeyMap(List<String> rowDimKeys, Map<String, String> colKeys) {
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        // If two dimensions map to the same control key, the first is kept.
        return rowDimKeys.stream().collect(Collectors.toMap(e -> instance.getControlKey(e, colKeys), e -> e, (n1, n2) -> n1));
    }

    /**
     * With empty rows shown, a page ends exactly when the range counter reaches
     * maxQueryData*pageIndex. Example: 100 rows per page on page 3 ends at 300. Otherwise it ends
     * once the collected rows reach maxQueryData, and a maxQueryData of 0 never ends it.
     */
    private boolean isQueryFinish(AnalyseQueryParameter queryParameter, int analyseDataSize) {
        int maxQueryData = queryParameter.getMaxQueryData();
        if (queryParameter.isShowEmpty() && queryParameter.getCurRangeCount() == maxQueryData * queryParameter.getPageIndex()) {
            return true;
        }
        return maxQueryData != 0 && analyseDataSize >= maxQueryData;
    }

    /**
     * Loads the next block of OLAP data into dataMap and dataKeyList. Segmented mode stays on the
     * current segment while the counter is inside it; otherwise it moves to the next segment and
     * restricts the row dimensions to that segment's members. Unsegmented mode queries only once,
     * when the segment index is still -1. The result is true whenever a new block was set up, even
     * if the query itself was skipped.
     */
    public boolean reQueryOlap(AnalyseQueryParameter queryParameter, AnalyseExportParameter exportParameter,
                               Map<MembersKey, IKDCell> dataMap, List<Set<String>> dataKeyList) {
        Map<String, Set<String>> queryParam = new HashMap<>(16);

        int curQueryDataCount = queryParameter.getCurQueryDataCount();
        if (queryParameter.getMaxQueryData() != 0 && queryParameter.isNeedSplit()) {
            // 需要分段查询
            int curRangeCount = queryParameter.getCurRangeCount();
            List<SplitDimRange> splitDimRanges = queryParameter.getSplitDimRanges();
            // The counter is compared with the cumulative size reached by the current segment, so
            // no new query is made while rows of that segment remain.
            if (curQueryDataCount >= 0 && curRangeCount < getRangeSize(queryParameter, splitDimRanges.get(curQueryDataCount), 0)) {
                return false;
            }
            curQueryDataCount += 1;
            // Each segment replaces the previous one's data; keeping old cells would mix segments
            // in the same maps.
            dataMap.clear();
            dataKeyList.clear();
            if (curQueryDataCount >= splitDimRanges.size()) {
                return false;
            }
            SplitDimRange splitDimRange = splitDimRanges.get(curQueryDataCount);
            List<String> rowDimKeys = queryParameter.getRowDimKeys();
            queryParameter.getQueryParam().forEach((key, value) -> {
                int index = rowDimKeys.indexOf(key);
                if (index == -1) {
                    queryParam.put(key, new HashSet<>(value));
                } else {
                    Set<String> rangeMembers = getSplitDimRange(value, splitDimRange.getMemberRange(index));
                    if (exportParameter != null && key.equals(exportParameter.getMainDimKey())) {
                        Map<String, List<String>> firstRowMemberMap = exportParameter.getFirstRowMemberMap();
                        Set<String> tmp = new HashSet<>(rangeMembers);
                        // In export, each member of the main dimension brings along its first-row
                        // members, and firstRowMemberMap needs an entry for each of them.
                        tmp.forEach(e -> rangeMembers.addAll(firstRowMemberMap.get(e)));
                    }
                    queryParam.put(key, rangeMembers);
                }
            });
            queryParameter.setCurQueryDataCount(curQueryDataCount);
        } else if (curQueryDataCount == -1) {
            queryParameter.getQueryParam().forEach((key, value) -> {
                if (exportParameter != null && key.equals(exportParameter.getMainDimKey())) {
                    List<String> toReplaceQueryMembers = exportParameter.getToReplaceQueryMembers();
                    queryParam.put(key, new HashSet<>(toReplaceQueryMembers));
                } else {
                    queryParam.put(key, new HashSet<>(value));
                }
            });
            curQueryDataCount += 1;
            queryParameter.setCurQueryDataCount(curQueryDataCount);
        } else {
            return false;
        }

        dealQueryParam(queryParam, queryParameter);

        // A dimension left with no members (for example after permission filtering) would match
        // nothing, so the query is skipped and dataMap stays empty.
        if (isAllDimExistMember(queryParam)) {
            dataMap.putAll(BgApplyBillUtils.getInstance().queryOlapData_new(queryParameter.getModelCacheHelper(),
                    queryParameter.getModelId(), queryParameter.getDatasetId(), queryParam,
                    dataKeyList, queryParameter.getRowDimKeys()));
        }
        log.info("AnalyseBudgetQueryService --- queryOlapData(" + curQueryDataCount + "): " + dataMap.size());
        return true;
    }

    /**
     * Turns a member range into member numbers. A contain-all range takes the whole list. Start
     * not after end takes that inclusive slice, with a negative start logged and clamped to 0.
     * Start after end wraps around: for 5 members, start 3 and end 1 give indexes 0, 1, 3 and 4.
     */
    private Set<String> getSplitDimRange(List<String> members, SplitMemberRange memberRange) {
        Set<String> members_new = new HashSet<>(16);
        if (memberRange.isContainAll()) {
            members_new.addAll(members);
        } else {
            int start = memberRange.getStart();
            int end = memberRange.getEnd();
            if (start <= end) {
                if (start < 0) {
                    log.info("AnalyseBudgetQueryService_errorMemberRange: " + memberRange.getStart() + ";" +
                            memberRange.getEnd() + ";" + memberRange.isContainAll());
                    start = 0;
                }
                for (int i = start; i <= end; i++) {
                    members_new.add(members.get(i));
                }
            } else {
                for (int i = 0; i < members.size(); i++) {
                    if (i <= end || i >= start) {
                        members_new.add(members.get(i));
                    }
                }
            }
        }
        return members_new;
    }

    /**
     * Returns null when the key is unknown or past the row's end; the cell at a valid index must
     * be non-null.
     */
    private String getDimMemberFromObjectArray(Object[] array, String controlKey, List<String> colKeyList) {
        int index = colKeyList.indexOf(controlKey);
        if (index == -1 || index >= array.length) {
            return null;
        } else {
            return array[index].toString();
        }
    }

    /**
     * Indexes rows by their "!"-joined row members, the same format existOlapData uses; rows with
     * equal members keep the last one.
     */
    public Map<String, Object[]> convertMap(List<Object[]> analyseData, AnalyseQueryParameter queryParameter) {
        if (analyseData.size() == 0) {
            return new HashMap<>(16);
        }
        Map<String, Object[]> analyseDataMap = new HashMap<>(16);
        List<String> rowDimControlKeys = queryParameter.getRowDimControlKeys();
        analyseData.forEach(e -> {
            List<String> collect = rowDimControlKeys.stream().map(k -> getDimMemberFromObjectArray(e, k, queryParameter.getColKeyList()))
                    .collect(Collectors.toList());
            analyseDataMap.put(String.join("!", collect), e);
        });
        return analyseDataMap;
    }


    /**
     * Control key format is "dim_member!" per control dimension, in list order. Example:
     * "Entity_E1!Account_A1!". A dimension missing from the map uses its own number as member, and
     * the result must match the balance-side overload.
     */
    public String getCtlKey(Map<String, String> memberMap, List<String> controlDimensions) {
        StringBuilder ctrlKey = new StringBuilder();
        for (String controlDimension : controlDimensions) {
            String member = memberMap.get(controlDimension);
            if (member == null) {
                member = controlDimension;
            }
            ctrlKey.append(controlDimension)
                    .append("_")
                    .append(member)
                    .append("!");
        }
        return ctrlKey.toString();
    }

    /**
     * Balance-side key built from the balance's members so it matches the map-side overload.
     */
    public String getCtlKey(IBudgetBalance balance, List<String> controlDimensions) {
        StringBuilder ctrlKey = new StringBuilder();
        for (String controlDimension : controlDimensions) {
            String member = balance.getMember(true, controlDimension).getNumber();
            ctrlKey.append(controlDimension)
                    .append("_")
                    .append(member)
                    .append("!");
        }
        return ctrlKey.toString();
    }

    public void getControlDimensions(AnalyseQueryParameter queryParameter) {
        queryParameter.setControlDimensions(getControlDimensions(queryParameter.getDimensionList(),
                queryParameter.getModelId(), queryParameter.getBizModelId()));
    }

    /**
     * Keeps, in dataset order, the dimensions configured as control dimensions for the model and
     * business model. If none is configured, every dataset dimension counts, returned as a
     * fixed-size list.
     */
    public List<String> getControlDimensions(String[] dimensionList, Long modelId, Long bizModelId) {
        List<String> controlDimensions = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("businessmodel", "=", bizModelId));
        DynamicObjectCollection ctrlDims = QueryServiceHelper.query("eb_bgmcontroldimension",
                "entryentity.dimensionid as dimId", builder.toArrays());
        Set<Long> ctrlDimensions = ctrlDims.stream().map(e -> e.getLong("dimId"))
                .collect(Collectors.toSet());
        for (String dimensionNumber : dimensionList) {
            Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
            if (ctrlDimensions.contains(dimension.getId())) {
                controlDimensions.add(dimension.getNumber());
            }
        }
        if (controlDimensions.size() == 0) {
            controlDimensions = Arrays.asList(dimensionList);
        }
        return controlDimensions;
    }

    /**
     * Resolves the dataset's dimension numbers from the model cache and delegates.
     */
    public List<String> getControlDimensions(Long modelId, Long bizModelId, Long datasetId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        String[] dimensionNums = modelCacheHelper.getDimensionNums(datasetId);
        return getControlDimensions(dimensionNums, modelId, bizModelId);
    }

    /**
     * Resolves the business model from the dataset and delegates.
     */
    public List<String> getControlDimensions(Long modelId, Long datasetId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        return getControlDimensions(modelId, modelCacheHelper.getBusModelByDataSet(datasetId), datasetId);
    }

    public int getRangeSize(AnalyseQueryParameter queryParameter, SplitDimRange range, int index) {
        return getRangeSize(queryParameter, range, index, null, null);
    }

    /**
     * Counts the rows before a segment's end. Each dimension adds its end digit times the product
     * of the deeper member counts. Example: ends (1,1) over sizes 2 and 3 give 1*3 + 1*1 = 4. A
     * contain-all first dimension uses its full size. In export, the first digit is replaced by
     * the summed per-member counts of the first end (or all) members.
     */
    public int getRangeSize(AnalyseQueryParameter queryParameter, SplitDimRange range, int index,
                            Map<String, Integer> memberSumMap, List<String> firstDimMemberList) {
        if (range == null) {
            return 0;
        }
        List<SplitMemberRange> memberRanges = range.getMemberRanges();
        if (index >= memberRanges.size()) {
            return 0;
        }
        SplitMemberRange splitMemberRange = memberRanges.get(index);
        int subtract = splitMemberRange.getEnd();
        if (index == 0) {
            if (splitMemberRange.isContainAll()) {
                subtract = queryParameter.getQueryParam().get(queryParameter.getRowDimKeys().get(0)).size();
            }
            if (memberSumMap != null && firstDimMemberList != null) {
                int sumCount = splitMemberRange.getEnd();
                if (splitMemberRange.isContainAll()) {
                    sumCount = firstDimMemberList.size();
                }
                subtract = 0;
                for (int i = 0; i < sumCount; i++) {
                    subtract += memberSumMap.getOrDefault(firstDimMemberList.get(i), 0);
                }
            }
        }
        int loopSize = 0;
        if (subtract != 0) {
            loopSize = subtract * getNextAllDimMemberSize(queryParameter, index + 1);
        }
        // The recursive call passes no sum map, so the export counts affect only the first
        // dimension.
        loopSize += getRangeSize(queryParameter, range, index + 1);
        return loopSize;
    }

    /**
     * Product of the member counts from index onward; 1 past the last dimension. Example: sizes 2,
     * 3 and 4 from index 1 give 12.
     */
    public int getNextAllDimMemberSize(AnalyseQueryParameter queryParameter, int index) {
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        if (index >= rowDimKeys.size()) {
            return 1;
        }
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        return queryParam.get(rowDimKeys.get(index)).size() * getNextAllDimMemberSize(queryParameter, index + 1);
    }

    /**
     * False as soon as any dimension has no members; an empty map counts as complete.
     */
    public boolean isAllDimExistMember(Map<String, Set<String>> queryParam) {
        for (Map.Entry<String, Set<String>> entry : queryParam.entrySet()) {
            if (entry.getValue().size() == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fails when a selected dimension other than the listed page exceptions is empty. It also
     * fails when the default member of an unselected dimension exists but is not readable. Default
     * members the cache cannot find are not checked.
     */
    public boolean isAllDimExistMember(AnalyseQueryParameter queryParameter) {
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        for (Map.Entry<String, List<String>> entry : queryParam.entrySet()) {
            String dimKey = entry.getKey();
            if (ExecAnalyseConstant.NOT_REMOVE_PAGE_DIMS.contains(dimKey)) {
                continue;
            }
            if (entry.getValue().size() == 0) {
                return false;
            }
        }
        DimMemberPermChecker checker = DimMembPermHelper.getReadPermChecker(queryParameter.getModelId(),
                queryParameter.getDatasetId());
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(queryParameter.getDatasetId());
        String[] dimensionList = queryParameter.getDimensionList();
        for (String dimension : dimensionList) {
            if (!queryParam.containsKey(dimension)) {
                String member = dimension;
                Dimension dim = modelCacheHelper.getDimension(dimension);
                if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension)) {
                    member = dim.getNoneNumber();
                }
                Map<String, MemberItem> memberMap = new HashMap<>(16);
                Member mem = dim.getMember(viewMap.get(dimension), member);
                if (mem != null) {
                    memberMap.put(dimension, new MemberItem(true, mem.getId()));
                    boolean hasPerm = checker.check(memberMap);
                    if (!hasPerm) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Takes the union of every permission group touching the given dimensions. If that union
     * includes a dimension outside the set, it returns empty. Example: groups {Entity, Account}
     * and {Project} with keys Entity and Project give {Entity, Account, Project}, and Account is
     * not a key, so the result is empty.
     */
    public Set<String> matchNeedCheckPermDims(List<PermDimGroup> permControlDimGroup, Collection<String> dimKeys) {
        Set<String> matchedDims = new HashSet<>(16);
        for (PermDimGroup permDimGroup : permControlDimGroup) {
            List<String> dimNums = permDimGroup.getDimNums();
            if (CollectionUtils.containsAny(dimNums, dimKeys)) {
                matchedDims.addAll(dimNums);
            }
        }
        // 如果包含的维度不一致，则不需要检测权限
        Set<String> tmp = new HashSet<>(matchedDims);
        tmp.removeAll(dimKeys);
        if (tmp.size() != 0) {
            matchedDims.clear();
        }
        return matchedDims;
    }

    /**
     * True only when every shown non-formula preset column is denied for the member. A derived
     * column counts as denied once any of its inputs is. Referenced types must be denied too, and
     * an actual counts as denied when all three of its parts are. Columns that are not presets are
     * ignored.
     */
    public boolean isAllColNotHasPerm(String colMember, AnalyseQueryParameter queryParameter) {
        Map<String, List<AnalysePreColType>> notHasPermColTypeMap = queryParameter.getNotHasPermColTypes();
        if (notHasPermColTypeMap == null || notHasPermColTypeMap.size() == 0) {
            return false;
        }
        List<AnalysePreColType> notHasPermColTypes = notHasPermColTypeMap.get(colMember);
        if (notHasPermColTypes == null || notHasPermColTypes.size() == 0) {
            return false;
        }
        List<SchemeColSetting> colSettings = queryParameter.getColSettings();
        for (SchemeColSetting colSetting : colSettings) {
            if (!colSetting.getShow() || SchemeColType.FORMULA == colSetting.getColType()) {
                continue;
            }
            String settingNumber = colSetting.getNumber();
            AnalysePreColType colType = AnalysePreColType.getColByNumber(settingNumber);
            if (colType == null) {
                continue;
            }
            switch (colType) {
                case BUD_ACT_RATE:
                case BALANCE:
                    if (!notHasPermColTypes.contains(AnalysePreColType.BUDGET)
                            && !notHasPermColTypes.contains(AnalysePreColType.OCCUPY)
                            && !notHasPermColTypes.contains(AnalysePreColType.EXECUTE)
                            && !notHasPermColTypes.contains(AnalysePreColType.INIT_ACTUAL)) {
                        return false;
                    }
                    break;
                case ACTUAL:
                    if (!notHasPermColTypes.contains(AnalysePreColType.OCCUPY)
                            && !notHasPermColTypes.contains(AnalysePreColType.EXECUTE)
                            && !notHasPermColTypes.contains(AnalysePreColType.INIT_ACTUAL)) {
                        return false;
                    }
                    break;
                default:
                    if (!notHasPermColTypes.contains(colType)) {
                        return false;
                    }
            }
        }

        Set<AnalysePreColType> refColTypes = queryParameter.getRefColTypes();
        if (refColTypes == null) {
            return true;
        }

        return containsAllPreTypes(notHasPermColTypes, refColTypes);
    }

    /**
     * An ACTUAL reference counts as denied when occupation, execution and initial actual are all
     * denied.
     */
    private boolean containsAllPreTypes(List<AnalysePreColType> notHasPermColTypes, Set<AnalysePreColType> refColTypes) {
        for (AnalysePreColType refColType : refColTypes) {
            if (!notHasPermColTypes.contains(refColType)) {
                if (AnalysePreColType.ACTUAL == refColType && notHasPermColTypes.contains(AnalysePreColType.OCCUPY)
                        && notHasPermColTypes.contains(AnalysePreColType.EXECUTE)
                        && notHasPermColTypes.contains(AnalysePreColType.INIT_ACTUAL)) {
                    continue;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Fills page-level ("#") denials. First come the member-level denials from the user's
     * read-permitted special members. Then each checkable type is tested against page members plus
     * defaults of unselected dimensions. The result is false when checks are off or no group
     * matches, and true otherwise, including when no permission groups exist.
     */
    public boolean filterPageDimPerm(AnalyseQueryParameter queryParameter) {
        if (!queryParameter.isCheckDimPerm()) {
            return false;
        }
        List<AnalysePreColType> notHasPermColTypes = new ArrayList<>(16);
        dealSingleMemberPerm(queryParameter, notHasPermColTypes);
        notHasPermColTypes.forEach(e -> queryParameter.addNotHasPermColType("#", e));

        List<PermDimGroup> permControlDimGroup = DimMembPermUtil.getPermControlDimGroup(queryParameter.getModelId(),
                queryParameter.getBizModelId());
        if (permControlDimGroup.size() == 0) {
            return true;
        }
        queryParameter.setPermDimGroups(permControlDimGroup);
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        List<String> pageDimKeys = new ArrayList<>(queryParameter.getPageDimKeys());
        addCustomDims(pageDimKeys, queryParameter, queryParam);
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        Set<String> matchedDims = instance.matchNeedCheckPermDims(permControlDimGroup, pageDimKeys);
        // Stored even when empty, so getDimPermChecker and filterColDimPerm can tell whether the
        // same dimensions were already checked.
        queryParameter.setHasCheckedPermDims(matchedDims);
        if (matchedDims.size() == 0) {
            return false;
        }
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(queryParameter.getDatasetId());
        Map<String, MemberItem> pageDimMembers = new HashMap<>(16);
        queryParameter.getPageDimKeys().forEach(e -> {
            Dimension dimension = modelCacheHelper.getDimension(e);
            // Page dimensions are checked with their first selected member.
            Member member = dimension.getMember(viewMap.get(e), queryParam.get(e).get(0));
            if (member != null) {
                pageDimMembers.put(e, new MemberItem(true, member.getId()));
            }
        });
        pageDimKeys.forEach(e -> {
            if (!pageDimMembers.containsKey(e)) {
                Dimension dimension = modelCacheHelper.getDimension(e);
                String memberNumber = e;
                if (SysDimensionEnum.InternalCompany.getNumber().equals(e)) {
                    memberNumber = dimension.getNoneNumber();
                }
                Member member = dimension.getMember(viewMap.get(e), memberNumber);
                if (member != null) {
                    pageDimMembers.put(e, new MemberItem(true, member.getId()));
                }
            }
        });
        DimMemberPermChecker checker = DimMembPermHelper.getPermChecker(queryParameter.getModelId(),
                queryParameter.getBizModelId(), new ArrayList<>(matchedDims), UserUtils.getUserId(), DimMembPermType.READ);
        for (AnalysePreColType preColType : AnalysePreColType.values()) {
            if (!preColType.getCheckPerm() || notHasPermColTypes.contains(preColType)) {
                continue;
            }
            Map<String, MemberItem> tmp = new HashMap<>(pageDimMembers);
            instance.replaceDimRangeByPreColType(queryParameter, tmp, preColType, modelCacheHelper);
            boolean check = checker.check(tmp);
            if (!check) {
                queryParameter.addNotHasPermColType("#", preColType);
            }
        }
        return true;
    }

    /**
     * Maps each special member to the column types that need it, then denies those types when the
     * user cannot read the member. TOTAL_ADJUST joins the EntityInput or BudgetOccupation list
     * when the adjust audit trail equals that member, so queryAuditTrail must set it first.
     */
    private void dealSingleMemberPerm(AnalyseQueryParameter queryParameter, List<AnalysePreColType> notHasPermColTypes) {
        Map<String, Map<String, List<AnalysePreColType>>> checkMemberRefTypes = new HashMap<>(16);
        Map<String, List<AnalysePreColType>> refTypes = new HashMap<>(16);
        refTypes.put("Occupation", Arrays.asList(AnalysePreColType.OCCUPY, AnalysePreColType.CONTROL_OCCUPY));
        refTypes.put("Execute", Arrays.asList(AnalysePreColType.EXECUTE, AnalysePreColType.CONTROL_EXECUTE));
        refTypes.put("ActualChanges", Collections.singletonList(AnalysePreColType.INIT_ACTUAL));
        checkMemberRefTypes.put(SysDimensionEnum.ChangeType.getNumber(), refTypes);
        refTypes = new HashMap<>(16);
        String adjustAuditTrail = queryParameter.getAdjustAuditTrail();
        List<AnalysePreColType> types = Lists.newArrayList(AnalysePreColType.OCCUPY, AnalysePreColType.CONTROL_OCCUPY,
                AnalysePreColType.EXECUTE, AnalysePreColType.CONTROL_EXECUTE, AnalysePreColType.INIT_ACTUAL);
        if (adjustAuditTrail.equals("EntityInput")) {
            types.add(AnalysePreColType.TOTAL_ADJUST);
        }
        refTypes.put("EntityInput", types);
        types = Lists.newArrayList(AnalysePreColType.BUD_OCCUPY);
        if (adjustAuditTrail.equals("BudgetOccupation")) {
            types.add(AnalysePreColType.TOTAL_ADJUST);
        }
        refTypes.put("BudgetOccupation", types);
        checkMemberRefTypes.put(SysDimensionEnum.AuditTrail.getNumber(), refTypes);
        refTypes = new HashMap<>(16);
        refTypes.put("Actual",
                Arrays.asList(AnalysePreColType.OCCUPY, AnalysePreColType.CONTROL_OCCUPY, AnalysePreColType.EXECUTE,
                        AnalysePreColType.CONTROL_EXECUTE, AnalysePreColType.INIT_ACTUAL));
        checkMemberRefTypes.put(SysDimensionEnum.DataType.getNumber(), refTypes);
        refTypes = new HashMap<>(16);
        refTypes.put("ACTUAL", Arrays.asList(AnalysePreColType.OCCUPY, AnalysePreColType.CONTROL_OCCUPY,
                AnalysePreColType.EXECUTE, AnalysePreColType.CONTROL_EXECUTE, AnalysePreColType.INIT_ACTUAL));
        checkMemberRefTypes.put(SysDimensionEnum.Version.getNumber(), refTypes);
        checkSingleMemberPerm(queryParameter, checkMemberRefTypes, notHasPermColTypes);
    }

    /**
     * Dimensions without a recorded permitted set are not restricted. For the rest, any member
     * missing from that set denies all types that need it. Members the cache cannot find are
     * skipped, and types already denied are not added twice.
     */
    private void checkSingleMemberPerm(AnalyseQueryParameter queryParameter,
                                       Map<String, Map<String, List<AnalysePreColType>>> checkMemberRefTypes,
                                       List<AnalysePreColType> notHasPermColTypes) {
        if (checkMemberRefTypes == null || checkMemberRefTypes.size() == 0) {
            return;
        }
        Map<String, Set<Long>> dimPermMap = queryParameter.getDimPermMap();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(queryParameter.getDatasetId());
        for (Map.Entry<String, Map<String, List<AnalysePreColType>>> checkMemberRefType : checkMemberRefTypes.entrySet()) {
            String dimKey = checkMemberRefType.getKey();
            Set<Long> memberIds = dimPermMap.get(dimKey);
            if (memberIds == null) {
                continue;
            }
            Map<String, List<AnalysePreColType>> refTypes = checkMemberRefType.getValue();
            for (Map.Entry<String, List<AnalysePreColType>> refType : refTypes.entrySet()) {
                String memberNum = refType.getKey();
                List<AnalysePreColType> types = refType.getValue();
                if (notHasPermColTypes.containsAll(types)) {
                    continue;
                }
                Member member = modelCacheHelper.getMember(dimKey, viewMap.get(dimKey), memberNum);
                if (member == null) {
                    continue;
                }
                Long id = member.getId();
                if (memberIds.contains(id)) {
                    continue;
                }
                for (AnalysePreColType type : types) {
                    if (notHasPermColTypes.contains(type)) {
                        continue;
                    }
                    notHasPermColTypes.add(type);
                }
            }
        }
    }

    /**
     * Records denials for each column-dimension member and for each amount period, then removes
     * column members and amount periods for which every column is denied. Both the query member
     * list and amountPeriods are changed in place.
     */
    public void filterColDimPerm(AnalyseQueryParameter queryParameter, boolean needShowTotal) {
        if (!queryParameter.isCheckDimPerm()) {
            return;
        }
        List<PermDimGroup> permDimGroups = queryParameter.getPermDimGroups();
        if (permDimGroups == null || permDimGroups.size() == 0) {
            return;
        }

        List<String> pageDimKeys = queryParameter.getPageDimKeys();
        List<String> toCheckDims = new ArrayList<>(pageDimKeys);
        String colDimKey = queryParameter.getColDimKey();
        toCheckDims.add(colDimKey);
        addCustomDims(toCheckDims, queryParameter, queryParameter.getQueryParam());
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        Set<String> matchedDims = instance.matchNeedCheckPermDims(permDimGroups, toCheckDims);
        if (matchedDims.size() == 0) {
            return;
        }
        Set<String> hasCheckedPermDims = queryParameter.getHasCheckedPermDims();
        // If the matched dimensions equal those checked at page level, the column dimension is in
        // no matched group, and the "#" results already cover every column.
        if (hasCheckedPermDims != null && matchedDims.containsAll(hasCheckedPermDims) &&
                hasCheckedPermDims.containsAll(matchedDims)) {
            return;
        }

        queryParameter.setHasCheckedPermDims(matchedDims);

        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(queryParameter.getDatasetId());
        Map<String, MemberItem> pageDimMembers = new HashMap<>(16);
        pageDimKeys.forEach(e -> {
            Dimension dimension = modelCacheHelper.getDimension(e);
            Member member = dimension.getMember(viewMap.get(e), queryParam.get(e).get(0));
            if (member != null) {
                pageDimMembers.put(e, new MemberItem(true, member.getId()));
            }
        });
        toCheckDims.forEach(e -> {
            if (!pageDimMembers.containsKey(e)) {
                Dimension dimension = modelCacheHelper.getDimension(e);
                String memberNumber = e;
                if (SysDimensionEnum.InternalCompany.getNumber().equals(e)) {
                    memberNumber = dimension.getNoneNumber();
                }
                Member member = dimension.getMember(viewMap.get(e), memberNumber);
                if (member != null) {
                    pageDimMembers.put(e, new MemberItem(true, member.getId()));
                }
            }
        });
        DimMemberPermChecker checker = DimMembPermHelper.getPermChecker(queryParameter.getModelId(),
                queryParameter.getBizModelId(), new ArrayList<>(matchedDims), UserUtils.getUserId(), DimMembPermType.READ);

        List<String> toRemoveColMembers = new ArrayList<>(16);
        List<String> colMembers = queryParam.get(colDimKey);
        for (String colMember : colMembers) {
            Map<String, MemberItem> colDimMembers = new HashMap<>(pageDimMembers);
            Member cacheHelperMember = modelCacheHelper.getMember(colDimKey, viewMap.get(colDimKey), colMember);
            if (cacheHelperMember == null) {
                continue;
            }
            colDimMembers.put(colDimKey, new MemberItem(true, cacheHelperMember.getId()));
            for (AnalysePreColType preColType : AnalysePreColType.values()) {
                if (!preColType.getCheckPerm()) {
                    continue;
                }
                Map<String, MemberItem> tmp = new HashMap<>(colDimMembers);
                instance.replaceDimRangeByPreColType(queryParameter, tmp, preColType, modelCacheHelper);
                boolean check = checker.check(tmp);
                if (!check) {
                    queryParameter.addNotHasPermColType(colMember, preColType);
                }
            }
            if (instance.isAllColNotHasPerm(colMember, queryParameter)) {
                toRemoveColMembers.add(colMember);
            }
        }
        // Removing members here changes queryParam itself, so later queries and row loops no
        // longer see these columns.
        colMembers.removeAll(toRemoveColMembers);

        if (!needShowTotal) {
            return;
        }
        Set<String> amountPeriods = queryParameter.getAmountPeriods();
        for (AnalysePreColType preColType : AnalysePreColType.values()) {
            if (!preColType.getCheckPerm()) {
                continue;
            }
            Set<String> notHasPermPeriods = new HashSet<>(16);
            Map<String, MemberItem> tmp = new HashMap<>(pageDimMembers);
            instance.replaceDimRangeByPreColType(queryParameter, tmp, preColType, modelCacheHelper);
            for (String amountPeriod : amountPeriods) {
                // Every amount period must exist in the cache, because its id is read without a
                // null check.
                tmp.put(colDimKey, new MemberItem(true, modelCacheHelper.getMember(colDimKey, viewMap.get(colDimKey), amountPeriod)
                        .getId()));
                boolean check = checker.check(tmp);
                if (check) {
                    continue;
                }
                notHasPermPeriods.add(amountPeriod);
                queryParameter.addNotHasPermColType(amountPeriod, preColType);
            }
            // With no amount periods, containsAll is trivially true and every checkable type is
            // denied for "amountRange".
            if (notHasPermPeriods.containsAll(amountPeriods)) {
                queryParameter.addNotHasPermColType("amountRange", preColType);
            }
        }
        Set<String> toRemoveAmounts = new HashSet<>(16);
        for (String amountPeriod : amountPeriods) {
            if (instance.isAllColNotHasPerm(amountPeriod, queryParameter)) {
                toRemoveAmounts.add(amountPeriod);
            }
        }
        amountPeriods.removeAll(toRemoveAmounts);
    }

    /**
     * Adds every dataset dimension the query does not select, so its default member takes part in
     * permission checks.
     */
    private void addCustomDims(List<String> pageDimKeys, AnalyseQueryParameter queryParameter,
                               Map<String, List<String>> queryParam) {
        String[] dimensionList = queryParameter.getDimensionList();
        for (String dimension : dimensionList) {
            if (!queryParam.containsKey(dimension)) {
                pageDimKeys.add(dimension);
            }
        }
    }

    /**
     * Returns a leaf period's own number, or otherwise the smallest or largest number among all
     * detail members under it. Numbers compare as strings, so "X10" sorts before "X9". A null
     * period throws a business error, and unsupported types return null.
     */
    public String getMinOrMaxPeriodNumber(Object period, IModelCacheHelper modelCacheHelper, boolean isMin) {
        if (period == null) {
            throw new KDBizException(ResManager.loadKDString("请重新选择累计数范围。", "ExecuteAnalyseReportPlugin_13", "epm-eb-formplugin"));
        }
        String memberNumber;
        if (period instanceof DynamicObject) {
            DynamicObject periodDynamic = (DynamicObject) period;
            boolean isLeaf = periodDynamic.getBoolean("isleaf");
            if (isLeaf) {
                return periodDynamic.getString("number");
            }
            memberNumber = periodDynamic.getString("number");
        } else if (period instanceof String) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, period.toString());
            if (member.isLeaf()) {
                return member.getNumber();
            }
            memberNumber = member.getNumber();
        } else if (period instanceof Member) {
            Member member = (Member) period;
            if (member.isLeaf()) {
                return member.getNumber();
            }
            memberNumber = member.getNumber();
        } else {
            return null;
        }
        List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), 0L, memberNumber, RangeEnum.ALL_DETAIL.getIndex());
        String periodNumber = null;
        for (Member member : members) {
            String number = member.getNumber();
            if (periodNumber == null) {
                periodNumber = number;
                continue;
            }
            if (isMin && periodNumber.compareTo(number) > 0) {
                periodNumber = number;
                continue;
            }
            if (!isMin && periodNumber.compareTo(number) < 0) {
                periodNumber = number;
            }
        }
        return periodNumber;
    }

    /**
     * Sets the two adjust audit trails, defaulting to "EntityInput", and replaces each with the
     * audit-trail member whose id the model parameter gives, when it exists.
     */
    public void queryAuditTrail(AnalyseQueryParameter queryParameter) {
        Long modelId = queryParameter.getModelId();
        queryParameter.setAdjustAuditTrail("EntityInput");
        Long adjustAuditId = ParamQueryServiceHelper.getChildLong(modelId, ParamEnum.BG001, "adjust_small");
        if (adjustAuditId != null) {
            Member member = queryParameter.getModelCacheHelper().getMember("AuditTrail", 0L, adjustAuditId);
            if (member != null) {
                queryParameter.setAdjustAuditTrail(member.getNumber());
            }
        }
        queryParameter.setAdjpstAuditTrail("EntityInput");
        Long adjpstAuditId = ParamQueryServiceHelper.getChildLong(modelId, ParamEnum.BG004, "adjust_small");
        if (adjpstAuditId != null) {
            Member member = queryParameter.getModelCacheHelper().getMember("AuditTrail", 0L, adjpstAuditId);
            if (member != null) {
                queryParameter.setAdjpstAuditTrail(member.getNumber());
            }
        }
    }

    /**
     * Records the read-permitted member ids of ChangeType, AuditTrail, DataType and Version when
     * those dimensions are under permission control. A null set is not recorded, which leaves that
     * dimension unrestricted in checkSingleMemberPerm.
     */
    public void queryMemberPerms(AnalyseQueryParameter queryParameter) {
        Long modelId = queryParameter.getModelId();
        Map<String, Long> viewMap = queryParameter.getModelCacheHelper().getViewsByDataSet(queryParameter.getDatasetId());
        List<Dimension> permControlDims = DimMembPermUtil.getPermControlDim(modelId);
        List<String> pageDimKeys = Arrays.asList(SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.AuditTrail.getNumber(),
                SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.Version.getNumber());
        for (Dimension permControlDim : permControlDims) {
            String dimNumber = permControlDim.getNumber();
            if (!pageDimKeys.contains(dimNumber)) {
                continue;
            }
            Set<Long> readPermMembIds = DimMembPermHelper.getReadPermMembIds(dimNumber, queryParameter.getModelId(),
                    queryParameter.getBizModelId(), viewMap.get(dimNumber), true);
            if (readPermMembIds != null) {
                queryParameter.addDimPerms(dimNumber, readPermMembIds);
            }
        }
    }

    /**
     * Builds a tree from the requested members. Sorting by long number puts every ancestor before
     * its descendants. A member hangs under its nearest requested ancestor, found by trimming "!"
     * segments. Example: with "R" and "R!X!Y" requested but not "R!X", Y attaches to R. Members
     * with no requested ancestor attach to the root.
     */
    public TreeNode getDimMemberTree(IModelCacheHelper modelCacheHelper, String dimNum, Long viewId, Collection<String> memNums) {
        TreeNode treeNode = new TreeNode("", "0", "root");
        List<Member> members = modelCacheHelper.getMembers(dimNum, viewId, memNums);
        if (members.isEmpty()) {
            return treeNode;
        }
        members = members.stream()
                .sorted(Comparator.comparing(Member::getLongNumber))
                .collect(Collectors.toList());
        Map<String, TreeNode> longNumberMap = new HashMap<>(16);
        for (Member member : members) {
            TreeNode node = new TreeNode("0", member.getId().toString(), member.getNumber());
            String longNumber = member.getLongNumber();
            String parentLongNumber = "";
            if (longNumber.lastIndexOf("!") != -1) {
                parentLongNumber = longNumber.substring(0, longNumber.lastIndexOf("!"));
            }
            for (int i; !longNumberMap.containsKey(parentLongNumber); parentLongNumber = parentLongNumber.substring(0, i)) {
                i = parentLongNumber.lastIndexOf("!");
                if (i == -1) {
                    break;
                }
            }
            if (longNumberMap.containsKey(parentLongNumber)) {
                TreeNode parentNode = longNumberMap.get(parentLongNumber);
                node.setParentid(parentNode.getId());
                parentNode.addChild(node);
            } else {
                treeNode.addChild(node);
            }
            longNumberMap.put(longNumber, node);
        }
        return treeNode;
    }
}
