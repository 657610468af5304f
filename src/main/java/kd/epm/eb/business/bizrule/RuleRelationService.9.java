package kd.epm.eb.business.bizrule;
import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.StrUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Keeps view ids in nested rule functions consistent with their dimensions, converts rule
 * functions to and from formula objects, and upgrades stored aggregation types.
 */
public class RuleRelationService {

    private static final Log log = LogFactory.getLog(RuleRelationService.class);

    //检查一级中的公式视图 与节点是否一致
    private boolean checkFuncDimMemRangeView(boolean funcHasSetView, Map<String, Object> allValues, Long resultViewId) {
        // With no values there is nothing to align, so the incoming flag is returned unchanged.
        if (allValues == null || allValues.isEmpty()) {
            return funcHasSetView;
        }
        //进行判断DimMemberRange 是否使用了视图
        if (allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())) {
            //只针对一级
            String dimMemberStr = (String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
            if (StringUtils.isNotBlank(dimMemberStr)) {
                List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(dimMemberStr);
                if (CollectionUtils.isNotEmpty(memberConditionList)) {
                    for (MemberCondition memberCondition : memberConditionList) {
                        // Every condition whose view differs from the node's view is moved to the
                        // node's view.
                        Long viewId = IDUtils.toLong(memberCondition.getViewId());
                        //节点的视图有变化
                        if (!viewId.equals(resultViewId)) {
                            memberCondition.setViewId(IDUtils.toString(resultViewId));
                            funcHasSetView = true;
                        }
                    }
                }
                // The range is re-encoded whenever the text was non-blank, even when no condition
                // changed.
                allValues.put(FunctionItemEnum.DIMEMBERRANGE.getKey(), SerializationUtils.serializeToBase64(memberConditionList));
            }
        }
        // The flag is only ever raised here, never reset. A caller's earlier true survives.
        return funcHasSetView;
    }

    /**
     * Fills the two caller-supplied maps. The first maps business model id to dimension number to
     * default view. The second maps business model id to dimension number to view number to view.
     * Ids the dimension cannot resolve to a view are skipped, and a model gets a key only once one
     * view is found.
     */
    private void getBusinessModelView(IModelCacheHelper modelCacheHelper, DynamicObjectCollection businessModels, Map<Long, Map<String, View>> businessDefaultViewMap, Map<Long, Map<String, Map<String, View>>> businessDimViewsMap) {
        //各业务模型下的默认视图以及各维度的视图
        for (DynamicObject businessModel : businessModels) {
            long businessModelLong = businessModel.getLong("id");
            Map<String, List<Long>> views = modelCacheHelper.getViewGroupViewsByBusModel(businessModelLong);
            List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(businessModelLong);
            for (Dimension dimension : dimensionList) {
                Long defaultViewId = modelCacheHelper.getViewByBusModelAndDimNumber(businessModelLong, dimension.getNumber());
                if (IDUtils.isNotEmptyLong(defaultViewId)) {
                    View view = dimension.getView(defaultViewId);
                    if (view != null) {
                        Map<String, View> viewMap = businessDefaultViewMap.computeIfAbsent(businessModelLong, k -> Maps.newHashMapWithExpectedSize(16));
                        viewMap.put(dimension.getNumber(), view);
                    }
                }
                List<Long> viewList = views.get(dimension.getNumber());
                if (CollectionUtils.isNotEmpty(viewList)) {
                    for (Long viewId : viewList) {
                        View view = dimension.getView(viewId);
                        //保存维度的视图
                        if (view != null) {
                            Map<String, Map<String, View>> dimViewMap = businessDimViewsMap.computeIfAbsent(businessModelLong, k -> Maps.newHashMapWithExpectedSize(16));
                            Map<String, View> viewMap = dimViewMap.computeIfAbsent(dimension.getNumber(), k -> Maps.newHashMapWithExpectedSize(16));
                            viewMap.put(view.getNumber(), view);
                        }
                    }
                }
            }
        }
    }

