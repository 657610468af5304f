/*
 * Evaluates a configured ranking ("order") function over the analysis model in two phases. During
 * selection, select and selectParam register the conditions, dimension groups and filter members
 * the function depends on in the selection and parse contexts. During execution, execute runs a
 * fixed pipeline. First, dealMemberFilter builds the Cartesian product of the filtered member
 * ranges and keeps the combinations that pass the filter condition. Next, dealSortWay wraps each
 * combination in a comparable key and sorts them. Finally, dealShow trims the sorted list to the
 * requested number of ranks and renders one row per combination, either as a table or as joined
 * text.
 */
package kd.epm.eb.business.analyzeReport.execute;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.analyzeReport.context.ConditionContext;
import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.business.analyzeReport.context.DimGroupExecContext;
import kd.epm.eb.business.analyzeReport.context.FunctionExecContext;
import kd.epm.eb.business.analyzeReport.context.VarParseContext;
import kd.epm.eb.business.analyzeReport.factory.ConditionExecutorFactory;
import kd.epm.eb.business.analyzeReport.service.AnalyseRptFuncUtil;
import kd.epm.eb.common.analysereport.constants.ConstantKeys;
import kd.epm.eb.common.analysereport.constants.FieldTypeEnum;
import kd.epm.eb.common.analysereport.constants.FunctionShowType;
import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.constants.SortWayEnum;
import kd.epm.eb.common.analysereport.pojo.MemberView;
import kd.epm.eb.common.analysereport.pojo.condition.ConditionResult;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupResult;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionResult;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionStrResult;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionTableResult;
import kd.epm.eb.common.analysereport.pojo.functions.OrderFunction;
import kd.epm.eb.common.analysereport.pojo.functions.steps.FieldLayout;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberFilter;
import kd.epm.eb.common.analysereport.pojo.functions.steps.ShowLayout;
import kd.epm.eb.common.analysereport.pojo.functions.steps.SortWay;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Holds only the function configuration; all per-run data such as OLAP values, page members and
 * executors comes in through the context arguments, so one instance can be executed repeatedly.
 */
public class OrderFunctionExecutor implements IFunctionExecutor {

    /**
     * Step configuration read by every phase: the member filter, the sort way and the show layout.
     */
    private OrderFunction functionData;

    public OrderFunctionExecutor(OrderFunction functionData) {
        this.functionData = functionData;
    }

    public OrderFunction getFunctionData() {
        return functionData;
    }

    /**
     * Reads refFunctionDimOnDataset only after select(selContext) has run. It then adds the
     * filter's member numbers for each referenced dimension to the parse context's per-dataset
     * member sets.
     */
    @Override
    public void selectParam(VarParseContext parseContext, DatasetSelContext selContext) {
        this.select(selContext);
        IModelCacheHelper modelCacheHelper = parseContext.getModelCacheHelper();
        Map<Long, Map<String, Set<String>>> allDimMemberNums = parseContext.getDimMemberNums();
        Map<Long, Set<String>> refFunctionDimOnDataset = selContext.getRefFunctionDimOnDataset();

        final MemberFilter filter = (MemberFilter) functionData
                .getStepData(FunctionStepEnum.MEMBERFILTER);
        // Member ranges are resolved to sets here because they are only unioned into the parse
        // context, so order and duplicates do not matter.
        final Map<String, Set<String>> membNumsOnFilter = AnalyseRptFuncUtil
                .parseMembRange2Set(filter, modelCacheHelper);
        refFunctionDimOnDataset.forEach((datasetId, dimNums) -> {
            // Creates the dataset's dimension map on first use, so datasets seen for the first
            // time still receive members.
            final Map<String, Set<String>> dimMembNums = allDimMemberNums
                    .computeIfAbsent(datasetId, (key) -> new HashMap<>(16));

            dimNums.forEach(dimNum -> {
                final Set<String> membNums = membNumsOnFilter.get(dimNum);
                // Dimensions referenced on a dataset but not constrained by this function's filter
                // contribute nothing.
                if (membNums != null) {
                    dimMembNums.computeIfAbsent(dimNum, (key) -> new HashSet<>(16))
                            .addAll(membNums);
                }
            });

        });
        // Empties the collected references once merged, so they are consumed by this function and
        // not carried into the next use of the same selection context.
        refFunctionDimOnDataset.clear();
    }

