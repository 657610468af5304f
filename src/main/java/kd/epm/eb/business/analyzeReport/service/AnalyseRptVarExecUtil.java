/*
 * Evaluates the variables of an analysis report (dimension member groups, judge conditions, custom
 * functions, dimension parameters and report sections) and gathers their values into one VarValues
 * object. The flow is parse then query then execute: selectVarParamObjs loads the configured
 * records and builds executors into a VarParseContext. It also collects, per dataset, the
 * dimension member numbers each executor needs. queryOlapData then runs one OLAP query per
 * dataset, and the execute methods read that shared data in a fixed order. executeVars drives the
 * full flow, and executeFunction4Show runs the same steps for a single unsaved function.
 */
package kd.epm.eb.business.analyzeReport.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.analyzeReport.context.ConditionContext;
import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.business.analyzeReport.context.DimGroupExecContext;
import kd.epm.eb.business.analyzeReport.context.FunctionExecContext;
import kd.epm.eb.business.analyzeReport.context.RptSectionExecContext;
import kd.epm.eb.business.analyzeReport.context.VarParseContext;
import kd.epm.eb.business.analyzeReport.execute.DimGroupFormulaExecutor;
import kd.epm.eb.business.analyzeReport.execute.IConditionExecutor;
import kd.epm.eb.business.analyzeReport.execute.IDimGroupExecutor;
import kd.epm.eb.business.analyzeReport.execute.IFunctionExecutor;
import kd.epm.eb.business.analyzeReport.execute.RptSectionExecutor;
import kd.epm.eb.business.analyzeReport.factory.ConditionExecutorFactory;
import kd.epm.eb.business.analyzeReport.factory.DimGroupExecutorFactory;
import kd.epm.eb.business.analyzeReport.factory.FunctionExecutorFactory;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.common.analysereport.pojo.MemberView;
import kd.epm.eb.common.analysereport.pojo.VarParams;
import kd.epm.eb.common.analysereport.pojo.VarValues;
import kd.epm.eb.common.analysereport.pojo.condition.ConditionResult;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupResult;
import kd.epm.eb.common.analysereport.pojo.functions.Function;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionResult;
import kd.epm.eb.common.analysereport.pojo.section.RptSectionExecResult;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.LogHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

/**
 * Stateless helper: every method is static and all state travels in the VarParams, VarParseContext
 * and VarValues passed between calls.
 */