    //二级公式用来判断模板维和公共维度视图 是否一致
    //法人节点、自定义级次例外
    private boolean checkChildFuncView(Map<String, View> defaultViewMap, Map<String, Map<String, View>> tempDimViewMap,
                                       Map<String, Object> values, String funcItemKey,
                                       Map<String, Object> allValues, String funcDimNum, RuleFunction relFunction,
                                       boolean hasModelTrans, Map<String, String> ruleViewMap, Map<String, Long> ctMemberNumViewMap) {
        boolean hasSetView = false;
        //获取二级公式的维度编码
        String relDimNum = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        // A child without a dimension, or whose dimension uses no view, is left unchanged.
        if (StringUtils.isEmpty(relDimNum) || View.NoViewDimNums.contains(relDimNum)) {
            return false;
        }
        // A nested function is stored as JSON under DIMEMBER or, failing that, DIMEMBERRANGE;
        // DIMEMBER wins when both are present. The child is checked with this level's dimension as
        // its function dimension. It is then written back so its changes survive in this level's
        // values. The member-range check at the end of the method is not run for this level.
        if (allValues.containsKey("childIsFun")) {
            //是函数 向下递归
            if (allValues.containsKey(FunctionItemEnum.DIMEMBER.getKey())) {
                String dimMemberStr = (String) allValues.get(FunctionItemEnum.DIMEMBER.getKey());
                RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(dimMemberStr);
                Map<String, Object> childAllValues = childRelFunction.getAllValues();
                //递归
                hasSetView = checkChildFuncView(defaultViewMap, tempDimViewMap, relFunction.getAllValues(), FunctionItemEnum.DIMEMBER.getKey(), childAllValues, relDimNum, childRelFunction, hasModelTrans, ruleViewMap, ctMemberNumViewMap);
                //回传函数
                allValues.put(FunctionItemEnum.DIMEMBER.getKey(), SerializationUtils.toJsonString(childRelFunction));
            } else if (allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())) {
                String dimMemberRangeStr = (String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(dimMemberRangeStr);
                Map<String, Object> childAllValues = childRelFunction.getAllValues();
                //递归
                hasSetView = checkChildFuncView(defaultViewMap, tempDimViewMap, relFunction.getAllValues(), FunctionItemEnum.DIMEMBERRANGE.getKey(), childAllValues, relDimNum, childRelFunction, hasModelTrans, ruleViewMap, ctMemberNumViewMap);
                //回传函数
                allValues.put(FunctionItemEnum.DIMEMBERRANGE.getKey(), SerializationUtils.toJsonString(childRelFunction));
            }
            return hasSetView;
        }
        //维度视图
        //获取公式所在维度的默认视图
        View funcDefaultView = defaultViewMap.get(funcDimNum);
        //获取二级公式维度的公共模板维的视图 我们定位到某一个视图 这个维度发生业务模型转换则使用他
        Map<String, View> viewMapByNumber = tempDimViewMap.get(relDimNum);
        //对于黄色条件进行控制 过滤一部分不必要的性能消耗
        Set<Long> viewIdSet = new HashSet<>(16);
        //二级公式所在维度的默认视图和 公式维度的模板维的默认视图
        if (funcDefaultView != null) {
            // viewIdSet holds the function dimension's default view plus every template-dimension
            // view of the child dimension. Only the branch without model transition reads it.
            viewIdSet.add(funcDefaultView.getId());
        }
        if (viewMapByNumber != null && !viewMapByNumber.isEmpty()) {
            Set<Long> collect = viewMapByNumber.values().stream().map(BaseCache::getId).collect(Collectors.toSet());
            viewIdSet.addAll(collect);
        }
        // This may be empty when the node has no view; resultViewId starts from it and is passed
        // to the range check below even when no branch replaces it.
        Long allValViewId = IDUtils.toLong(allValues.get("allvals_view_id"));

        Long resultViewId = allValViewId;
        String resultViewNumber = "";
        //公式视图的编码
        String viewNumber = (String) allValues.get("allvals_view_number");

        if (isCtDim(relDimNum)) {
            String memberNum = "";
            /* 获取二级中的维度成员的视图 */
            if (allValues.containsKey(FunctionItemEnum.DIMEMBER.getKey())) {
                String dimMember = (String) allValues.get(FunctionItemEnum.DIMEMBER.getKey());
                memberNum = dimMember;
                //多个成员取其中一个节点的视图
                if (dimMember.contains(",")) {
                    String[] split = dimMember.split(",");
                    memberNum = split[0];
                }
            }
            // When both a member and a member range are present, the first member of the range
            // overrides the member taken above.
            if (allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())) {
                String dimMemberRange = (String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(dimMemberRange);
                if (CollectionUtils.isNotEmpty(memberConditionList)) {
                    memberNum = memberConditionList.get(0).getNumber();
                }
            }
            //自定义级次视图为namedset缓存中对应节点的视图 默认更新状态下必定存在自定义级次视图
            Long ctViewId = ctMemberNumViewMap.get(memberNum);
            // Without a custom-level view for the member, nothing is changed and resultViewId
            // stays the node's own view id.
            if (IDUtils.isNotEmptyLong(ctViewId)) {
                resultViewId = ctViewId;
                resultViewNumber = getViewNumberByBusinessAndDim(ctViewId, resultViewNumber, viewMapByNumber);

                allValues.put("allvals_view_id", IDUtils.toString(resultViewId));
                allValues.put("allvals_view_number", resultViewNumber);
                hasSetView = true;
                //添加规则视图
                putRuleViewMap(relDimNum, ruleViewMap, resultViewNumber);

                // The parent's entry is rewritten from the whole function so the updated view
                // reaches the caller's value map.
                values.put(funcItemKey, JsonUtils.getJsonString(relFunction));
            }
        } else if (hasModelTrans) {
            //有模型转换公共变量
            //对于本明细公式来说 取公共维度视图优先
            if (allValues.containsKey("allvals_view_id") && IDUtils.isNotEmptyLong(allValViewId)) {
                //公式视图存在
                if (viewMapByNumber != null && viewMapByNumber.containsKey(viewNumber)) {
                    //公共变量视图取当前编辑的视图
                    View view = viewMapByNumber.get(viewNumber);
                    // The view number already matches a template-dimension view, so only the id is
                    // rewritten and allvals_view_number is kept.
                    resultViewId = view.getId();
                    resultViewNumber = view.getNumber();
                    //公式视图包含在模板维度中 取公式视图
                    allValues.put("allvals_view_id", IDUtils.toString(resultViewId));
                    hasSetView = true;
                    //添加规则视图
                    putRuleViewMap(relDimNum, ruleViewMap, viewNumber);
                } else {
                    // The node's view is not among the template-dimension views, so the default
                    // view of the function's dimension is used. With no default view the node is
                    // left as it is.
                    if (funcDefaultView != null) {
                        //公式视图不在模板维视图中，则取公式所在维度的默认视图
                        resultViewId = funcDefaultView.getId();
                        resultViewNumber = funcDefaultView.getNumber();
                        allValues.put("allvals_view_id", IDUtils.toString(resultViewId));
                        allValues.put("allvals_view_number", funcDefaultView.getNumber());

                        hasSetView = true;
                        //添加规则视图
                        putRuleViewMap(relDimNum, ruleViewMap, funcDefaultView.getNumber());
                    }
                }
            } else {
                //公式视图为空，则取公式所在维度的默认视图
                if (funcDefaultView != null) {
                    resultViewId = funcDefaultView.getId();
                    resultViewNumber = funcDefaultView.getNumber();
                    allValues.put("allvals_view_id", IDUtils.toString(resultViewId));
                    allValues.put("allvals_view_number", funcDefaultView.getNumber());

                    hasSetView = true;
                    //添加规则视图
                    putRuleViewMap(relDimNum, ruleViewMap, funcDefaultView.getNumber());
                }
            }
            // In the model-transition branch the parent's entry is rewritten even when no view was
            // changed.
            values.put(funcItemKey, JsonUtils.getJsonString(relFunction));
        } else {
            //无模型转换公共变量
            //公式维度的默认视图 在 二级维度的视图+模板维视图范围内
            if (allValues.containsKey("allvals_view_id") && !IDUtils.isEmptyLong(allValViewId) && viewIdSet.contains(allValViewId)) {
                //节点的视图在公共维度当前视图中，那么不做处理
                //公式维度的默认视图在二级维度的视图+模板维视图范围内
                //添加规则视图
                if (StringUtils.isNotBlank(viewNumber)) {
                    // The node's view is the function dimension's default or one of the
                    // template-dimension views, so it is kept and only registered.
                    putRuleViewMap(relDimNum, ruleViewMap, viewNumber);
                }
            } else {
                if (funcDefaultView != null) {
                    resultViewId = funcDefaultView.getId();
                    resultViewNumber = funcDefaultView.getNumber();
                    allValues.put("allvals_view_id", IDUtils.toString(resultViewId));
                    allValues.put("allvals_view_number", funcDefaultView.getNumber());
                    values.put(funcItemKey, JsonUtils.getJsonString(relFunction));
                    hasSetView = true;
                } else {
                    // With no default view the node keeps its own view and that view is still
                    // registered, so rules tied to it are not dropped.
                    if (StringUtils.isNotBlank(viewNumber)) {
                        //默认视图可能为空时 会把视图对应的规则给删除 这里进行兼容下
                        //添加规则视图
                        putRuleViewMap(relDimNum, ruleViewMap, viewNumber);
                    }
                }
            }
        }
        //检查一级中的公式视图 与节点是否一致
        hasSetView = checkFuncDimMemRangeView(hasSetView, allValues, resultViewId);

        // resultViewNumber is non-blank only when a branch above chose a view, so only a chosen
        // view is registered here.
        if (StringUtils.isNotBlank(resultViewNumber)) {
            putRuleViewMap(relDimNum, ruleViewMap, resultViewNumber);
        }
        return hasSetView;
    }