    /**
     * Walks every part of the configuration that depends on other definitions. These are the
     * filter's sub-conditions, the sort-basis dimension group, the sort condition's
     * sub-conditions, and dimension-group or condition display fields. The filter and sort
     * conditions are optional and skipped when null, while the member filter, sort way and show
     * layout are dereferenced directly.
     */
    @Override
    public void select(DatasetSelContext selContext) {
        // 筛选条件
        final MemberFilter memberFilter = functionData.getMemberFilter();

        final JudgeCondition filterCondition = memberFilter.getFilterCondition();
        if (filterCondition != null) {
            filterCondition.getConditionList().forEach(condition -> select(condition, selContext));
        }

        // 排序规则
        final SortWay sortWay = functionData.getSortWay();

        // The sort basis is a dimension group id, passed to the Long overload of select.
        select(sortWay.getSortAccord(), selContext); // 排序依据

        final JudgeCondition sortCondition = sortWay.getSortCondition();
        if (sortCondition != null) {
            sortCondition.getConditionList().forEach(condition -> select(condition, selContext));
        }

        // 展示规则
        final ShowLayout showLayout = functionData.getShowLayout();

        // Only dimension-group and condition fields are registered; plain dimension fields are
        // resolved from the member cache at render time and need no selection.
        showLayout.getFieldLayoutList().forEach(fieldLayout -> {
            String fieldType = fieldLayout.getFieldType();
            String showField = fieldLayout.getShowField();

            if (FieldTypeEnum.DIMGROUP.getValue().equals(fieldType)) {
                Long membGroupId = IDUtils.toLong(showField);
                select(membGroupId, selContext);
            } else if (FieldTypeEnum.CONDITION.getValue().equals(fieldType)) {
                Long conditionId = IDUtils.toLong(showField);
                IConditionExecutor executor = selContext
                        .getConditionExecutorMap().get(conditionId);
                if (executor != null) {
                    executor.select(selContext);
                }
            }
        });
    }

    /**
     * Renders only the header row. In table mode this gives a one-row table, and in text mode an
     * empty string, because the text renderer skips row 0.
     */
    @Override
    public FunctionResult executeNoData(FunctionExecContext execContext) {
        final ShowLayout showLayout = functionData.getShowLayout();

        String[] tableHead = getTableHead(showLayout.getFieldLayoutList());
        List<String[]> dataList = new ArrayList<>(16);
        dataList.add(tableHead);

        return dealShow(showLayout, dataList);
    }

    /**
     * The three steps must run in this order. The sort step consumes the filter's combination
     * list, and the show step trims and renders the sorted list.
     */
    @Override
    public FunctionResult execute(FunctionExecContext execContext) {
        // 处理筛选条件
        final IModelCacheHelper modelCacheHelper = execContext.getVarParseContext()
                .getModelCacheHelper();
        final MemberFilter memberFilter = functionData.getMemberFilter();

        final MemberFilterResult filterResult = dealMemberFilter(modelCacheHelper, memberFilter,
                execContext);

        // 处理排序规则
        final SortWay sortWay = functionData.getSortWay();

        // dealSortWay removes each combination from the list it is given, so filterResult's
        // combination list is empty after this call.
        final List<MemberGroupData> sortedMemberGroups = dealSortWay(filterResult.getDimNums(),
                filterResult.getDimMembNumGroups(), filterResult.getDimViewMap(), sortWay,
                execContext);

        // 处理展示规则
        final ShowLayout showLayout = functionData.getShowLayout();

        return dealShow(sortedMemberGroups, filterResult.getDimNums(), filterResult.getDimViewMap(),
                showLayout, execContext);
    }