public class AnalyseRptVarExecUtil {
    /**
     * Shared by the LogHelper step timers and by the sign-gated JSON dumps, and used to record the
     * exception in executeRptSection.
     */
    private static final Log log = LogFactory.getLog(AnalyseRptVarExecUtil.class);
    /**
     * 把维度组组合中配置的信息保存到Model中，并返回维度组组合解析器
     * @param varParams 变量参数对象
     * @param dimMemberNums 获取数据集上需要的维度成员
     * @param modelCacheHelper 模型缓存对象
     * @return 维度组组合解析器
     */
    public static Map<Long, IDimGroupExecutor> parseMemberGroup(VarParams varParams, Map<Long, Map<String, Set<String>>> dimMemberNums, IModelCacheHelper modelCacheHelper) {
        // Keyed by dimension combination id; the map is filled only when the parameters name at
        // least one group, otherwise it is returned empty.
        Map<Long, IDimGroupExecutor> result = new HashMap<>(16);
        Set<Long> dimMemberGroupIds = varParams.getDimMemberGroupIds();
        if (dimMemberGroupIds.size() > 0) {
            Set<Long> formulaDimGroups = new HashSet<>(16);
            // Loads the dimension combination records for all requested ids in one cache call; ids
            // with no record simply produce no entry and no executor.
            Map<Object, DynamicObject> varsObj = BusinessDataServiceHelper.loadFromCache(dimMemberGroupIds.toArray(), "eb_dimcombinationentity");
            varsObj.values().forEach(obj -> {
                // Besides building the executor, the factory receives formulaDimGroups and
                // dimMemberNums, so a group built from a formula can add the ids of further groups
                // it references, and each group can add the member numbers it needs per dataset.
                IDimGroupExecutor dimGroupExecutor = DimGroupExecutorFactory.parserAndSelParam(obj, modelCacheHelper, dimMemberNums, varParams, formulaDimGroups);
                result.put(obj.getLong("id"),dimGroupExecutor);
            });
            // Ids collected by formula groups in the first pass are loaded here so that referenced
            // groups get executors even when the report did not ask for them directly.
            if(formulaDimGroups.size() != 0){
                //如果执行完公式后还是有未查询到的执行器，则说明多层嵌套了加载出来
                varsObj = BusinessDataServiceHelper.loadFromCache(formulaDimGroups.toArray(), "eb_dimcombinationentity");
                for (Map.Entry<Object, DynamicObject> varsObjEntry : varsObj.entrySet()) {
                    Long pkId = ConvertUtils.toLong(varsObjEntry.getKey());
                    DynamicObject dimGroup = varsObjEntry.getValue();
                    // Ids found by groups loaded in this pass go into a fresh set that is then
                    // dropped, so this method loads only one extra level of references.
                    IDimGroupExecutor dimGroupExecutor = DimGroupExecutorFactory.parserAndSelParam(dimGroup, modelCacheHelper, dimMemberNums, varParams, new HashSet<>(16));
                    // A group that was both requested and referenced keeps the executor built in
                    // the first pass.
                    if(!result.containsKey(pkId)){
                        result.put(pkId,dimGroupExecutor);
                    }
                    // Ticks off each id that was actually loaded; whatever remains afterwards had
                    // no stored record.
                    formulaDimGroups.remove(pkId);
                }
                if(formulaDimGroups.size() != 0){
                    // The leftover ids are joined with "、" into the message, e.g. missing ids 5
                    // and 9 give "5、9" in place of %1.
                    throw new KDBizException(ResManager.loadResFormat("不存在id为 %1 的维度组合", "AnalyzeRptWebOfficeUtil_0", "epm-eb-business", formulaDimGroups.stream().map(String::valueOf).collect(Collectors.joining("、"))));
                }
            }
        }
        return result;
    }

    /**
     * 把判断条件中配置的信息保存到Model中，并返回判断条件解析器
     * @param varParams 变量参数对象
     * @return 判断条件解析器
     */
    public static Map<Long, IConditionExecutor> parseCondition(VarParams varParams) {
        Set<Long> conditionIds = varParams.getConditionIds();
        // Map capacity follows the number of condition ids; getConditionIds() is dereferenced
        // directly, so this relies on VarParams always returning a non-null set.
        Map<Long, IConditionExecutor> result = new HashMap<>(conditionIds.size());
        if(conditionIds.size() > 0){
            Map<Object, DynamicObject> varsObj = BusinessDataServiceHelper.loadFromCache(conditionIds.toArray(), "eb_judgecondition");
            varsObj.values().forEach(obj -> {
                // A condition the factory cannot build returns null and is left out, so later
                // lookups for that id find no executor and the condition is skipped.
                IConditionExecutor executor = ConditionExecutorFactory.parserAndSelParam(obj, varParams);
                if(executor != null) {
                    result.put(obj.getLong("id"), executor);
                }
            });
        }
        return result;
    }

    /**
     * 把自定义函数中配置的信息保存到Model，并返回自定义函数解析器
     * @param varParams 变量参数对象
     * @param selectParam 如果为true，最终解析出来的自定义函数将是最完整，如果为false，最终解析出来的自定义函数将是不完整的，这个参数是给展示接口使用
     * @return 自定义函数解析器
     */
    public static Map<Long, IFunctionExecutor> parseFunction(VarParams varParams, boolean selectParam) {
        // Unlike the other id sets, this one is checked for null before use.
        Set<Long> functionIds = varParams.getFunctionIds();
        Map<Long, IFunctionExecutor> result = new HashMap<>(16);
        if(functionIds != null && functionIds.size() > 0){
            // Loads the function records from the database with only the fields the factory reads,
            // rather than through the cache used for groups and conditions.
            DynamicObject[] objects = BusinessDataServiceHelper.load("eb_analyzereportfuntion", "model,number,type,allstepdata_tag", new QFilter("id", "in", functionIds).toArray());
            for (DynamicObject obj : objects) {
                // With selectParam false the factory is given null instead of the parameters, so
                // it builds the executor without collecting parameter references.
                IFunctionExecutor executor = FunctionExecutorFactory.parserAndSelParam(obj, selectParam?varParams:null);
                if(executor != null){
                    result.put(obj.getLong("id"), executor);
                }
            }
        }
        return result;
    }

