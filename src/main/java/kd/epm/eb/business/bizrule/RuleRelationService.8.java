package kd.epm.eb.business.bizrule;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Rewrites the view references stored inside serialized rule function parameters so they point at
 * views the template can use, and records the view used per dimension in ruleViewMap.
 */
public class RuleRelationService {

    /**
     * 更新公式中规则函数的视图部分
     *
     * @param hasModelTrans 是否启用视图转换
     * @param ruleFuncValues 需要更新视图的公式
     * @param mainDimNumber 主维度
     * @param defaultViewMap 各个维度对应的默认视图
     * @param tempDimViewMap 模板中维度对应的视图
     * @param ruleFuncList 该规则中所有规则函数
     * @param ruleViewMap 该规则中各个维度去重的视图
     */
    private void handleRuleFunctionViewUpdate(boolean hasModelTrans, List<Object[]> ruleFuncValues, String mainDimNumber,
                                              Map<String, View> defaultViewMap, Map<String, Map<String, View>> tempDimViewMap,
                                              List<Map<String, Object>> ruleFuncList, Map<String, String> ruleViewMap,
                                              Map<String, Long> ctMemberNumViewMap, Map<Long, Long> ctMemberIdViewMap) {
        // 主维度的默认视图对象、主维度模板中可用视图对象
        View mainDimDefaultView = defaultViewMap.get(mainDimNumber);
        Map<String, View> mainDimViewMapByNumber = tempDimViewMap.get(mainDimNumber);
        // 主维度模板中可用的视图id集合
        Set<Long> mainViewIdSet = new HashSet<>(16);
        if (mainDimDefaultView != null) {
            mainViewIdSet.add(mainDimDefaultView.getId());
        }
        if (mainDimViewMapByNumber != null && !mainDimViewMapByNumber.isEmpty()) {
            Set<Long> collect = mainDimViewMapByNumber.values().stream()
                    .map(BaseCache::getId)
                    .collect(Collectors.toSet());
            mainViewIdSet.addAll(collect);
        }
        // 遍历所有规则函数
        if (CollectionUtils.isNotEmpty(ruleFuncList)) {
            for (Map<String, Object> ruleFunc : ruleFuncList) {
                // Set to true whenever any view in this function is replaced or filled in; only
                // functions with the flag set are queued in ruleFuncValues.
                boolean funcHasSetView = false;
                String functionType = (String) ruleFunc.get("ffunctiontype");
                String functionInfoStr = (String) ruleFunc.get("ffunctioninfostr");
                Map<String, Object> allValues = SerializationUtils.fromJsonString(functionInfoStr, Map.class);
                // Year value and FI functions carry views inside the account, return period and
                // relation parameters rather than under a dimension list.
                if (RuleFunctionEnum.isYearValueFunction(functionType) || RuleFunctionEnum.isFIFunction(functionType)) {
                    // 处理年度取值函数、财务取数函数的视图
                    String accountKey = FunctionItemEnum.ACCOUNT.getKey();
                    if (allValues.containsKey(accountKey)) {
                        // The flag is passed in and returned, and the handler only ever sets it to
                        // true, so a change found for the account is kept through the return
                        // period pass.
                        funcHasSetView = handleAccountOrReturnPeriodKey(hasModelTrans,
                                mainDimNumber, defaultViewMap, tempDimViewMap, ruleViewMap,
                                ctMemberNumViewMap, ctMemberIdViewMap,
                                mainDimDefaultView, mainDimViewMapByNumber, mainViewIdSet,
                                funcHasSetView, allValues, accountKey);
                    }
                    String returnPeriodKey = FunctionItemEnum.RETURNPERIOD.getKey();
                    if (allValues.containsKey(returnPeriodKey)) {
                        funcHasSetView = handleAccountOrReturnPeriodKey(hasModelTrans,
                                mainDimNumber, defaultViewMap, tempDimViewMap, ruleViewMap,
                                ctMemberNumViewMap, ctMemberIdViewMap,
                                mainDimDefaultView, mainDimViewMapByNumber, mainViewIdSet,
                                funcHasSetView, allValues, returnPeriodKey);
                    }
                    if (allValues.containsKey(FunctionItemEnum.RELATIONFUN.getKey())) {
                        String relationStr = (String) allValues.get(FunctionItemEnum.RELATIONFUN.getKey());
                        RuleFunction relFunction = RuleFunctionFactory.fromJsonString(relationStr);
                        Map<String, Object> relAllValues = relFunction.getAllValues();
                        String relDimNum = (String) relAllValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                        // A relation function whose dimension has no views is not checked, but it
                        // is still serialized back below.
                        if (!View.NoViewDimNums.contains(relDimNum)) {
                            String funcItemKey = FunctionItemEnum.RELATIONFUN.getKey();
                            funcHasSetView = checkChildFuncView(defaultViewMap, tempDimViewMap,
                                    allValues, funcItemKey, relAllValues, relDimNum, relFunction,
                                    hasModelTrans, ruleViewMap, ctMemberNumViewMap);
                        }
                        // The relation function is written back even when no view changed; the row
                        // is saved only if the flag is set.
                        allValues.put(FunctionItemEnum.RELATIONFUN.getKey(), SerializationUtils.toJsonString(relFunction));
                    }
                } else {
                    // 其他规则函数解析（存在DimensionList）
                    String dimNum = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                    // Functions without a dimension, or on a dimension that has no views, keep
                    // their parameters and are never queued.
                    if (StringUtils.isEmpty(dimNum) || View.NoViewDimNums.contains(dimNum))
                        continue;

                    // Only the presence of the childIsFun key is tested, not its value; with it,
                    // the member or range holds a nested function instead of plain members.
                    if (!allValues.containsKey("childIsFun")) {   // 维度成员不是函数
                        // 实例对象默认视图、模板可用视图映射
                        View funcDefaultView = defaultViewMap.get(dimNum);
                        Map<String, View> viewMapByNumber = tempDimViewMap.get(dimNum);
                        // 模板中可用的视图
                        Set<Long> funcViewIdSet = new HashSet<>(16);
                        if (funcDefaultView != null) {
                            funcViewIdSet.add(funcDefaultView.getId());
                        }
                        if (viewMapByNumber != null && !viewMapByNumber.isEmpty()) {
                            Set<Long> collect = viewMapByNumber.values().stream()
                                    .map(BaseCache::getId)
                                    .collect(Collectors.toSet());
                            funcViewIdSet.addAll(collect);
                        }
                        // 原公式中视图（包含编号和id）
                        Long allValViewId = IDUtils.toLong(allValues.get("allvals_view_id"));
                        // Starts as the formula's own view so that the range check below gets the
                        // original id when nothing is replaced.
                        Long resultViewId = allValViewId;
                        // Stays blank unless a new view is chosen, so the record after the range
                        // check is skipped when the formula's view is kept.
                        String resultViewNum = "";
                        String viewNumber = (String) allValues.get("allvals_view_number");
                        // For a CT dimension the view follows the member, whatever hasModelTrans
                        // is and whatever views the template lists.
                        if (isCtDim(dimNum)) {
                            // CT维度按成员取对应的视图
                            String memberNum = "";
                            if (allValues.containsKey(FunctionItemEnum.DIMEMBER.getKey())) {
                                String dimMember = (String) allValues.get(FunctionItemEnum.DIMEMBER.getKey());
                                memberNum = dimMember;
                                // Only the first of several comma-separated members picks the
                                // view, e.g. "A,B" uses "A".
                                if (dimMember.contains(",")) {
                                    String[] split = dimMember.split(",");
                                    memberNum = split[0];
                                }
                            }
                            // This runs after the member case, so when both keys are present the
                            // first range condition decides the member.
                            if (allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())) {
                                String dimMemberRange = (String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                                List<MemberCondition> memberConditionList = SerializationUtils.deSerializeFromBase64(dimMemberRange);
                                if (CollectionUtils.isNotEmpty(memberConditionList)) {
                                    memberNum = memberConditionList.get(0).getNumber();
                                }
                            }
                            // If the member has no CT view, the formula's view is left as it is
                            // and the function is not marked.
                            Long ctViewId = ctMemberNumViewMap.get(memberNum);
                            if (IDUtils.isNotEmptyLong(ctViewId)) {
                                resultViewId = ctViewId;
                                resultViewNum = getViewNumberByBusinessAndDim(ctViewId, resultViewNum, viewMapByNumber);
                                allValues.put("allvals_view_id", IDUtils.toString(resultViewId));
                                allValues.put("allvals_view_number", resultViewNum);
                                funcHasSetView = true;
                                //该规则中存在的视图记录
                                putRuleViewMap(dimNum, ruleViewMap, resultViewNum);
                            }
                        } else {
                            // With view conversion, the formula's view number is looked up among
                            // the template's views for this dimension; if it is absent, the
                            // default view is used.
                            if (hasModelTrans) {//启用视图转换时，依据视图映射对公式中的视图进行转换
                                if (allValues.containsKey("allvals_view_id") && IDUtils.isNotEmptyLong(allValViewId)) {
                                    // The match is by number, so only the id is replaced and
                                    // allvals_view_number stays as it was.
                                    if (viewMapByNumber != null && viewMapByNumber.containsKey(viewNumber)) {
                                        View view = viewMapByNumber.get(viewNumber);
                                        resultViewId = view.getId();
                                        resultViewNum = view.getNumber();
                                        allValues.put("allvals_view_id", IDUtils.toString(resultViewId));
                                        funcHasSetView = true;
                                        //该规则中存在的视图记录
                                        putRuleViewMap(dimNum, ruleViewMap, viewNumber);
                                    } else {
                                        if (funcDefaultView != null) {
                                            resultViewId = funcDefaultView.getId();
                                            resultViewNum = funcDefaultView.getNumber();
                                            allValues.put("allvals_view_id", IDUtils.toString(resultViewId));
                                            allValues.put("allvals_view_number", funcDefaultView.getNumber());
                                            funcHasSetView = true;
                                            //该规则中存在的视图记录
                                            putRuleViewMap(dimNum, ruleViewMap, funcDefaultView.getNumber());
                                        }
                                    }
                                } else {
                                    // A formula without a view id gets the default view; if there
                                    // is no default either, nothing is changed or marked.
                                    if (funcDefaultView != null) {
                                        resultViewId = funcDefaultView.getId();
                                        resultViewNum = funcDefaultView.getNumber();
                                        allValues.put("allvals_view_id", IDUtils.toString(resultViewId));
                                        allValues.put("allvals_view_number", funcDefaultView.getNumber());
                                        funcHasSetView = true;
                                        //该规则中存在的视图记录
                                        putRuleViewMap(dimNum, ruleViewMap, funcDefaultView.getNumber());
                                    }
                                }
                            } else {
                                //公式参数中的视图在模板可用视图中存在或没有默认视图时保留，否则切换为默认视图
                                if (allValues.containsKey("allvals_view_id") && !IDUtils.isEmptyLong(allValViewId) && funcViewIdSet.contains(allValViewId) ||
                                        funcDefaultView == null) {
                                    //该规则中存在的视图记录
                                    putRuleViewMap(dimNum, ruleViewMap, viewNumber);
                                } else {
                                    // Reached only when a default view exists and the formula's
                                    // view id is missing, empty or not among the template's views;
                                    // otherwise the formula's view is kept unchanged.
                                    resultViewId = funcDefaultView.getId();
                                    resultViewNum = funcDefaultView.getNumber();
                                    allValues.put("allvals_view_id", IDUtils.toString(resultViewId));
                                    allValues.put("allvals_view_number", funcDefaultView.getNumber());
                                    funcHasSetView = true;
                                    //该规则中存在的视图记录
                                    putRuleViewMap(dimNum, ruleViewMap, funcDefaultView.getNumber());
                                }
                            }
                        }

                        // 检查维度成员范围的视图
                        funcHasSetView = checkFuncDimMemRangeView(funcHasSetView, allValues, resultViewId);
                        //该规则中存在的视图记录
                        if (StringUtils.isNotBlank(resultViewNum)) {
                            // ruleViewMap keeps one view per dimension, so this overwrites
                            // whatever an earlier function recorded for it.
                            putRuleViewMap(dimNum, ruleViewMap, resultViewNum);
                        }
                    } else if (allValues.containsKey(FunctionItemEnum.DIMEMBER.getKey())) { // 维度成员是函数
                        // A nested member function is parsed, checked against the same dimension's
                        // views, and written back as JSON under the same key.
                        String dimMemberStr = (String) allValues.get(FunctionItemEnum.DIMEMBER.getKey());
                        RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(dimMemberStr);
                        Map<String, Object> childAllValues = childRelFunction.getAllValues();
                        funcHasSetView = checkChildFuncView(defaultViewMap, tempDimViewMap,
                                allValues, FunctionItemEnum.DIMEMBER.getKey(), childAllValues,
                                dimNum, childRelFunction, hasModelTrans, ruleViewMap, ctMemberNumViewMap);
                        allValues.put(FunctionItemEnum.DIMEMBER.getKey(), SerializationUtils.toJsonString(childRelFunction));
                    } else if (allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())) { // 维度成员范围是函数
                        // Reached only when childIsFun is set and there is no DIMEMBER key; the
                        // member key wins when both are present.
                        String dimMemberRangeStr = (String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                        RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(dimMemberRangeStr);
                        Map<String, Object> childAllValues = childRelFunction.getAllValues();
                        funcHasSetView = checkChildFuncView(defaultViewMap, tempDimViewMap,
                                allValues, FunctionItemEnum.DIMEMBERRANGE.getKey(), childAllValues,
                                dimNum, childRelFunction, hasModelTrans, ruleViewMap, ctMemberNumViewMap);
                        allValues.put(FunctionItemEnum.DIMEMBERRANGE.getKey(), SerializationUtils.toJsonString(childRelFunction));
                    }
                    // 属性值也有可能是函数
                    if (allValues.containsKey("childIsFunByAttributeVal")
                            && allValues.containsKey(FunctionItemEnum.ATTRIBUTEVAL.getKey())) {
                        // An attribute value function is checked on its own, whichever of the
                        // member branches above ran.
                        String attributeStr = (String) allValues.get(FunctionItemEnum.ATTRIBUTEVAL.getKey());
                        RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(attributeStr);
                        Map<String, Object> childAllValues = childRelFunction.getAllValues();
                        funcHasSetView = checkChildFuncView(defaultViewMap, tempDimViewMap,
                                allValues, FunctionItemEnum.ATTRIBUTEVAL.getKey(), childAllValues,
                                dimNum, childRelFunction, hasModelTrans, ruleViewMap, ctMemberNumViewMap);
                        allValues.put(FunctionItemEnum.ATTRIBUTEVAL.getKey(), SerializationUtils.toJsonString(childRelFunction));
                    }
                }
                //如果函数有视图替换，则记录需要更新的公式
                if (funcHasSetView) {
                    // Row layout: index 0 holds the new parameter JSON, index 1 the function id
                    // from fid.
                    Object[] oneRowRuleFuncVal = new Object[2];
                    // The cast requires fid to be a Long or null.
                    oneRowRuleFuncVal[1] = (Long) ruleFunc.get("fid");
                    oneRowRuleFuncVal[0] = JsonUtils.getJsonString(allValues);
                    ruleFuncValues.add(oneRowRuleFuncVal);
                }
            }
        }
    }