    /**
     * Builds the header plus one row per remaining combination. Each field value is resolved
     * against that row's members and written into the column given by the field's location.
     */
    private FunctionResult dealShow(List<MemberGroupData> sortedMemberGroups, List<String> dimNums,
            Map<String, Long> dimViewMap, ShowLayout showLayout, FunctionExecContext execContext) {
        // 显示名次
        int showAmount = showLayout.getShowAmount();

        // Trims the list in place before rendering, so only the first showAmount distinct ranks
        // and no empty-valued entries produce rows.
        cutShowDataList(showAmount, sortedMemberGroups);
        // 显示字段拼接
        List<String[]> dataList = new ArrayList<>(16);
        List<FieldLayout> fieldLayoutList = showLayout.getFieldLayoutList();

        // Maps each dimension number to its position. Combinations are index-aligned with dimNums,
        // so dimMemberNums.get(dimIndexMap.get(dim)) is that row's member for the dimension.
        Map<String, Integer> dimIndexMap = new HashMap<>(dimNums.size());
        int index = 0;

        for (String dimNum : dimNums) {
            dimIndexMap.put(dimNum, index);
            index++;
        }

        final Map<Long, Map<MembersKey, Object>> olapData = execContext.getOlapData();
        final Map<Long, IDimGroupExecutor> dimMemberGroup = execContext.getVarParseContext()
                .getDimMemberGroup();
        final Map<Long, IConditionExecutor> conditionMap = execContext.getVarParseContext()
                .getConditionMap();
        final IModelCacheHelper modelCacheHelper = execContext.getVarParseContext()
                .getModelCacheHelper();

        // One condition context and one dimension-group context are shared across all rows and
        // fields. Only their function-dimension member map is replaced before each evaluation.
        final ConditionContext conditionContext = new ConditionContext();
        conditionContext.setMemberGroupMap(dimMemberGroup);
        conditionContext.setOlapData(olapData);
        conditionContext.setPageDimMembers(execContext.getPageDimNums());
        conditionContext.setModelCacheHelper(modelCacheHelper);

        // 表头处理
        String[] tableHead = getTableHead(fieldLayoutList);
        dataList.add(tableHead);

        final DimGroupExecContext dimGroupExecContext = new DimGroupExecContext();
        dimGroupExecContext.setOlapData(olapData);
        dimGroupExecContext.setPageDimMembers(execContext.getPageDimNums());
        dimGroupExecContext.setModelId(modelCacheHelper.getModelobj().getId());
        dimGroupExecContext.setMemberGroupMap(dimMemberGroup);

        // Collects the column indexes that no field layout targets, such as gaps between
        // locations. These are filled with empty strings in every row instead of being left null.
        Set<Integer> notExsitIndex = new HashSet<>(16);
        for (int i = 0; i < tableHead.length; i++) {
            notExsitIndex.add(i);
        }

        fieldLayoutList.forEach(field -> notExsitIndex.remove(field.getLocation()));

        // Rows follow the sorted order, with the header at index 0 of dataList.
        for (MemberGroupData dimMembGroup : sortedMemberGroups) {
            String[] rowValues = new String[tableHead.length];

            List<String> dimMemberNums = dimMembGroup.getDimMembNumGroup();

            for (FieldLayout fieldLayout : fieldLayoutList) {
                String toShowVal = null;
                String fieldType = fieldLayout.getFieldType();
                String showField = fieldLayout.getShowField();

                if (FieldTypeEnum.DIMMENSION.getValue().equals(fieldType)) {
                    toShowVal = selDimFieldVal(showField, dimIndexMap, dimMemberNums, dimViewMap,
                            modelCacheHelper);
                } else if (FieldTypeEnum.DIMGROUP.getValue().equals(fieldType)) {
                    toShowVal = selDimGroupFieldVal(showField, dimMemberGroup, dimIndexMap,
                            dimMemberNums, dimViewMap, dimGroupExecContext);
                } else if (FieldTypeEnum.CONDITION.getValue().equals(fieldType)) {
                    toShowVal = selConditionFieldVal(showField, conditionMap, dimIndexMap,
                            dimMemberNums, dimViewMap, conditionContext);
                }

                // Unresolved values (unknown dimension, missing executor, failed condition) render
                // as empty text plus the field's prefix and suffix.
                if (toShowVal == null) {
                    toShowVal = "";
                }
                //拼上前后缀
                toShowVal = fieldLayout.getPreText()+toShowVal+fieldLayout.getBackText();

                // Several fields may share a location. Their values are appended in layout order
                // without a separator, unlike the header, which joins titles with commas.
                int location = fieldLayout.getLocation();
                String showStr = rowValues[location];
                if (showStr == null) {
                    showStr = toShowVal;
                } else {
                    showStr += toShowVal;
                }
                rowValues[location] = showStr;
            }

            // Runs after all fields so that gap columns never stay null in the row.
            notExsitIndex.forEach(colIndex -> rowValues[colIndex] = "");

            dataList.add(rowValues);
        }

        return dealShow(showLayout, dataList);
    }