    /**
     * 收集函数、条件和维度组在各数据集上引用的界面参数维度成员
     * @param parseContext 变量解析缓存上下文对象
     * @param varParams 变量参数对象
     */
    public static void parseCommonDimMembs(VarParseContext parseContext, VarParams varParams) {
        // Shared collector in which each executor records which page-parameter dimensions it
        // references on which dataset; it is given the group and condition maps so nested
        // references can be followed.
        DatasetSelContext selContext = new DatasetSelContext();
        selContext.setDimGroupExecutorMap(parseContext.getDimMemberGroup());
        selContext.setConditionExecutorMap(parseContext.getConditionMap());
        // Functions register first, then conditions, then groups, all into the same selContext;
        // the order only affects the sequence of registration, as every result lands in one
        // collector.
        parseContext.getFunctionMap().forEach((functionId, functionExecutor) -> functionExecutor.selectParam(parseContext, selContext));
        // Iterates the requested ids rather than the executor map, so executors that were loaded
        // only as formula references are reached through selContext and not directly here.
        varParams.getConditionIds().forEach((conditionId) -> {
            IConditionExecutor conditionExecutor = parseContext.getConditionMap().get(conditionId);
            if(conditionExecutor != null){
                conditionExecutor.select(selContext);
            }
        });
        varParams.getDimMemberGroupIds().forEach((dimGroupId) -> {
            IDimGroupExecutor dimGroupExecutor = parseContext.getDimMemberGroup().get(dimGroupId);
            if(dimGroupExecutor != null){
                dimGroupExecutor.select(selContext);
            }
        });
        // Turns the collected references into concrete member numbers. For example, if dataset 100
        // references dimension Entity and the page selected member E01, then
        // dimMemberNums[100][Entity] gains E01. Dimensions with no page selection are skipped and
        // add nothing to the query.
        selContext.getRefParamDimOnDataset().forEach((datasetId, dimNums) -> {
            Map<String, Set<String>> dimMembNums = parseContext.getDimMemberNums().computeIfAbsent(datasetId, key -> new HashMap<>(16));
            dimNums.forEach(dimNum -> {
                MemberView memberView = varParams.getPageDimMembers().get(dimNum);
                if(memberView != null){
                    dimMembNums.computeIfAbsent(dimNum, key -> new HashSet<>(16)).add(memberView.getMemberNumber());
                }
            });
        });
    }

    /**
     * 执行参数列表中的变量和参数
     * @param varParams 参数列表对象
     * @return 执行结果对象
     */
    public static VarValues executeVars(VarParams varParams) {
        // The parameter dump is passed as a supplier, and whether it is written is decided by
        // handleLogBySign under the given sign.
        CommonServiceHelper.handleLogBySign(log, "AnalyseExec_VarParams", ()->SerializationUtils.toJsonString(varParams),"AnalyseExec", "VarParams");
        LogHelper logHelper = new LogHelper("parseVars", log);
        //数据集执行上下文，缓存了数据集上需要取数的维度成员和维度成员组合，判断执行结果等
        VarParseContext parseContext = new VarParseContext();
        parseContext.setModelCacheHelper(ModelCacheContext.getOrCreate(varParams.getModelId()));
        selectVarParamObjs(varParams, parseContext);
        logHelper.addInfoLog("selectVarParamObjs");
        // Runs after selectVarParamObjs because the per-dataset member numbers only exist once
        // every executor has been parsed and selected; the single result is then shared by the
        // three executors that need OLAP data.
        Map<Long, Map<MembersKey, Object>> olapData = queryOlapData(parseContext, varParams);
        logHelper.addInfoLog("queryOlapData");

        VarValues varValues = new VarValues();
        // Groups run before conditions and functions, which are handed the same parse context and
        // OLAP data; parameters and report sections use neither and run last.
        executeDimGroup(varValues, varParams, olapData, parseContext);
        logHelper.addInfoLog("executeDimGroup");
        executeCondition(varValues, varParams, olapData, parseContext);
        logHelper.addInfoLog("executeCondition");
        executeFunction(varValues, varParams, olapData, parseContext);
        logHelper.addInfoLog("executeFunction");
        executeDimParam(varValues, varParams, parseContext.getModelCacheHelper());
        logHelper.addInfoLog("executeDimParam");
        executeRptSection(varValues, varParams, parseContext.getModelCacheHelper());
        logHelper.addInfoLog("executeRptReport");
        return varValues;
    }

