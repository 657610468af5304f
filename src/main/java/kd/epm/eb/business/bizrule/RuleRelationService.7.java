package kd.epm.eb.business.bizrule;

import com.alibaba.fastjson.JSON;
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
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleRelationService {

    /**
     * Returns null when the row's dimension is not Account. For an Account row it never returns
     * null: it returns the first formula, or a new empty FormulaPojo when the list is empty.
     */
    private FormulaPojo getFirstFormulaPojoByBatchRule(RuleManageRowPojo ruleManageRowPojo) {
        if (!ruleManageRowPojo.getDimensionNumberString().equals(SysDimensionEnum.Account.getNumber())) {
            return null;
        }
        FormulaPojo firstFormulaPojo = new FormulaPojo();
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        if (CollectionUtils.isNotEmpty(formulaPojoList)) {
            firstFormulaPojo = formulaPojoList.get(0);
        }
        return firstFormulaPojo;
    }

    /**
     * Settles the main-dimension view of a batch rule row and records the chosen view number in
     * ruleViewMap under mainDimNumber. The incoming batchHasSetView is returned unchanged or set
     * to true, never reset to false, so callers can chain it across rows.
     */
    private boolean handleRuleBatchMainViewUpdate(boolean hasModelTrans, boolean batchHasSetView, RuleManageRowPojo ruleManageRowPojo, View mainDimDefaultView, Map<String, View> mainViewMapByNumber, boolean mainDimHasView, String mainDimNumber, Map<String, String> ruleViewMap) {
        // Known view ids are the default view's id plus the id of every view in
        // mainViewMapByNumber. Only the branch without model transfer checks ids against this set.
        Set<Long> viewIdSet = new HashSet<>(16);
        if (mainDimDefaultView != null) {
            viewIdSet.add(mainDimDefaultView.getId());
        }
        if (mainViewMapByNumber != null && !mainViewMapByNumber.isEmpty()) {
            Set<Long> collect = mainViewMapByNumber.values().stream().map(BaseCache::getId).collect(Collectors.toSet());
            viewIdSet.addAll(collect);
        }
        Long mainDimView = IDUtils.toLong(ruleManageRowPojo.getMainDimViewIdString());
        String mainDimViewNumberString = ruleManageRowPojo.getMainDimViewNumberString();
        if (hasModelTrans) {
            if (IDUtils.isNotEmptyLong(mainDimView)) {
                // After a model transfer the match is made by view number, and only the id is
                // rewritten from the map. The stored number is kept as is.
                if (mainViewMapByNumber != null && mainViewMapByNumber.containsKey(mainDimViewNumberString)) {
                    //视图-业务建模
                    //    设置 /  变更  / 设置
                    View view = mainViewMapByNumber.get(mainDimViewNumberString);
                    ruleManageRowPojo.setMainDimViewIdString(IDUtils.toString(view.getId()));
                    batchHasSetView = true;
                    putRuleViewMap(mainDimNumber, ruleViewMap, view.getNumber());
                } else if (mainDimDefaultView != null){
                    //视图（仅特定维度）-业务建模
                    //    设置 /  变更  / 设置为默认视图，如果默认视图为空则保持不变
                    ruleManageRowPojo.setMainDimViewIdString(IDUtils.toString(mainDimDefaultView.getId()));
                    ruleManageRowPojo.setMainDimViewNumberString(mainDimDefaultView.getNumber());
                    batchHasSetView = true;
                    putRuleViewMap(mainDimNumber, ruleViewMap, mainDimDefaultView.getNumber());
                }
            } else {
                if (mainDimDefaultView != null) {
                    //未设置 /    设置    / 默认选中默认视图
                    ruleManageRowPojo.setMainDimViewIdString(IDUtils.toString(mainDimDefaultView.getId()));
                    ruleManageRowPojo.setMainDimViewNumberString(mainDimDefaultView.getNumber());
                    batchHasSetView = true;
                    putRuleViewMap(mainDimNumber, ruleViewMap, mainDimDefaultView.getNumber());
                }
            }
        } else if (mainDimHasView && mainDimDefaultView != null
                && (IDUtils.isEmptyLong(mainDimView) || !viewIdSet.contains(mainDimView))) {
            //视图-单据
            //  设置  /  未设置 / 设置为默认视图
            //    设置 /  变更  / 设置为默认视图
            ruleManageRowPojo.setMainDimViewIdString(IDUtils.toString(mainDimDefaultView.getId()));
            ruleManageRowPojo.setMainDimViewNumberString(mainDimDefaultView.getNumber());
            batchHasSetView = true;
            putRuleViewMap(mainDimNumber, ruleViewMap, mainDimDefaultView.getNumber());
        } else if (!View.NoViewDimNums.contains(mainDimNumber)) {
            //   设置   / 设置  / 保持不变
            //  未设置  / 设置  / 保持不变
            if (StringUtils.isBlank(mainDimViewNumberString)) {
                //没视图编码
                mainDimViewNumberString = getViewNumberByBusinessAndDim(mainDimView, mainDimViewNumberString, mainViewMapByNumber);
                ruleManageRowPojo.setMainDimViewNumberString(mainDimViewNumberString);
                batchHasSetView = true;
            }
            putRuleViewMap(mainDimNumber, ruleViewMap, mainDimViewNumberString);
        }
        return batchHasSetView;
    }


    /**
     * Rewrites the view of each member in each rule member row's fdimenstionjsonfix JSON. Each row
     * whose flag is raised is queued in ruleAccValues as the pair (JSON text, fpkid).
     */
    private void handleRuleAccViewUpdate(boolean hasModelTrans, List<Object[]> ruleAccValues, Map<String, View> defaultViewMap, Map<String, Map<String, View>> tempDimViewMap, List<Map<String, Object>> ruleAccList, Map<String, String> ruleViewMap, Map<String, Long> ctMemberNumViewMap) {
        boolean accHasSetView = false;
        if (CollectionUtils.isNotEmpty(ruleAccList)) {
            for (Map<String, Object> ruleAcc : ruleAccList) {
                String dimensionJsonFix = (String) ruleAcc.get("fdimenstionjsonfix");
                List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(dimensionJsonFix, FormulaMemberDto.class);
                for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
                    String dimNumber = formulaMemberDto.getDimNumber();
                    // Dimensions in View.NoViewDimNums and variable members carry no view and are
                    // left untouched.
                    if (View.NoViewDimNums.contains(dimNumber) || formulaMemberDto.getVariable()) {
                        continue;
                    }
                    Long viewIdLong = formulaMemberDto.getViewId();
                    String viewNumber = formulaMemberDto.getViewNumber();
                    View defaultView = defaultViewMap.get(dimNumber);
                    Map<String, View> viewMapByNumber = tempDimViewMap.get(dimNumber);
                    Set<Long> viewIdSet = new HashSet<>(16);
                    if (defaultView != null) {
                        viewIdSet.add(defaultView.getId());
                    }
                    if (viewMapByNumber != null && !viewMapByNumber.isEmpty()) {
                        Set<Long> collect = viewMapByNumber.values().stream().map(BaseCache::getId).collect(Collectors.toSet());
                        viewIdSet.addAll(collect);
                    }
                    // The change-type dimension ignores hasModelTrans. Its view comes only from
                    // ctMemberNumViewMap, keyed by member number. A member with no mapping is left
                    // as it is, and the continue skips the general handling.
                    if (isCtDim(dimNumber)) {
                            String number = formulaMemberDto.getNumber();//变更类型成员number
                            Long ctViewId = ctMemberNumViewMap.get(number);
                            if (IDUtils.isNotEmptyLong(ctViewId)) {
                                formulaMemberDto.setViewId(ctViewId);
                                viewNumber = getViewNumberByBusinessAndDim(ctViewId, viewNumber, viewMapByNumber);
                                formulaMemberDto.setViewNumber(viewNumber);
                                accHasSetView = true;
                                putRuleViewMap(dimNumber, ruleViewMap, viewNumber);
                            }
                        continue;
                    }
                    if (hasModelTrans) {
                        if (IDUtils.isNotEmptyLong(viewIdLong)) {
                            //当前成员  视图id 成员     / 视图  不存在为当前维度视图  /   变更  / 设置
                            if (viewMapByNumber != null && viewMapByNumber.containsKey(viewNumber)) {
                                View view = viewMapByNumber.get(viewNumber);
                                formulaMemberDto.setViewId(view.getId());
                                accHasSetView = true;
                                putRuleViewMap(dimNumber, ruleViewMap, view.getNumber());
                            } else {
                                if(defaultView != null) {
                                    formulaMemberDto.setViewId(defaultView.getId());
                                    formulaMemberDto.setViewNumber(defaultView.getNumber());
                                    accHasSetView = true;
                                    putRuleViewMap(dimNumber, ruleViewMap, defaultView.getNumber());
                                }
                            }
                        } else {
                            if(defaultView != null) {
                                //当前成员[存在于默认]  /  变更  / 设置
                                formulaMemberDto.setViewId(defaultView.getId());
                                formulaMemberDto.setViewNumber(defaultView.getNumber());
                                accHasSetView = true;
                                putRuleViewMap(dimNumber, ruleViewMap, defaultView.getNumber());
                            }
                        }
                    } else {
                        // && binds tighter than ||. The current view is kept when its id is
                        // non-empty and known for this dimension, or whenever the dimension has no
                        // default view to fall back on.
                        if (!IDUtils.isEmptyLong(viewIdLong) && viewIdSet.contains(viewIdLong) || defaultView == null) {
                            //当前成员  视图id 成员     / 存在默认  /  保持当前不变
                            if (StringUtils.isBlank(viewNumber)) {
                                viewNumber = getViewNumberByBusinessAndDim(viewIdLong, viewNumber, viewMapByNumber);
                                formulaMemberDto.setViewNumber(viewNumber);
                                accHasSetView = true;
                            }
                            putRuleViewMap(dimNumber, ruleViewMap, viewNumber);
                        } else {
                            if(defaultView != null) {
                                //当前成员[存在于默认]  /  变更  / 设置
                                formulaMemberDto.setViewId(defaultView.getId());
                                formulaMemberDto.setViewNumber(defaultView.getNumber());
                                accHasSetView = true;
                                putRuleViewMap(dimNumber, ruleViewMap, defaultView.getNumber());
                            }
                        }
                    }
                }
                // The row is serialised again from the parsed list, so every member's edits, not
                // just the changed ones, go into the saved JSON.
                if (accHasSetView) {
                    ruleAccValues.add(new Object[]{JSON.toJSONString(formulaMemberDtoList), (Long) ruleAcc.get("fpkid")});
                }
            }
        }
    }

    /**
     * Looks for the main-dimension member on a left-side row, where fisleft is "1". The break
     * leaves only the inner loop, so with several left-side rows the match from the last one wins.
     * Returns a new empty FormulaMemberDto, not null, when nothing matches.
     */
    private FormulaMemberDto getFirstFormulaMemberByRule(List<Map<String, Object>> ruleAccList, String mainDimNumber) {
        FormulaMemberDto firstFormulaMemberDto = new FormulaMemberDto();
        if (CollectionUtils.isNotEmpty(ruleAccList)) {
            for (Map<String, Object> ruleAcc : ruleAccList) {
                String dimensionJsonFix = (String) ruleAcc.get("fdimenstionjsonfix");
                String isLeft = (String) ruleAcc.get("fisleft");
                boolean isLeftFlag = "1".equals(isLeft);
                List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(dimensionJsonFix, FormulaMemberDto.class);
                for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
                    String dimNumber = formulaMemberDto.getDimNumber();
                    if (isLeftFlag && dimNumber.equals(mainDimNumber)) {
                        firstFormulaMemberDto = formulaMemberDto;
                        break;
                    }
                }
            }
        }
        return firstFormulaMemberDto;
    }

    /**
     * Rewrites the member views in the rule's fusescope JSON. It then adds a condition for each
     * dimension of the account's dataset that the scope lacks, with that dimension's default view.
     * A pair (scope JSON, ruleId) is queued in ruleValues when anything changed.
     */
    private void handleRuleRangeViewUpdate(boolean hasModelTrans, List<Object[]> ruleValues, Long ruleId, Map<String, Object> rule, Map<String, View> defaultViewMap, Map<String, Map<String, View>> tempDimViewMap, IModelCacheHelper modelCacheHelper, FormulaMemberDto firstFormulaMember, Map<String, String> ruleViewMap, String mainDimNumber, Map<String, Long> ctMemberNumViewMap) {
        String useScope = (String) rule.get("fusescope");
        List<FormulaCondition> useScopeList = JSON.parseArray(useScope, FormulaCondition.class);
        Set<String> useScopeDimNumSet = new HashSet<>(16);
        boolean scopeHasSetView = false;
        FormulaCondition accFormulaCondition = null;
        if (CollectionUtils.isNotEmpty(useScopeList)) {
            //规则应用范围列表
            useScopeDimNumSet = useScopeList.stream().map(FormulaCondition::getDimensionNumber).collect(Collectors.toSet());
            for (FormulaCondition formulaCondition : useScopeList) {
                String dimensionNumber = formulaCondition.getDimensionNumber();
                // The Account condition is captured before the no-view skip, so it is found even
                // if Account is listed in View.NoViewDimNums.
                if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
                    //预留科目
                    accFormulaCondition = formulaCondition;
                }
                if (View.NoViewDimNums.contains(dimensionNumber)) {
                    continue;
                }
                List<kd.epm.eb.common.f7.MemberCondition> memberList = formulaCondition.getMemberList();
                Set<Long> viewIdSet = new HashSet<>(16);
                View view = defaultViewMap.get(dimensionNumber);
                if (view != null) {
                    viewIdSet.add(view.getId());
                }
                Map<String, View> viewMapByNumber = tempDimViewMap.get(dimensionNumber);
                if (viewMapByNumber != null && !viewMapByNumber.isEmpty()) {
                    Set<Long> collect = viewMapByNumber.values().stream().map(BaseCache::getId).collect(Collectors.toSet());
                    viewIdSet.addAll(collect);
                }
                if (CollectionUtils.isNotEmpty(memberList)) {
                    for (kd.epm.eb.common.f7.MemberCondition memberCondition : memberList) {
                        if (memberCondition.isVariable()) {
                            continue;
                        }
                        Long viewIdLong = IDUtils.toLong(memberCondition.getViewIdLong());
                        String viewNumber = memberCondition.getViewNumber();
                        if (isCtDim(dimensionNumber)) {
                                String number = memberCondition.getNumber();//变更类型成员number
                                Long ctViewId = ctMemberNumViewMap.get(number);
                                if (IDUtils.isNotEmptyLong(ctViewId)) {
                                    memberCondition.setViewIdLong(ctViewId);
                                    viewNumber = getViewNumberByBusinessAndDim(ctViewId, viewNumber, viewMapByNumber);
                                    memberCondition.setViewNumber(viewNumber);
                                    scopeHasSetView = true;
                                    putRuleViewMap(dimensionNumber, ruleViewMap, viewNumber);
                                }
                            continue;
                        }
                        if (hasModelTrans) {
                            //视图- 业务建模
                            if (IDUtils.isNotEmptyLong(viewIdLong)) {
                                //当前成员视图id 范围 视图不存在为当前维度视图 /   变更  / 设置
                                if (viewMapByNumber != null && viewMapByNumber.containsKey(viewNumber)) {
                                    View view1 = viewMapByNumber.get(viewNumber);
                                    memberCondition.setViewIdLong(view1.getId());
                                    scopeHasSetView = true;
                                    putRuleViewMap(dimensionNumber, ruleViewMap, view1.getNumber());
                                } else {
                                    if (view != null) {
                                        memberCondition.setViewIdLong(view.getId());
                                        memberCondition.setViewNumber(view.getNumber());
                                        scopeHasSetView = true;
                                        putRuleViewMap(dimensionNumber, ruleViewMap, view.getNumber());
                                    }
                                }
                            } else {
                                //当前成员[存在于默认] / 变更 / 设置
                                if (view != null) {
                                    memberCondition.setViewIdLong(view.getId());
                                    memberCondition.setViewNumber(view.getNumber());
                                    scopeHasSetView = true;
                                    putRuleViewMap(dimensionNumber, ruleViewMap, view.getNumber());
                                }
                            }
                        } else {
                            //视图（仅特定维度）  - 单据
                            if (view != null && (IDUtils.isEmptyLong(viewIdLong) || !viewIdSet.contains(viewIdLong))) {
                                //当前成员[含：无] / 未设置 / 设置
                                memberCondition.setViewIdLong(view.getId());
                                memberCondition.setViewNumber(view.getNumber());
                                scopeHasSetView = true;
                                putRuleViewMap(dimensionNumber, ruleViewMap, view.getNumber());
                            } else {
                                //当前成员[存在于默认视图]   / 已设置 / 保持不变
                                if (StringUtils.isBlank(viewNumber)) {
                                    viewNumber = getViewNumberByBusinessAndDim(viewIdLong, viewNumber, viewMapByNumber);
                                    memberCondition.setViewNumber(viewNumber);
                                    scopeHasSetView = true;
                                }
                                putRuleViewMap(dimensionNumber, ruleViewMap, viewNumber);
                            }
                        }
                    }
                }
            }
        } else {
            //规则应用范围列表为空
            useScopeList = new ArrayList<>(16);
        }
        //校验每个维度是否都存在
        String accountNumber = "";
        // The account number comes from the first member of the scope's Account condition. Failing
        // that, it comes from the formula member passed in.
        if (accFormulaCondition != null) {
            kd.epm.eb.common.f7.MemberCondition memberCondition = accFormulaCondition.getMemberList().get(0);
            accountNumber = memberCondition.getNumber();
        } else if (firstFormulaMember != null){
            accountNumber = firstFormulaMember.getNumber();
        }
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountNumber);
        // With no matching account member, no dimensions are filled, and the scope is saved only
        // if a member view changed above.
        if (accountMember != null) {
            Set<String> dimNumSet = modelCacheHelper.getDimensionList(accountMember.getDatasetId()).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            Set<String> cannotSelDimRootSet = Sets.newHashSet(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.InternalCompany.getNumber());
            for (String dimNum : dimNumSet) {
                // The main dimension, dimensions already in scope, and dimensions without views
                // are never filled.
                if (mainDimNumber.equals(dimNum) || useScopeDimNumSet.contains(dimNum) || View.NoViewDimNums.contains(dimNum)) {
                    continue;
                }
                // Any missing dimension forces the scope to be saved, even when it has no default
                // view.
                scopeHasSetView = true;//缺少的维度加上默认视图
                // With no default view, 0 is used as the view id for the member lookups, and the
                // added member conditions carry no view.
                Long viewId = 0L;
                View view = defaultViewMap.get(dimNum);
                if (view != null) {
                    viewId = view.getId();
                    putRuleViewMap(dimNum, ruleViewMap, view.getNumber());
                }
                Dimension dimension = modelCacheHelper.getDimension(dimNum);
                Member rootMember = modelCacheHelper.getRootMember(dimNum, viewId);
                FormulaCondition formulaCondition = new FormulaCondition();
                useScopeList.add(formulaCondition);
                formulaCondition.setDimension(dimension.getId());
                formulaCondition.setDimensionNumber(dimension.getNumber());
                formulaCondition.setDimShortNumber(dimension.getShortNumber());
                List<kd.epm.eb.common.f7.MemberCondition> memberConditionList = new ArrayList<>(16);
                formulaCondition.setMemberList(memberConditionList);
                // Entity, change type and internal company cannot take their root member. The
                // members fetched under the root are added in its place. An empty fetch leaves the
                // condition with no members.
                if (cannotSelDimRootSet.contains(dimNum)) {
                    //不能选根成员的维度，加入根成员下的成员
                    List<Member> members = modelCacheHelper.getMember(dimNum, viewId, rootMember.getNumber(), 20);
                    if (CollectionUtils.isNotEmpty(members)) {
                        for (Member member : members) {
                            addMemberCondition2Scope(view, memberConditionList, member);
                        }
                    }
                } else {
                    addMemberCondition2Scope(view, memberConditionList, rootMember);
                }
            }
        }
        if (scopeHasSetView) {
            ruleValues.add(new Object[]{JSON.toJSONString(useScopeList), ruleId});
        }
    }

    private boolean isCtDim(String dimensionNumber) {
        return SysDimensionEnum.ChangeType.getNumber().equals(dimensionNumber);
    }

    /**
     * Adds the member with range ALL, stored as the index's string form. The view id and number
     * are set only when a view is given.
     */
    private void addMemberCondition2Scope(View view, List<kd.epm.eb.common.f7.MemberCondition> memberConditionList, Member member) {
        kd.epm.eb.common.f7.MemberCondition memberCondition = new kd.epm.eb.common.f7.MemberCondition();
        memberConditionList.add(memberCondition);
        memberCondition.setId(member.getId());
        memberCondition.setNumber(member.getNumber());
        memberCondition.setName(member.getName());
        memberCondition.setLongnumber(member.getLongNumber());
        memberCondition.setRange(RangeEnum.ALL.getIndex() + "");
        if (view != null) {
            memberCondition.setViewIdLong(view.getId());
            memberCondition.setViewNumber(view.getNumber());
        }
    }

}
