/*
 * Builds dimension group executors from stored dimension group records. For a numeric group, it
 * lays out a member key in the dataset's dimension order, records the parameter and function
 * dimensions, and resolves and offsets the budget period. The suit object then picks a plain,
 * period-offset, period-ratio or budget-rate executor. Along the way, every fixed member number is
 * added to dimMemberNums by dataset and dimension, so callers know which members to fetch. Any
 * other group type becomes a formula executor, and its referenced dimension group ids are added to
 * formulaDimGroups.
 */
package kd.epm.eb.business.analyzeReport.factory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.analyzeReport.execute.DimGroupBgRateExecutor;
import kd.epm.eb.business.analyzeReport.execute.DimGroupExecutor;
import kd.epm.eb.business.analyzeReport.execute.DimGroupFormulaExecutor;
import kd.epm.eb.business.analyzeReport.execute.DimGroupPeriodDivExecutor;
import kd.epm.eb.business.analyzeReport.execute.DimGroupPeriodExecutor;
import kd.epm.eb.business.analyzeReport.execute.IDimGroupExecutor;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.common.analysereport.constants.ApplicableObjectEnum;
import kd.epm.eb.common.analysereport.constants.DataFormatTypeEnum;
import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;
import kd.epm.eb.common.analysereport.constants.DimMemberTypeEnum;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.MemberView;
import kd.epm.eb.common.analysereport.pojo.VarParams;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupDataFormat;
import kd.epm.eb.common.analysereport.pojo.formula.FormulaCheckResult;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

public class DimGroupExecutorFactory {