    /**
     * 展示自定义函数或分析报告时使用，表示这里的自定义函数不需要全量参数去解析
     * @param functionData 自定义函数对象
     * @param pageDimMembers 界面上选择的参数
     * @param memberVarValMap 界面上选择的动态成员属性
     * @return 自定义函数执行结果
     */
    public static FunctionResult executeFunction4Show(Function functionData, Map<String, MemberView> pageDimMembers, Map<String, MemberView> memberVarValMap) {
        // Builds parameters from scratch for one function so that only what this function needs is
        // parsed and queried.
        VarParams varParams = new VarParams();
        varParams.setModelId(functionData.getModelId());
        varParams.setPageDimMembers(pageDimMembers);
        // The function is registered under key 0 in both the id set and the executor map, so
        // executeFunction finds it and its result can be read back at key 0.
        varParams.getFunctionIds().add(0L);
        varParams.setMemberVarInfoMap(memberVarValMap);
        // Lets the factory add the function's own parameter references to varParams before
        // parsing, so selectVarParamObjs sees them.
        FunctionExecutorFactory.selectParams(varParams, functionData);

        VarParseContext varParseContext = new VarParseContext();
        varParseContext.setModelCacheHelper(ModelCacheContext.getOrCreate(functionData.getModelId()));
        // Put into the map before selectVarParamObjs runs, whose putAll only adds executors for
        // records actually loaded from the store.
        varParseContext.getFunctionMap().put(0L, FunctionExecutorFactory.getExecutor(functionData));
        selectVarParamObjs(varParams, varParseContext);

        Map<Long, Map<MembersKey, Object>> olapData = queryOlapData(varParseContext, varParams);

        VarValues values = new VarValues();
        executeFunction(values, varParams, olapData, varParseContext);
        FunctionResult functionResult = values.getFunctionVals().get(0L);
        // Callers always get an object, an empty FunctionResult when the executor gave nothing.
        if(functionResult == null){
            return new FunctionResult();
        }
        return functionResult;
    }

    /**
     * 执行维度组
     * @param varValues 变量值对象
     * @param varParams 变量参数对象
     * @param olapData 公共数据集数据
     * @param parseContext 变量解析缓存上下文对象
     */
    private static void executeDimGroup(VarValues varValues, VarParams varParams, Map<Long, Map<MembersKey, Object>> olapData, VarParseContext parseContext) {
        Set<Long> dimMemberGroupIds = varParams.getDimMemberGroupIds();
        //维度组组合结果值
        Map<Long, DimGroupResult> dimGroupVals = new HashMap<>(dimMemberGroupIds.size());
        Map<Long, IDimGroupExecutor> dimMemberGroup = parseContext.getDimMemberGroup();
        //构建维度组执行执行器上下的的对象，维度组执行器需要的对象很多，每个都传递太麻烦
        DimGroupExecContext dimGroupExecContext = new DimGroupExecContext();
        dimGroupExecContext.setPageDimMembers(varParams.getPageDimMembers());
        dimGroupExecContext.setOlapData(olapData);
        dimGroupExecContext.setModelId(parseContext.getModelCacheHelper().getModelobj().getId());
        dimGroupExecContext.setMemberGroupMap(dimMemberGroup);
        Set<Long> formulaGroupIds = new HashSet<>(16);
        for (Long groupId : dimMemberGroupIds) {
            IDimGroupExecutor executor = dimMemberGroup.get(groupId);
            if (executor == null) {
                continue;
            }
            // Formula groups are deferred to a second loop so all non-formula groups have executed
            // first; among themselves they run in HashSet order.
            if (executor instanceof DimGroupFormulaExecutor) {
                //维度组公式的数据依赖于前面的维度组的执行结果，所有需要在这里保存起来放在最后执行
                formulaGroupIds.add(groupId);
                continue;
            }
            DimGroupResult memberGroupVal = executor.execute(dimGroupExecContext);
            if (memberGroupVal != null) {
                dimGroupVals.put(groupId, memberGroupVal);
            }
        }

        for (Long formulaGroupId : formulaGroupIds) {
            IDimGroupExecutor executor = dimMemberGroup.get(formulaGroupId);
            // No null check is needed here because only ids that had an executor in the first loop
            // were added to formulaGroupIds.
            DimGroupResult memberGroupVal = executor.execute(dimGroupExecContext);
            if (memberGroupVal != null) {
                dimGroupVals.put(formulaGroupId, memberGroupVal);
            }
        }
        // Replaces the result map wholesale, so any earlier group values on varValues are
        // discarded.
        varValues.setMemberGroupVals(dimGroupVals);
    }