    /**
     * Evaluates a condition display field for one row. It passes every function dimension's member
     * and view to the condition and returns its text result only when the condition reports
     * success; otherwise it returns null.
     */
    private String selConditionFieldVal(String showField, Map<Long, IConditionExecutor> conditionMap,
            Map<String, Integer> dimIndexMap, List<String> dimMemberNums,
            Map<String, Long> dimViewMap, ConditionContext conditionContext) {
        Long conditionId = IDUtils.toLong(showField);
        IConditionExecutor conditionExecutor = conditionMap.get(conditionId);
        if (conditionExecutor != null) {
            final Map<String, MemberView> functionDimMembNums = new HashMap<>(dimIndexMap.size());

            // Rebuilt for every call because the shared conditionContext carries the members of
            // whichever row was evaluated last.
            dimIndexMap.forEach((dimNum, membIndex) -> {
                functionDimMembNums.put(dimNum,
                        new MemberView(dimMemberNums.get(membIndex), dimViewMap.get(dimNum)));
            });

            conditionContext.setFunctionDimMembers(functionDimMembNums);
            ConditionResult conditionResult = conditionExecutor.getResult(conditionContext);
            if (conditionResult.isSucceed()) {
                return conditionResult.getResult();
            }
        }

        return null;
    }

    /**
     * Evaluates a dimension-group display field for the current row's members and returns its show
     * text. It returns null when the group id has no executor or the executor returns null.
     */
    private String selDimGroupFieldVal(String showField,
            Map<Long, IDimGroupExecutor> dimMemberGroup, Map<String, Integer> dimIndexMap,
            List<String> dimMemberNums, Map<String, Long> dimViewMap,
            DimGroupExecContext dimGroupExecContext) {
        Long membGroupId = IDUtils.toLong(showField);
        IDimGroupExecutor executor = dimMemberGroup.get(membGroupId);
        if (executor != null) {
            final Map<String, MemberView> functionDimMembNums = new HashMap<>(dimIndexMap.size());

            dimIndexMap.forEach((dimNum, membIndex) -> {
                functionDimMembNums.put(dimNum,
                        new MemberView(dimMemberNums.get(membIndex), dimViewMap.get(dimNum)));
            });
            dimGroupExecContext.setFunctionDimMembs(functionDimMembNums);
            DimGroupResult groupVal = executor.execute(dimGroupExecContext);

            if (groupVal != null) {
                return groupVal.getShowResult();
            }
        }

        return null;
    }

    /**
     * Returns the display name of this row's member on the dimension named by showField, looked up
     * in the dimension's configured view.
     */
    private String selDimFieldVal(String showField, Map<String, Integer> dimIndexMap,
            List<String> dimMemberNums, Map<String, Long> dimViewMap,
            IModelCacheHelper modelCacheHelper) {
        // Null when the field names a dimension that is not part of the member filter, which then
        // renders as empty text.
        Integer dimIndex = dimIndexMap.get(showField);
        if (dimIndex != null) {
            String membNumber = dimMemberNums.get(dimIndex);
            Member member = modelCacheHelper.getMember(showField, dimViewMap.get(showField),
                    membNumber);
            if (member != null) {
                return member.getName();
            }
        }

        return null;
    }

    /**
     * 按显示名次截取数据，并移除空值数据
     */
    private void cutShowDataList(int showAmount, List<MemberGroupData> sortedMemberGroups) {
        // Counts distinct ranks, and ties with the current rank are always kept. For example, with
        // showAmount 2 and sorted values 5,5,7,9: the first 5 starts rank 1 and the second ties. 7
        // differs, and since count 1 < 2 it becomes rank 2. 9 differs, and count 2 >= 2 removes
        // it. The result is 5,5,7. A showAmount of 0 or 1 keeps only the first rank.
        int count = 1;
        Iterator<MemberGroupData> iterator = sortedMemberGroups.iterator();
        MemberGroupData current = null;
        while (iterator.hasNext()) {
            MemberGroupData next = iterator.next();
            // Null entries and entries whose isNull is true (for example a zero or absent
            // indicator value) are dropped wherever they appear and do not count as a rank.
            if (next != null && !next.isNull()) {
                if (current == null) {
                    current = next;
                } else if (current.compareTo(next) != 0) {
                    // 判断名次是否有效，是否需要移除数据
                    if (count>=showAmount) {
                        // Once the rank limit is reached, current is not advanced, so every later
                        // entry that differs is removed as well.
                        iterator.remove();
                        continue;
                    }
                    current = next;
                    count++;
                }
            } else {
                iterator.remove();
            }
        }
    }