    // 处理账户或返回期间参数中的视图，accountKey为该参数在allValues中的键
    private boolean handleAccountOrReturnPeriodKey(boolean hasModelTrans, String mainDimNumber,
                                                   Map<String, View> defaultViewMap, Map<String, Map<String, View>> tempDimViewMap,
                                                   Map<String, String> ruleViewMap,
                                                   Map<String, Long> ctMemberNumViewMap, Map<Long, Long> ctMemberIdViewMap,
                                                   View mainDimDefaultView, Map<String, View> mainDimViewMapByNumber,
                                                   Set<Long> mainViewIdSet, boolean funcHasSetView,
                                                   Map<String, Object> allValues, String accountKey) {
        // 解析主维度成员及其视图
        String accountStr = (String) allValues.get(accountKey);
        // Parses the parameter under accountKey, fixes the main dimension view and then each
        // referenced dimension view, and always writes the parameter back. The returned flag is
        // the incoming one or true, never reset to false.
        FormulaMemberPojo formulaMemberPojo = SerializationUtils.fromJsonString(accountStr, FormulaMemberPojo.class);
        Long mainViewId = formulaMemberPojo.getMainViewId();
        String mainViewNumber = formulaMemberPojo.getMainViewNumber();

        // The CT main dimension is looked up by member id, while CT referenced dimensions further
        // down are looked up by member number.
        if (isCtDim(mainDimNumber)) {
            // CT维度按成员取对应的视图
            Long mainDimMemberId = formulaMemberPojo.getMainDimMemberId();
            Long ctViewId = ctMemberIdViewMap.get(mainDimMemberId);
            if (IDUtils.isNotEmptyLong(ctViewId)) {
                mainViewNumber = getViewNumberByBusinessAndDim(ctViewId, mainViewNumber, mainDimViewMapByNumber);
                formulaMemberPojo.setMainViewId(ctViewId);
                formulaMemberPojo.setMainViewNumber(mainViewNumber);
                funcHasSetView = true;
                //该规则中存在的视图记录
                putRuleViewMap(mainDimNumber, ruleViewMap, mainViewNumber);
            }
        } else if (hasModelTrans) {
            //启用视图转换时，依据视图映射对主维度的视图进行转换
            if (IDUtils.isNotEmptyLong(mainViewId)) {
                // The match is by number, so only the id is replaced and the stored number stays.
                if (mainDimViewMapByNumber != null && mainDimViewMapByNumber.containsKey(mainViewNumber)) {
                    View view = mainDimViewMapByNumber.get(mainViewNumber);
                    formulaMemberPojo.setMainViewId(view.getId());
                    funcHasSetView = true;
                    //该规则中存在的视图记录
                    putRuleViewMap(mainDimNumber, ruleViewMap, view.getNumber());
                } else {
                    if (mainDimDefaultView != null) {
                        formulaMemberPojo.setMainViewId(mainDimDefaultView.getId());
                        formulaMemberPojo.setMainViewNumber(mainDimDefaultView.getNumber());
                        funcHasSetView = true;
                        //该规则中存在的视图记录
                        putRuleViewMap(mainDimNumber, ruleViewMap, mainDimDefaultView.getNumber());
                    }
                }
            } else {
                if (mainDimDefaultView != null) {
                    formulaMemberPojo.setMainViewId(mainDimDefaultView.getId());
                    formulaMemberPojo.setMainViewNumber(mainDimDefaultView.getNumber());
                    funcHasSetView = true;
                    //该规则中存在的视图记录
                    putRuleViewMap(mainDimNumber, ruleViewMap, mainDimDefaultView.getNumber());
                }
            }
        } else {
            //校验公式参数中的视图是否在模板可用视图中
            if (!View.NoViewDimNums.contains(mainDimNumber)) {
                // Without conversion, the default view replaces the formula's view only when a
                // default exists and the formula's view is empty or outside the template's views
                // (default plus template views).
                if (mainDimDefaultView != null &&
                        (IDUtils.isEmptyLong(mainViewId) || !mainViewIdSet.contains(mainViewId))) {
                    // 原公式视图为空或不在模板可用视图中，切换为默认视图
                    formulaMemberPojo.setMainViewId(mainDimDefaultView.getId());
                    formulaMemberPojo.setMainViewNumber(mainDimDefaultView.getNumber());
                    funcHasSetView = true;
                    ruleViewMap.put(mainDimNumber, mainDimDefaultView.getNumber());
                } else {
                    // A kept view without a number gets its number filled in from the id, and the
                    // function is marked so the filled-in number is saved.
                    if (StringUtils.isBlank(mainViewNumber)) {
                        mainViewNumber = getViewNumberByBusinessAndDim(mainViewId, mainViewNumber, mainDimViewMapByNumber);
                        formulaMemberPojo.setMainViewNumber(mainViewNumber);
                        funcHasSetView = true;
                    }
                    //该规则中存在的视图记录
                    putRuleViewMap(mainDimNumber, ruleViewMap, mainViewNumber);
                }
            }
        }
        // 被参考维度也有可能有视图
        List<DimMemberPojo> refDimMembers = formulaMemberPojo.getRefDimMembers();
        // Each referenced dimension is treated like the main one, with its own default view and
        // template views.
        if (CollectionUtils.isNotEmpty(refDimMembers)) {
            for (DimMemberPojo refDimMember : refDimMembers) {
                String refDimNumber = refDimMember.getDimNumber();
                Long viewId = refDimMember.getViewId();
                String viewNumber = refDimMember.getViewNumber();
                View refDefaultView = defaultViewMap.get(refDimNumber);
                Map<String, View> viewMapByNumber = tempDimViewMap.get(refDimNumber);
                // 模板中可用的视图
                Set<Long> refViewIdSet = new HashSet<>(16);
                if (refDefaultView != null) {
                    refViewIdSet.add(refDefaultView.getId());
                }
                if (viewMapByNumber != null && !viewMapByNumber.isEmpty()) {
                    Set<Long> collect = viewMapByNumber.values().stream()
                            .map(BaseCache::getId)
                            .collect(Collectors.toSet());
                    refViewIdSet.addAll(collect);
                }
                if (isCtDim(refDimNumber)) {
                    // CT维度按成员取对应的视图
                    Long ctViewId = ctMemberNumViewMap.get(refDimMember.getNumber());
                    if (IDUtils.isNotEmptyLong(ctViewId)) {
                        viewNumber = getViewNumberByBusinessAndDim(ctViewId, viewNumber, viewMapByNumber);
                        refDimMember.setViewNumber(viewNumber);
                        refDimMember.setViewId(ctViewId);
                        funcHasSetView = true;
                        //该规则中存在的视图记录
                        putRuleViewMap(refDimNumber, ruleViewMap, viewNumber);
                    }
                } else {
                    // Same rules as for the main dimension: with conversion, match by view number
                    // or fall back to the default view.
                    if (hasModelTrans) {
                        //启用视图转换时，依据视图映射对被参照维度的视图进行转换
                        if (IDUtils.isNotEmptyLong(viewId)) {
                            if (viewMapByNumber != null && viewMapByNumber.containsKey(viewNumber)) {
                                View view = viewMapByNumber.get(viewNumber);
                                refDimMember.setViewId(view.getId());
                                funcHasSetView = true;
                                //该规则中存在的视图记录
                                putRuleViewMap(refDimNumber, ruleViewMap, view.getNumber());
                            } else if (refDefaultView != null) {
                                refDimMember.setViewId(refDefaultView.getId());
                                refDimMember.setViewNumber(refDefaultView.getNumber());
                                funcHasSetView = true;
                                //该规则中存在的视图记录
                                putRuleViewMap(refDimNumber, ruleViewMap, refDefaultView.getNumber());
                            }
                        } else {
                            if (refDefaultView != null) {
                                refDimMember.setViewId(refDefaultView.getId());
                                refDimMember.setViewNumber(refDefaultView.getNumber());
                                funcHasSetView = true;
                                //该规则中存在的视图记录
                                putRuleViewMap(refDimNumber, ruleViewMap, refDefaultView.getNumber());
                            }
                        }
                    } else {
                        //校验公式参数中的视图是否在模板可用视图中
                        if (!View.NoViewDimNums.contains(refDimNumber) && refDefaultView != null &&
                                (IDUtils.isEmptyLong(viewId) || !refViewIdSet.contains(viewId))) {
                            // 原公式视图为空或不在模板可用视图中，切换为默认视图
                            refDimMember.setViewId(refDefaultView.getId());
                            refDimMember.setViewNumber(refDefaultView.getNumber());
                            funcHasSetView = true;
                        } else if (!View.NoViewDimNums.contains(viewNumber)) {
                            // A kept view with a blank number gets it filled in from the id and is
                            // marked for saving.
                            if (StringUtils.isBlank(viewNumber)) {
                                viewNumber = getViewNumberByBusinessAndDim(viewId, viewNumber, viewMapByNumber);
                                refDimMember.setViewNumber(viewNumber);
                                funcHasSetView = true;
                            }
                            //该规则中存在的视图记录
                            putRuleViewMap(refDimNumber, ruleViewMap, viewNumber);
                        }
                    }
                }
            }
        }
        // Written back even when nothing changed; the caller decides from the returned flag
        // whether the row is saved.
        allValues.put(accountKey, SerializationUtils.toJsonString(formulaMemberPojo));
        return funcHasSetView;
    }

    /**
     * The last call wins for a dimension, so the map ends up holding the view of the last function
     * processed on each dimension.
     */
    private void putRuleViewMap(String dimNum, Map<String, String> ruleViewMap, String viewNum) {
        //该规则中存在的视图记录
        ruleViewMap.put(dimNum, viewNum);
    }
}
