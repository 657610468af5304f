package kd.epm.eb.business.bizrule;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class RuleRelationService {

    private static final Log log = LogFactory.getLog(RuleRelationService.class);


    /**
     * Runs the table upgrades and the view update in two separate new transactions, so a failure
     * in one rolls back only its own transaction. If both fail, only the second stack trace is
     * rethrown. It is thrown after both transactions have closed.
     */
    public void updateOldData(long modelId, boolean hasModelTrans) {

        String errMsg = "";
        try (TXHandle tx = TX.requiresNew(this.getClass().getName())) {

            // Any exception here rolls back all six steps together. The error is kept and rethrown
            // after the view update has also run.
            try {
                upMainTable(modelId);
                upMembTable(modelId);
                upFunctionTable(modelId);
                updateYearValueFun(modelId);
                updateShowRuleFuncAggType(modelId);
                updatePeriodShiftAggType(modelId);
            } catch (Exception e) {
                log.error("updateRuleOldDataError:", e);
                tx.markRollback();
                errMsg = ExceptionUtils.getStackTrace(e);
            }
        }

        // 在单独事务中更新规则视图
        try (TXHandle tx = TX.requiresNew(this.getClass().getName())) {
            try {

                // A failure inside a single rule or batch is caught in updateRuleView and only
                // lowers its return value. That value is not checked here, so such failures
                // neither roll back nor throw.
                updateRuleView(modelId, hasModelTrans);
            } catch (Exception e) {
                log.error("updateRuleView:", e);
                tx.markRollback();
                errMsg = ExceptionUtils.getStackTrace(e);
            }
        }

        if (StringUtils.isNotBlank(errMsg)) {
            throw new IllegalArgumentException(errMsg);
        }
    }


    /**
     * Returns false if any rule or rule batch failed. The rows that did succeed are still written.
     * Returns true without touching any rule tables when the model has no business models.
     */
    public boolean updateRuleView(long modelId, boolean hasModelTrans) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // 业务模型
        DynamicObjectCollection businessModels = QueryServiceHelper.query("eb_businessmodel", "id", new QFilter[]{new QFilter("model", "=", modelId)});
        if (businessModels.isEmpty()) {
            return true;
        }
        boolean updateSuccess = true;

        Map<Long, Map<String, View>> businessDefaultViewMap = new HashMap<>(16);
        Map<Long, Map<String, Map<String, View>>> businessDimViewsMap = new HashMap<>(16);

        getBusinessModelView(modelCacheHelper, businessModels, businessDefaultViewMap, businessDimViewsMap);

        // 查所有变动视图-Dto
        Map<String, Long> ctMemberNumViewMap = new HashMap<>(16);
        Map<Long, Long> ctMemberIdViewMap = new HashMap<>(16);
        getCtMemberViewMap(modelCacheHelper, ctMemberNumViewMap, ctMemberIdViewMap);

        // 业务规则
        String sql = "select fid,fmodel,fbizctrlrangeid,fusescope,fmaindimensionid,fnumber,fruleview from t_eb_bizruleset where fmodel = ?";
        List<Map<String, Object>> ruleMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"), sql, new Object[]{modelId});

        if (CollectionUtils.isNotEmpty(ruleMapList)) {

            // On a duplicate fid the first row is kept.
            Map<Long, Map<String, Object>> ruleMap = ruleMapList.stream().collect(Collectors.toMap(e -> (Long) e.get("fid"), v -> v, (v1, v2) -> v1));
            String sqlGetRuleFuncFormula = "select fid,fruleid,ffunctiontype,ffunctioninfostr from t_eb_rulefunction where fruleid in (select fid from t_eb_bizruleset where fmodel = ?)";
            List<Map<String, Object>> ruleFuncMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"), sqlGetRuleFuncFormula, new Object[]{modelId});
            // groupingBy throws on a null fruleid, so every function row must carry a rule id.
            Map<Long, List<Map<String, Object>>> ruleFuncMapGroupRuleId = ruleFuncMapList.stream().collect(Collectors.groupingBy(e -> (Long) e.get("fruleid")));


            // 规则关键字类
            String sqlGetRuleAccFormula = "select fpkid,fruleid,fdimenstionjsonfix,fisleft from t_eb_bizruleformulaacc where fruleid in (select fid from t_eb_bizruleset where fmodel = ?)";
            List<Map<String, Object>> ruleAccFuncMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"), sqlGetRuleAccFormula, new Object[]{modelId});
            Map<Long, List<Map<String, Object>>> ruleAccMapGroupRuleId = ruleAccFuncMapList.stream().collect(Collectors.groupingBy(e -> (Long) e.get("fruleid")));

            List<Object[]> allRuleFuncValues = new ArrayList<>(16);
            List<Object[]> allRuleValues = new ArrayList<>(16);
            List<Object[]> allRuleAccValues = new ArrayList<>(16);
            List<Object[]> allRuleViewValues = new ArrayList<>(16);

            // Each handler fills a per-rule list, which is appended to the model-wide list as soon
            // as that step finishes. If a later step throws, the earlier steps' rows for this rule
            // stay queued, and only the remaining steps are skipped.
            for (Map.Entry<Long, Map<String, Object>> entry : ruleMap.entrySet()) {

                List<Object[]> ruleFuncValues = new ArrayList<>(16);
                List<Object[]> ruleValues = new ArrayList<>(16);
                List<Object[]> ruleAccValues = new ArrayList<>(16);
                List<Object[]> ruleViewValues = new ArrayList<>(16);
                Long ruleId = entry.getKey();
                Map<String, Object> rule = entry.getValue();
                String number = (String) rule.get("fnumber");
                try {

                    Long bizModel = (Long) rule.get("fbizctrlrangeid");
                    Long mainDimId = (Long) rule.get("fmaindimensionid");
                    // Rules without a business model or main dimension are skipped silently. They
                    // do not count as failures.
                    if (IDUtils.isEmptyLong(bizModel) || IDUtils.isEmptyLong(mainDimId)) {
                        continue;
                    }
                    // Shared by the function, range and keyword handlers, which all add view
                    // entries to it. It is written to fruleview only when at least one handler
                    // added something.
                    Map<String, String> ruleViewMap = new HashMap<>(16);
                    String mainDimNumber = modelCacheHelper.getDimension(mainDimId).getNumber();

                    Map<String, View> defaultViewMap = businessDefaultViewMap.get(bizModel);
                    Map<String, Map<String, View>> tempDimViewMap = businessDimViewsMap.get(bizModel);

                    //函数类
                    List<Map<String, Object>> ruleFuncList = ruleFuncMapGroupRuleId.get(ruleId);
                    handleRuleFunctionViewUpdate(hasModelTrans, ruleFuncValues, mainDimNumber, defaultViewMap, tempDimViewMap, ruleFuncList, ruleViewMap, ctMemberNumViewMap, ctMemberIdViewMap);
                    allRuleFuncValues.addAll(ruleFuncValues);

                    // 关键字类
                    List<Map<String, Object>> ruleAccList = ruleAccMapGroupRuleId.get(ruleId);
                    // Computed before the range update because that step takes this member as
                    // input.
                    FormulaMemberDto firstFormulaMember = getFirstFormulaMemberByRule(ruleAccList, mainDimNumber);
                    handleRuleRangeViewUpdate(hasModelTrans, ruleValues, ruleId, rule, defaultViewMap, tempDimViewMap, modelCacheHelper, firstFormulaMember, ruleViewMap, mainDimNumber, ctMemberNumViewMap);
                    allRuleValues.addAll(ruleValues);

                    handleRuleAccViewUpdate(hasModelTrans, ruleAccValues, defaultViewMap, tempDimViewMap, ruleAccList, ruleViewMap, ctMemberNumViewMap);
                    allRuleAccValues.addAll(ruleAccValues);

                    if (!ruleViewMap.isEmpty()) {
                        // The slot order follows the SQL: index 0 is the new value for "set ... =
                        // ?" and index 1 is the id for "where fid = ?". The same layout is used
                        // for every batch row below.
                        Object[] oneRowRuleViewVal = new Object[2];
                        oneRowRuleViewVal[1] = ruleId;
                        oneRowRuleViewVal[0] = JSON.toJSONString(ruleViewMap);
                        ruleViewValues.add(oneRowRuleViewVal);
                        allRuleViewValues.addAll(ruleViewValues);
                    }
                } catch (Exception e) {
                    log.error("updateRuleViewFail_" + number + ":", e);
                    updateSuccess = false;
                }
            }

            // All updates are sent in one batch per column after the loop, so a failing rule only
            // leaves out its own rows.
            if (allRuleFuncValues.size() > 0) {
                String funcUpdateSql = "update t_eb_rulefunction set ffunctioninfostr = ? where fid = ?";
                DB.executeBatch(BgFormConstant.DBROUTE, funcUpdateSql, allRuleFuncValues);
            }

            if (allRuleValues.size() > 0) {
                String ruleUpdateSql = "update t_eb_bizruleset set fusescope = ? where fid = ?";
                DB.executeBatch(BgFormConstant.DBROUTE, ruleUpdateSql, allRuleValues);
            }

            if (allRuleAccValues.size() > 0) {
                String accUpdateSql = "update t_eb_bizruleformulaacc set fdimenstionjsonfix = ? where fpkid = ?";
                DB.executeBatch(BgFormConstant.DBROUTE, accUpdateSql, allRuleAccValues);
            }

            if (allRuleViewValues.size() > 0) {
                String ruleViewUpdateSql = "update t_eb_bizruleset set fruleview = ? where fid = ?";
                DB.executeBatch(BgFormConstant.DBROUTE, ruleViewUpdateSql, allRuleViewValues);
            }
        }


        // 规则批量
        String queryRuleBatchSql = "select fid,fmodel,fbizctrlrange,fruletemplate,fnumber,fruleview,fdataset from t_eb_rulebatch where fmodel = ?";
        List<Map<String, Object>> ruleBatchMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"), queryRuleBatchSql, new Object[]{modelId});
        if (CollectionUtils.isNotEmpty(ruleBatchMapList)) {

            // On a duplicate fid the first row is kept.
            Map<Long, Map<String, Object>> ruleBatchMap = ruleBatchMapList.stream().collect(Collectors.toMap(e -> (Long) e.get("fid"), v -> v, (v1, v2) -> v1));
            String ruleBatchRelationSql = "select fid,frulebatch,fscope from t_eb_rulebatchrelation where frulebatch in (select fid from t_eb_rulebatch where fmodel = ?)";
            List<Map<String, Object>> ruleBatchRelationMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"), ruleBatchRelationSql, new Object[]{modelId});

            List<Object[]> allRuleBatchValues = new ArrayList<>(16);
            List<Object[]> allRuleBatchViewValues = new ArrayList<>(16);
            List<Object[]> allRuleBatchRelationValues = new ArrayList<>(16);

            Map<Long, List<Map<String, Object>>> ruleBatchRelationMapGroupRuleId = ruleBatchRelationMapList.stream().collect(Collectors.groupingBy(e -> (Long) e.get("frulebatch")));

            for (Map.Entry<Long, Map<String, Object>> entry : ruleBatchMap.entrySet()) {
                List<Object[]> ruleBatchValues = new ArrayList<>(16);
                List<Object[]> ruleBatchViewValues = new ArrayList<>(16);
                List<Object[]> ruleBatchRelationValues = new ArrayList<>(16);
                Map<String, Object> ruleBatch = entry.getValue();
                String number = (String) ruleBatch.get("fnumber");
                Map<String, String> ruleViewMap = new HashMap<>(16);
                try {
                    Long ruleBatchId = entry.getKey();
                    Long bizModel = (Long) ruleBatch.get("fbizctrlrange");
                    Long dataSet = (Long) ruleBatch.get("fdataset");
                    Long batchId = (Long) ruleBatch.get("fid");
                    // 统一获取维度默认视图
                    Map<String, View> defaultViewMap = businessDefaultViewMap.get(bizModel);
                    // 统一获取维度自定义视图
                    Map<String, Map<String, View>> tempDimViewMap = businessDimViewsMap.get(bizModel);

                    // 更新规则模板
                    String ruleTemplate = (String) ruleBatch.get("fruletemplate");
                    // Threaded through the three handlers in turn. Each returns the flag, true
                    // once any of them changed the template. The template is re-serialised only in
                    // that case.
                    boolean batchHasSetView = false;
                    RuleManageRowPojo ruleManageRowPojo = (RuleManageRowPojo) JsonUtils.readValue(ruleTemplate, RuleManageRowPojo.class);
                    String mainDimNumber = ruleManageRowPojo.getDimensionNumberString();
                    View mainDimDefaultView = defaultViewMap.get(mainDimNumber);
                    Map<String, View> mainViewMapByNumber = tempDimViewMap.get(mainDimNumber);
                    // Dimensions listed in View.NoViewDimNums carry no views, and the handlers are
                    // told so through this flag.
                    boolean mainDimHasView = !View.NoViewDimNums.contains(mainDimNumber);
                    batchHasSetView = handleRuleBatchMainViewUpdate(hasModelTrans, batchHasSetView, ruleManageRowPojo, mainDimDefaultView, mainViewMapByNumber, mainDimHasView, mainDimNumber, ruleViewMap);
                    batchHasSetView = handleRuleBatchFormulaPojoListViewUpdate(hasModelTrans, modelCacheHelper, defaultViewMap, tempDimViewMap, batchHasSetView, ruleManageRowPojo, mainDimNumber, mainDimDefaultView, mainViewMapByNumber, mainDimHasView, ruleViewMap, ctMemberNumViewMap, ctMemberIdViewMap);
                    batchHasSetView = handleRuleBatchRuleRangeViewUpdate(hasModelTrans, defaultViewMap, tempDimViewMap, batchHasSetView, ruleManageRowPojo, modelCacheHelper, ruleViewMap, ctMemberNumViewMap, dataSet);

                    if (batchHasSetView) {
                        Object[] oneRowRuleBatchVal = new Object[2];
                        oneRowRuleBatchVal[1] = batchId;
                        oneRowRuleBatchVal[0] = SerializationUtils.toJsonString(ruleManageRowPojo);
                        ruleBatchValues.add(oneRowRuleBatchVal);
                        allRuleBatchValues.addAll(ruleBatchValues);
                    }

                    // Relations share this batch's ruleViewMap and may add view entries to it. For
                    // that reason fruleview is built only after they are all processed.
                    List<Map<String, Object>> ruleBatchRelations = ruleBatchRelationMapGroupRuleId.get(ruleBatchId);
                    if (CollectionUtils.isNotEmpty(ruleBatchRelations)) {
                        for (Map<String, Object> ruleBatchRelation : ruleBatchRelations) {
                            // The flag is reset per relation, so only relations whose left or
                            // right range changed are written back.
                            boolean batchRelationHasSetView = false;
                            String scope = (String) ruleBatchRelation.get("fscope");
                            RuleBatchPlanRowPojo ruleBatchPlanRowPojo = (RuleBatchPlanRowPojo) JsonUtils.readValue(scope, RuleBatchPlanRowPojo.class);
                            batchRelationHasSetView = handleRuleBatchRelationLeftRangeViewUpdate(hasModelTrans, defaultViewMap, tempDimViewMap, batchRelationHasSetView, ruleBatchPlanRowPojo, ruleManageRowPojo, modelCacheHelper, ruleViewMap, ctMemberNumViewMap);
                            batchRelationHasSetView = handleRuleBatchRelationRightRangeViewUpdate(hasModelTrans, defaultViewMap, tempDimViewMap, batchRelationHasSetView, ruleBatchPlanRowPojo, ruleViewMap, ctMemberNumViewMap);
                            if (batchRelationHasSetView) {
                                Object[] oneRowRuleBatchRelationVal = new Object[2];
                                oneRowRuleBatchRelationVal[1] = (Long) ruleBatchRelation.get("fid");
                                oneRowRuleBatchRelationVal[0] = JsonUtils.getJsonString(ruleBatchPlanRowPojo);
                                ruleBatchRelationValues.add(oneRowRuleBatchRelationVal);
                            }
                        }
                        allRuleBatchRelationValues.addAll(ruleBatchRelationValues);
                    }

                    if (!ruleViewMap.isEmpty()) {
                        Object[] oneRowRuleBatchViewVal = new Object[2];
                        oneRowRuleBatchViewVal[1] = ruleBatchId;
                        oneRowRuleBatchViewVal[0] = JSON.toJSONString(ruleViewMap);
                        ruleBatchViewValues.add(oneRowRuleBatchViewVal);
                        allRuleBatchViewValues.addAll(ruleBatchViewValues);
                    }
                } catch (Exception e) {
                    log.error("updateRuleViewFailBatch_" + number + ":", e);
                    updateSuccess = false;
                }
            }

            if (allRuleBatchValues.size() > 0) {
                String ruleBatchUpdateSql = "update t_eb_rulebatch set fruletemplate = ? where fid = ?";
                DB.executeBatch(BgFormConstant.DBROUTE, ruleBatchUpdateSql, allRuleBatchValues);
            }

            if (allRuleBatchViewValues.size() > 0) {
                String ruleBatchViewUpdateSql = "update t_eb_rulebatch set fruleview = ? where fid = ?";
                DB.executeBatch(BgFormConstant.DBROUTE, ruleBatchViewUpdateSql, allRuleBatchViewValues);
            }

            if (allRuleBatchRelationValues.size() > 0) {
                String ruleBatchRelationUpdateSql = "update t_eb_rulebatchrelation set fscope = ? where fid = ?";
                DB.executeBatch(BgFormConstant.DBROUTE, ruleBatchRelationUpdateSql, allRuleBatchRelationValues);
            }

        }

        return updateSuccess;
    }

    /**
     * Builds lookups from change-type member number and member id to the view that defines the
     * member. These are filled into the two maps passed in.
     */
    private void getCtMemberViewMap(IModelCacheHelper modelCacheHelper, Map<String, Long> ctMemberNumViewMap, Map<Long, Long> ctMemberIdViewMap) {
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.ChangeType.getNumber());
        List<Long> viewList = dimension.getViewList();

        for (Long viewId : viewList) {
            View view = dimension.getView(viewId);
            // Views listed on the dimension but not resolvable are skipped.
            if (view == null) {
                continue;
            }
            List<Member> allMembers = view.getAllMembers();
            for (Member member : allMembers) {
                // Members pulled in by inner or outer reference are skipped, so each member maps
                // to the view that defines it, not to a view that only references it.
                if (member.getSource().equals(ViewMemberSourceEnum.INNER_REF.getIndex())
                        || member.getSource().equals(ViewMemberSourceEnum.OUTER_REF.getIndex())) {
                    continue;
                }

                // Only ViewMember instances carry a view id. Other members are not recorded.
                if ((Object) member instanceof ViewMember) {
                    Long _viewId = ((ViewMember) (Object) member).getViewId();
                    // If the same number or id is defined in more than one view, the view visited
                    // last wins.
                    ctMemberNumViewMap.put(member.getNumber(), _viewId);
                    ctMemberIdViewMap.put(member.getId(), _viewId);
                }
            }
        }
    }


}