    /**
     * 处理展示；返回表格或文本类型
     */
    private FunctionResult dealShow(ShowLayout showLayout, List<String[]> dataList) {
        // Table mode returns all rows including the header. Any other show way joins the data rows
        // into one string. In that string, each row's cells are concatenated directly and rows are
        // separated by fillWayText.
        if (FunctionShowType.TABLE.getVal().equals(showLayout.getShowWay())) {
            FunctionTableResult result = new FunctionTableResult();
            result.setTableRows(dataList);
            return result;
        } else {
            String fillWayText = showLayout.getFillWayText();
            StringBuilder sb = new StringBuilder();
            // Starts at 1 to leave the header row out of the text output.
            for (int seq = 1; seq < dataList.size(); seq++) {
                String[] rowVal = dataList.get(seq);
                for (String val : rowVal) {
                    sb.append(val);
                }
                sb.append(fillWayText);
            }

            // Removes the trailing separator. For example, rows ["a","b"] and ["c","d"] with fill
            // text ";" build "ab;cd;", which becomes "ab;cd".
            if (sb.length() > 0) {
                if (StringUtils.isNotEmpty(fillWayText)) {
                    sb.setLength(sb.length() - fillWayText.length());
                }
            }

            FunctionStrResult result = new FunctionStrResult();
            result.setShowStr(sb.toString());

            return result;
        }
    }

    /**
     * 获取表格类型数据表头属性。考虑到可能存在拼接的情况时
     */
    private String[] getTableHead(List<FieldLayout> fieldLayoutList) {
        // 表头设置
        Map<Integer, String> tableHead = new HashMap<>(fieldLayoutList.size());
        // The column count is the highest location plus one; an empty layout list still yields one
        // empty header column.
        int maxIndex = 0;
        for (FieldLayout fieldLayout : fieldLayoutList) {
            int location = fieldLayout.getLocation();
            if (maxIndex < location) {
                maxIndex = location;
            }
            // Titles of fields sharing a location are joined with commas in layout order. For
            // example, "Name" and "Value" at location 1 give "Name,Value".
            String title = tableHead.get(location);
            if (title == null) {
                title = fieldLayout.getTitle();
            } else {
                title += "," + fieldLayout.getTitle();
            }
            tableHead.put(location, title);
        }
        // Locations that no field uses get an empty title so the header has no null cells.
        String[] head = new String[maxIndex + 1];
        for (int index = 0; index < head.length; index++) {
            String title = tableHead.getOrDefault(index, "");

            head[index] = title;
        }
        return head;
    }