    /**
     * 执行判断条件
     * @param varValues 变量值对象
     * @param varParams 变量参数对象
     * @param olapData 公共数据集数据
     * @param parseContext 变量解析缓存上下文对象
     */
    private static void executeCondition(VarValues varValues, VarParams varParams, Map<Long, Map<MembersKey, Object>> olapData, VarParseContext parseContext) {
        Set<Long> conditionIds = varParams.getConditionIds();
        //执行条件是需要维度组的结果值的，这里需要构造维度值执行上下文对象，避免每个条件逐个设置
        ConditionContext conditionContext = new ConditionContext();
        conditionContext.setPageDimMembers(varParams.getPageDimMembers());
        conditionContext.setOlapData(olapData);
        conditionContext.setMemberGroupMap(parseContext.getDimMemberGroup());
        conditionContext.setModelCacheHelper(parseContext.getModelCacheHelper());
        for (Long conditionId : conditionIds) {
            IConditionExecutor executor = parseContext.getConditionMap().get(conditionId);
            if (executor == null) {
                continue;
            }
            ConditionResult conditionResult = executor.getResult(conditionContext);
            // Only successful results are stored; a failed or null result leaves the condition id
            // absent from getConditionVals.
            if(conditionResult != null && conditionResult.isSucceed()) {
                varValues.getConditionVals().put(conditionId, conditionResult.getResult());
            }
        }
    }

    /**
     * 执行自定义函数
     * @param varValues 变量值对象
     * @param varParams 变量参数对象
     * @param olapData 公共数据集数据
     * @param parseContext 变量解析缓存上下文对象
     */
    private static void executeFunction(VarValues varValues, VarParams varParams, Map<Long, Map<MembersKey, Object>> olapData, VarParseContext parseContext) {
        Set<Long> functionIds = varParams.getFunctionIds();
        Map<Long, IFunctionExecutor> functionMap = parseContext.getFunctionMap();
        // The context carries the whole parse context, so functions can reach group and condition
        // executors as well as the OLAP data.
        FunctionExecContext execContext = new FunctionExecContext();
        execContext.setOlapData(olapData);
        execContext.setVarParseContext(parseContext);
        execContext.setPageDimNums(varParams.getPageDimMembers());

        Map<Long, FunctionResult> allFunctionResult = new HashMap<>(16);
        for (Long functionId : functionIds) {
            IFunctionExecutor executor = functionMap.get(functionId);
            if(executor == null){
                continue;
            }
            FunctionResult executeResult = executor.execute(execContext);
            // Unlike groups and conditions, a null result is stored too, so every id with an
            // executor gets a key.
            allFunctionResult.put(functionId, executeResult);
        }
        varValues.setFunctionVals(allFunctionResult);
    }