    /**
     * 规则或者明细规则的 各函数以及其嵌套 统一转化为 公式对象
     *
     * @param modelCache   模型缓存
     * @param ruleFunction 规则函数
     * @return 公式对象
     */
    public static FormulaPojo ruleFunctionToFunctionFormulaPojo(IModelCacheHelper modelCache, IRuleFunction ruleFunction) {
        // The converter is found by name: the enum's short name plus "FunctionConvert" in the
        // formplugin convert package. It needs a public no-argument constructor and
        // convertToFormulaPojo(IModelCacheHelper, IRuleFunction). Any failure, including an
        // exception inside the converter, is logged and rethrown as KDBizException naming the
        // function.
        String functionName = ruleFunction.getFunctionName();
        RuleFunctionEnum functionEunm = RuleFunctionEnum.getFunctionEnumByName(functionName);
        Class<?> clazz = null;
        try {
            clazz = Class.forName("kd.epm.eb.formplugin.rulemanage.functionEdit.convert." + functionEunm.getShortName() + "FunctionConvert");
            Object instance = clazz.newInstance();
            Method method = clazz.getMethod("convertToFormulaPojo", IModelCacheHelper.class, IRuleFunction.class);
            Object returnz = method.invoke(instance, modelCache, ruleFunction);
            return (FormulaPojo) returnz;
        } catch (Exception e) {
            log.error("convertToFormulaPojo:", e);
            throw new KDBizException(ResManager.loadResFormat("%1函数转换异常，请检查。", "RuleJsUtils_3", "epm-eb-formplugin",  functionEunm.getName()));
        }
    }