    /**
     * 按排序规则生成成员组合的排序数据并排序
     */
    private List<MemberGroupData> dealSortWay(List<String> dimNums,
            List<List<String>> dimMembNumsGroup, Map<String, Long> dimViewMap, SortWay sortWay,
            FunctionExecContext execContext) {
        // Picks the sort key type. With no sort way, combinations are ordered by their joined
        // member numbers. Otherwise each combination is ordered by the value its sort-basis
        // dimension group computes for it.
        SortWayEnum sortWayEnum = SortWayEnum.getSortWayByVal(sortWay.getSortWay());
        Function<List<String>, MemberGroupData> sortFunction;
        if (sortWayEnum == SortWayEnum.NULL) {
            sortFunction = memberNums -> new MemberGroupStrData();
        } else {
            boolean conditionResult = false;
            // The sort condition is evaluated once for the whole function, not per combination,
            // and only decides the direction.
            if (sortWay.getSortCondition() != null) {
                IConditionExecutor conditionExecutor = ConditionExecutorFactory
                        .getExecutor(sortWay.getSortCondition());
                ConditionContext context = new ConditionContext();
                context.setMemberGroupMap(
                        execContext.getVarParseContext().getDimMemberGroup());
                context.setOlapData(execContext.getOlapData());
                context.setPageDimMembers(execContext.getPageDimNums());
                context.setModelCacheHelper(execContext.getVarParseContext().getModelCacheHelper());
                conditionResult = conditionExecutor.getBoolean(context);
            }
            // Direction is descending when the sort way is GROUPDOWN, CONDITIONDOWN with a true
            // condition, or CONDITIONUP with a false condition; every other case sorts ascending
            // by value.
            boolean bigValUp = true;
            if (sortWayEnum == SortWayEnum.GROUPDOWN) {
                bigValUp = false;
            } else if (sortWayEnum == SortWayEnum.CONDITIONDOWN && conditionResult) {
                bigValUp = false;
            } else if (sortWayEnum == SortWayEnum.CONDITIONUP && !conditionResult) {
                bigValUp = false;
            }
            // 排序依据的维度组
            final Long sortAccord = sortWay.getSortAccord();

            // Copied into an effectively final local so the lambda below can capture it.
            final boolean valUp = bigValUp;

            Map<Long, IDimGroupExecutor> dimMemberGroup = execContext.getVarParseContext()
                    .getDimMemberGroup();
            IDimGroupExecutor dimGroupExecutor = dimMemberGroup.get(sortAccord);
            DimGroupExecContext dimGroupExecContext = new DimGroupExecContext();
            dimGroupExecContext.setPageDimMembers(execContext.getPageDimNums());
            dimGroupExecContext.setOlapData(execContext.getOlapData());
            dimGroupExecContext
                    .setModelId(execContext.getVarParseContext().getModelCacheHelper()
                            .getModelobj().getId());
            dimGroupExecContext.setMemberGroupMap(dimMemberGroup);

            // The same dimGroupExecContext is reused for every combination, so its member map must
            // be set right before each execute call.
            sortFunction = (memberNums) -> {

                final Map<String, MemberView> functionDimMembNums = new HashMap<>();

                // Stops at the shorter of dimNums and the combination, pairing each member with
                // its dimension's view by position.
                for (int i = 0; i < dimNums.size() && i < memberNums.size(); i++) {
                    String dimNum = dimNums.get(i);
                    functionDimMembNums.put(dimNums.get(i),
                            new MemberView(memberNums.get(i), dimViewMap.get(dimNum)));
                }
                dimGroupExecContext.setFunctionDimMembs(functionDimMembNums);

                final MemberGroupOLapData comparator = new MemberGroupOLapData();

                comparator.setBigValUp(valUp);

                // 按指标排序
                DimGroupResult dimMemberGroupVal = dimGroupExecutor.execute(dimGroupExecContext);
                // The computed value is stored now. A null value later compares as zero and counts
                // as empty, so cutShowDataList drops that combination.
                comparator.setOlapVal(dimMemberGroupVal.getToCalculateResult());
                return comparator;
            };
        }

        List<MemberGroupData> sortList = new ArrayList<>(dimMembNumsGroup.size());
        final Iterator<List<String>> iterator = dimMembNumsGroup.iterator();

        while (iterator.hasNext()) {
            final List<String> memberNumsGroup = iterator.next();

            final MemberGroupData memberGroupData = sortFunction.apply(memberNumsGroup);
            // 记录对应的成员组合
            memberGroupData.setDimMembNumGroup(memberNumsGroup);
            sortList.add(memberGroupData);
            // Removes each combination from the caller's list as it is wrapped, leaving that list
            // empty when the loop ends.
            iterator.remove();
        }

        ConstantKeys.commonLog.info(String.format("%s-MemberRangeSize[Sorted:%s]", functionData.getNumber(),
            sortList.size()));
        // Collections.sort is stable, so combinations with equal keys keep their Cartesian-product
        // order.
        Collections.sort(sortList);

        // The sorted keys are serialized to the log only when the execution's log signs ask for
        // "sortedDimMembs".
        if (execContext.getLogSigns().contains("sortedDimMembs")) {
            CommonServiceHelper.handleLog(ConstantKeys.commonLog,
                    String.format("%s:%s-%s", "AnalyseExec", "sortedDimMembs",
                            functionData.getNumber()),
                    SerializationUtils.toJsonString(sortList));
        }
        
        return sortList;
    }

    /**
     * 排序用实体数据
     *
     */
    private static class MemberGroupData implements Comparable<MemberGroupData> {