    /**
     * 选择出需要的参数对象，并存入属性上
     * @param varParams 参数列表对象
     * @param parseContext 数据集执行上下文对象
     */
    public static void selectVarParamObjs(VarParams varParams, VarParseContext parseContext){
        // Fills parseContext in place; executeVars and executeFunction4Show both call it before
        // querying OLAP data.
        LogHelper logHelper = new LogHelper("selectVarParamObjs", log);
        //获取数据集上需要的维度成员
        Map<Long, Map<String, Set<String>>> dimMemberNums = new HashMap<>(16);
        // The three parsers work on a copy of the parameters, while parseCommonDimMembs below gets
        // the original.
        VarParams varParamsCopy = varParams.copy();
        Map<Long, IFunctionExecutor> functionMap = parseFunction(varParamsCopy, true);
        logHelper.addInfoLog("parseFunction");
        // putAll merges into what is already there, so an executor registered earlier under the
        // same id is replaced only if a record for that id was loaded.
        parseContext.getFunctionMap().putAll(functionMap);
        Map<Long, IConditionExecutor> conditionMap = parseCondition(varParamsCopy);
        logHelper.addInfoLog("parseCondition");
        parseContext.getConditionMap().putAll(conditionMap);
        // dimMemberNums is filled by the group factory here and then shared through the context,
        // so parseCommonDimMembs adds page-parameter members to the same per-dataset map.
        Map<Long, IDimGroupExecutor> dimGroupExecutorMap = parseMemberGroup(varParamsCopy, dimMemberNums, parseContext.getModelCacheHelper());
        logHelper.addInfoLog("parseMemberGroup");
        parseContext.getDimMemberGroup().putAll(dimGroupExecutorMap);
        parseContext.setDimMemberNums(dimMemberNums);
        // Must come after the three maps are in the context, because it walks all of them.
        parseCommonDimMembs(parseContext, varParams);
        logHelper.addInfoLog("parseCommonDimMembs");
        CommonServiceHelper.handleLogBySign(log, "AnalyseExec_DimMemberGroup", ()->SerializationUtils.toJsonString(parseContext.getDimMemberGroup()),"AnalyseExec", "DimMemberGroup");
        CommonServiceHelper.handleLogBySign(log, "AnalyseExec_FunctionMap", ()->SerializationUtils.toJsonString(parseContext.getFunctionMap()),"AnalyseExec", "FunctionMap");
        CommonServiceHelper.handleLogBySign(log, "AnalyseExec_ConditionMap", ()->SerializationUtils.toJsonString(parseContext.getConditionMap()),"AnalyseExec", "ConditionMap");
    }

    /**
     * Resolves each dimension parameter to the display name of the member selected on the page,
     * keyed by parameter id.
     */
    private static void executeDimParam(VarValues varValues, VarParams varParams, IModelCacheHelper modelCacheHelper) {
        Set<Long> paramIds = varParams.getParamIds();
        if(paramIds == null || paramIds.isEmpty()){
            return;
        }
        Map<Long, String> res = new HashMap<>(16);
        Long modelId = modelCacheHelper.getModelobj().getId();
        // Loads the parameter records from cache, filtered to the requested ids, with the
        // dimension number, offset and name read below.
        Map<Object, DynamicObject> maps = BusinessDataServiceHelper.loadFromCache(
                "eb_dimensionparameter",
                "id,model.id,dimension.number,offset,name",
                new QFilter[]{new QFilter("id", "in",paramIds)});
        maps.values().forEach(dimParam ->{
            String dimNum = dimParam.getString("dimension.number");
            MemberView memberView = varParams.getPageDimMembers().get(dimNum);
            // Parameters whose dimension has no page selection get no value.
            if(memberView != null){
                String number = memberView.getMemberNumber();
                // Only the budget period dimension honours the offset; for every other dimension
                // the selected member number is used as is.
                if ("BudgetPeriod".equals(dimNum)) {
                    number = getOffset(dimParam.getString("offset"), number, dimParam.getString("name"), modelId);
                }
                // Looked up in the view of the selected member; an unknown number yields no entry
                // instead of an error.
                Member member = modelCacheHelper.getDimension(dimNum).getMember(memberView.getViewId(), number);
                if (member != null) {
                    res.put(dimParam.getLong("id"), member.getName());
                }
            }
        });
        // Unlike the early return above, this replaces any earlier parameter values, even with an
        // empty map.
        varValues.setParamVals(res);
    }

