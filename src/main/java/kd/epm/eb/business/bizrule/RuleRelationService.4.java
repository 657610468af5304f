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
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleRelationService {

    /**
     * Rewrites the view fields of every member in the right-hand formulas' scopes. The first
     * matching rule wins: CT dimension mapping, then cross-model transfer, then default view, then
     * keep the view and fill a blank number. Returns true if any member view was set here,
     * otherwise the flag that was passed in.
     */
    private boolean handleRuleBatchRelationRightRangeViewUpdate(boolean hasModelTrans, Map<String, View> defaultViewMap, Map<String, Map<String, View>> tempDimViewMap, boolean batchRelationHasSetView, RuleBatchPlanRowPojo ruleBatchPlanRowPojo, Map<String, String> ruleViewMap, Map<String, Long> ctMemberNumViewMap) {
		List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
        if (CollectionUtils.isNotEmpty(rightRuleBatchPlanFormulaPojoList)) {
            for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : rightRuleBatchPlanFormulaPojoList) {
                // 根据跨模型情况修改规则关联的范围，默认视图，成员视图的idstring。
                for (RuleBatchPlanScopePojo ruleBatchPlanScopePojo : ruleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList()) {
                    String scopeDimensionNumberStr = ruleBatchPlanScopePojo.getDimensionNumberString();
                    // Dimensions in View.NoViewDimNums get no view, so their members are left
                    // untouched.
                    if (View.NoViewDimNums.contains(scopeDimensionNumberStr)) {
                        continue;
                    }
                    for (MemberPojo memberPojo : ruleBatchPlanScopePojo.getMemberPojoList()) {
                        Long viewId = IDUtils.toLong(memberPojo.getViewIdString());
                        String viewNumberString = memberPojo.getViewNumberString();
                        String viewNameString = memberPojo.getViewNameString();
                        View defaultView = defaultViewMap.get(scopeDimensionNumberStr);
                        Map<String, View> viewMapByNumber = tempDimViewMap.get(scopeDimensionNumberStr);
                        // Known views for this dimension are the default view plus every view in
                        // tempDimViewMap. A member view outside this set is replaced by the
                        // default view below. The set is rebuilt for each member, though it
                        // depends only on the dimension.
                        Set<Long> viewIdSet = new HashSet<>(16);
                        if (defaultView != null) {
                            viewIdSet.add(defaultView.getId());
                        }
                        if (viewMapByNumber == null || viewMapByNumber.isEmpty()) {
                        } else {
                            Set<Long> collect = viewMapByNumber.values().stream().map(BaseCache::getId).collect(Collectors.toSet());
                            viewIdSet.addAll(collect);
                        }
                        if (isCtDim(scopeDimensionNumberStr)) {
                            // The CT view is looked up by member number. When there is none, the
                            // member keeps its view and nothing is recorded in ruleViewMap.
                            Long ctViewId = ctMemberNumViewMap.get(memberPojo.getMemberNumberString());
                            if (IDUtils.isNotEmptyLong(ctViewId)) {
                                memberPojo.setViewIdString(IDUtils.toString(ctViewId));
                                // The name and number come from viewMapByNumber by id. If that map
                                // is null, both become "" even though an id was set.
                                viewNameString = getViewNameByBusinessAndDim(ctViewId, viewNameString, viewMapByNumber);
                                memberPojo.setViewNameString(viewNameString);
                                viewNumberString = getViewNumberByBusinessAndDim(ctViewId, viewNumberString, viewMapByNumber);
                                memberPojo.setViewNumberString(viewNumberString);
                                batchRelationHasSetView = true;
                                this.putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, viewNumberString);
                            }
                        } else if (hasModelTrans) {
                            if (IDUtils.isNotEmptyLong(viewId)) {
                                // 如果本模型下有和source同number的视图，替换成本模型下的视图
                                if (viewMapByNumber != null && viewMapByNumber.containsKey(viewNumberString)) {
                                    View view = viewMapByNumber.get(viewNumberString);
                                    memberPojo.setViewIdString(IDUtils.toString(view.getId()));
                                    batchRelationHasSetView = true;
                                    this.putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, view.getNumber());
                                } else {
                                    // With no default view for the dimension, the member keeps the
                                    // source model's view id.
                                    if (defaultView != null) {
                                        memberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                        memberPojo.setViewNameString(defaultView.getName());
                                        memberPojo.setViewNumberString(defaultView.getNumber());
                                        batchRelationHasSetView = true;
                                        this.putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, defaultView.getNumber());
                                    }
                                }
                            } else {
                                // 修改跨模型复制的成员视图为分类对应的默认视图
                                if (defaultView != null) {
                                    memberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                    memberPojo.setViewNameString(defaultView.getName());
                                    memberPojo.setViewNumberString(defaultView.getNumber());
                                    batchRelationHasSetView = true;
                                    this.putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, defaultView.getNumber());
                                }
                            }
                        } else if (defaultView != null && (IDUtils.isEmptyLong(viewId) || !viewIdSet.contains(viewId))) {
                            memberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                            memberPojo.setViewNameString(defaultView.getName());
                            memberPojo.setViewNumberString(defaultView.getNumber());
                            batchRelationHasSetView = true;
                            this.putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, defaultView.getNumber());
                        } else {
                            // A blank view number is filled by id lookup and the flag is set even
                            // if the lookup finds nothing. A null view map turns it into "".
                            if (StringUtils.isBlank(viewNumberString)) {
                                viewNumberString = getViewNumberByBusinessAndDim(viewId, viewNumberString, viewMapByNumber);
                                memberPojo.setViewNumberString(viewNumberString);
                                batchRelationHasSetView = true;
                            }
                            this.putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, viewNumberString);
                        }
                    }
                }
            }
        }
        return batchRelationHasSetView;
	}

    /**
     * Returns "" when the map is null, ignoring the number passed in. Otherwise it returns the
     * number of the first view whose id equals viewId, or the passed-in number when none matches.
     * A null viewId never matches.
     */
    private String getViewNumberByBusinessAndDim(Long viewId, String viewNumberString, Map<String, View> viewMapByNumber) {
        if (viewMapByNumber == null) {
            return "";
        }
        for (Map.Entry<String, View> entry : viewMapByNumber.entrySet()) {
            View view = entry.getValue();
            if (view.getId().equals(viewId)) {
                viewNumberString = view.getNumber();
                break;
            }
        }
        return viewNumberString;
    }

    /**
     * Same lookup as the number helper, but for the view name.
     */
    private String getViewNameByBusinessAndDim(Long viewId, String viewNameString, Map<String, View> viewMapByNumber) {
        if (viewMapByNumber == null) {
            return "";
        }
        for (Map.Entry<String, View> entry : viewMapByNumber.entrySet()) {
            View view = entry.getValue();
            if (view.getId().equals(viewId)) {
                viewNameString = view.getName();
                break;
            }
        }
        return viewNameString;
    }

    /**
     * Updates member views on the left formula the same way as the right side. It then adds an
     * ALL-range scope for each individual-range dimension the left formula has no scope for.
     * Returns true if anything was set or added, otherwise the incoming flag.
     */
    private boolean handleRuleBatchRelationLeftRangeViewUpdate(boolean hasModelTrans, Map<String, View> defaultViewMap, Map<String, Map<String, View>> tempDimViewMap, boolean batchRelationHasSetView, RuleBatchPlanRowPojo ruleBatchPlanRowPojo, RuleManageRowPojo ruleManageRowPojo, IModelCacheHelper modelCacheHelper, Map<String, String> ruleViewMap, Map<String, Long> ctMemberNumViewMap) {
        // 将单独维度范围设置进对象；根据跨模型情况修改规则关联的范围，默认视图，成员视图的idstring
        Set<String> individualRuleRangeDimSet = new HashSet<>(16);
        List<RuleRangePojo> individualRuleRangePojoList = ruleManageRowPojo.getIndividualRuleRangePojoList();
        if (CollectionUtils.isNotEmpty(individualRuleRangePojoList)) {
            individualRuleRangeDimSet = individualRuleRangePojoList.stream().map(RuleRangePojo::getNumberString).collect(Collectors.toSet());
        }
        // 左范围中有成员的维度
        Set<String> leftIndividualRuleRangeHasMemDimSet = new HashSet<>(16);
        RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
        // 遍历规则批量关联的左范围，给没有的维度增加跟单独维度范围一样的维度，设置成员范围-all，并更新默认视图和成员视图
        List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = new ArrayList<>(16);
        if (leftRuleBatchPlanFormulaPojo != null) {
            // Scopes added further down are appended to this same list object, which is the
            // formula's own list.
            ruleBatchPlanScopePojoList = leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
            for (RuleBatchPlanScopePojo ruleBatchPlanScopePojo : ruleBatchPlanScopePojoList) {
                String scopeDimensionNumberStr = ruleBatchPlanScopePojo.getDimensionNumberString();
                // 记录左侧有成员的维度
                leftIndividualRuleRangeHasMemDimSet.add(scopeDimensionNumberStr);
                if (View.NoViewDimNums.contains(scopeDimensionNumberStr)) {
                    continue;
                }
                View defaultView = defaultViewMap.get(scopeDimensionNumberStr);
                Map<String, View> viewMapByNumber = tempDimViewMap.get(scopeDimensionNumberStr);
                Set<Long> viewIdSet = new HashSet<>(16);
                if (defaultView != null) {
                    viewIdSet.add(defaultView.getId());
                }
                if (viewMapByNumber == null || viewMapByNumber.isEmpty()) {
                } else {
                    Set<Long> collect = viewMapByNumber.values().stream().map(BaseCache::getId).collect(Collectors.toSet());
                    viewIdSet.addAll(collect);
                }
                for (MemberPojo memberPojo : ruleBatchPlanScopePojo.getMemberPojoList()) {
                    Long viewId = IDUtils.toLong(memberPojo.getViewIdString());
                    String viewNumberString = memberPojo.getViewNumberString();
                    String viewNameString = memberPojo.getViewNameString();
                    if (isCtDim(scopeDimensionNumberStr)) {
                        Long ctViewId = ctMemberNumViewMap.get(memberPojo.getMemberNumberString());
                        if (IDUtils.isNotEmptyLong(ctViewId)) {
                            memberPojo.setViewIdString(IDUtils.toString(ctViewId));
                            viewNameString = getViewNameByBusinessAndDim(ctViewId, viewNameString, viewMapByNumber);
                            memberPojo.setViewNameString(viewNameString);
                            viewNumberString = getViewNumberByBusinessAndDim(ctViewId, viewNumberString, viewMapByNumber);
                            memberPojo.setViewNumberString(viewNumberString);
                            batchRelationHasSetView = true;
                            this.putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, viewNumberString);
                        }
                    } else if (hasModelTrans) {
                        if (IDUtils.isNotEmptyLong(viewId)) {
                            // 如果本模型下有和source同number的视图，替换成本模型下的视图
                            if (viewMapByNumber != null && viewMapByNumber.containsKey(viewNumberString)) {
                                View view = viewMapByNumber.get(viewNumberString);
                                memberPojo.setViewIdString(IDUtils.toString(view.getId()));
                                batchRelationHasSetView = true;
                                this.putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, view.getNumber());
                            } else {
                                if (defaultView != null) {
                                    memberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                    memberPojo.setViewNameString(defaultView.getName());
                                    memberPojo.setViewNumberString(defaultView.getNumber());
                                    batchRelationHasSetView = true;
                                    this.putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, defaultView.getNumber());
                                }
                            }
                        } else {
                            // 修改跨模型复制的成员视图为分类对应的默认视图
                            if (defaultView != null) {
                                memberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                memberPojo.setViewNameString(defaultView.getName());
                                memberPojo.setViewNumberString(defaultView.getNumber());
                                batchRelationHasSetView = true;
                                this.putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, defaultView.getNumber());
                            }
                        }
                    } else if (defaultView != null && (IDUtils.isEmptyLong(viewId) || !viewIdSet.contains(viewId))) {
                        memberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                        memberPojo.setViewNameString(defaultView.getName());
                        memberPojo.setViewNumberString(defaultView.getNumber());
                        batchRelationHasSetView = true;
                        this.putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, defaultView.getNumber());
                    } else {
                        if (StringUtils.isBlank(viewNumberString)) {
                            viewNumberString = getViewNumberByBusinessAndDim(viewId, viewNumberString, viewMapByNumber);
                            memberPojo.setViewNumberString(viewNumberString);
                            batchRelationHasSetView = true;
                        }
                        this.putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, viewNumberString);
                    }
                }
            }
        } else {
            // This placeholder is attached to the row only if missing dimensions are filled in at
            // 268. Otherwise the row keeps a null left formula. Its scopes go into the empty list
            // created above.
            leftRuleBatchPlanFormulaPojo = new RuleBatchPlanFormulaPojo();
        }
        // What remains are the dimensions with an individual range but no left scope, for example
        // {Entity, Account} minus {Account} leaves {Entity}.
        individualRuleRangeDimSet.removeAll(leftIndividualRuleRangeHasMemDimSet);
        // 如果不为0，则将规则批量关联对象没有对应范围的维度设置成ALL
        if (CollectionUtils.isNotEmpty(individualRuleRangeDimSet)) {
            // 左范围中不能选择根成员的维度：实体/变动类型/往来组织，改为取根成员下的成员
            Set<String> cannotSelDimRootSet = Sets.newHashSet(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.InternalCompany.getNumber());
            for (String dimNum : individualRuleRangeDimSet) {
                if (View.NoViewDimNums.contains(dimNum)) {
                    continue;
                }
                // Set for every filled dimension, even one without a default view, because a new
                // scope is always added.
                batchRelationHasSetView = true;
                // 0L is passed to the cache lookups when the dimension has no default view. In
                // that case the new members carry no view fields.
                Long viewId = 0L;
                View view = defaultViewMap.get(dimNum);
                if (view != null) {
                    viewId = view.getId();
                    this.putRuleViewMap(dimNum, ruleViewMap, view.getNumber());
                }
                // getDimension and getRootMember must return non-null for every dimension reached
                // here, since both results are dereferenced without a check.
                Dimension dimension = modelCacheHelper.getDimension(dimNum);
                Member rootMember = modelCacheHelper.getRootMember(dimNum, viewId);
                RuleBatchPlanScopePojo ruleBatchPlanScopePojo = new RuleBatchPlanScopePojo();
                // The scope number comes from the cached dimension, not from dimNum.
                ruleBatchPlanScopePojo.setDimensionNumberString(dimension.getNumber());
                ruleBatchPlanScopePojoList.add(ruleBatchPlanScopePojo);
                List<MemberPojo> memberPojoList = new ArrayList<>(16);
                ruleBatchPlanScopePojo.setMemberPojoList(memberPojoList);
                if (cannotSelDimRootSet.contains(dimNum)) {
                    // For these dimensions the scope holds the members the cache returns under the
                    // root, each with range ALL. If none come back, the scope stays with an empty
                    // member list.
                    List<Member> members = modelCacheHelper.getMember(dimNum, viewId, rootMember.getNumber(), 20);
                    if (CollectionUtils.isNotEmpty(members)) {
                        for (Member member : members) {
                            addRuleBatchLeftIndMemberPojo2Scope(view, memberPojoList, member);
                        }
                    }
                } else {
                    addRuleBatchLeftIndMemberPojo2Scope(view, memberPojoList, rootMember);
                }
            }
            // This is reached only when at least one dimension was missing, so an existing left
            // formula with full coverage is not rewritten.
            leftRuleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);
            ruleBatchPlanRowPojo.setLeftRuleBatchPlanFormulaPojo(leftRuleBatchPlanFormulaPojo);
        }
        return batchRelationHasSetView;
    }

    /**
     * Builds an ALL-range member entry with prop and variable off. View fields are set only when a
     * view is given.
     */
    private void addRuleBatchLeftIndMemberPojo2Scope(View view, List<MemberPojo> memberPojoList, Member member) {
        MemberPojo memberPojo = new MemberPojo();
        memberPojo.setMemberIdLong(member.getId());
        memberPojo.setMemberNameString(member.getName());
        memberPojo.setMemberNumberString(member.getNumber());
        memberPojo.setRangeString("ALL");
        memberPojo.setPropBoolean(false);
        memberPojo.setVariableBoolean(false);
        if (view != null) {
            memberPojo.setViewIdString(IDUtils.toString(view.getId()));
            memberPojo.setViewNumberString(view.getNumber());
            memberPojo.setViewNameString(view.getName());
        }
        memberPojoList.add(memberPojo);
    }
}