        // 对应的成员编码
        private List<String> dimMembNumGroup;

        /**
         * 比较方法
         */
        @Override
        public int compareTo(@NotNull MemberGroupData o) {
            // The base ordering treats all entries as equal and none as empty; both subclasses
            // override these to define real keys.
            return 0;
        }

        public boolean isNull() {
            return false;
        }

        public List<String> getDimMembNumGroup() {
            return dimMembNumGroup;
        }

        public void setDimMembNumGroup(List<String> dimMembNumGroup) {
            this.dimMembNumGroup = dimMembNumGroup;
        }
    }

    /**
     * 字符串类型数据排序
     *
     */
    private static class MemberGroupStrData extends MemberGroupData {

        // 成员编码拼接的字符串
        private String memberStr;

        /**
         * 设置成员编码，并拼接成字符串
         */
        public void setDimMembNumGroup(List<String> dimMembNumGroup) {
            super.setDimMembNumGroup(dimMembNumGroup);
            // The joined string is the sort key. For example, ["A1","B2"] becomes "A1,B2", and
            // ordering is plain lexicographic on it.
            this.memberStr = String.join(",", dimMembNumGroup);
        }

        /**
         * 比较方法
         */
        @Override
        public int compareTo(@NotNull MemberGroupData o) {
            // Assumes both sides are string keys; dealSortWay builds every entry of one list with
            // the same key type.
            MemberGroupStrData target = (MemberGroupStrData) o;
            String memberStr1 = target.getMemberStr();
            // A null string sorts before any non-null string, and two nulls are equal.
            if (this.memberStr == null && memberStr1 != null) {
                return -1;
            } else if (this.memberStr == null) {
                return 0;
            } else if (memberStr1 == null) {
                return 1;
            } else {
                return this.memberStr.compareTo(memberStr1);
            }
        }

        public boolean isNull() {
            // Entries with no joined member string count as empty and are removed before
            // rendering.
            return StringUtils.isEmpty(memberStr);
        }

        public String getMemberStr() {
            return memberStr;
        }
    }

    /**
     * 数值类型数据排序
     *
     */
    private static class MemberGroupOLapData extends MemberGroupData {

        // 指标的值
        private BigDecimal olapVal;

        /**
         * True gives natural ascending value order; false reverses it.
         */
        private boolean bigValUp = true;

        /**
         * 设置指标的值
         */
        public void setOlapVal(BigDecimal olapVal) {
            this.olapVal = olapVal;
        }

        public BigDecimal getOlapVal() {
            // Treats a missing value as zero for comparison, and stores the zero back into the
            // field.
            if (olapVal == null) {
                olapVal = BigDecimal.ZERO;
            }
            return olapVal;
        }

        public boolean isNull() {
            // Null and zero values both count as empty, so combinations whose indicator is zero
            // never appear in the output.
            return this.olapVal == null || this.olapVal.compareTo(BigDecimal.ZERO) == 0;
        }

        /**
         * 比较方法
         */
        public int compareTo(@NotNull MemberGroupData o) {
            // Assumes both sides are value keys built by the same sort function, so both carry the
            // same direction flag.
            MemberGroupOLapData target = (MemberGroupOLapData) o;

            int result = getOlapVal().compareTo(target.getOlapVal());

            // Negating the natural comparison gives descending order when bigValUp is false.
            return bigValUp ? result : result * -1;
        }

        public boolean isBigValUp() {
            return bigValUp;
        }

        public void setBigValUp(boolean bigValUp) {
            this.bigValUp = bigValUp;
        }
    }

