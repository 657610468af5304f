package kd.epm.eb.business.bizrule;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.ObjUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleRelationService{

    /**
     * 批量规则范围部分新增口径默认视图
     */
    private boolean handleRuleBatchRuleRangeViewUpdate(boolean hasModelTrans, Map<String, View> defaultViewMap,
                                                       Map<String, Map<String, View>> tempDimViewMap, boolean batchHasSetView,
                                                       RuleManageRowPojo ruleManageRowPojo,IModelCacheHelper modelCacheHelper,
                                                       Map<String,String> ruleViewMap,Map<String,Long> ctMemberNumViewMap,
                                                       Long dataSet) {
        // This list starts empty when the row has no range list. Dimensions added below go into
        // it, and it is set back on the row at the end. When the row already has a list, that same
        // list object is appended to.
        List<RuleRangePojo> ruleRangePojoList=new ArrayList<>(16);
        Set<String> useScopeDimNumSet=new HashSet<>(16);
        RuleRangMemberPojo accRuleRangeMember = null;
        if(CollectionUtils.isNotEmpty(ruleManageRowPojo.getRuleRangePojoList())){
            ruleRangePojoList= ruleManageRowPojo.getRuleRangePojoList();
            useScopeDimNumSet = ruleRangePojoList.stream().map(RuleRangePojo::getNumberString).collect(Collectors.toSet());
            for(RuleRangePojo ruleRangePojo:ruleRangePojoList){
                String dimNumStr=ruleRangePojo.getNumberString();
                List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
                if(SysDimensionEnum.Account.getNumber().equals(dimNumStr) && CollectionUtils.isNotEmpty(ruleRangMemberPojoList)){
                    // When several Account ranges have members, the last one in list order wins.
                    accRuleRangeMember = ruleRangMemberPojoList.get(0);
                }
                // Dimensions in View.NoViewDimNums are skipped for both current and removed
                // members, and are never filled in below.
                if(View.NoViewDimNums.contains(dimNumStr)){
                    continue;
                }
                View defaultView = defaultViewMap.get(dimNumStr);
                Map<String, View> viewMapByNumber = tempDimViewMap.get(dimNumStr);
                // These are the known view ids for this dimension: the default view plus every
                // view in tempDimViewMap. They are used below to tell whether a member's saved
                // view is still valid.
                Set<Long> viewIdSet=new HashSet<>(16);
                if(defaultView != null){
                    viewIdSet.add(defaultView.getId());
                }
                if(viewMapByNumber != null && !viewMapByNumber.isEmpty()){
                    Set<Long> collect = viewMapByNumber.values().stream().map(View::getId).collect(Collectors.toSet());
                    viewIdSet.addAll(collect);
                }
                if(CollectionUtils.isNotEmpty(ruleRangMemberPojoList)){
                    for(RuleRangMemberPojo ruleRangMemberPojo:ruleRangMemberPojoList){
                        Long viewId = IDUtils.toLong(ruleRangMemberPojo.getViewIdString());
                        String viewNumberString = ruleRangMemberPojo.getViewNumberString();
                        String viewNameString = ruleRangMemberPojo.getViewNameString();
                        // For dimensions where isCtDim is true, the view comes only from
                        // ctMemberNumViewMap, keyed by member number. With no entry the member is
                        // left as it is and nothing goes into ruleViewMap. These members never
                        // reach the model-transfer or default-view branches.
                        if(isCtDim(dimNumStr)){
                            Long ctViewId =ctMemberNumViewMap.get(ruleRangMemberPojo.getNumberString());
                            if(IDUtils.isNotEmptyLong(ctViewId)){
                                ruleRangMemberPojo.setViewIdString(IDUtils.toString(ctViewId));
                                viewNameString = getViewNameByBusinessAndDim(ctViewId,viewNameString,viewMapByNumber);
                                ruleRangMemberPojo.setViewNameString(viewNameString);
                                viewNumberString = getViewNumberByBusinessAndDim(ctViewId, viewNumberString,viewMapByNumber);
                                ruleRangMemberPojo.setViewNumberString(viewNumberString);
                                batchHasSetView = true;
                                putRuleViewMap(dimNumStr,ruleViewMap,viewNumberString);
                            }
                            continue;
                        }
                        // With a model transfer, a member that has a view id is re-pointed to the
                        // view with the same number in tempDimViewMap, so only the number is
                        // matched. If there is no match, or no view id, the default view is used.
                        // Without a default view the member stays unchanged and is not recorded.
                        if(hasModelTrans){
                            if(IDUtils.isNotEmptyLong(viewId)){
                                if(viewMapByNumber!=null && viewMapByNumber.containsKey(viewNumberString)){
                                    View view = viewMapByNumber.get(viewNumberString);
                                    ruleRangMemberPojo.setViewIdString(IDUtils.toString(view.getId()));
                                    ruleRangMemberPojo.setViewNameString(view.getName());
                                    ruleRangMemberPojo.setViewNumberString(view.getNumber());
                                    batchHasSetView = true;
                                    putRuleViewMap(dimNumStr,ruleViewMap,view.getNumber());
                                }else{
                                    if(defaultView != null){
                                        ruleRangMemberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                        ruleRangMemberPojo.setViewNameString(defaultView.getName());
                                        ruleRangMemberPojo.setViewNumberString(defaultView.getNumber());
                                        batchHasSetView = true;
                                        putRuleViewMap(dimNumStr,ruleViewMap,defaultView.getNumber());
                                    }
                                }
                            }else{
                                if(defaultView != null){
                                    ruleRangMemberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                    ruleRangMemberPojo.setViewNameString(defaultView.getName());
                                    ruleRangMemberPojo.setViewNumberString(defaultView.getNumber());
                                    batchHasSetView = true;
                                    putRuleViewMap(dimNumStr,ruleViewMap,defaultView.getNumber());
                                }
                            }
                        }else{
                            // Without a transfer, the member's view is kept when its id is the
                            // default view or one of the dimension's views in tempDimViewMap. An
                            // empty or unknown id is replaced by the default view.
                            if(defaultView != null &&
                                    (IDUtils.isEmptyLong(viewId) || !viewIdSet.contains(viewId))){
                                ruleRangMemberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                ruleRangMemberPojo.setViewNameString(defaultView.getName());
                                ruleRangMemberPojo.setViewNumberString(defaultView.getNumber());
                                batchHasSetView = true;
                                putRuleViewMap(dimNumStr,ruleViewMap,defaultView.getNumber());
                                continue;
                            }

                            if(StringUtils.isBlank(viewNumberString)){//补充无数据视图的编码
                                viewNumberString = getViewNumberByBusinessAndDim(viewId, viewNumberString,viewMapByNumber);
                                ruleRangMemberPojo.setViewNumberString(viewNumberString);
                                batchHasSetView = true;
                            }
                            // The view number is recorded even when it was already set and left
                            // unchanged, so ruleViewMap covers every kept view.
                            putRuleViewMap(dimNumStr,ruleViewMap,viewNumberString);
                        }
                    }
                }
                // Removed members get the same view rewriting as current members, so both lists
                // end up on the same views.
                List<RuleRangMemberPojo> removeRuleRangMemberPojoList = ruleRangePojo.getRemoveRuleRangMemberPojoList();
                if(CollectionUtils.isNotEmpty(removeRuleRangMemberPojoList)){
                    for(RuleRangMemberPojo ruleRangMemberPojo:removeRuleRangMemberPojoList){
                        Long viewId = IDUtils.toLong(ruleRangMemberPojo.getViewIdString());
                        String viewNumberString = ruleRangMemberPojo.getViewNumberString();
                        String viewNameString = ruleRangMemberPojo.getViewNameString();
                        if(isCtDim(dimNumStr)){
                            Long ctViewId =ctMemberNumViewMap.get(ruleRangMemberPojo.getNumberString());
                            if(IDUtils.isNotEmptyLong(ctViewId)){
                                ruleRangMemberPojo.setViewIdString(IDUtils.toString(ctViewId));
                                viewNameString = getViewNameByBusinessAndDim(ctViewId,viewNameString,viewMapByNumber);
                                ruleRangMemberPojo.setViewNameString(viewNameString);
                                viewNumberString = getViewNumberByBusinessAndDim(ctViewId, viewNumberString,viewMapByNumber);
                                ruleRangMemberPojo.setViewNumberString(viewNumberString);
                                batchHasSetView = true;
                                putRuleViewMap(dimNumStr,ruleViewMap,viewNumberString);
                            }
                            continue;
                        }
                        if(hasModelTrans){
                            if(IDUtils.isNotEmptyLong(viewId)){
                                if(viewMapByNumber!=null && viewMapByNumber.containsKey(viewNumberString)){
                                    View view = viewMapByNumber.get(viewNumberString);
                                    ruleRangMemberPojo.setViewIdString(IDUtils.toString(view.getId()));
                                    ruleRangMemberPojo.setViewNumberString(view.getNumber());
                                    ruleRangMemberPojo.setViewNameString(view.getName());
                                    batchHasSetView = true;
                                    putRuleViewMap(dimNumStr,ruleViewMap,view.getNumber());
                                }else{
                                    if(defaultView != null){
                                        ruleRangMemberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                        ruleRangMemberPojo.setViewNameString(defaultView.getName());
                                        ruleRangMemberPojo.setViewNumberString(defaultView.getNumber());
                                        batchHasSetView = true;
                                        putRuleViewMap(dimNumStr,ruleViewMap,defaultView.getNumber());
                                    }
                                }
                            }else{
                                if(defaultView != null){
                                    ruleRangMemberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                    ruleRangMemberPojo.setViewNameString(defaultView.getName());
                                    ruleRangMemberPojo.setViewNumberString(defaultView.getNumber());
                                    batchHasSetView = true;
                                    putRuleViewMap(dimNumStr,ruleViewMap,defaultView.getNumber());
                                }
                            }
                        }else{
                            if(defaultView != null &&
                                    (IDUtils.isEmptyLong(viewId) || !viewIdSet.contains(viewId))){
                                ruleRangMemberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                ruleRangMemberPojo.setViewNameString(defaultView.getName());
                                ruleRangMemberPojo.setViewNumberString(defaultView.getNumber());
                                batchHasSetView = true;
                                putRuleViewMap(dimNumStr,ruleViewMap,defaultView.getNumber());
                                continue;
                            }

                            if(StringUtils.isBlank(viewNumberString)){//补充无数据视图的编码
                                viewNumberString = getViewNumberByBusinessAndDim(viewId, viewNumberString,viewMapByNumber);
                                ruleRangMemberPojo.setViewNumberString(viewNumberString);
                                batchHasSetView = true;
                            }
                            putRuleViewMap(dimNumStr,ruleViewMap,viewNumberString);
                        }
                    }
                }
            }
        }
        //增加独有范围部分
        List<RuleRangePojo> individualRuleRangePojoList = ruleManageRowPojo.getIndividualRuleRangePojoList();
        // Individual range dimensions only count as already scoped, so no default range is added
        // for them. Their members' views are not touched here.
        if(CollectionUtils.isNotEmpty(individualRuleRangePojoList)){
            useScopeDimNumSet.addAll(individualRuleRangePojoList.
                    stream().map(RuleRangePojo::getNumberString).collect(Collectors.toSet()));
        }
        //补充选取范围
        FormulaPojo firstFormulaPojo = getFirstFormulaPojoByBatchRule(ruleManageRowPojo);
        // The dataset is taken from the first member of the Account range, or else from the first
        // formula's number. If no Account member is found, the passed dataSet is kept.
        String accountNumber="";
        if(accRuleRangeMember != null){
            accountNumber=accRuleRangeMember.getNumberString();
        }else if(firstFormulaPojo!=null){
            accountNumber=firstFormulaPojo.getNumberString();
        }
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),null,accountNumber);
        Long datasetId=dataSet;
        if(accountMember != null){
            datasetId=accountMember.getDatasetId();
        }
        String dimensionNumberString = ruleManageRowPojo.getDimensionNumberString();//行维度
        //获取该数据集下所有维度
        Set<String> dimNumSet=modelCacheHelper.getDimensionList(datasetId).stream().map(BaseCache::getNumber).collect(Collectors.toSet());

        Set<String> cannotSelDimRootSet=Sets.newHashSet(SysDimensionEnum.Entity.getNumber(),
                SysDimensionEnum.ChangeType.getNumber(),SysDimensionEnum.InternalCompany.getNumber());

        for(String dimNum:dimNumSet){
            // dimensionNumberString must not be null here. A dataset dimension is filled in only
            // when it is not the row dimension, is not already in the common or individual scope,
            // and is not in View.NoViewDimNums.
            if(!dimensionNumberString.equals(dimNum) && !useScopeDimNumSet.contains(dimNum) && !View.NoViewDimNums.contains(dimNum)){
                // This is reported as a change whenever a dimension is added, even when the
                // dimension has no default view.
                batchHasSetView = true;
                // 0L is passed as the view id when the dimension has no default view.
                Long viewId=0L;
                View view = defaultViewMap.get(dimNum);
                if(view!=null){
                    viewId=view.getId();
                    putRuleViewMap(dimNum,ruleViewMap,view.getNumber());
                }
                // Every dimension number of the dataset is expected to resolve to a cached
                // dimension and a root member.
                Dimension dimension=modelCacheHelper.getDimension(dimNum);
                Member rootMember=modelCacheHelper.getRootMember(dimNum,viewId);
                RuleRangePojo ruleRangePojo=new RuleRangePojo();
                ruleRangePojo.setIdString(dimension.getId().toString());
                ruleRangePojo.setNameString(dimension.getName());
                ruleRangePojo.setNumberString(dimension.getNumber());
                ruleRangePojoList.add(ruleRangePojo);
                List<RuleRangMemberPojo> ruleRangMemberPojoList=new ArrayList<>(16);
                ruleRangePojo.setRuleRangMemberPojoList(ruleRangMemberPojoList);
                // For Entity, ChangeType and InternalCompany the root itself is not put in scope.
                // The members returned by the lookup with the limit argument 20 are added instead,
                // each with RangeEnum.ALL.
                if(cannotSelDimRootSet.contains(dimNum)){
                    List<Member> members = modelCacheHelper.getMember(dimNum, viewId,rootMember.getNumber(),20);
                    if(CollectionUtils.isNotEmpty(members)){
                        for(int i=0;i<members.size();i++){
                            Member member = members.get(i);
                            // Only the first added member carries the view name, while every
                            // member gets the view id and number.
                            boolean hasViewName = i==0;
                            addRangMemberPojo2Scope(view,ruleRangMemberPojoList,member,hasViewName);
                        }
                    }
                }else{
                    addRangMemberPojo2Scope(view,ruleRangMemberPojoList,rootMember,true);
                }
            }
        }
        ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);
        // The incoming flag is only ever raised here, never cleared, so a true value passed in is
        // returned as true.
        return batchHasSetView;
    }

    /**
     * Builds one scope member that covers the given member with RangeEnum.ALL, and the scope
     * string holds the enum index. The view id and number are set whenever a view is given, the
     * view name only when hasViewName is true.
     */
    private void addRangMemberPojo2Scope(View view,List<RuleRangMemberPojo> ruleRangMemberPojoList,Member member,
                                         boolean hasViewName){
        RuleRangMemberPojo ruleRangMemberPojo=new RuleRangMemberPojo();
        ruleRangMemberPojo.setIdString(ObjUtils.getString(member.getId()));
        ruleRangMemberPojo.setNameString(member.getName());
        ruleRangMemberPojo.setNumberString(member.getNumber());
        ruleRangMemberPojo.setShowNumberString(member.getShowNumber());
        RangeEnum allRangeEnum = RangeEnum.ALL;
        ruleRangMemberPojo.setScopeString(String.valueOf(allRangeEnum.getIndex()));
        ruleRangMemberPojo.setRangEnumNumberString(allRangeEnum.getNumber());
        ruleRangMemberPojo.setRangEnumNameString(allRangeEnum.getName());
        ruleRangMemberPojo.setHasAggBoolean(member.hasAgg());
        if(view!=null){
            ruleRangMemberPojo.setViewIdString(IDUtils.toString(view.getId()));
            ruleRangMemberPojo.setViewNumberString(view.getNumber());
            if(hasViewName){
                ruleRangMemberPojo.setViewNameString(view.getName());
            }
        }
        ruleRangMemberPojoList.add(ruleRangMemberPojo);
    }



}
