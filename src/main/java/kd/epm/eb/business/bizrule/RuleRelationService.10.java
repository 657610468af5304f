package kd.epm.eb.business.bizrule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Service that realigns stored YearValue rule data with the members of a model.
 */
public class RuleRelationService {

    /**
     * Rewrites the stored YearValue rule data, both the function and account relation rows
     * and the rule batch templates, so that each account reference matches the model cache.
     */
    private void updateYearValueFun(long modelId) {
        updateYearValueRuleRelationTable(modelId);
        updateRuleBatchTable(modelId);
    }


    /**
     * Re-serializes every rule batch template of the model after rebuilding the account argument
     * of each YearValue function from the model cache.
     */
    private void updateRuleBatchTable(long modelId) {
        List<Object[]> ruleBatchValues = new ArrayList<>(16);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Map<String, Object>> ruleBatchList = DbUtils.getRowMapList(getClass().getName(), DBRoute.of("epm"),
                "select fid,fruletemplate from t_eb_rulebatch where fmodel = ?", new Object[]{modelId});
        if (CollectionUtils.isEmpty(ruleBatchList)) {
            return;
        }
        for (Map<String, Object> detailRuleBatchMap : ruleBatchList) {
            Object[] oneRowVal = new Object[2];
            oneRowVal[1] = detailRuleBatchMap.get("fid");
            String ruleTemplateStr = (String) detailRuleBatchMap.get("fruletemplate");
            RuleManageRowPojo ruleManageRowPojo = (RuleManageRowPojo) JsonUtils.readValue(ruleTemplateStr, RuleManageRowPojo.class);
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            FormulaPojo formulaPojo = formulaPojoList.get(0);
            String dimensionNumberString = ruleManageRowPojo.getDimensionNumberString();
            for (FormulaPojo pojo : formulaPojoList) {
                if (pojo.getTypeString().equals("function") && pojo.getToolEnumKeyString().equals(RuleFunctionEnum.YearValue.getName())) {
                    List<FormulaPojo> subFormulaPojoList = pojo.getSubFormulaPojoList();
                    // The sub-formula at index 2 is treated as the account argument of YearValue;
                    // everything below rewrites that one entry in place.
                    FormulaPojo accountFormulaPojo = subFormulaPojoList.get(2);
                    // Stays 0L when no account resolves, and that value is still passed to the
                    // dimension and view lookups below.
                    Long datasetId = 0L;
                    if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                        Member rightAccount = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, IDUtils.toLong(accountFormulaPojo.getMainMemberIdString()));
                        if (rightAccount != null) {
                            datasetId = rightAccount.getDatasetId();
                        } else {
                            // The stored number string joins member numbers with bars and puts the
                            // account first, so "1001|D01|E02" falls back to looking up account
                            // "1001" when the id no longer resolves.
                            String[] split = accountFormulaPojo.getNumberString().split("\\|");
                            if (split != null && split.length > 0) {
                                String number = split[0];
                                rightAccount = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, number);
                                if (rightAccount != null) {
                                    datasetId = rightAccount.getDatasetId();
                                }
                            }
                        }
                    } else {
                        List<FormulaMembPojo> notMainMemberList = accountFormulaPojo.getNotMainMemberList();
                        FormulaMembPojo accFormulaMembPojo = null;
                        for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                            if (SysDimensionEnum.Account.getNumber().equals(formulaMembPojo.getDimNumber())) {
                                accFormulaMembPojo = formulaMembPojo;
                                break;
                            }
                        }
                        // With no Account member among the non-main members, the dataset comes
                        // from the first member of the Account rule range, whose number string is
                        // read as a member id.
                        if (accFormulaMembPojo == null) {
                            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
                            for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                                if (SysDimensionEnum.Account.getNumber().equals(ruleRangePojo.getNumberString())) {
                                    RuleRangMemberPojo ruleRangMemberPojo = (RuleRangMemberPojo) ruleRangePojo.getRuleRangMemberPojoList().get(0);
                                    Member rightAccount = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, IDUtils.toLong(ruleRangMemberPojo.getNumberString()));
                                    if (rightAccount != null) {
                                        datasetId = rightAccount.getDatasetId();
                                        break;
                                    }
                                }
                            }
                        }

                    }
                    List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
                    Map<String, Long> viewsByDataSet = modelCache.getViewsByDataSet(datasetId);
                    List<FormulaMembPojo> notMainMemberList = accountFormulaPojo.getNotMainMemberList();
                    // The rebuilt list follows the dimension order of the dataset, so entries for
                    // dimensions outside that dataset are dropped, and the main dimension never
                    // gets an entry here.
                    List<FormulaMembPojo> newNotMainMemberList = new ArrayList<>(notMainMemberList.size());
                    // Duplicate dimension numbers keep only the first entry.
                    Map<String, FormulaMembPojo> notMainMemberMap = notMainMemberList.stream().collect(Collectors.toMap(FormulaMembPojo::getDimNumber, v -> v, (v1, v2) -> v1));
                    accountFormulaPojo.setMainDimNumber(dimensionNumberString);
                    StringBuilder nameSb = new StringBuilder();
                    StringBuilder numberSb = new StringBuilder();
                    StringBuilder showNumberSb = new StringBuilder();
                    if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                        Member rightAccount = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, IDUtils.toLong(accountFormulaPojo.getMainMemberIdString()));
                        if (rightAccount == null) {
                            String[] split = accountFormulaPojo.getNumberString().split("\\|");
                            if (split != null && split.length > 0) {
                                String number = split[0];
                                rightAccount = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, number);
                            }
                        }
                        if (rightAccount == null) {
                            // A formula whose account no longer resolves is left as read, but the
                            // row is still written back below.
                            continue;
                        }
                        accountFormulaPojo.setMainMemberIdString(IDUtils.toString(rightAccount.getId()));
                        nameSb.append(rightAccount.getName()).append("|");
                        numberSb.append(rightAccount.getNumber()).append("|");
                        showNumberSb.append(rightAccount.getShowNumber()).append("|");
                        for (Dimension dimension : dimensionList) {
                            String dimensionNumber = dimension.getNumber();
                            if (dimensionNumber.equals(dimensionNumberString)) {
                                continue;
                            }

                            FormulaMembPojo formulaMembPojo2 = notMainMemberMap.get(dimensionNumber);
                            if (formulaMembPojo2 != null) {
                                Member member = modelCache.getMember(dimensionNumber, IDUtils.toLong(formulaMembPojo2.getViewIdString()), formulaMembPojo2.getNumberString());
                                nameSb.append(formulaMembPojo2.getNameString()).append("|");
                                numberSb.append(formulaMembPojo2.getNumberString()).append("|");
                                // A show number is appended only when the member resolves, so the
                                // show-number string can hold fewer segments than the name and
                                // number strings.
                                if (member != null) {
                                    formulaMembPojo2.setShowNumberString(member.getShowNumber());
                                    showNumberSb.append(formulaMembPojo2.getShowNumberString()).append("|");
                                }
                                newNotMainMemberList.add(formulaMembPojo2);
                            }
                        }

                    } else {
                        FormulaMembPojo formulaMembPojo;
                        // When the main dimension has no stored entry, one is built from the first
                        // formula of the row, taken before the loop.
                        if (notMainMemberMap.containsKey(dimensionNumberString)) {
                            formulaMembPojo = notMainMemberMap.get(dimensionNumberString);
                        } else {
                            formulaMembPojo = new FormulaMembPojo();
                            formulaMembPojo.setMemberIdString(formulaPojo.getIdString());
                            formulaMembPojo.setNumberString(formulaPojo.getNumberString());
                            formulaMembPojo.setNameString(formulaPojo.getValueString());
                            formulaMembPojo.setDimNumber(dimensionNumberString);
                            formulaMembPojo.setVariable(false);
                        }


                        // The main member is looked up in the view that the dataset maps to its
                        // dimension.
                        Member mainMember = modelCache.getMember(dimensionNumberString, viewsByDataSet.get(dimensionNumberString), formulaMembPojo.getNumberString());
                        if (mainMember == null) {
                            continue;
                        }
                        accountFormulaPojo.setMainMemberIdString(IDUtils.toString(mainMember.getId()));
                        nameSb.append(formulaMembPojo.getNameString()).append("|");
                        numberSb.append(formulaMembPojo.getNumberString()).append("|");
                        formulaMembPojo.setShowNumberString(mainMember.getShowNumber());
                        showNumberSb.append(formulaMembPojo.getShowNumberString()).append("|");
                        for (Dimension dimension : dimensionList) {
                            String dimensionNumber = dimension.getNumber();
                            if (dimensionNumber.equals(dimensionNumberString)) {
                                continue;
                            }
                            // The Account entry is always rebuilt from the cache rather than
                            // copied from the stored entry.
                            if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
                                FormulaMembPojo formulaMembPojo1 = new FormulaMembPojo();
                                Member rightAccount = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, IDUtils.toLong(accountFormulaPojo.getMainMemberIdString()));
                                if (rightAccount == null) {
                                    String[] split = accountFormulaPojo.getNumberString().split("\\|");
                                    if (split != null && split.length > 0) {
                                        String number = split[0];
                                        rightAccount = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, number);
                                    }
                                    // Only the Account entry is skipped here, while the rest of
                                    // the formula is still rewritten.
                                    if (rightAccount == null) {
                                        continue;
                                    }
                                }
                                formulaMembPojo1.setMemberIdString(IDUtils.toString(rightAccount.getId()));
                                formulaMembPojo1.setNumberString(rightAccount.getNumber());
                                formulaMembPojo1.setShowNumberString(rightAccount.getShowNumber());
                                formulaMembPojo1.setNameString(rightAccount.getName());
                                formulaMembPojo1.setDimNumber(SysDimensionEnum.Account.getNumber());
                                formulaMembPojo1.setVariable(false);
                                nameSb.append(formulaMembPojo1.getNameString()).append("|");
                                numberSb.append(formulaMembPojo1.getNumberString()).append("|");
                                showNumberSb.append(formulaMembPojo1.getShowNumberString()).append("|");
                                newNotMainMemberList.add(formulaMembPojo1);
                                continue;
                            }
                            FormulaMembPojo formulaMembPojo2 = notMainMemberMap.get(dimensionNumber);
                            if (formulaMembPojo2 != null) {
                                Member member = modelCache.getMember(dimensionNumber, IDUtils.toLong(formulaMembPojo2.getViewIdString()), formulaMembPojo2.getNumberString());
                                nameSb.append(formulaMembPojo2.getNameString()).append("|");
                                numberSb.append(formulaMembPojo2.getNumberString()).append("|");
                                if (member != null) {
                                    formulaMembPojo2.setShowNumberString(member.getShowNumber());
                                    showNumberSb.append(formulaMembPojo2.getShowNumberString()).append("|");
                                }
                                newNotMainMemberList.add(formulaMembPojo2);
                            }
                        }
                    }
                    // Every path that reaches here has appended at least the main member, so there
                    // is always a trailing bar to drop, turning "A|B|" into "A|B".
                    nameSb.setLength(nameSb.length() - 1);
                    numberSb.setLength(numberSb.length() - 1);
                    showNumberSb.setLength(showNumberSb.length() - 1);
                    accountFormulaPojo.setValueString(nameSb.toString());
                    accountFormulaPojo.setNumberString(numberSb.toString());
                    accountFormulaPojo.setShowNumberString(showNumberSb.toString());
                    accountFormulaPojo.setNotMainMemberList(newNotMainMemberList);

                    // The second-to-last sub-formula is checked for a "," text token; when it is
                    // missing and the function has no child formula, one is inserted just before
                    // the last element, so a list of five becomes six with "," at index 4.
                    FormulaPojo formulaPojo1 = subFormulaPojoList.get(subFormulaPojoList.size() - 2);
                    if (pojo.getChildFormulaPojo() == null && !formulaPojo1.getValueString().equals(",")) {
                        FormulaPojo formulaPojo3 = new FormulaPojo();
                        formulaPojo3.setTypeString("text");
                        formulaPojo3.setValueString(",");
                        subFormulaPojoList.add(subFormulaPojoList.size() - 1, formulaPojo3);
                    }
                }
            }
            // Each batch row is serialized and updated, even when it holds no YearValue function.
            oneRowVal[0] = SerializationUtils.toJsonString(ruleManageRowPojo);
            ruleBatchValues.add(oneRowVal);
        }
        // The batch update runs only when at least one row was collected.
        if (ruleBatchValues.size() > 0) {
            String sql = "update t_eb_rulebatch set fruletemplate = ? where fid = ?";
            DB.executeBatch(BgFormConstant.DBROUTE, sql, ruleBatchValues);
        }
    }


    /**
     * For each rule that has YearValue functions, recomputes the account JSON inside the function
     * info and the fixed-dimension JSON of the linked account row, then writes both back in
     * batches.
     */
    private void updateYearValueRuleRelationTable(long modelId) {
        List<Object[]> ruleFuncValues = new ArrayList<>(16);
        List<Object[]> ruleAccValues = new ArrayList<>(16);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Map<String, Object>> ruleFunctionMapList = DbUtils.getRowMapList(getClass().getName(), DBRoute.of("epm"),
                "select fid,ffunctioninfostr,fruleid from t_eb_rulefunction where fruleid in (select fid from t_eb_bizruleset where fmodel = ?) and ffunctiontype = 'YearValue'", new Object[]{modelId});
        if (CollectionUtils.isEmpty(ruleFunctionMapList)) {
            return;
        }
        // The rule id column is cast to Long, so the driver has to return it as that type.
        Map<Long, List<Map<String, Object>>> ruleFuncMapGroupRuleId = ruleFunctionMapList.stream().collect(Collectors.groupingBy(e -> (Long) e.get("fruleid")));
        Set<Long> ruleIdSet = new HashSet<>(ruleFuncMapGroupRuleId.keySet());
        // Only rules that own a YearValue function are loaded, keyed by the ids gathered above.
        List<Map<String, Object>> ruleMapList = DbUtils.getRowMapList(getClass().getName(), DBRoute.of("epm"),
                StrUtils.format("select fid,fnumber,fusescope from t_eb_bizruleset where fid in {}", DbUtils.getInValueString(ruleIdSet)), null);
        Map<Long, List<Map<String, Object>>> ruleMapGroupRuleId = ruleMapList.stream().collect(Collectors.groupingBy(e -> (Long) e.get("fid")));
        List<Map<String, Object>> ruleAccMapList = DbUtils.getRowMapList(getClass().getName(), DBRoute.of("epm"),
                "select fpkid,fmemberkey,fruleid,fdimenstionjsonfix,fisleft,fmemberid from t_eb_bizruleformulaacc where fruleid in (select fid from t_eb_bizruleset where fmodel = ?)", new Object[]{modelId});
        Map<Long, List<Map<String, Object>>> ruleAccMapGroupRuleId = ruleAccMapList.stream().collect(Collectors.groupingBy(e -> (Long) e.get("fruleid")));
        ruleFuncMapGroupRuleId.forEach((ruleId, ruleFuncList) -> {
            List<Map<String, Object>> ruleAccList = ruleAccMapGroupRuleId.get(ruleId);
            List<Map<String, Object>> ruleList = ruleMapGroupRuleId.get(ruleId);
            // The left-side account row is the first one flagged "1"; when there is none, an empty
            // map is passed on.
            Map<String, Object> leftRuleAccMap = new HashMap<String, Object>(16);
            for (Map<String, Object> ruleAcc : ruleAccList) {
                String isLeft = (String) ruleAcc.get("fisleft");
                if (isLeft.equals("1")) {
                    leftRuleAccMap = ruleAcc;
                    break;

                }

            }
            // Account rows are grouped by member key so that a function can find the row its
            // account key names.
            Map<String, List<Map<String, Object>>> ruleAccMemberKeyMap = ruleAccList.stream().collect(Collectors.groupingBy(e -> (String) e.get("fmemberkey")));
            for (Map<String, Object> ruleFunc : ruleFuncList) {
                Object[] oneRowRuleFuncVal = new Object[2];
                Object[] oneRowRuleAccVal = new Object[2];
                oneRowRuleFuncVal[1] = (Long) ruleFunc.get("fid");
                String functionInfoStr = (String) ruleFunc.get("ffunctioninfostr");
                Map<String, Object> allValues = SerializationUtils.fromJsonString(functionInfoStr, Map.class);
                if (allValues != null) {
                    Object accountMemberKey = allValues.get("accountmemberkey");
                    // Only member keys starting with "formult" are reworked; any other function
                    // info is written back as it was parsed.
                    if (accountMemberKey != null && StringUtils.isNotBlank(accountMemberKey.toString()) && accountMemberKey.toString().startsWith("formult")) {
                        //处理account
                        List<Map<String, Object>> detailRuleAccList = ruleAccMemberKeyMap.get(accountMemberKey.toString());
                        // The first account row for the key supplies the primary key to update.
                        Map<String, Object> stringObjectMap = detailRuleAccList.get(0);
                        oneRowRuleAccVal[1] = (Long) stringObjectMap.get("fpkid");
                        List<FormulaMemberDto> newFormulaMemberDtoList = new ArrayList<>(16);


                        // The first row of the rule supplies its number and use scope to the
                        // conversion.
                        Map<String, Object> ruleMap = ruleList.get(0);
                        FormulaMemberPojo accountMemberPojo = toFormulaMemberPojoByYearValue(modelCache, stringObjectMap, leftRuleAccMap, newFormulaMemberDtoList, ruleMap);


                        // The DTO list handed to toFormulaMemberPojoByYearValue is what gets
                        // stored as the fixed-dimension JSON.
                        oneRowRuleAccVal[0] = JsonUtils.getJsonString(newFormulaMemberDtoList);
                        // The "account" entry is replaced by the JSON of the converted member.
                        allValues.put("account", JsonUtils.getJsonString(accountMemberPojo));
                    }
                }

                oneRowRuleFuncVal[0] = JsonUtils.getJsonString(allValues);
                ruleFuncValues.add(oneRowRuleFuncVal);
                ruleAccValues.add(oneRowRuleAccVal);
            }

        });
        if (ruleFuncValues.size() > 0) {
            String sql = "update t_eb_rulefunction set ffunctioninfostr = ? where fid = ?";
            DB.executeBatch(BgFormConstant.DBROUTE, sql, ruleFuncValues);
        }
        if (ruleAccValues.size() > 0) {
            String sql = "update t_eb_bizruleformulaacc set fdimenstionjsonfix = ? where fpkid = ?";
            DB.executeBatch(BgFormConstant.DBROUTE, sql, ruleAccValues);
        }
    }


}