    /**
     * 处理筛选条件，并生成对应的维度笛卡尔成员列表
     */
    private MemberFilterResult dealMemberFilter(IModelCacheHelper modelCacheHelper,
            MemberFilter memberFilter, FunctionExecContext execContext) {
        // 各维度的成员范围
        final Map<String, List<String>> dimMembNums = AnalyseRptFuncUtil
                .parseMembRange2List(memberFilter, modelCacheHelper);

        // dimNums and allMembNums are filled in the same pass below. This keeps index i of every
        // Cartesian combination aligned with dimNums.get(i).
        List<String> dimNums = new ArrayList<>(dimMembNums.size());
        List<List<String>> allMembNums = new ArrayList<>(dimMembNums.size());
        Map<String, Long> dimViewMap = new HashMap<>(16);
        // Records each range's view id by dimension so members are later resolved in the view the
        // filter was defined in.
        memberFilter.getMemberRanges()
                .forEach(memberRange -> dimViewMap.put(memberRange.getDimNum(), memberRange.getViewId()));
        // Dimension order follows the iteration order of the map returned by parseMembRange2List.
        dimMembNums.forEach((dimNum, members) -> {
            dimNums.add(dimNum);
            allMembNums.add(members);
        });

        // The filter condition is wrapped in an executor even when it is null.
        IConditionExecutor conditionExecutor = ConditionExecutorFactory
                .getExecutor(memberFilter.getFilterCondition());

        ConditionContext context = new ConditionContext();
        context.setMemberGroupMap(execContext.getVarParseContext().getDimMemberGroup());
        context.setOlapData(execContext.getOlapData());
        context.setPageDimMembers(execContext.getPageDimNums());
        // One member map is shared by all combinations and overwritten position by position before
        // each condition check.
        context.setFunctionDimMembers(new HashMap<>(dimNums.size()));
        context.setModelCacheHelper(execContext.getVarParseContext().getModelCacheHelper());

        List<List<String>> dimMembNumGroups = new ArrayList<>(16);
        int count = 1;
        List<String> memberGroups;
        // getDescartes is called with a 1-based index, and each call returns the count-th
        // combination until it returns null. After the loop, count - 1 is the number of
        // combinations generated.
        while ((memberGroups = CommonServiceHelper.getDescartes(count, allMembNums)) != null) {
            for (int i = 0; i < dimNums.size(); i++) {
                String dimNum = dimNums.get(i);
                context.getFunctionDimMembers().put(dimNums.get(i),
                        new MemberView(memberGroups.get(i), dimViewMap.get(dimNum)));
            }
            // Only combinations for which the filter condition returns true are kept; their order
            // is the generation order.
            boolean ig = conditionExecutor.getBoolean(context);
            if (ig) {
                // 满足判断条件
                dimMembNumGroups.add(memberGroups);
            }
            count++;
        }

        final MemberFilterResult result = new MemberFilterResult();
        result.setDimNums(dimNums);
        result.setDimMembNumGroups(dimMembNumGroups);
        result.getDimViewMap().putAll(dimViewMap);

        // Logs the number of generated combinations and the number that passed the filter.
        ConstantKeys.commonLog.info(String.format("%s-MemberRangeSize[Descartes:%s,Filtered:%s]", functionData.getNumber(),
            count-1,dimMembNumGroups.size()));

        // The member ranges and kept combinations are serialized to the log only when the
        // corresponding log signs are present.
        if (execContext.getLogSigns().contains("dimMembNums")) {
            CommonServiceHelper.handleLog(ConstantKeys.commonLog,
                    String.format("%s:%s-%s", "AnalyseExec", "dimMembNums",
                            functionData.getNumber()),
                    SerializationUtils.toJsonString(dimMembNums));
        }
        if (execContext.getLogSigns().contains("dimMembGroups")) {
            CommonServiceHelper.handleLog(ConstantKeys.commonLog,
                    String.format("%s:%s-%s", "AnalyseExec", "dimMembGroups",
                            functionData.getNumber()),
                    SerializationUtils.toJsonString(dimMembNumGroups));
        }

        return result;
    }

    /**
     * 筛选结果
     */
    private static class MemberFilterResult {

        // 成员的笛卡尔结果
        private List<List<String>> dimMembNumGroups;

        /**
         * Dimension numbers in the same order as the members inside each combination of
         * dimMembNumGroups.
         */
        private List<String> dimNums;

        /**
         * Dimension number to view id, filled by putAll since there is no setter.
         */
        private Map<String,Long> dimViewMap = new HashMap<>(16);

        public List<List<String>> getDimMembNumGroups() {
            return dimMembNumGroups;
        }

        public void setDimMembNumGroups(List<List<String>> dimMembNumGroups) {
            this.dimMembNumGroups = dimMembNumGroups;
        }

        public List<String> getDimNums() {
            return dimNums;
        }

        public void setDimNums(List<String> dimNums) {
            this.dimNums = dimNums;
        }

        public Map<String,Long> getDimViewMap() {
            return dimViewMap;
        }
    }
}