    /**
     * 加载报告套表
     */
    private static void executeRptSection(VarValues varValues, VarParams varParams, IModelCacheHelper modelCacheHelper){
        String wordFileUrl = varParams.getWordFieldUrl();
        Set<Long> rptSectionIds = varParams.getRptSectionIds();
        if(StringUtils.isEmpty(wordFileUrl) || rptSectionIds.isEmpty()){
            return;
        }
        try {
            RptSectionExecContext execContext = new RptSectionExecContext();

            // Page dimension selections and member variable values are copied into the context's
            // own maps.
            execContext.getParamDimValues().putAll(varParams.getPageDimMembers());
            execContext.getDimVarValues().putAll(varParams.getMemberVarInfoMap());
            execContext.setModelId(varParams.getModelId());
            execContext.setBizModelId(varParams.getBizModelId());
            execContext.getRptSectionIds().addAll(rptSectionIds);
            execContext.setModelCacheHelper(modelCacheHelper);
            RptSectionExecutor executor = new RptSectionExecutor();
            RptSectionExecResult executeResult = executor.execute(execContext);
            varValues.getRptSectionsData().putAll(executeResult.getTables());
            //表格执行的错误信息
            varValues.getErrorInfo().addAll(executeResult.getErrorSectionInfo().values());
        }catch (Exception e){
            log.error(e);
            // Any exception is logged with its stack and rethrown as a business exception carrying
            // only its message.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 获取期间偏移后的期间值
     * @param offSet 偏移
     * @param periodNumber 期间成员编码
     * @param varName 期间参数名称
     * @param modelid 模型id
     * @return 期间成员编码
     */
    private static String getOffset(String offSet, String periodNumber, String varName, Long modelid) {
        // An empty offset means no shift, so the selected period is returned unchanged.
        if(StringUtils.isEmpty(offSet)){
            return periodNumber;
        }
        // The offset must be an integer string; for example "2" is parsed to 2, while a
        // non-numeric value makes Integer.parseInt throw NumberFormatException.
        String res = TemplateVarCommonUtil.getOff(  periodNumber,Integer.parseInt( offSet),modelid);
        // The helper signals a shifted period outside the model's budget periods with the text
        // "error", compared here case-insensitively, which is turned into a message naming the
        // parameter, the period and the offset.
        if (res.equalsIgnoreCase("error")){
            throw new KDBizException(ResManager.loadResFormat("期间变量“%1”选择的期间值“%2”偏移“%3”后的期间值不在当前体系的预算期间内，请调整。", "AnalyzeRptWebOfficeUtil_1", "epm-eb-business", varName,periodNumber,offSet));
        }
        return res;
    }

    /**
     * 将传递过来公共变量，包括维度变量、公式变量，查询出其数据，并形成 key=dataSetId, value=Map<键：维度成员编码组成的唯一键，值：数值> 的结构返回。
     * @param parseContext kd.epm.eb.business.analyzeReport.context.VarParseContext  解析出来的结构
     * @return 公共数据广播
     */
    public static Map<Long, Map<MembersKey, Object>> queryOlapData(VarParseContext parseContext, VarParams varParams) {
        Map<Long, Map<String, Set<String>>> allDimMemberNums = parseContext.getDimMemberNums();
        // One entry per dataset present in the collected member numbers; datasets no executor
        // referenced are never queried.
        Map<Long, Map<MembersKey, Object>> result = new HashMap<>(allDimMemberNums.size());
        allDimMemberNums.forEach((datasetId, dimMemberNums) -> {
            // Each dataset gets its own query with only the dimension member numbers collected for
            // it; the three trailing arguments are passed with the same fixed values for every
            // dataset.
            Map<MembersKey, Object> olapData = BgApplyBillUtils
                    .getInstance()
                    .queryOlapData(
                            parseContext.getModelCacheHelper(),
                            varParams.getModelId(),
                            datasetId,
                            dimMemberNums,
                            false,
                            false,
                            0L);
            result.put(datasetId, olapData);
        });
        // Both dumps run after every query has finished, so the logged data matches what is
        // returned.
        CommonServiceHelper.handleLogBySign(log, "AnalyseExec_allDimMemberNums", ()->SerializationUtils.toJsonString(allDimMemberNums),"AnalyseExec", "allDimMemberNums");
        CommonServiceHelper.handleLogBySign(log, "AnalyseExec_allOlapData", ()->SerializationUtils.toJsonString(result),"AnalyseExec", "allOlapData");
        return result;
    }
}