    /**
     * 公式对象统一转换为规则函数
     *
     * @param modelCache  模型缓存
     * @param formulaPojo 公式对象
     * @return 规则函数
     */
    public static IRuleFunction functionFormulaPojoToRuleFunction(IModelCacheHelper modelCache, FormulaPojo formulaPojo) {
        // Mirror of ruleFunctionToFunctionFormulaPojo. Here the converter class must have
        // convertToFunction(IModelCacheHelper, FormulaPojo).
        String functionName = formulaPojo.getToolEnumKeyString();
        RuleFunctionEnum functionEunm = RuleFunctionEnum.getFunctionEnumByName(functionName);
        Class<?> clazz = null;
        try {
            clazz = Class.forName("kd.epm.eb.formplugin.rulemanage.functionEdit.convert." + functionEunm.getShortName() + "FunctionConvert");
            Object instance = clazz.newInstance();
            Method method = clazz.getMethod("convertToFunction", IModelCacheHelper.class, FormulaPojo.class);
            Object returnz = method.invoke(instance, modelCache, formulaPojo);
            return (IRuleFunction) returnz;
        } catch (Exception e) {
            log.error("convertToFunctionError:", e);
            throw new KDBizException(ResManager.loadResFormat("%1函数转换异常，请检查。", "RuleJsUtils_3", "epm-eb-formplugin",  functionEunm.getName()));
        }
    }