    /**
     * dimMemberNums and formulaDimGroups are output collections shared across calls, and each call
     * adds to them rather than replacing them. varParams supplies both the period variable
     * selections and the page members used to resolve the budget period.
     */
    public static IDimGroupExecutor parserAndSelParam(
            DynamicObject obj,
            IModelCacheHelper modelCacheHelper,
            Map<Long, Map<String, Set<String>>> dimMemberNums,
            VarParams varParams,
            Set<Long> formulaDimGroups) {
        String groupType = obj.getString("dimgrouptype");
        DimGroupTypeEnum dimGroupType = DimGroupTypeEnum.getDimGroupEnumByIndex(groupType);
        if (DimGroupTypeEnum.NUMBER == dimGroupType) {
            String suitType = obj.getString("suitobject");
            String dataFormat = obj.getString("dataformat");
            Long datasetId = obj.getLong("dataset.id");
            int digit = obj.getInt("digit");
            String unit = obj.getString("unit");
            String dataType = obj.getString("metricdatatype");
            // The group's own metricdatatype takes precedence. When it is empty, the data type of
            // the chosen metric is used.
            if(StringUtils.isEmpty(dataType)){
                dataType = obj.getString("metric.datatype");
            }

            List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
            // Slots start at 1. For dimensions [Entity, Account, Metric] the map is Entity→1,
            // Account→2, Metric→3, and memberNums below has length 4, with slot 0 never filled
            // here.
            Map<String, Integer> dimIndex = new HashMap<>(dimensionList.size());
            for (int index = 0; index < dimensionList.size(); index++) {
                dimIndex.put(dimensionList.get(index).getNumber(), index + 1);
            }

            String[] memberNums = new String[dimIndex.size() + 1];
            Map<String, Integer> functionDimIndex = new HashMap<>(16);
            Map<String, Integer> paramDimIndex = new HashMap<>(16);
            Map<String, Set<String>> dimMembers =dimMemberNums.computeIfAbsent(datasetId, key -> new HashMap<>(16));
            selectDimGroupParam(memberNums, dimIndex, obj, functionDimIndex, paramDimIndex, dimMembers, varParams.getMemberVarInfoMap());

            // 解析期间，偏移后的期间不在模型的预算期间内时抛出异常
            PeriodInfo periodInfo = parserPeriod(varParams.getPageDimMembers(), memberNums, dimIndex, paramDimIndex, varParams.getModelId());
            //解析维度组类型，需要计算期间
            DimGroupExecutor executor = parserDimGroup(periodInfo, suitType, modelCacheHelper, dimMembers, dimIndex);

            executor.setFunctionDimIndex(functionDimIndex);
            executor.setParamDimIndex(paramDimIndex);
            // The key wraps memberNums as filled so far. Its parameter and function slots are
            // placeholders that DimGroupExecutor.updateMemberKey rewrites from the execution
            // context.
            executor.setMembersKey(new MembersKey(memberNums));
            executor.setDatasetId(datasetId);
            executor.setSuitObject(suitType);
            DimGroupDataFormat dimGroupDataFormat = new DimGroupDataFormat(DataFormatTypeEnum.getDataFormatTypeEnumByIndex(dataFormat), digit);
            // Only currency metrics get a unit. Convert.toInt is given 0 as its default for the
            // unit value.
            if (MetricDataTypeEnum.CURRENCY.getIndex().equals(dataType)) {
                dimGroupDataFormat.setUnit(Convert.toInt(unit, 0));
            }
            //设置数据类型
            executor.setMetricDataType(MetricDataTypeEnum.getByIndex(dataType));
            executor.setDimGroupDataFormat(dimGroupDataFormat);
            return executor;
        } else {
            // Every group type other than NUMBER, including one the enum does not recognise, is
            // handled as a formula group.
            String formulaString = obj.getString("formula");
            long modelId = obj.getLong("model.id");
            long bizModelId = obj.getLong("bizmodel.id");
            String dataFormat = obj.getString("dataformat");
            int digit = obj.getInt("digit");
            String unit = obj.getString("unit_formula");
            String name = obj.getString("name");

            DimGroupFormulaExecutor executor = new DimGroupFormulaExecutor();
            // Unlike numeric groups, the unit is read from unit_formula and applied whatever the
            // data type.
            DimGroupDataFormat dimGroupDataFormat = new DimGroupDataFormat(Convert.toInt(unit, 0), DataFormatTypeEnum.getDataFormatTypeEnumByIndex(dataFormat), digit);
            executor.setDimGroupDataFormat(dimGroupDataFormat);
            executor.setFormulaName(name);
            FormulaCheckResult formulaCheckResult = AnalyseReportUtil.getInstance().parseToFormulaNode(formulaString, modelId, bizModelId, false);
            executor.setFormulaNode(formulaCheckResult.getFormulaNode());

            List<Long> relateDimGroups = formulaCheckResult.getRelateDimGroups();
            executor.setRefDimGroupIds(relateDimGroups);
            // Referenced group ids are kept on the executor and also added to the caller's shared
            // set.
            formulaDimGroups.addAll(relateDimGroups);

            return executor;
        }

    }



