package kd.epm.eb.business.bizrule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleRelationService {

    private boolean handleRuleBatchFormulaPojoListViewUpdate(boolean hasModelTrans, IModelCacheHelper modelCacheHelper, Map<String, View> defaultViewMap, Map<String, Map<String, View>> tempDimViewMap, boolean batchHasSetView, RuleManageRowPojo ruleManageRowPojo, String mainDimNumber, View mainDimDefaultView, Map<String, View> mainViewMapByNumber, boolean mainDimHasView, Map<String, String> ruleViewMap, Map<String, Long> ctMemberNumViewMap, Map<Long, Long> ctMemberIdViewMap) {
        Map<Integer,FormulaPojo> replaceRuleFuncMap = new HashMap<>(16);
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        if (CollectionUtils.isNotEmpty(formulaPojoList)) {//更新视图范围
            Set<Long> mainViewIdSet = new HashSet<>(16);//创建对比用set
            if (mainDimDefaultView != null){
                mainViewIdSet.add(mainDimDefaultView.getId());
            }
            if (mainViewMapByNumber != null && !mainViewMapByNumber.isEmpty()){
                Set<Long> collect = mainViewMapByNumber.values().stream().map(View::getId).collect(Collectors.toSet());
                mainViewIdSet.addAll(collect);
            }
            for (int i = 0; i < formulaPojoList.size(); i++) {
                FormulaPojo formulaPojo = formulaPojoList.get(i);
                String typeString = formulaPojo.getTypeString();
                Long viewId = IDUtils.toLong(formulaPojo.getViewIdString());
                String viewNumberString = formulaPojo.getViewNumberString();
                if (typeString.equals("member")){ //成员逻辑
                    if (isCtDim(mainDimNumber)){ //核算维度特殊处理
                        //取出公式中的成员
                        String numberString = formulaPojo.getNumberString();
                        //从成员-视图map取出成员隐含视图
                        Long ctViewId = ctMemberNumViewMap.get(numberString);
                        if (IDUtils.isNotEmptyLong(ctViewId)) {
                            formulaPojo.setViewIdString(IDUtils.toString(ctViewId));
                            //隐含视图number
                            viewNumberString = getViewNumberByBusinessAndDim(ctViewId, viewNumberString, mainViewMapByNumber);
                            formulaPojo.setViewNumberString(viewNumberString);
                            batchHasSetView = true;
                            //添加到视图map
                            putRuleViewMap(mainDimNumber,ruleViewMap,viewNumberString);
                        }
                    }else if (hasModelTrans) { //模型已转内置逻辑：
                        //判断子公式维度成员：主维度成员，有视图，判断视图，保证视图存在，默认替换成默认视图
                        //主维度匹配默认视图，其它替换为默认视图，确保选择数据不为空
                        if (IDUtils.isNotEmptyLong(viewId)){
                            if (mainViewMapByNumber != null && mainViewMapByNumber.containsKey(viewNumberString)){
                                //主维度部分包含当前viewNumberString，继续保持不变
                                View view = mainViewMapByNumber.get(viewNumberString);
                                formulaPojo.setViewIdString(IDUtils.toString(view.getId()));
                                batchHasSetView = true;
                                //添加到视图map
                                putRuleViewMap(mainDimNumber,ruleViewMap,view.getNumber());
                            }else if (mainDimDefaultView != null) { //都不包含，默认替换成主维度默认视图
                                formulaPojo.setViewIdString(IDUtils.toString(mainDimDefaultView.getId()));
                                formulaPojo.setViewNumberString(mainDimDefaultView.getNumber());
                                batchHasSetView = true;
                                //添加到视图map
                                putRuleViewMap(mainDimNumber,ruleViewMap,mainDimDefaultView.getNumber());
                            }
                        }else {
                            //默认替换为主维度默认视图
                            if (mainDimDefaultView != null) {
                                formulaPojo.setViewIdString(IDUtils.toString(mainDimDefaultView.getId()));
                                formulaPojo.setViewNumberString(mainDimDefaultView.getNumber());
                                batchHasSetView = true;
                                //添加到视图map
                                putRuleViewMap(mainDimNumber,ruleViewMap,mainDimDefaultView.getNumber());
                            }
                        }
                    }else if (mainDimHasView && mainDimDefaultView != null
                            && (IDUtils.isEmptyLong(viewId) || !mainViewIdSet.contains(viewId))) { //模型未转内置逻辑：有默认视图，视图不在可选视图内
                        formulaPojo.setViewIdString(IDUtils.toString(mainDimDefaultView.getId()));
                        formulaPojo.setViewNumberString(mainDimDefaultView.getNumber());
                        batchHasSetView = true;
                        //添加到视图map
                        putRuleViewMap(mainDimNumber,ruleViewMap,mainDimDefaultView.getNumber());
                    }else if (!View.NoViewDimNums.contains(mainDimNumber)){
                        //有公式有视图，看下视图number是否空，空则查询一遍
                        if (StringUtils.isBlank(viewNumberString)) {
                            viewNumberString = getViewNumberByBusinessAndDim(viewId, viewNumberString, mainViewMapByNumber);
                            formulaPojo.setViewNumberString(viewNumberString);
                            batchHasSetView = true;
                        }
                        //添加到视图map
                        putRuleViewMap(mainDimNumber,ruleViewMap,viewNumberString);
                    }
                    //判断其他子公式维度成员
                    //1.是否模型保存为内置，内置则子公式维度的成员，都检查替换为默认视图
                    //2.模型未转内置，且有默认视图，则检查子公式维度成员，视图是否在可选默认视图范围内，不在则重置为默认视图以确保保存
                    //3.模型未转内置，有公式有视图，则查看视图number是否空，空则查询一遍，有则不变
                    List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                    if(CollectionUtils.isNotEmpty(notMainMemberList)){
                        for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                            String dimNumber = formulaMembPojo.getDimNumber();
                            if (View.NoViewDimNums.contains(dimNumber)){
                                continue;
                            }
                            //根据dimNumber取出默认视图及可选视图
                            View view = defaultViewMap.get(dimNumber);
                            Map<String, View> viewMapByNumber = tempDimViewMap.get(dimNumber);
                            Set<Long> viewIdSet = new HashSet<>(16);//创建对比用set
                            if (view != null){
                                viewIdSet.add(view.getId());
                            }
                            if (viewMapByNumber != null && !viewMapByNumber.isEmpty()){
                                Set<Long> collect = viewMapByNumber.values().stream().map(View::getId).collect(Collectors.toSet());
                                viewIdSet.addAll(collect);
                            }
                            Long notMainViewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                            String _viewNumberString = formulaMembPojo.getViewNumberString();
                            String _viewNameString = formulaMembPojo.getViewNameString();
                            if (isCtDim(dimNumber)) {//核算维度特殊处理
                                Long ctViewId = ctMemberNumViewMap.get(formulaMembPojo.getNumberString());
                                if (IDUtils.isNotEmptyLong(ctViewId)) {
                                    formulaMembPojo.setViewIdString(IDUtils.toString(ctViewId));
                                    //隐含视图number
                                    _viewNumberString = getViewNumberByBusinessAndDim(ctViewId, _viewNumberString, viewMapByNumber);
                                    _viewNameString = getViewNameByBusinessAndDim(ctViewId, _viewNameString, viewMapByNumber);
                                    formulaMembPojo.setViewNumberString(_viewNumberString);
                                    formulaMembPojo.setViewNameString(_viewNameString);
                                    batchHasSetView = true;
                                    //添加到视图map
                                    putRuleViewMap(dimNumber,ruleViewMap,_viewNumberString);
                                }
                                continue;
                            }
                            //模型已转内置，成员所在视图检测
                            if (hasModelTrans) {
                                if (IDUtils.isNotEmptyLong(notMainViewId)) {//判断视图是否在可选视图内
                                    if (viewMapByNumber!=null && viewMapByNumber.containsKey(_viewNumberString)){
                                        //可选视图包含当前viewNumberString，继续保持不变
                                        View view1 = viewMapByNumber.get(_viewNumberString);
                                        formulaMembPojo.setViewIdString(IDUtils.toString(view1.getId()));
                                        formulaMembPojo.setViewNameString(view1.getName());
                                        batchHasSetView = true;
                                        //添加到视图map
                                        putRuleViewMap(dimNumber,ruleViewMap,view1.getNumber());
                                    }else if (view != null) { //都不包含，默认替换成该维度默认视图
                                        formulaMembPojo.setViewIdString(IDUtils.toString(view.getId()));
                                        formulaMembPojo.setViewNumberString(view.getNumber());
                                        formulaMembPojo.setViewNameString(view.getName());
                                        batchHasSetView = true;
                                        //添加到视图map
                                        putRuleViewMap(dimNumber,ruleViewMap,view.getNumber());
                                    }
                                }else {
                                    //默认替换为该维度默认视图
                                    if (view != null) {
                                        formulaMembPojo.setViewIdString(IDUtils.toString(view.getId()));
                                        formulaMembPojo.setViewNumberString(view.getNumber());
                                        formulaMembPojo.setViewNameString(view.getName());
                                        batchHasSetView = true;
                                        //添加到视图map
                                        putRuleViewMap(dimNumber,ruleViewMap,view.getNumber());
                                    }
                                }
                            }else { //模型未转内置，成员所在视图检测
                                //有默认视图，检查视图是否在可选视图内
                                if (( IDUtils.isEmptyLong(notMainViewId) || !viewIdSet.contains(notMainViewId)) && view!=null ){
                                    formulaMembPojo.setViewIdString(IDUtils.toString(view.getId()));
                                    formulaMembPojo.setViewNumberString(view.getNumber());
                                    formulaMembPojo.setViewNameString(view.getName());
                                    batchHasSetView = true;
                                    //添加到视图map
                                    putRuleViewMap(dimNumber,ruleViewMap,view.getNumber());
                                }else {
                                    //有公式有视图，看下视图number是否空，空则查询一遍
                                    if (StringUtils.isBlank(_viewNumberString)) {
                                        _viewNumberString = getViewNumberByBusinessAndDim(notMainViewId, _viewNumberString, viewMapByNumber);
                                        formulaMembPojo.setViewNumberString(_viewNumberString);
                                        batchHasSetView = true;
                                    }
                                    //添加到视图map
                                    putRuleViewMap(dimNumber,ruleViewMap,_viewNumberString);
                                }
                            }
                        }
                    }
                }else if(typeString.equals("function")){
                    IRuleFunction ruleFunction = functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
                    //取出function各项需要的值
                    String functionName = ruleFunction.getFunctionName();
                    Map<String, Object> allValues = ruleFunction.getAllValues();
                    if (RuleFunctionEnum.isYearValueFunction(functionName) || RuleFunctionEnum.isFIFunction(functionName)){
                        //取出ACCOUNT的主维度成员及引用维度成员判断视图
                        if (allValues.containsKey(FunctionItemEnum.ACCOUNT.getKey())){
                            String accountStr = (String) allValues.get(FunctionItemEnum.ACCOUNT.getKey());
                            FormulaMemberPojo formulaMemberPojo = SerializationUtils.fromJsonString(accountStr, FormulaMemberPojo.class);
                            Long mainViewId = formulaMemberPojo.getMainViewId();
                            String mainViewNumber = formulaMemberPojo.getMainViewNumber();
                            if (isCtDim(mainDimNumber)){ //核算维度特殊处理
                                //从成员-视图map取出成员隐含视图
                                Long ctViewId = ctMemberIdViewMap.get(formulaMemberPojo.getMainDimMemberId());
                                if (IDUtils.isNotEmptyLong(ctViewId)) {
                                    formulaMemberPojo.setMainViewId(ctViewId);
                                    //隐含视图number
                                    mainViewNumber = getViewNumberByBusinessAndDim(ctViewId, mainViewNumber, mainViewMapByNumber);
                                    formulaMemberPojo.setMainViewNumber(mainViewNumber);
                                    batchHasSetView = true;
                                    //添加到视图map
                                    putRuleViewMap(mainDimNumber,ruleViewMap,mainViewNumber);
                                }
                            }else { //常规维度逻辑
                                if (hasModelTrans) {//模型已转内置逻辑：
                                    //判断子公式维度成员：主维度成员，有视图，判断视图，保证视图存在，默认替换成默认视图
                                    if (IDUtils.isNotEmptyLong(mainViewId)){
                                        //主维度部分包含当前viewNumberString，继续保持不变
                                        if (mainViewMapByNumber != null && mainViewMapByNumber.containsKey(mainViewNumber)){
                                            View view = mainViewMapByNumber.get(mainViewNumber);
                                            formulaMemberPojo.setMainViewId(view.getId());
                                            batchHasSetView = true;
                                            //添加到视图map
                                            putRuleViewMap(mainDimNumber,ruleViewMap,view.getNumber());
                                        }else if (mainDimDefaultView != null) { //都不包含，默认替换成主维度默认视图
                                            formulaMemberPojo.setMainViewId(mainDimDefaultView.getId());
                                            formulaMemberPojo.setMainViewNumber(mainDimDefaultView.getNumber());
                                            batchHasSetView = true;
                                            //添加到视图map
                                            putRuleViewMap(mainDimNumber,ruleViewMap,mainDimDefaultView.getNumber());
                                        }
                                    }else {
                                        //默认替换为主维度默认视图
                                        if (mainDimDefaultView != null) {
                                            formulaMemberPojo.setMainViewId(mainDimDefaultView.getId());
                                            formulaMemberPojo.setMainViewNumber(mainDimDefaultView.getNumber());
                                            batchHasSetView = true;
                                            //添加到视图map
                                            putRuleViewMap(mainDimNumber,ruleViewMap,mainDimDefaultView.getNumber());
                                        }
                                    }
                                }else if (!View.NoViewDimNums.contains(mainDimNumber) && mainDimDefaultView != null
                                        && (IDUtils.isEmptyLong(mainViewId) || !mainViewIdSet.contains(mainViewId))) {
                                    //模型未转内置逻辑：有默认视图，视图不在可选视图内
                                    formulaMemberPojo.setMainViewId(mainDimDefaultView.getId());
                                    formulaMemberPojo.setMainViewNumber(mainDimDefaultView.getNumber());
                                    batchHasSetView = true;
                                    //添加到视图map
                                    putRuleViewMap(mainDimNumber,ruleViewMap,mainDimDefaultView.getNumber());
                                }else if (!View.NoViewDimNums.contains(mainDimNumber)) {
                                    //有公式有视图，看下视图number是否空，空则查询一遍
                                    if (StringUtils.isBlank(mainViewNumber)) {
                                        mainViewNumber = getViewNumberByBusinessAndDim(mainViewId, mainViewNumber, mainViewMapByNumber);
                                        formulaMemberPojo.setMainViewNumber(mainViewNumber);
                                        batchHasSetView = true;
                                    }
                                    //添加到视图map
                                    putRuleViewMap(mainDimNumber,ruleViewMap,mainViewNumber);
                                }
                            }
                            //取出某个维度赋值，直接变更或添加到  FunctionItemEnum.ACCOUNT 上
                            List<DimMemberPojo> refDimMembers = formulaMemberPojo.getRefDimMembers();
                            if (CollectionUtils.isNotEmpty(refDimMembers)) {
                                for (DimMemberPojo refDimMember : refDimMembers) {
                                    //取出refDimMember：refDimNumber、viewId、viewNumber
                                    String refDimNumber = refDimMember.getDimNumber();
                                    Long refDimViewId = refDimMember.getViewId();
                                    String viewNumber = refDimMember.getViewNumber();
                                    //根据refDimNumber取出默认视图及可选视图
                                    View refDefaultView = defaultViewMap.get(refDimNumber);
                                    Map<String, View> viewMapByNumber = tempDimViewMap.get(refDimNumber);
                                    Set<Long> refViewIdSet = new HashSet<>(16);//创建对比用set
                                    if (refDefaultView != null){
                                        refViewIdSet.add(refDefaultView.getId());
                                    }
                                    if (viewMapByNumber != null && !viewMapByNumber.isEmpty()){
                                        Set<Long> collect = viewMapByNumber.values().stream().map(View::getId).collect(Collectors.toSet());
                                        refViewIdSet.addAll(collect);
                                    }
                                    if (isCtDim(refDimNumber)) { //核算维度特殊处理
                                        Long ctViewId = ctMemberNumViewMap.get(refDimMember.getNumber());
                                        if (IDUtils.isNotEmptyLong(ctViewId)) {
                                            refDimMember.setViewId(ctViewId);
                                            //隐含视图number
                                            viewNumber = getViewNumberByBusinessAndDim(ctViewId, viewNumber, viewMapByNumber);
                                            refDimMember.setViewNumber(viewNumber);
                                            batchHasSetView = true;
                                            //添加到视图map
                                            putRuleViewMap(refDimNumber,ruleViewMap,viewNumber);
                                        }
                                        continue;
                                    }
                                    if (hasModelTrans) {//模型已转内置逻辑：
                                        //判断子公式维度成员：判断视图，保证视图存在，默认替换成默认视图
                                        if (IDUtils.isNotEmptyLong(refDimViewId)){
                                            if (viewMapByNumber != null && viewMapByNumber.containsKey(viewNumber)){
                                                View view = viewMapByNumber.get(viewNumber);
                                                refDimMember.setViewId(view.getId());
                                                batchHasSetView = true;
                                                //添加到视图map
                                                putRuleViewMap(refDimNumber,ruleViewMap,view.getNumber());
                                            }else if (refDefaultView != null) { //都不包含，默认替换成该维度默认视图
                                                refDimMember.setViewId(refDefaultView.getId());
                                                refDimMember.setViewNumber(refDefaultView.getNumber());
                                                batchHasSetView = true;
                                                //添加到视图map
                                                putRuleViewMap(refDimNumber,ruleViewMap,refDefaultView.getNumber());
                                            }
                                        }else {
                                            //默认替换为该维度默认视图
                                            if (refDefaultView != null) {
                                                refDimMember.setViewId(refDefaultView.getId());
                                                refDimMember.setViewNumber(refDefaultView.getNumber());
                                                batchHasSetView = true;
                                                //添加到视图map
                                                putRuleViewMap(refDimNumber,ruleViewMap,refDefaultView.getNumber());
                                            }
                                        }
                                    }else { //模型未转内置逻辑：
                                        //1.有默认视图，视图不在可选视图内则替换为默认视图
                                        if (!View.NoViewDimNums.contains(refDimNumber) && refDefaultView != null
                                                && (IDUtils.isEmptyLong(refDimViewId) || !refViewIdSet.contains(refDimViewId))) {
                                            refDimMember.setViewId(refDefaultView.getId());
                                            refDimMember.setViewNumber(refDefaultView.getNumber());
                                            batchHasSetView = true;
                                            //添加到视图map
                                            putRuleViewMap(refDimNumber,ruleViewMap,refDefaultView.getNumber());
                                        }else if (!View.NoViewDimNums.contains(refDimNumber)) {
                                            //2.其它常规维度：有公式有视图，看下视图number是否空，空则查询一遍
                                            if (StringUtils.isBlank(viewNumber)) {
                                                viewNumber = getViewNumberByBusinessAndDim(refDimViewId, viewNumber, viewMapByNumber);
                                                refDimMember.setViewNumber(viewNumber);
                                                batchHasSetView = true;
                                            }
                                            //添加到视图map
                                            putRuleViewMap(refDimNumber,ruleViewMap,viewNumber);
                                        }
                                    }
                                }
                            }
                            //把formulaMemberPojo替换回去
                            allValues.put(FunctionItemEnum.ACCOUNT.getKey(),SerializationUtils.toJsonString(formulaMemberPojo));
                        }
                        //关联公式中的子公式视图检查
                        if (allValues.containsKey(FunctionItemEnum.RELATIONFUN.getKey())){
                            String relationStr = (String) allValues.get(FunctionItemEnum.RELATIONFUN.getKey());
                            //如果是关联公式要逻辑判断下
                            RuleFunction relFunction = RuleFunctionFactory.fromJsonString(relationStr);
                            Map<String, Object> relAllValues = relFunction.getAllValues();
                            //取出relAllValues的DIMENSIONLIST
                            String relDimNum = (String) relAllValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                            if (!View.NoViewDimNums.contains(relDimNum)) {
                                //只有空维度不检查视图，其它维度都需要检查
                                String funcItemKey = FunctionItemEnum.RELATIONFUN.getKey();
                                batchHasSetView = checkChildFuncView(defaultViewMap, tempDimViewMap, allValues, funcItemKey, relAllValues, relDimNum, relFunction,hasModelTrans,ruleViewMap,ctMemberNumViewMap);
                            }
                            allValues.put(FunctionItemEnum.RELATIONFUN.getKey(),SerializationUtils.toJsonString(relFunction));
                        }
                    }else {
                        //取出DIMENSIONLIST
                        String dimNum = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                        if (StringUtils.isEmpty(dimNum) || View.NoViewDimNums.contains(dimNum)){
                            //无效维度不检查视图
                            continue;
                        }
                        if (!allValues.containsKey("childIsFun")) { //非子公式，检查公式自身视图
                            Set<Long> viewIdSet = new HashSet<>(16);//创建对比用set
                            //取出默认视图
                            View funcDefaultView = defaultViewMap.get(dimNum);
                            Map<String, View> viewMapByNumber = tempDimViewMap.get(dimNum);
                            if (funcDefaultView != null){
                                viewIdSet.add(funcDefaultView.getId());
                            }
                            if (viewMapByNumber != null && !viewMapByNumber.isEmpty()){
                                Set<Long> collect = viewMapByNumber.values().stream().map(View::getId).collect(Collectors.toSet());
                                viewIdSet.addAll(collect);
                            }
                            Long allValViewId = IDUtils.toLong(allValues.get("allvals_view_id"));
                            String viewNumber = (String) allValues.get("allvals_view_number");

                            Long resultViewId = allValViewId;
                            String resultViewNum = "";
                            if (isCtDim(dimNum)) { //核算维度特殊处理
                                String memberNum = "";
                                if (allValues.containsKey(FunctionItemEnum.DIMEMBER.getKey())){
                                    String dimMember = (String)allValues.get(FunctionItemEnum.DIMEMBER.getKey());
                                    memberNum = dimMember;
                                    if(dimMember.contains(",")){
                                        String[] split = dimMember.split(",");
                                        memberNum = split[0];
                                    }
                                }
                                if (allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())){
                                    String dimMemberRange = (String)allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                                    List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(dimMemberRange);
                                    if(CollectionUtils.isNotEmpty(memberConditionList)){
                                        memberNum = memberConditionList.get(0).getNumber();
                                    }
                                }
                                //取出成员设置的隐含视图，替换相应的视图id、number
                                Long ctViewId = ctMemberNumViewMap.get(memberNum);
                                if (IDUtils.isNotEmptyLong(ctViewId)) {
                                    resultViewId = ctViewId;
                                    //隐含视图number
                                    resultViewNum = getViewNumberByBusinessAndDim(ctViewId, resultViewNum, viewMapByNumber);
                                    allValues.put("allvals_view_id", IDUtils.toString(resultViewId));
                                    allValues.put("allvals_view_number", resultViewNum);
                                    batchHasSetView = true;
                                    //添加到视图map
                                    putRuleViewMap(dimNum,ruleViewMap,resultViewNum);
                                }
                            } else if (hasModelTrans) {
                                //模型已转内置，校验视图是否正确
                                if (allValues.containsKey("allvals_view_id") && IDUtils.isNotEmptyLong(allValViewId)){
                                    //可选视图包含当前viewNumber，继续保持不变
                                    if (viewMapByNumber != null && viewMapByNumber.containsKey(viewNumber)){
                                        View view = viewMapByNumber.get(viewNumber);
                                        resultViewId = view.getId();
                                        resultViewNum = view.getNumber();
                                        allValues.put("allvals_view_id",IDUtils.toString(resultViewId));
                                        batchHasSetView = true;
                                        //添加到视图map
                                        putRuleViewMap(dimNum,ruleViewMap,view.getNumber());
                                    }else if (funcDefaultView != null) { //都不包含，默认替换成默认视图
                                        resultViewId = funcDefaultView.getId();
                                        resultViewNum = funcDefaultView.getNumber();
                                        allValues.put("allvals_view_id",IDUtils.toString(resultViewId));
                                        allValues.put("allvals_view_number",funcDefaultView.getNumber());
                                        batchHasSetView = true;
                                        //添加到视图map
                                        putRuleViewMap(dimNum,ruleViewMap,funcDefaultView.getNumber());
                                    }
                                }else {
                                    //默认替换为默认视图
                                    if (funcDefaultView != null) {
                                        resultViewId = funcDefaultView.getId();
                                        resultViewNum = funcDefaultView.getNumber();
                                        allValues.put("allvals_view_id",IDUtils.toString(resultViewId));
                                        allValues.put("allvals_view_number",funcDefaultView.getNumber());
                                        batchHasSetView = true;
                                        //添加到视图map
                                        putRuleViewMap(dimNum,ruleViewMap,funcDefaultView.getNumber());
                                    }
                                }
                            }else {
                                //模型未转内置，检查视图是否在可选视图内
                                if (!allValues.containsKey("allvals_view_id") ||( IDUtils.isEmptyLong(allValViewId) || !viewIdSet.contains(allValViewId)) ){
                                    if (funcDefaultView != null){
                                        resultViewId = funcDefaultView.getId();
                                        resultViewNum = funcDefaultView.getNumber();
                                        allValues.put("allvals_view_id", IDUtils.toString(resultViewId));
                                        allValues.put("allvals_view_number", funcDefaultView.getNumber());
                                        batchHasSetView = true;
                                        //添加到视图map
                                        putRuleViewMap(dimNum,ruleViewMap,funcDefaultView.getNumber());
                                    }
                                }
                            }
                            batchHasSetView = checkFuncDimMemRangeView(batchHasSetView, allValues, resultViewId);
                            if(StringUtils.isNotBlank(resultViewNum)){
                                //添加到视图map
                                putRuleViewMap(dimNum,ruleViewMap,resultViewNum);
                            }
                        }else if (allValues.containsKey(FunctionItemEnum.DIMEMBER.getKey())){
                            //取出子公式单值
                            String dimMemberStr = (String) allValues.get(FunctionItemEnum.DIMEMBER.getKey());
                            RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(dimMemberStr);
                            Map<String, Object> childAllValues = childRelFunction.getAllValues();
                            batchHasSetView =checkChildFuncView(defaultViewMap, tempDimViewMap, allValues, FunctionItemEnum.DIMEMBER.getKey(), childAllValues, dimNum, childRelFunction,hasModelTrans,ruleViewMap,ctMemberNumViewMap);
                            allValues.put(FunctionItemEnum.DIMEMBER.getKey(),SerializationUtils.toJsonString(childRelFunction));
                        }else if (allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())) { //单范围
                            //取出子公式
                            String dimMemberRangeStr = (String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                            RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(dimMemberRangeStr);
                            Map<String, Object> childAllValues = childRelFunction.getAllValues();
                            batchHasSetView =checkChildFuncView(defaultViewMap, tempDimViewMap, allValues, FunctionItemEnum.DIMEMBERRANGE.getKey(), childAllValues, dimNum, childRelFunction,hasModelTrans,ruleViewMap,ctMemberNumViewMap);
                            allValues.put(FunctionItemEnum.DIMEMBERRANGE.getKey(),SerializationUtils.toJsonString(childRelFunction));
                        }
                        //属性取值中的子公式判断
                        if (allValues.containsKey("childIsFunByAttributeVal") && allValues.containsKey(FunctionItemEnum.ATTRIBUTEVAL.getKey())){
                            String attributeValStr = (String) allValues.get(FunctionItemEnum.ATTRIBUTEVAL.getKey());
                            RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(attributeValStr);
                            Map<String, Object> childAllValues = childRelFunction.getAllValues();
                            batchHasSetView =checkChildFuncView(defaultViewMap, tempDimViewMap, allValues, FunctionItemEnum.ATTRIBUTEVAL.getKey(), childAllValues, dimNum, childRelFunction,hasModelTrans,ruleViewMap,ctMemberNumViewMap);
                            allValues.put(FunctionItemEnum.ATTRIBUTEVAL.getKey(),SerializationUtils.toJsonString(childRelFunction));
                        }
                    }
                    formulaPojo = ruleFunctionToFunctionFormulaPojo(modelCacheHelper, ruleFunction);
                    replaceRuleFuncMap.put(i, formulaPojo);
                }
            }
        }

        //遍历替换
        for (Map.Entry<Integer, FormulaPojo> formulaPojoEntry : replaceRuleFuncMap.entrySet()) {
            formulaPojoList.set(formulaPojoEntry.getKey(),formulaPojoEntry.getValue());
        }
        return  batchHasSetView;
    }
}