    /**
     * 将移动公式对应的聚合方式升级为移动
     *
     * @param modelId
     */
    private void updatePeriodShiftAggType(long modelId) {
        // Reads every formula account row flagged as period shift in rule sets of this model.
        List<Map<String, Object>> ruleAccMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"), "select fpkid,faggtype,fperiodshift from t_eb_bizruleformulaacc where fruleid in (select fid from t_eb_bizruleset where fmodel = ?) and fperiodshift = ?", new Object[]{modelId, Boolean.TRUE});

        if (CollectionUtils.isEmpty(ruleAccMapList)) {
            return;
        }

        // Only the first row's aggregation type is checked. If it is not SUM, the whole model is
        // treated as already upgraded and nothing is written. If it is SUM, every period-shift row
        // of the model is set to PERIODSHIFT, whatever its own type.
        Map<String, Object> ruleAcc = ruleAccMapList.get(0);
        Object obj = ruleAcc.get("faggtype");
        // A null or non-numeric faggtype counts as 0.
        int aggType = 0;
        if (obj instanceof Number) {
            Number number = (Number) obj;
            aggType = number.intValue();
        }
        //仅仅针对累计聚合方式，其他的不进行处理
        if (AggType.SUM.getIndex() != aggType) {
            return;
        }

        List<Object> pkIds = ruleAccMapList.stream().map(e -> e.get("fpkid")).collect(Collectors.toList());

        SqlBuilder sql = new SqlBuilder();
        sql.append("update t_eb_bizruleformulaacc set faggtype = ?", new Object[]{IDUtils.toLong(AggType.PERIODSHIFT.getIndex())});
        sql.append(" where ");
        sql.appendIn("fpkid", pkIds);
        DB.execute(BgBaseConstant.epm, sql);
    }