    /**
     * Fills memberNums with fixed members and records parameter and function dimensions. Account
     * and metric come from the group header. Each member entry row then places its dimension
     * according to its member type, and rows whose dimension is not in the dataset are skipped.
     */
    private static void selectDimGroupParam(
            final String[] memberNums,
            final Map<String, Integer> dimIndex,
            DynamicObject obj,
            Map<String, Integer> functionDimIndex,
            Map<String, Integer> paramDimIndex,
            Map<String, Set<String>> dimMembers,
            Map<String, MemberView> varInfoMap) {

        String accountNum = obj.getString("account.number");
        String metricNum = obj.getString("metric.number");

        memberNums[dimIndex.get(SysDimensionEnum.Account.getNumber())] = accountNum;
        memberNums[dimIndex.get(SysDimensionEnum.Metric.getNumber())] = metricNum;
        dimMembers.computeIfAbsent(SysDimensionEnum.Account.getNumber(), key -> new HashSet<>(16)).add(accountNum);
        dimMembers.computeIfAbsent(SysDimensionEnum.Metric.getNumber(), key -> new HashSet<>(16)).add(metricNum);
        DynamicObjectCollection memberentryRows = obj.getDynamicObjectCollection("memberentry");
        memberentryRows.forEach(row -> {
            String dimNum = row.getString("dimension.number");
            String membType = row.getString("dimmembertype");
            DimMemberTypeEnum dimMemberType = DimMemberTypeEnum.getDimMemberTypeEnumByIndex(membType);
            Integer index = dimIndex.get(dimNum);
            if(index != null){
                if (DimMemberTypeEnum.MEMBER == dimMemberType) {
                    String membNum = row.getString("member.number");
                    String memberClassType = row.getString("memberclasstype");
                    // 如果选中变量替换变量id为变量下选中的成员编码
                    if ("eb_periodvariable".equals(memberClassType)) {
                        MemberView memberView = varInfoMap.get(membNum);
                        membNum = memberView == null ? null : memberView.getMemberNumber();
                    }
                    memberNums[index] = membNum;
                    // An empty member number still occupies its slot but is not added to the
                    // members to fetch.
                    if (StringUtils.isNotEmpty(membNum)) {
                        dimMembers.computeIfAbsent(dimNum, key -> new HashSet<>(16)).add(membNum);
                    }

                } else if (DimMemberTypeEnum.PARAM == dimMemberType) {
                    String idStr = row.getString("member.id");
                    // For the budget period, the parameter id is placed in the slot so
                    // parserPeriod can read it and load the offset. Other parameter slots are left
                    // as they are.
                    if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNum)){
                        memberNums[index] = idStr;
                    }
                    paramDimIndex.put(dimNum, index);
                } else if (DimMemberTypeEnum.FUNCTION == dimMemberType) {
                    // A function dimension only records its slot, and its member is supplied at
                    // execution.
                    functionDimIndex.put(dimNum, index);
                }
            }
        });
    }

    /**
     * 解析期间
     * @param pageMemberNums 页面选择的期间成员
     * @param memberNums  维度组的期间参数
     * @param dimIndex  维度顺序
     * @param paramDimIndex  有取值参数的维度
     * @param modelId 模型
     * @return PeriodInfo
     */
    private static PeriodInfo parserPeriod(
            Map<String, MemberView> pageMemberNums,
            String[] memberNums,
            Map<String, Integer> dimIndex,
            Map<String, Integer> paramDimIndex,
            Long modelId) {
        Integer periodIndex = paramDimIndex.get(SysDimensionEnum.BudgetPeriod.getNumber());
        String srcPeriod;
        int periodOffset = 0;
        // When the budget period is not a parameter dimension, the fixed period already in its
        // slot is the source and the offset stays 0.
        if (periodIndex == null) {
            periodIndex = dimIndex.get(SysDimensionEnum.BudgetPeriod.getNumber());
            srcPeriod = memberNums[periodIndex];
        } else {
            // 如果本期是取值函数,取值页面值
            MemberView memberView = pageMemberNums.get(SysDimensionEnum.BudgetPeriod.getNumber());
            srcPeriod = memberView == null ? null : memberView.getMemberNumber();
            String paramIdStr = memberNums[periodIndex];
            // Without a parameter id, the page period is used unshifted and the offset stays 0.
            if (StringUtils.isNotEmpty(paramIdStr)) {
                //如果取值参数id不为空,查询取值参数的偏移量
                DynamicObject paramObj = BusinessDataServiceHelper.loadSingleFromCache(
                        Long.valueOf(paramIdStr),
                        VariableTypeEnum.Parameter.getMetadata(),
                        "offset,name");
                // The parameter is loaded by id with only its offset and name. A missing record
                // stops parsing with a business exception.
                if (paramObj == null) {
                    throw new KDBizException(ResManager.loadResFormat("获取期间偏移量失败：%1。", "DimGroupExecutorFactory_1", "epm-eb-business", paramIdStr));
                }
                periodOffset = paramObj.getInt("offset");
                String offsetPeriod = TemplateVarCommonUtil.getOff(srcPeriod, periodOffset, modelId);
                // Both null and the literal "error" from getOff are treated as a shifted period
                // outside the model's budget periods.
                if (offsetPeriod == null || offsetPeriod.equalsIgnoreCase("error")) {
                    throw new KDBizException(ResManager.loadResFormat("期间变量“%1”选择的期间值“%2”偏移“%3”后的期间值不在当前体系的预算期间内，请调整。", "DimGroupExecutorFactory_2", "epm-eb-business", paramObj.getString("name"), srcPeriod, periodOffset));
                }
                srcPeriod = offsetPeriod;
            }
        }

        // The returned period is already shifted. The offset is passed on so parserDimGroup can
        // hand it to the period executors.
        return new PeriodInfo(srcPeriod, periodOffset);
    }

    /**
     * 根据期间，解析维度组类型
     *
     * @param periodInfo 期间信息
     * @param suitType   适用对象
     * @return 维度组执行器
     */
    private static DimGroupExecutor parserDimGroup(PeriodInfo periodInfo,
                                                   String suitType,
                                                   IModelCacheHelper modelCacheHelper,
                                                   Map<String, Set<String>> dimMemberNums,
                                                   Map<String, Integer> dimIndex) {
        Integer periodIndex = dimIndex.get(SysDimensionEnum.BudgetPeriod.getNumber());
        String srcPeriod = periodInfo.sourcePeriod;
        int periodOffset = periodInfo.offset;


        DimGroupExecutor executor = null;
        String refPeriod = null;
        ApplicableObjectEnum applyEnum = ApplicableObjectEnum.getEnumByIndex(suitType);

        // Year-on-year and ring suit objects derive a comparison period from the source period,
        // with the boolean selecting ring. The growth variants differ only in the flag passed to
        // DimGroupPeriodDivExecutor.
        if (ApplicableObjectEnum.YoyGrowth == applyEnum || ApplicableObjectEnum.YearOnYear == applyEnum) {
            refPeriod = AnalyseReportUtil.getInstance().calcPeriod(srcPeriod, modelCacheHelper, false);
            executor = new DimGroupPeriodDivExecutor(periodIndex, ApplicableObjectEnum.YoyGrowth == applyEnum, false, periodOffset);
        } else if (ApplicableObjectEnum.RingGrowth == applyEnum || ApplicableObjectEnum.Ring == applyEnum) {
            refPeriod = AnalyseReportUtil.getInstance().calcPeriod(srcPeriod, modelCacheHelper, true);
            executor = new DimGroupPeriodDivExecutor(periodIndex, ApplicableObjectEnum.RingGrowth == applyEnum, true, periodOffset);
        } else if (ApplicableObjectEnum.BudgetExeGrowth == applyEnum) {
            // Budget execution rate needs both the Actual and Budget data type members fetched,
            // and the executor receives the data type slot.
            Set<String> dataSetNums = dimMemberNums.computeIfAbsent(SysDimensionEnum.DataType.getNumber(), key -> new HashSet<>(16));
            dataSetNums.add("Actual");
            dataSetNums.add("Budget");
            executor = new DimGroupBgRateExecutor(dimIndex.get(SysDimensionEnum.DataType.getNumber()));
        }

        if (refPeriod != null) {
            dimMemberNums.computeIfAbsent(SysDimensionEnum.BudgetPeriod.getNumber(), key -> new HashSet<>(16)).add(refPeriod);
        }
        // The source period is always added to the periods to fetch, even when it is null because
        // no page period was chosen.
        dimMemberNums.computeIfAbsent(SysDimensionEnum.BudgetPeriod.getNumber(), key -> new HashSet<>(16)).add(srcPeriod);

        // When the suit object built no executor, a non-zero offset picks DimGroupPeriodExecutor
        // and an offset of 0 gives the plain executor. The offset is passed to
        // DimGroupPeriodDivExecutor but is not used for DimGroupBgRateExecutor.
        if(executor == null){
            if(periodOffset != 0){
                executor = new DimGroupPeriodExecutor(periodIndex, periodOffset);
            }else{
                executor = new DimGroupExecutor();
            }
        }
        return executor;
    }

    /**
     * Result of parserPeriod: the resolved, possibly shifted source period and the offset applied
     * to it, which is 0 when none was applied.
     */
    private static class PeriodInfo {
        private String sourcePeriod;
        private int offset;

        public PeriodInfo(String sourcePeriod, int offset) {
            this.sourcePeriod = sourcePeriod;
            this.offset = offset;
        }
    }
}