    /**
     * 展示规则中年初值、确认类函数对应的聚合方式升级
     *
     * @param modelId
     */
    private void updateShowRuleFuncAggType(long modelId) {

        List<Object[]> ruleAccValues = new ArrayList<>(16);
        // Only year-value and recognition functions in rule sets of this model are read.
        List<Map<String, Object>> ruleFunctionMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"), "select fid,ffunctioninfostr,fruleid,ffunctiontype from t_eb_rulefunction where fruleid in (select fid from t_eb_bizruleset where fmodel = ?) and ffunctiontype in ('YearValue','RecognitionP','RecognitionSP','RecognitionPC')", new Object[]{modelId});
        if (CollectionUtils.isEmpty(ruleFunctionMapList)) {
            return;
        }

        Map<Long, List<Map<String, Object>>> ruleFuncMapGroupRuleId = ruleFunctionMapList.stream().collect(Collectors.groupingBy((e -> (Long) e.get("fruleid"))));

        Set<Long> ruleIdSet = new HashSet<>(ruleFuncMapGroupRuleId.keySet());
        // The rule ids are written into the SQL text as an IN list rather than bound as
        // parameters.
        List<Map<String, Object>> ruleAccMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"), StrUtils.format("select fpkid,fmemberkey,fruleid,faggtype from t_eb_bizruleformulaacc where fruleid in {}", DbUtils.getInValueString(ruleIdSet)), null);

        Map<Long, List<Map<String, Object>>> ruleAccMapGroupRuleId = ruleAccMapList.stream().collect(Collectors.groupingBy((e -> (Long) e.get("fruleid"))));

        //标识可能升级过
        boolean hasUpgrade = false;
        for (Map.Entry<Long, List<Map<String, Object>>> entry : ruleFuncMapGroupRuleId.entrySet()) {
            if (hasUpgrade) {
                break;
            }
            Long ruleId = entry.getKey();
            List<Map<String, Object>> ruleFuncList = entry.getValue();
            List<Map<String, Object>> ruleAccList = ruleAccMapGroupRuleId.get(ruleId);
            Map<String, List<Map<String, Object>>> ruleAccMemberKeyMap = ruleAccList.stream().collect(Collectors.groupingBy((e -> (String) e.get("fmemberkey"))));

            for (Map<String, Object> ruleFunc : ruleFuncList) {
                String functionInfoStr = (String) ruleFunc.get("ffunctioninfostr");
                String functionType = (String) ruleFunc.get("ffunctiontype");

                Map<String, Object> allValues = SerializationUtils.fromJsonString(functionInfoStr, Map.class);
                if (allValues != null) {
                    Object accountMemberKey = allValues.get("accountmemberkey");
                    // Only functions whose accountmemberkey starts with "formult" are matched to
                    // account rows, by comparing it with fmemberkey.
                    if (accountMemberKey != null && StringUtils.isNotBlank(accountMemberKey.toString()) && accountMemberKey.toString().startsWith("formult")) {

                        // Slot 0 holds the new aggregation type and slot 1 the fpkid, matching the
                        // parameter order of the batch update below.
                        Object[] oneRowRuleAccVal = new Object[2];
                        List<Map<String, Object>> detailRuleAccList = ruleAccMemberKeyMap.get(accountMemberKey.toString());
                        if (CollectionUtils.isEmpty(detailRuleAccList)) {
                            continue;
                        }
                        // When several account rows share a member key, only the first one is
                        // updated.
                        Map<String, Object> stringObjectMap = detailRuleAccList.get(0);
                        oneRowRuleAccVal[1] = (Long) stringObjectMap.get("fpkid");
                        Object obj = stringObjectMap.get("faggtype");
                        int aggType = 0;
                        // A null or non-numeric faggtype does not mark the model as upgraded, so
                        // that row is still updated.
                        if (obj instanceof Number) {
                            Number number = (Number) obj;
                            aggType = number.intValue();
                            //仅仅针对累计聚合方式，其他的不进行处理
                            if (AggType.SUM.getIndex() != aggType) {
                                hasUpgrade = true;
                                break;
                            }
                        }
                        // YearValue maps to YEARVALUE and the three recognition types map to
                        // FINANCE; any other type keeps SUM.
                        if (RuleFunctionEnum.YearValue.getName().equals(functionType)) {
                            oneRowRuleAccVal[0] = IDUtils.toLong(AggType.YEARVALUE.getIndex());
                        } else if (RuleFunctionEnum.RecognitionP.getName().equals(functionType) || RuleFunctionEnum.RecognitionSP.getName().equals(functionType) || RuleFunctionEnum.RecognitionPC.getName().equals(functionType)) {
                            oneRowRuleAccVal[0] = IDUtils.toLong(AggType.FINANCE.getIndex());
                        } else {
                            oneRowRuleAccVal[0] = IDUtils.toLong(AggType.SUM.getIndex());
                        }
                        ruleAccValues.add(oneRowRuleAccVal);
                    }
                }
            }

        }
        // The batch update runs only when at least one row was collected.
        if (ruleAccValues.size() > 0) {
            //批量更新聚合方式
            String sql = "update t_eb_bizruleformulaacc set faggtype = ? where fpkid = ?";
            DB.executeBatch(BgFormConstant.DBROUTE, sql, ruleAccValues);
        }
    }
}
