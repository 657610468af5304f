/*
 * Checks budget adjustment and transfer bills against budget control balances, for a single bill
 * in a form and for batches of bills on submit. Each entry point turns bill cells into
 * CompareDataPojo records with adjust and final amounts. It then stops on, or reports, records
 * that go negative or beyond their limit balance, builds dimension-member condition maps, and
 * queries IBudgetBalance results per quarter, half-year or month control type. Flagged balances
 * open the adjust-check page for one bill, or add failure text to each batch row's errorInfo. The
 * queries read the static adjust-value map and flag, which the synchronized entry points set
 * beforehand.
 */
package kd.epm.eb.business.adjust;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BudgetAdjustCheckUtils;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Holds only static members. The four public entry points are static synchronized, so one check at
 * a time owns the shared static maps and flag below. The private query helpers read that state
 * instead of taking it as parameters.
 */
public class CheckAdjustment {

    private static final Log log = LogFactory.getLog(CheckAdjustment.class);

    private static final String ENTRYENTITY = "entryentity";

    /**
     * Adjust amounts for the bill currently being queried, built by
     * BudgetAdjustCheckUtils.getAdjustValueMap from records with a non-zero adjust amount. It
     * reaches the control service only while adjustCheckFlag is true. Single-bill checks assign it
     * once per call. Batch checks overwrite it with each bill's entry from
     * adjustValueMapByBillNumber just before that bill's query.
     */
    private static Map<String, BigDecimal> adjustValueMap = new HashMap<>(16);
    /**
     * Passed unchanged, next to adjustValueMap, to the adjust-check overload of queryBalance. No
     * method in this class assigns it after initialisation.
     */
    private static Map<String, BigDecimal> submitValueMap = new HashMap<>(16);
    /**
     * Adjust-value maps keyed by bill number, built by the batch entry points.
     * checkBalanceByEbBatch and bgmQueryBalanceByBill copy one bill's map from here into
     * adjustValueMap before querying that bill.
     */
    private static Map<String ,Map<String, BigDecimal>> adjustValueMapByBillNumber = new HashMap<>(16);
    /**
     * Switches two things: which condition lists queryBalance and bgmqueryBalance build (non-zero
     * cells tagged with billNumber, plus custom-total variants), and which queryBalance overload
     * queryBalanceBytype calls. Every entry point assigns it before its first query, because an
     * earlier call can leave it true.
     */
    private static Boolean adjustCheckFlag = false;

    /**
     * 查询调整预算是否大于控制数
     */
    public static synchronized boolean IsAdjustment(IDataModel dataModel,DynamicInfoCollection customDimsInfoCache, IFormView view, String itemClickBar, String formType, String dataModelFormType) {

        //财务参数设置
        List<CompareDataPojo> finalDataByPeriodAndOrg = getFinalDataByPeriodAndOrg(dataModel,customDimsInfoCache);
        // Single-bill check for data-model bills. It returns true only when the adjust-check page
        // was opened and false in every other outcome. It throws KDBizException for the first
        // record with a negative final amount when negatives are not allowed, or the first record
        // beyond its limit balance. The records come from getFinalDataByPeriodAndOrg, which keeps
        // only row-period cells with a non-zero adjust amount.
        Long modelId = ((DynamicObject) dataModel.getValue("model")).getLong("id");
        // Both parameters are read for the bill's model and the caller-supplied form type, with
        // the model kind taken from ModelUtil.isEbOrBgModel.
        boolean allowNegative = ControlParamsSettingUtil.adjustAllowNegative(modelId, dataModelFormType, ModelUtil.isEbOrBgModel(modelId));
        boolean isLimitBalance = ControlParamsSettingUtil.isShowLimitBalance(modelId, dataModelFormType, ModelUtil.isEbOrBgModel(modelId));
        //最终数小于0提示
        if(!allowNegative){
            // Records keep the zero-based entry row index, so the message adds 1: a record from
            // row index 2 is reported as row 3, together with its period name.
            for (CompareDataPojo com : finalDataByPeriodAndOrg) {
                if(com.getFinaldata().compareTo(BigDecimal.ZERO) < 0){
                    String itemClickType = BudgetAdjustCheckUtils.getItemClickType(itemClickBar);
                    String Message = ResManager.loadResFormat("“%1”失败，第%2行的“%3”调整后的预算数小于0。", "CheckAdjustment_3", "epm-eb-formplugin"
                            , itemClickType, com.getRow() + 1, com.getPreiodName());
                    throw new KDBizException(Message);
                }
            }
        }

        //余额是否超限提示
        if(isLimitBalance){
            // Uses the same message and row numbering as the negative check. The first record
            // flagged beyond its limit balance aborts the whole check.
            for (CompareDataPojo com : finalDataByPeriodAndOrg) {
                if(com.isBeyondLimitBalance()){
                    String itemClickType = BudgetAdjustCheckUtils.getItemClickType(itemClickBar);
                    String Message = ResManager.loadResFormat("“%1”失败，第%2行的“%3”调整后的预算数小于0。", "CheckAdjustment_3", "epm-eb-formplugin"
                            , itemClickType, com.getRow() + 1, com.getPreiodName());
                    throw new KDBizException(Message);
                }
            }
        }

        // Only records with a non-zero adjust amount feed the adjust-value map and gate the
        // second, adjust-check query further down.
        List<CompareDataPojo> checkByPeriodAndOrg = new ArrayList<>(finalDataByPeriodAndOrg.size());
        for (CompareDataPojo com : finalDataByPeriodAndOrg) {
            if(com.getAdjustdata().compareTo(BigDecimal.ZERO) != 0){
                checkByPeriodAndOrg.add(com);
            }
        }

        // Set when any record lowers the budget. An increase-only bill cannot push a balance
        // beyond control, so the explicit check button stops early below.
        boolean adjustCheckFlagByEntry = false;
        for (CompareDataPojo compareDataPojo : finalDataByPeriodAndOrg) {
            if (compareDataPojo.getAdjustdata().compareTo(BigDecimal.ZERO) < 0) {
                adjustCheckFlagByEntry = true;
                break;
            }
        }

        // For the adjustcheck button on an increase-only bill, a tip is shown and the check ends.
        // The tip is worded for adjustment bills when formType is "1", for transfer bills when it
        // is "2", and no tip is shown for other types. Submit continues past this point even when
        // nothing is decreased.
        if(!adjustCheckFlagByEntry && "adjustcheck".equals(itemClickBar)) {
            if ("1".equals(formType)) {
                view.showTipNotification(ResManager.loadKDString("调整单调增预算，无需进行检查。",
                        "AdjustCheckPlugin_3", "epm-eb-formplugin", new Object[0]));
            } else if ("2".equals(formType)) {
                view.showTipNotification(ResManager.loadKDString("调剂单调增预算，无需进行调整检查。",
                        "AdjustCheckPlugin_4", "epm-eb-formplugin", new Object[0]));
            }
            return false;
        }

        // The map and the flag must be set before queryBalance reads them. With adjustCheckFlag
        // false, the first query covers every period column of every row through the plain
        // queryBalance overload, with no billNumber in the conditions.
        adjustValueMap = BudgetAdjustCheckUtils.getAdjustValueMap(checkByPeriodAndOrg, "adjustValue", formType);
        adjustCheckFlag = false;
        // These are the control numbers that the submit branch below uses to recompute final
        // amounts.
        Collection<IBudgetBalance> iBudgetBalances = queryBalance(dataModel,customDimsInfoCache);

        // No control balances at all ends the check as passed: no success notification, no
        // adjust-check query and no recomputation.
        if(iBudgetBalances == null || iBudgetBalances.isEmpty()) {
            return false;
        }

        // The custom-dimension entries are captured once and reused by compareAllMember in the
        // submit branch.
        List<DynamicInfoCollection.InfoObject> values = customDimsInfoCache.getValues();

        //EB模型如果启用控制参数 审计轨迹 审计轨迹-增减调整，需要在包含增减调整的组合再查询一次
        long model = ((DynamicObject) dataModel.getValue("model")).getLong("id");
        // The second query runs only when some record changes the budget and the audit-trail
        // parameter relation holds for this model and form type. With adjustCheckFlag now true,
        // queryBalance builds maps only for non-zero cells and tags them with billNumber. It adds
        // custom-total maps when the model has custom dimensions and passes adjustValueMap to the
        // control service.
        if (CollectionUtils.isNotEmpty(checkByPeriodAndOrg) && BudgetAdjustCheckUtils.checkAuditTrailParamRelation(model, formType)) {
            adjustCheckFlag = true;
            // Because the flag changed, this call builds a different condition list and uses a
            // different query overload than the first call, even with the same arguments.
            Collection<IBudgetBalance> checkIBudgetBalances = queryBalance(dataModel,customDimsInfoCache);
            Collection<IBudgetBalance> resultIBudgetBalances = new ArrayList<>(checkIBudgetBalances.size());

            // A balance is reported only when its adjust-check result is beyond control. On
            // submit, balances whose control setting reports isBeyond are skipped before that
            // test.
            for (IBudgetBalance ibe : checkIBudgetBalances) {
                log.info("adjust check balance by eb "
                        + "getAccount() = " + ibe.getAccount(true).getNumber()
                        + " getPeriod() = " + ibe.getPeriod(true)
                        + " controltype = " + ibe.getSetting().getSettingType()
                        + " getBalance() = " + ibe.getBalance()
                        + " getAdjustCheckBalance() = " + ibe.getAdjustCheckBalance()
                        + " getAdjustCheckBeyond() = " + ibe.getAdjustCheckBeyond()
                        + " getBudget() = " + ibe.getBudget()
                        + " getAdjustCheckBudget() = " + ibe.getAdjustCheckBudget() );

                //提交校验时只检查超控
                if ("submit".equals(itemClickBar) && ibe.getSetting().isBeyond()) {
                    continue;
                }

                if(ibe.getAdjustCheckBeyond()) {
                    resultIBudgetBalances.add(ibe);
                }
            }

            // The page orders organisations by first appearance in the bill's records.
            // Organisations A, B, A, C give the distinct list A, B, C and the map A=0, B=1, C=2.
            if(CollectionUtils.isNotEmpty(resultIBudgetBalances)) {
                //按组织编码出现顺序排序
                List<String> orgNumberList = finalDataByPeriodAndOrg.stream().map(CompareDataPojo::getOrgnumber).collect(Collectors.toList());
                orgNumberList = orgNumberList.stream().distinct().collect(Collectors.toList());
                Map<String, Integer> orgNumberSortMap = new HashMap<>(orgNumberList.size());
                for (int i = 0; i < orgNumberList.size(); i++) {
                    orgNumberSortMap.put(orgNumberList.get(i), i);
                }
                // This is the only place that returns true. The flagged balances and the
                // organisation order are all the page receives.
                BudgetAdjustCheckUtils.openAdjustCheckPage(view, resultIBudgetBalances, orgNumberSortMap);
                return true;
            }
        }

        // On submit, each decreasing record whose final amount is still non-negative is matched
        // against every balance, by custom dimensions and core members. On a match, its final
        // amount is recomputed as the balance's budget plus the adjust amount. The records belong
        // to this call, and the method returns false whether or not anything matched.
        if("submit".equals(itemClickBar)) {
            for (IBudgetBalance ibe : iBudgetBalances) {
                for (CompareDataPojo com : finalDataByPeriodAndOrg) {
                    if (com.getAdjustdata().compareTo(BigDecimal.ZERO) < 0) {
                        if(com.getFinaldata().compareTo(BigDecimal.ZERO) >= 0) {
                            if (compareAllMember(ibe, com, values)) {
                                setFinaladata(ibe, com);
                            }
                        }
                    }
                }
            }
        }else if("adjustcheck".equals(itemClickBar)) {
            //未超控提示
            view.showSuccessNotification(ResManager.loadKDString("调整检查通过。",
                    "AdjustCheckPlugin_2", "epm-eb-formplugin", new Object[0]));
        }

        // Reached when nothing was flagged. Submit returns false without a notification; the
        // adjustcheck button has shown its success message.
        return false;
    }

    /**
     * 查询调整预算是否大于控制数
     */
    public static synchronized boolean bgmIsAdjustment(IDataModel dataModel, DynamicInfoCollection customDimsInfoCache, IFormView view, String itemClickBar, String formType, String dataModelFormType) {
        //财务参数设置
        List<CompareDataPojo> finalDataByPeriodAndOrg = bgmgetFinalDataByPeriodAndOrg(dataModel, customDimsInfoCache);
        // Single-bill check for bills with budget-period, metric and business-model fields.
        // Records come from bgmgetFinalDataByPeriodAndOrg, which keeps zero-adjust cells and
        // merges cells that share dimension members. A bill with no decrease returns false for
        // every button. Only the adjust-check query is made, and only when the audit-trail
        // relation holds. Submit never recomputes final amounts.
        Long modelId = ((DynamicObject) dataModel.getValue("model")).getLong("id");
        boolean allowNegative = ControlParamsSettingUtil.adjustAllowNegative(modelId, dataModelFormType, ModelUtil.isEbOrBgModel(modelId));
        boolean isLimitBalance = ControlParamsSettingUtil.isShowLimitBalance(modelId, dataModelFormType, ModelUtil.isEbOrBgModel(modelId));
        //最终数小于0提示
        if(!allowNegative){
            // Negative final amounts abort with the same message as in IsAdjustment, again showing
            // the zero-based row index plus 1.
            for (CompareDataPojo com : finalDataByPeriodAndOrg) {
                if(com.getFinaldata().compareTo(BigDecimal.ZERO) < 0){
                    String itemClickType = BudgetAdjustCheckUtils.getItemClickType(itemClickBar);
                    String Message = ResManager.loadResFormat("“%1”失败，第%2行的“%3”调整后的预算数小于0。", "CheckAdjustment_3", "epm-eb-formplugin"
                            , itemClickType, com.getRow() + 1, com.getPreiodName());
                    throw new KDBizException(Message);
                }
            }
        }

        //余额是否超限提示
        if(isLimitBalance){
            // The first record beyond its limit balance aborts, with the same message and row
            // numbering.
            for (CompareDataPojo com : finalDataByPeriodAndOrg) {
                if(com.isBeyondLimitBalance()){
                    String itemClickType = BudgetAdjustCheckUtils.getItemClickType(itemClickBar);
                    String Message = ResManager.loadResFormat("“%1”失败，第%2行的“%3”调整后的预算数小于0。", "CheckAdjustment_3", "epm-eb-formplugin"
                            , itemClickType, com.getRow() + 1, com.getPreiodName());
                    throw new KDBizException(Message);
                }
            }
        }

        // Zero-adjust cells exist in this path, so this filter matters: only non-zero records go
        // into the adjust-value map.
        List<CompareDataPojo> checkByPeriodAndOrg = new ArrayList<>(finalDataByPeriodAndOrg.size());
        for (CompareDataPojo com : finalDataByPeriodAndOrg) {
            if(com.getAdjustdata().compareTo(BigDecimal.ZERO) != 0){
                checkByPeriodAndOrg.add(com);
            }
        }

        // True when any record lowers the budget. The loop keeps scanning, but the result is the
        // same as stopping at the first negative adjust amount.
        boolean adjustCheckFlagByEntry = false;
        for(CompareDataPojo com : finalDataByPeriodAndOrg) {
            if(com.getAdjustdata().compareTo(BigDecimal.ZERO) < 0) {
                adjustCheckFlagByEntry = true;
            }
        }

        // Without a decrease, both submit and the adjustcheck button return false. Only
        // adjustcheck shows a tip, and only for form type "1" or "2".
        if(!adjustCheckFlagByEntry) {
            if("adjustcheck".equals(itemClickBar)) {
                if ("1".equals(formType)) {
                    view.showTipNotification(ResManager.loadKDString("调整单调增预算，无需进行检查。",
                            "AdjustCheckPlugin_3", "epm-eb-formplugin", new Object[0]));
                } else if ("2".equals(formType)) {
                    view.showTipNotification(ResManager.loadKDString("调剂单调增预算，无需进行调整检查。",
                            "AdjustCheckPlugin_4", "epm-eb-formplugin", new Object[0]));
                }
                return false;
            }
            return false;
        }

        // The flag is set unconditionally here, because bgmqueryBalance builds condition maps only
        // while adjustCheckFlag is true and otherwise queries an empty list.
        adjustValueMap = BudgetAdjustCheckUtils.getAdjustValueMap(checkByPeriodAndOrg,"adjustValue", formType);
        adjustCheckFlag = true;

        long model = ((DynamicObject) dataModel.getValue("model")).getLong("id");
        Collection<IBudgetBalance> checkIBudgetBalances = new ArrayList<>(16);
        // Without the audit-trail relation the list stays empty and no balance is flagged. The
        // adjustcheck button then ends with the success notification, and submit returns false.
        if (BudgetAdjustCheckUtils.checkAuditTrailParamRelation(model, formType)) {
            checkIBudgetBalances = bgmqueryBalance(dataModel, customDimsInfoCache);
        }
        Collection<IBudgetBalance> resultIBudgetBalances = new ArrayList<>(checkIBudgetBalances.size());
        if(checkIBudgetBalances == null) {
            return false;
        }
        // Same filter as in IsAdjustment: keep balances beyond control in the adjust check, and on
        // submit skip those whose setting reports isBeyond.
        for (IBudgetBalance ibe : checkIBudgetBalances) {
            log.info("adjust check balance by bgmd "
                    + "getAccount() = " + ibe.getAccount(true).getNumber()
                    + " getPeriod() = " + ibe.getPeriod(true)
                    + " controltype = " + ibe.getSetting().getSettingType()
                    + " getBalance() = " + ibe.getBalance()
                    + " getAdjustCheckBalance() = " + ibe.getAdjustCheckBalance()
                    + " getAdjustCheckBeyond() = " + ibe.getAdjustCheckBeyond()
                    + " getBudget() = " + ibe.getBudget()
                    + " getAdjustCheckBudget() = " + ibe.getAdjustCheckBudget());

            //提交校验时只检查超控
            if ("submit".equals(itemClickBar) && ibe.getSetting().isBeyond()) {
                continue;
            }

            if(ibe.getAdjustCheckBeyond()) {
                resultIBudgetBalances.add(ibe);
            }
        }
        if(CollectionUtils.isNotEmpty(resultIBudgetBalances)) {
            // Organisation order for the page is built as in IsAdjustment, from the first
            // appearance of each organisation in the records.
            List<String> orgNumberList = finalDataByPeriodAndOrg.stream().map(CompareDataPojo::getOrgnumber).collect(Collectors.toList());
            orgNumberList = orgNumberList.stream().distinct().collect(Collectors.toList());
            Map<String, Integer> orgNumberSortMap = new HashMap<>(orgNumberList.size());
            for (int i = 0; i < orgNumberList.size(); i++) {
                orgNumberSortMap.put(orgNumberList.get(i), i);
            }
            // Opening the page is the only path to a true result in this method.
            BudgetAdjustCheckUtils.openAdjustCheckPage(view, resultIBudgetBalances, orgNumberSortMap);
            return true;
        }

        //未超控提示
        if("adjustcheck".equals(itemClickBar)) {
            // Shown only when no balance was flagged, and only for the adjustcheck button.
            view.showSuccessNotification(ResManager.loadKDString("调整检查通过。",
                    "AdjustCheckPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
        return false;
    }

    /**
     * Recomputes a record's final amount from a matching control balance, treating a null budget
     * or a null adjust amount as zero. Budget 100 with adjust -30 gives 70; a null budget with
     * adjust -30 gives -30.
     */
    private static void setFinaladata(IBudgetBalance ibe, CompareDataPojo com) {
        BigDecimal budget = ibe.getBudget();
        if(budget == null) {
            budget = BigDecimal.ZERO;
        }
        BigDecimal adjustdata = com.getAdjustdata();
        if(adjustdata == null) {
            adjustdata = BigDecimal.ZERO;
        }
        BigDecimal finalData = budget.add(adjustdata);
        com.setFinaldata(finalData);
    }

    /**
     * 经营预测_预算预测 数据例调整最终值
     */
    private static List<CompareDataPojo> bgmgetFinalDataByPeriodAndOrg(IDataModel dataModel, DynamicInfoCollection customDimsInfoCache) {
        // Builds one record per filled budget-period column of each entry row. Columns are
        // numbered from 1 up to the size of budgetperiods, with fields adjbudgetperiodN,
        // adjadjustdataN, adjfinaldataN, adjlimitbalanceN and adjbeyondN. Cells with the same
        // period, entity, account, metric and custom members are merged: adjust amounts are
        // summed, and the final amount and row index come from the later cell.
        Long modelId = ((DynamicObject) dataModel.getValue("model")).getLong("id");
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity("entryentity");
        DynamicObjectCollection budgetperiods = (DynamicObjectCollection) dataModel.getValue("budgetperiods");
        String VersionNumber = ((DynamicObject) dataModel.getValue("version")).getString("number");
        String CurrencyNumber = ((DynamicObject) dataModel.getValue("currency")).getString("number");
        String ChangetypeNumber = ((DynamicObject) dataModel.getValue("changetype")).getString("number");
        String DatatypeNumber = ((DynamicObject) dataModel.getValue("datatype")).getString("number");
        long model = ((DynamicObject) dataModel.getValue("model")).getLong("id");
        long bizmodel = ((DynamicObject) dataModel.getValue("bizmodel")).getLong("id");
        String billNumber = (String) dataModel.getValue("billno");
        // Custom dimensions of the bill's business model. Each row narrows them to the dimensions
        // of the dataset its account belongs to.
        Map<String, Dimension> customDimMap = AdjustHelper.getCustomDimsByBizModel(modelId, bizmodel);
        StringBuilder rowDimMembers = new StringBuilder();
        Map<String, CompareDataPojo> rowAdjustDataMap = new HashMap<>(16);
        List<CompareDataPojo> rowData = new ArrayList<>(16);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            String orgNumber = ((DynamicObject) entry.get("adjentity")).getString("number");
            String accountNumber = ((DynamicObject) entry.get("adjaccount")).getString("number");
            String metricNumber = ((DynamicObject) entry.get("adjmetric")).getString("number");

            Long accountId = entry.getLong("adjaccount.id");
            // The dataset depends on the row's account, so rows with different accounts can carry
            // different custom dimensions.
            Long datasetId = AdjustHelper.getDatasetId(accountId);
            Map<String, Dimension> rowCustomDimMap = AdjustHelper.getCustomDimsByDataset(modelId, datasetId, customDimMap);
            int row = i;
            // A column whose period cell is empty is skipped entirely, so no record exists for it.
            for (int j = 1; j < budgetperiods.size()+1; j++) {
                DynamicObject object = (DynamicObject) entry.get("adjbudgetperiod" + j);
                if (object != null) {
                    String periodName = object.getString("name");
                    String period = object.getString("number");
                    BigDecimal adjadjustdata = (BigDecimal) entry.get("adjadjustdata"+j);
                    BigDecimal finaldata = (BigDecimal) entry.get("adjfinaldata"+j);
                    BigDecimal limitBalance = (BigDecimal) entry.get("adjlimitbalance"+j);
                    // Convert.toBool is given true as the default for the beyond flag.
                    boolean isBeyond = Convert.toBool(entry.get("adjbeyond"+j), true);
                    Map<String, String> customdimMap = new HashMap<>(16);
                    Map<String, String> customDimMemberMap = new HashMap<>(16);
                    // The merge key joins dimension@member pairs with "!!": period, entity,
                    // account and metric, then one pair per custom dimension of the row.
                    rowDimMembers.append(SysDimensionEnum.BudgetPeriod.getNumber()).append("@").append(period).append("!!").
                            append(SysDimensionEnum.Entity.getNumber()).append("@").append(orgNumber).append("!!").
                            append(SysDimensionEnum.Account.getNumber()).append("@").append(accountNumber).
                            append("!!").append(SysDimensionEnum.Metric.getNumber()).append("@").append(metricNumber);

                    for (Map.Entry<String, Dimension> customEntry : rowCustomDimMap.entrySet()) {
                        String dimKey = "adj" + customEntry.getKey();
                        Dimension customDim = customEntry.getValue();
                        DynamicObject customDimObj = entry.getDynamicObject(dimKey);
                        String customDimMem;
                        // A row with no member for a custom dimension uses that dimension's none
                        // member. The key, customdimMap (keyed by "adj" plus the dimension key)
                        // and customDimMemberMap (keyed by dimension number) therefore get an
                        // entry for every dimension of the row.
                        if (customDimObj != null) {
                            customDimMem = customDimObj.getString("number");
                        } else {
                            customDimMem = customDim.getNoneNumber();
                        }
                        customdimMap.put(dimKey, customDimMem);
                        customDimMemberMap.put(customDim.getNumber(), customDimMem);
                        rowDimMembers.append("!!").append(customDim.getNumber()).append("@").append(customDimMem);
                    }
                    // Merging example: two cells with the same members and adjust amounts -20 and
                    // -30 become one record. That record has -50, the second cell's final amount
                    // and the second cell's row index.
                    if (rowAdjustDataMap.containsKey(rowDimMembers.toString())) {
                        CompareDataPojo com = rowAdjustDataMap.get(rowDimMembers.toString());
                        com.setAdjustdata(com.getAdjustdata().add(adjadjustdata));
                        com.setFinaldata(finaldata);
                        com.setRow(row);
                    } else {
                        // First occurrence of a key: the record takes the header members, the bill
                        // number, and the model and business model ids. Later duplicates only
                        // change its amounts and row.
                        CompareDataPojo com = new CompareDataPojo(periodName, finaldata, adjadjustdata, limitBalance, isBeyond, orgNumber, accountNumber, row);
                        com.setPreiod(period);
                        com.setCurrencyNumber(CurrencyNumber);

                        com.setVersionNumber(VersionNumber);
                        com.setChangetypeNumber(ChangetypeNumber);
                        com.setCustomdimMap(customdimMap);
                        com.setCustomdimMemberMap(customDimMemberMap);
                        com.setMetricNumber(metricNumber);
                        com.setDatatypeNumber(DatatypeNumber);
                        com.setModel(model);
                        com.setBizmodel(bizmodel);
                        com.setBillNumber(billNumber);
                        rowData.add(com);
                        rowAdjustDataMap.put(rowDimMembers.toString(), com);
                    }
                    // The builder is reused across cells. It is cleared after every filled cell so
                    // that the next key starts empty.
                    rowDimMembers.setLength(0);
                }
            }
        }
        return rowData;
    }

    /**
     * 数据例调整最终值
     */
    private static List<CompareDataPojo> getFinalDataByPeriodAndOrg(IDataModel dataModel,DynamicInfoCollection customDimsInfoCache) {
        // Builds one record per entry row and multperiod column (fields adjperiodN, adjadjustdataN
        // and so on, N from 1) whose period cell is set and whose adjust amount is non-zero.
        // Unlike the budget-period variant, nothing is merged: two rows with the same members give
        // two records.
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity("entryentity");
        DynamicObjectCollection multperiod = (DynamicObjectCollection) dataModel.getValue("multperiod");
        String VersionNumber = ((DynamicObject) dataModel.getValue("version")).getString("number");
        String YearNumber = ((DynamicObject) dataModel.getValue("year")).getString("number");
        String CurrencyNumber = ((DynamicObject) dataModel.getValue("currency")).getString("number");
        String DatatypeNumber = ((DynamicObject) dataModel.getValue("datatype")).getString("number");
        long model = ((DynamicObject) dataModel.getValue("model")).getLong("id");
        String billNumber = (String) dataModel.getValue("billno");
        List<CompareDataPojo> rowData = new ArrayList<>(16);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            String orgNumber = ((DynamicObject) entry.get("adjentity")).getString("number");
            String accountNumber = ((DynamicObject) entry.get("adjaccount")).getString("number");
            int row = i;
            for (int j = 1; j < multperiod.size()+1; j++) {
                DynamicObject object = (DynamicObject) entry.get("adjperiod" + j);
                if (object != null) {
                    String periodName = object.getString("name");
                    String period = object.getString("number");
                    // Zero-adjust cells produce no record, so every caller sees only cells that
                    // change the budget.
                    if(entry.getBigDecimal("adjadjustdata"+j).compareTo(BigDecimal.ZERO) !=0){
                        BigDecimal adjadjustdata = (BigDecimal) entry.get("adjadjustdata"+j);
                        BigDecimal finaldata = (BigDecimal) entry.get("adjfinaldata"+j);
                        BigDecimal limitbalance = (BigDecimal) entry.get("adjlimitbalance"+j);
                        boolean isBeyond = Convert.toBool(entry.get("adjbeyond"+j), true);
                        // Records from this builder carry the year but no business model or
                        // metric. compareMember's EB branch compares the year.
                        CompareDataPojo com = new CompareDataPojo(periodName, finaldata, adjadjustdata, limitbalance, isBeyond, orgNumber, accountNumber, row);

                        com.setPreiod(period);
                        com.setCurrencyNumber(CurrencyNumber);
                        com.setYearNumber(YearNumber);
                        com.setVersionNumber(VersionNumber);
                        Map<String, String> CustomdimMap = new HashMap<>(16);
                        Map<String, String> customDimMemberMap = new HashMap<>(16);
                        // For each custom dimension in the cache, the row's member is read through
                        // the dimension's controlkey field. customdimMap is keyed by controlkey,
                        // which customDimsSame looks up; customDimMemberMap is keyed by dimension
                        // number.
                        for (DynamicInfoCollection.InfoObject in : customDimsInfoCache.getValues()) {
                            CustomdimMap.put((String) in.getValueByPropName("controlkey"), ((DynamicObject) entry.get((String) in.getValueByPropName("controlkey"))).getString("number"));
                            customDimMemberMap.put((String) in.getValueByPropName("number"), ((DynamicObject) entry.get((String) in.getValueByPropName("controlkey"))).getString("number"));
                        }
                        com.setCustomdimMap(CustomdimMap);
                        com.setCustomdimMemberMap(customDimMemberMap);
                        com.setModel(model);
                        com.setDatatypeNumber(DatatypeNumber);
                        com.setBillNumber(billNumber);
                        rowData.add(com);
                    }
                }
            }
        }
        return rowData;
    }

    /**
     * 经营预测_预算预测 查询预算余额
     */
    private static Collection<IBudgetBalance> bgmqueryBalance(IDataModel dataModel, DynamicInfoCollection customDimsInfoCache) {
        // Builds condition maps only while adjustCheckFlag is true. First come maps with the rows'
        // custom members. When the model and business model have custom dimensions, maps follow
        // with each custom dimension's own number as its member. With the flag false the list is
        // empty, and getAllIbCollection returns an empty collection without calling the control
        // service.
        Collection<String> type = new ArrayList<>(16);
        List<Map<String, String>> dimlist = new ArrayList<>(16);
        if(adjustCheckFlag) {
            long model = ((DynamicObject) dataModel.getValue("model")).getLong("id");
            long bizModel = ((DynamicObject) dataModel.getValue("bizmodel")).getLong("id");
            dimlist.addAll(bgmgetDimQueryList(dataModel, customDimsInfoCache, false));
            //部分启用和全部启用都需要需要
            if (BudgetAdjustCheckUtils.checkCustomDimExist(model, bizModel)) {
                dimlist.addAll(bgmgetDimQueryList(dataModel, customDimsInfoCache, true));
            }
        }

        //去重
        dimlist = dimlist.stream().distinct().collect(Collectors.toList());
        // The distinct step above relies on map equality, so identical maps (two rows with the
        // same members, or a custom-total map equal to a row map) are queried once. When every
        // period falls in one control type, a single query covers the list; otherwise
        // getAllIbCollection splits it per type.
        if (!IsExitMixturePeriod(dimlist, type)) {
            return getAllIbCollection(dimlist,dataModel,type,null,null);
        } else {
            return queryBalanceBytype(dataModel,dimlist,type,null,null);
        }
    }

    /**
     * 数据例 查询预算余额
     */
    private static Collection<IBudgetBalance> queryBalance(IDataModel dataModel,DynamicInfoCollection customDimsInfoCache) {
        // With adjustCheckFlag false, every period column of every row is queried with the row's
        // members and no billNumber. With it true, only non-zero cells are queried, tagged with
        // billNumber. Custom-total maps are added when the model has custom dimensions, checked
        // with business model id 0. Unlike bgmqueryBalance, this list is not deduplicated.
        Collection<String> type = new ArrayList<>(16);
        List<Map<String, String>> dimlist = new ArrayList<>(16);
        long model = ((DynamicObject) dataModel.getValue("model")).getLong("id");
        if(adjustCheckFlag) {
            getDimQueryList(dimlist, dataModel, customDimsInfoCache, true, false);
            if (BudgetAdjustCheckUtils.checkCustomDimExist(model, 0L)) {
                getDimQueryList(dimlist, dataModel, customDimsInfoCache, true, true);
            }
        } else {
            getDimQueryList(dimlist, dataModel, customDimsInfoCache, false, false);
        }
        // IsExitMixturePeriod returns true and fills type when all periods belong to one control
        // type. That case needs one query; the mixed case needs one query per type.
        if (!IsExitMixturePeriod(dimlist, type)) {
            return getAllIbCollection(dimlist,dataModel,type,null,null);
        } else {
            return queryBalanceBytype(dataModel,dimlist,type,null,null);
        }
    }

    /**
     * 查询全部数据
     * @param dimlist
     * @param dataModel
     * @param type
     * @return
     */
    private static Collection<IBudgetBalance> getAllIbCollection(List<Map<String, String>> dimlist, IDataModel dataModel, Collection<String> type,Long modelid,Long bussModelid) {
        // Splits the maps into quarter, half-year and month lists by period member: Period members
        // starting with Q_, HF_ or M_, or BudgetPeriod members containing .Q, .HF or .M. It then
        // runs one typed query per non-empty list and concatenates the results. A map whose period
        // fits none of these patterns is not queried, and an empty input returns an empty
        // collection.
        Collection<IBudgetBalance> cl = new ArrayList<>(16);
        List<Map<String, String>> qlist = new ArrayList<>(16);
        List<Map<String, String>> hlist = new ArrayList<>(16);
        List<Map<String, String>> mlist = new ArrayList<>(16);
        for (int k = 0; k < dimlist.size(); k++) {
            for(String key : dimlist.get(k).keySet()){
                // Only keys literally named Period and BudgetPeriod can place a map. The tests run
                // in quarter, half-year, month order, so a value matching more than one pattern
                // goes to the first matching list.
                if( (key.equals("Period") && dimlist.get(k).get(key).startsWith("Q_")) || ((key.equals("BudgetPeriod")) && dimlist.get(k).get(key).contains(".Q")) ){
                    qlist.add(dimlist.get(k));
                } else if((key.equals("Period") && dimlist.get(k).get(key).startsWith("HF_")) || ((key.equals("BudgetPeriod")) && dimlist.get(k).get(key).contains(".HF"))){
                    hlist.add(dimlist.get(k));
                } else if((key.equals("Period") && dimlist.get(k).get(key).startsWith("M_")) || ((key.equals("BudgetPeriod")) && dimlist.get(k).get(key).contains(".M"))){
                    mlist.add(dimlist.get(k));
                }
            }
        }
        // The shared type collection holds exactly one type per query and is cleared afterwards.
        // It arrives empty, because IsExitMixturePeriod adds nothing when it returns false.
        if( qlist.size() != 0 ){
            type.add(BgControlSettingTypeEnum.QUARTER.getNumber());
            Collection<IBudgetBalance> budgetBalances = queryBalanceBytype(dataModel,qlist,type,modelid,bussModelid);
            cl.addAll(budgetBalances);
            type.clear();
        }

        if( hlist.size() != 0 ){
            type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
            Collection<IBudgetBalance> budgetBalances = queryBalanceBytype(dataModel,hlist,type,modelid,bussModelid);
            cl.addAll(budgetBalances);
            type.clear();
        }

        if( mlist.size() != 0 ){
            type.add(BgControlSettingTypeEnum.MONTH.getNumber());
            Collection<IBudgetBalance> budgetBalances = queryBalanceBytype(dataModel,mlist,type,modelid,bussModelid);
            cl.addAll(budgetBalances);
            type.clear();
        }
        return cl;
    }

    /**
     * 查询不同期间和不同预提预占类型
     * @param dataModel
     * @param dimlist
     * @param type
     * @return
     */
    private static Collection<IBudgetBalance> queryBalanceBytype(IDataModel dataModel , List<Map<String, String>> dimlist, Collection<String> type,Long modelid,Long bussModelid ) {
        // Resolves ids before calling the control service. With a data model, its model id and
        // business model id win, the business model id being 0 when the bizmodel field is empty.
        // Without a data model, the modelid argument is used and the business model id starts at
        // 0. A non-empty bussModelid argument overrides the business model id in both cases.
        BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
        Collection<IBudgetBalance> iBudgetBalances = null;
        modelid = dataModel == null ? modelid : ((DynamicObject) dataModel.getValue("model")).getLong("id");
        Long bussinessModelId = dataModel == null || dataModel.getValue("bizmodel") == null  ? 0L : ((DynamicObject) dataModel.getValue("bizmodel")).getLong("id");
        if(IDUtils.isNotEmptyLong(bussModelid)){
            bussinessModelId = bussModelid;
        }
        // The adjust-check overload receives the static adjustValueMap and submitValueMap. Callers
        // must therefore set adjustValueMap for the bill being queried before reaching here.
        if (adjustCheckFlag) {
            iBudgetBalances = bgControlCaller.queryBalance(modelid, dimlist, type, true, bussinessModelId, adjustValueMap, submitValueMap);

        } else {
            iBudgetBalances = bgControlCaller.queryBalance(modelid, dimlist, type, true, bussinessModelId);
        }
        return iBudgetBalances;
    }
    /**
     * 是否存在不同期间
     * @param dimlist
     * @param type
     * @return
     */
    private static boolean IsExitMixturePeriod(List<Map<String, String>> dimlist, Collection<String> type) {
        // Counts period members per control type: i for quarter (Period with Q_, or BudgetPeriod
        // containing .Q), j for half-year (HF_ or .H) and z for month (M_ or .M). Exactly one
        // non-zero count adds that type and returns true. A mix, or no recognised period, returns
        // false and leaves type untouched. For example, Q_1 and Q_2 give i=2, add the quarter type
        // and return true, while Q_1 and M_3 return false.
        int i = 0;
        int j = 0;
        int z = 0;
        for (Map<String, String> map : dimlist) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String value;
                if ("Period".equals(entry.getKey())) {
                    value = entry.getValue();
                    if (value.startsWith("Q_")) {
                        i++;
                    } else if (value.startsWith("HF_")) {
                        j++;
                    } else if (value.startsWith("M_")) {
                        z++;
                    }
                }
                if ("BudgetPeriod".equals(entry.getKey())) {
                    value = entry.getValue();
                    // The BudgetPeriod tests run in order, so a member containing both .Q and .M
                    // counts only as quarter.
                    if (value.indexOf(".Q") >= 0) {
                        i++;
                    } else if (value.indexOf(".H") >= 0) {
                        j++;
                    } else if (value.indexOf(".M") >= 0) {
                        z++;
                    }
                }
            }
        }
        // An empty list leaves every count at zero and ends in the false branch, so the caller
        // takes the split path, which returns an empty collection.
        if (i != 0 && j == 0 && z == 0) {
            type.add(BgControlSettingTypeEnum.QUARTER.getNumber());
        } else if (i == 0 && j != 0 && z == 0) {
            type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
        } else if (i == 0 && j == 0 && z != 0) {
            type.add(BgControlSettingTypeEnum.MONTH.getNumber());
        } else {
            return false;
        }
        return true;
    }

    /**
     * 经营预测_预算预测 获取查询条件
     */
    private static List<Map<String, String>> bgmgetDimQueryList(IDataModel dataModel,DynamicInfoCollection customDimsInfoCache, boolean customTotalFlag) {
        // Builds one condition map per entry row and budget period with a non-zero adjust amount.
        // It uses the header budget period at the same index as the adjadjustdata column (index i
        // pairs with field i+1). Each map holds the header data type, version, currency and change
        // type; the row's entity, account and metric; the configured audit-trail member; the
        // custom dimensions of the row's dataset; and billNumber.
        List<Map<String, String>> dimlist = new ArrayList<>(16);
        DynamicObjectCollection budgetperiods = (DynamicObjectCollection) dataModel.getValue("budgetperiods");
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity("entryentity");
        Long modelId = ((DynamicObject) dataModel.getValue("model")).getLong("id");
        String formType = (String) dataModel.getValue("billtype");
        String billNumber = (String) dataModel.getValue("billno");
        // A bill without billtype is treated as an adjustment bill when the audit-trail parameter
        // is read.
        if(formType == null) {
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, formType, ModelUtil.isEbOrBgModel(modelId));

        for (DynamicObject entryDynamicObject : entryEntity) {
            Long accountId = entryDynamicObject.getLong("adjaccount.id");
            Long datasetId = AdjustHelper.getDatasetId(accountId);
            // Custom dimensions are narrowed per row to the dataset of the row's account, so rows
            // with different accounts can produce maps with different keys.
            DynamicInfoCollection rowCustomDimsInfoCache = AdjustHelper.getRowCustomDimInfo(customDimsInfoCache,modelId, datasetId);
            String entryNumber = ((DynamicObject) entryDynamicObject.get("adjentity")).getString("number");
            String accountNumber = ((DynamicObject) entryDynamicObject.get("adjaccount")).getString("number");
            String metricNumber = ((DynamicObject) entryDynamicObject.get("adjmetric")).getString("number");

            for (int i = 0; i < budgetperiods.size(); i++) {
                int adjustValueIndex = i+1;
                if(entryDynamicObject.getBigDecimal("adjadjustdata"+adjustValueIndex).compareTo(BigDecimal.ZERO) ==0){continue;}

                Map<String, String> dimMap = new HashMap<>(16);
                dimMap.put(SysDimensionEnum.BudgetPeriod.getNumber(),budgetperiods.get(i).getString("fbasedataid.number"));

                String datatypeNumber = ((DynamicObject) dataModel.getValue("datatype")).getString("number");
                dimMap.put(SysDimensionEnum.DataType.getNumber(), datatypeNumber);
                String versionNumber = ((DynamicObject) dataModel.getValue("version")).getString("number");
                dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
                String currencyNumber = ((DynamicObject) dataModel.getValue("currency")).getString("number");
                dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
                String changetypeNumber = ((DynamicObject) dataModel.getValue("changetype")).getString("number");
                dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changetypeNumber);
                dimMap.put(SysDimensionEnum.Entity.getNumber(), entryNumber);
                dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
                dimMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);
                dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
                // With customTotalFlag, each custom dimension is queried at its own number instead
                // of the row's member. Without it, the row's member is read through the
                // dimension's controlkey field.
                if (!rowCustomDimsInfoCache.isEmpty()) {
                    for (DynamicInfoCollection.InfoObject in : rowCustomDimsInfoCache.getValues()) {
                        //自定义维度取维度本身
                        if (customTotalFlag) {
                            dimMap.put((String) in.getValueByPropName("number"), (String) in.getValueByPropName("number"));
                        }
                        //自定义维度取行上的成员
                        else {
                            dimMap.put((String) in.getValueByPropName("number"), ((DynamicObject) entryDynamicObject.get((String) in.getValueByPropName("controlkey"))).getString("number"));
                        }
                    }
                }
                // billNumber is always added here, unlike getDimQueryList, where it depends on
                // checkFlag.
                dimMap.put("billNumber", billNumber);
                dimlist.add(dimMap);
            }
        }
        return dimlist;
    }

    /**
     * 数据例-调整最终值 获取查询条件
     * @param dimlist
     * @param dataModel
     * @param customDimsInfoCache
     * @param checkFlag
     * @param customTotalFlag
     */
    private static void getDimQueryList(List<Map<String, String>> dimlist, IDataModel dataModel, DynamicInfoCollection customDimsInfoCache, boolean checkFlag, boolean customTotalFlag) {

        // Appends to the caller's list instead of returning a new one, so a call with row members
        // and a call with custom totals accumulate into one query list. checkFlag skips
        // zero-adjust cells and adds billNumber; customTotalFlag takes effect only together with
        // checkFlag. Unlike the budget-period variant, the maps carry Period and Year but no
        // Metric.
        DynamicObjectCollection priod = (DynamicObjectCollection) dataModel.getValue("multperiod");
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity("entryentity");
        Long modelId = ((DynamicObject) dataModel.getValue("model")).getLong("id");
        String formType = (String) dataModel.getValue("billtype");
        String billNumber = (String) dataModel.getValue("billno");
        if(formType == null) {
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, formType, ModelUtil.isEbOrBgModel(modelId));

        for (DynamicObject entryDynamicObject : entryEntity) {

            String entryNumber = ((DynamicObject) entryDynamicObject.get("adjentity")).getString("number");
            String accountNumber = ((DynamicObject) entryDynamicObject.get("adjaccount")).getString("number");

            // Period index i pairs with field adjadjustdata(i+1). With checkFlag false, every
            // header period is queried whatever its amount.
            for (int i = 0; i < priod.size(); i++) {

                if(checkFlag){
                    int adjustValueIndex = i+1;
                    if( entryDynamicObject.getBigDecimal("adjadjustdata"+adjustValueIndex).compareTo(BigDecimal.ZERO) ==0){continue;}
                }

                Map<String, String> dimMap = new HashMap<>(16);

                dimMap.put(SysDimensionEnum.Period.getNumber(),priod.get(i).getString("fbasedataid.number"));

                String datatypeNumber = ((DynamicObject) dataModel.getValue("datatype")).getString("number");
                dimMap.put(SysDimensionEnum.DataType.getNumber(), datatypeNumber);
                String versionNumber = ((DynamicObject) dataModel.getValue("version")).getString("number");
                dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
                String yearNumber = ((DynamicObject) dataModel.getValue("year")).getString("number");
                dimMap.put(SysDimensionEnum.Year.getNumber(), yearNumber);
                String currencyNumber = ((DynamicObject) dataModel.getValue("currency")).getString("number");
                dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
                String changetypeNumber = ((DynamicObject) dataModel.getValue("changetype")).getString("number");
                dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changetypeNumber);
                dimMap.put(SysDimensionEnum.Entity.getNumber(), entryNumber);
                dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
                dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
                if (!customDimsInfoCache.isEmpty()) {
                    // When custom totals are not requested, or checkFlag is false, the member
                    // comes from the row's controlkey field.
                    if (checkFlag && customTotalFlag) {
                        for (DynamicInfoCollection.InfoObject in : customDimsInfoCache.getValues()) {
                            dimMap.put((String) in.getValueByPropName("number"), (String) in.getValueByPropName("number"));
                        }
                    } else {
                        for (DynamicInfoCollection.InfoObject in : customDimsInfoCache.getValues()) {
                            dimMap.put((String) in.getValueByPropName("number"), ((DynamicObject) entryDynamicObject.get((String) in.getValueByPropName("controlkey"))).getString("number"));
                        }
                    }

                }
                if(checkFlag){
                    dimMap.put("billNumber", billNumber);
                }
                dimlist.add(dimMap);
            }
        }

    }

    /**
     * 检查返回的ib数据时候是需要查处理的数据
     * @param ibe
     * @param com
     * @param values
     * @return
     */
    private static boolean compareAllMember(IBudgetBalance ibe, CompareDataPojo com, List<DynamicInfoCollection.InfoObject> values) {
        // A balance belongs to a record only when the custom dimensions agree and the core members
        // match. compareMember returns false for a null balance or a null record.
        return customDimsSame(ibe, com, values) && compareMember(ibe,com);
    }

    private static boolean customDimsSame(IBudgetBalance ibe, CompareDataPojo com,List<DynamicInfoCollection.InfoObject> values) {
        // Compares each custom dimension in the list: the balance's member for the dimension
        // number against the record's member stored under the dimension's controlkey. A dimension
        // counts as different only when both sides have a value and the values differ. A record
        // without a custom map, or with a missing or empty member, therefore matches.
        int size = values.size();
        Map<String, String> customdimMap = com.getCustomdimMap();
        if(customdimMap == null) {
            return true;
        }
        String customMember;
        Member member;
        for (int i = 0; i < size; i++) {
            member = ibe.getMember(true,(String)values.get(i).getValueByPropName("number"));
            customMember = customdimMap.get(values.get(i).getValueByPropName("controlkey"));
            if (member != null){
                if(member.getNumber() != null ) {
                    if(StringUtils.isNotEmpty(customMember)&&!member.getNumber().equals(customMember)){
                        return false;
                    }
                }
            }
        }
        return true;
    }
    /**
     * 检查维度成员
     * @param ibe
     * @param com
     * @return
     */
    private static boolean compareMember(IBudgetBalance ibe, CompareDataPojo com) {
        // For EB models, it matches account, organisation, period, version, year and currency. For
        // other models, it matches account, organisation, metric, budget period, version and
        // currency. In both branches the period is compared with the record's preiod value.
        if(ibe == null || com == null) {
            return false;
        }
        String account = ibe.getAccount(true).getNumber();
        String orgUnit = ibe.getOrgUnit(true).getNumber();
        String version = ibe.getVersion(true).getNumber();
        String currency = ibe.getCurrency(true).getNumber();

        if(ibe.getBizModel().isEBByModel()){
            String year = ibe.getYear(true).getNumber();
            String period = ibe.getPeriod(true).getNumber();
            return account.equals(com.getAccountNumber()) && orgUnit.equals(com.getOrgnumber()) && period.equals(com.getPreiod()) && version.equals(com.getVersionNumber()) && year.equals(com.getYearNumber()) && currency.equals(com.getCurrencyNumber());
        } else {
            String metric = ibe.getMember(true,SysDimensionEnum.Metric.getNumber()).getNumber();
            String period = ibe.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber();
            return account.equals(com.getAccountNumber()) && orgUnit.equals(com.getOrgnumber()) && metric.equals(com.getMetricNumber()) && period.equals(com.getPreiod()) && version.equals(com.getVersionNumber()) && currency.equals(com.getCurrencyNumber());
        }
    }

    /**
     * 批量提交校验 - 预算经理
     * @param bills
     */
    public static synchronized void bgmbatchIsSubmitAdjustment(DynamicObject[] bills, Map<Long,List<DynamicObject>> definedDimMap, DynamicInfoCollection billInfos) {
        // Batch submit check for budget-period bills. It collects error text per bill and writes
        // it to each billInfos row as errorInfo, leaving an empty string for bills that pass. One
        // error buffer is created for each distinct billno in billInfos.
        List<DynamicInfoCollection.InfoObject> values = billInfos.getValues();
        Map<String, StringBuilder> billErrMessageMap = new HashMap<>(16);
        for (DynamicInfoCollection.InfoObject in : values) {
            if (!billErrMessageMap.containsKey(in.getValueByPropName("billno"))) {
                StringBuilder sb = new StringBuilder();
                billErrMessageMap.put((String) in.getValueByPropName("billno"), sb);
            }
        }

        // 1.准备明细 每个表单获取一次明细数据
        Map<Long, List<CompareDataPojo>> finalDataByPeriodAndOrg = bgmgetFinalDataByPeriodAndOrgByBatch(bills, definedDimMap);
        //获取调整检查数据
        Map<String, List<CompareDataPojo>> checkDataByPeriodAndOrg = bgmGetCheckDataByPeriodAndOrgByBatch(bills, definedDimMap);
        // Form type and model come from the first bill and apply to every bill. With no bills, the
        // model id stays 0 and the form type stays null.
        String formType = null;
        Long modelId = 0L;
        if(bills.length > 0 && bills[0] != null) {
            formType = bills[0].getString("billtype");
            modelId = bills[0].getDynamicObject("model").getLong("id");
        }
        BudgetAdjustCheckUtils.getBatchBillSameCheckDataMap(checkDataByPeriodAndOrg);
        // Builds one adjust-value map per bill number from the non-zero records.
        // bgmQueryBalanceByBill copies the bill's map into adjustValueMap just before its query,
        // and adjustCheckFlag true makes queryBalanceBytype pass it on.
        adjustValueMapByBillNumber = getAdjustValueMapByBill(checkDataByPeriodAndOrg, formType);
        adjustCheckFlag = true;
        Map<String, Collection<IBudgetBalance>> checkIBudgetBalances = new HashMap<>(bills.length);
        // Without the audit-trail relation no bill has check balances, so only negative and
        // limit-balance messages can be produced.
        if(BudgetAdjustCheckUtils.checkAuditTrailParamRelation(modelId, formType)) {
            checkIBudgetBalances = bgmqueryBalanceByBatch(bills, definedDimMap);
        }

        // Model caches and entity view ids are fetched once per model and per business model
        // across the whole batch, then reused for member names.
        Map<Long, IModelCacheHelper> modelCacheHelperMap = Maps.newHashMapWithExpectedSize(16);
        Map<Long, Map<String, Long>> modelViewIdsMap = Maps.newHashMapWithExpectedSize(16);

        Map<String, Integer> errorCount = new HashMap<>(16);
        for (DynamicObject tempBill : bills) {
            //财务参数设置
            boolean allowNegative = ControlParamsSettingUtil.adjustAllowNegative(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
            boolean isShowlimitBalance = ControlParamsSettingUtil.isShowLimitBalance(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
            List<CompareDataPojo> compareDataPojos = finalDataByPeriodAndOrg.get(tempBill.getLong("id"));

            // When negatives are allowed and the limit balance is not shown, no record of the bill
            // can produce a message, so it is skipped.
            if(allowNegative && !isShowlimitBalance) {
                continue;
            }
            for (CompareDataPojo com : compareDataPojos) {
                IModelCacheHelper orCreate = modelCacheHelperMap.computeIfAbsent(com.getModel(),
                        f -> ModelCacheContext.getOrCreate(com.getModel()));
                Map<String, Long> viewIds = modelViewIdsMap.computeIfAbsent(com.getBizmodel(),
                        f -> orCreate.getViewsByBusModel(com.getBizmodel()));

                // Parsed as (negatives not allowed and final amount below 0) or (limit balance
                // shown and record beyond it).
                if(!allowNegative && com.getFinaldata().compareTo(BigDecimal.ZERO) < 0 || isShowlimitBalance && com.isBeyondLimitBalance()){
                    for (DynamicInfoCollection.InfoObject in : values) {
                        if (in.getValueByPropName("billno").equals(com.getBillNumber())) {
                            // errorCount numbers the problems per bill from 1. The first problem
                            // adds the heading lines before its detail line; later ones add only
                            // the detail line. Two bad records give a heading, then (1) and (2).
                            Integer index = errorCount.get(com.getBillNumber());
                            if (index == null) index = 0;
                            errorCount.put(com.getBillNumber(), ++index);

                            String message = ResManager.loadResFormat("　　(%1)预算组织“%2”、预算科目为“%3”、预算期间“%4”", "CheckAdjustment_17", "epm-eb-formplugin"
                                    , index
                                    , BudgetAdjustCheckUtils.getMemberName(orCreate, SysDimensionEnum.Entity.getNumber(),
                                            viewIds.get(SysDimensionEnum.Entity.getNumber()), com.getOrgnumber())
                                    , BudgetAdjustCheckUtils.getMemberName(orCreate, SysDimensionEnum.Account.getNumber(),
                                            null, com.getAccountNumber())
                                    , BudgetAdjustCheckUtils.getMemberName(orCreate, SysDimensionEnum.BudgetPeriod.getNumber(),
                                            null, com.getPreiod()));

                            if (index <= 1) {
                                billErrMessageMap.get(com.getBillNumber()).append(ResManager.loadKDString("调整后预算数小于0，不允许提交。", "CheckAdjustment_16", "epm-eb-formplugin", new Object[0])).append("\r\n")
                                        .append(ResManager.loadResFormat("　　以下数据存在问题：%1", "CheckAdjustment_18", "epm-eb-formplugin", new Object[]{""})).append("\r\n")
                                        .append(message).append("\r\n");
                            } else {
                                billErrMessageMap.get(com.getBillNumber()).append(message).append("\r\n");
                            }
                        }
                    }
                }
            }
        }

        for (DynamicObject tempBill : bills) {
            String  billNo = tempBill.getString("billno");
            //校验调整检查数据
            Collection<IBudgetBalance> checkBudgetBalances = checkIBudgetBalances.get(billNo);

            // A bill absent from the map, or mapped to null because it had no non-zero adjustment,
            // is not checked here.
            if(checkBudgetBalances != null) {
                Collection<IBudgetBalance> resultBudgetBalances = new ArrayList<>(checkBudgetBalances.size());
                for (IBudgetBalance ibe : checkBudgetBalances) {
                    log.info("adjust check balance by batch bamd "
                            + "getAccount() = " + ibe.getAccount(true).getNumber()
                            + " getPeriod() = " + ibe.getPeriod(true)
                            + " controltype = " + ibe.getSetting().getSettingType()
                            + " getBalance() = " + ibe.getBalance()
                            + " getAdjustCheckBalance() = " + ibe.getAdjustCheckBalance()
                            + " getAdjustCheckBeyond() = " + ibe.getAdjustCheckBeyond()
                            + " getBudget() = " + ibe.getBudget()
                            + " getAdjustCheckBudget() = " + ibe.getAdjustCheckBudget());
                    // A bill fails the adjust check when a balance is beyond control in the adjust
                    // check while its control setting does not report isBeyond.
                    if(ibe.getAdjustCheckBeyond() && !ibe.getSetting().isBeyond()) {
                        resultBudgetBalances.add(ibe);
                    }
                }
                for (DynamicInfoCollection.InfoObject in : values) {
                    //找到对应的控制数
                    if (in.getValueByPropName("billno").equals(billNo)) {
                        StringBuilder stringBuilder = billErrMessageMap.get(billNo);
                        // If the bill already has negative or limit-balance text, an indented
                        // failure line is appended under it. Otherwise an unindented line starts
                        // the bill's message.
                        if(resultBudgetBalances.size() > 0) {
                            if(stringBuilder.length() > 0) {
                                stringBuilder.append(ResManager.loadKDString("　　调整检查未通过，无法提交。",
                                        "CheckAdjustment_19", "epm-eb-formplugin", new Object[0])).append("\r\n");
                                continue;
                            }
                            stringBuilder.append(ResManager.loadKDString("调整检查未通过，无法提交。",
                                    "CheckAdjustment_15", "epm-eb-formplugin", new Object[0])).append("\r\n");
                        }
                    }
                }
            }
        }
        //拼接信息到errList
        for (DynamicInfoCollection.InfoObject in : values) {
            // Every row of the same bill gets that bill's full message text.
            StringBuilder stringBuilder = billErrMessageMap.get((String)in.getValueByPropName("billno"));
            in.setValueByPropName("errorInfo", stringBuilder.toString());
        }
    }

    /**
     * 批量提交校验
     * @param billInfos
     * @param headDimKeys
     */
    @SuppressWarnings({"rawtypes", "unlikely-arg-type"})
    public static synchronized void batchIsSubmitAdjustment(DynamicInfoCollection billInfos, List<String> headDimKeys, Map<String, DynamicInfoCollection> CustomDimInfo) {
        // 1.将字段值分组: 按模型主体分组
        List<DynamicInfoCollection.InfoObject> values = billInfos.getValues();
        // Batch submit check for data-model bills described by billInfos rows. Each row carries
        // modelCube, billno, billtype, modelId, fbizmodelid, headDimStr and entityDimStrs. Rows
        // are grouped by cube for the control-number query and by bill number for the adjust-check
        // query, and the resulting messages end up in each row's errorInfo.
        List<String> props = billInfos.getProps();
        // Groups rows by modelCube, so that each cube is queried once with its own
        // custom-dimension info.
        Map<String, List<DynamicInfoCollection.InfoObject>> map = new HashMap<>(16);
        for (DynamicInfoCollection.InfoObject in : values) {
            if (!map.containsKey(in.getValueByPropName("modelCube"))) {
                List<DynamicInfoCollection.InfoObject> list = new ArrayList<>(16);
                list.add(in);
                map.put((String) in.getValueByPropName("modelCube"), list);
            } else {
                List<DynamicInfoCollection.InfoObject> list = map.get(in.getValueByPropName("modelCube"));
                list.add(in);
            }
        }
        // 2.将字段值分组: 每组均含不同的流水号
        Map<String, List<DynamicInfoCollection.InfoObject>> billNoMap = new HashMap<>(16);
        // Groups rows by bill number; these keys drive the adjust-check messages later.
        for (DynamicInfoCollection.InfoObject in : values) {
            if (!billNoMap.containsKey(in.getValueByPropName("billno"))) {
                List<DynamicInfoCollection.InfoObject> list = new ArrayList<>(16);
                list.add(in);
                billNoMap.put((String) in.getValueByPropName("billno"), list);
            } else {
                List<DynamicInfoCollection.InfoObject> list = billNoMap.get(in.getValueByPropName("billno"));
                list.add(in);
            }
        }

        // 初始化报错信息
        Map<String, StringBuilder> billErrMessageMap = new HashMap<>(16);
        // One error buffer per distinct bill number, so rows of the same bill share their text.
        for (DynamicInfoCollection.InfoObject in : values) {
            if (!billErrMessageMap.containsKey(in.getValueByPropName("billno"))) {
                StringBuilder sb = new StringBuilder();
                billErrMessageMap.put((String) in.getValueByPropName("billno"), sb);
            }
        }

        // 3.准备明细 每个表单获取一次明细数据
        Map<String, List<CompareDataPojo>> finalDataByPeriodAndOrg = getFinalDataByPeriodAndOrgByBatch(map, props, CustomDimInfo);
        //获取调整检查数据
        Map<String, List<CompareDataPojo>> billNumberCheckDataMap = getBillNumberCheckDataMap(finalDataByPeriodAndOrg);
        // Form type and model id are taken from the first row and apply to every cube. modelId is
        // held as a string and parsed with Long.parseLong where it is used.
        String formType = null;
        String modelId = "0L";
        if(CollectionUtils.isNotEmpty(values)) {
            formType = (String) values.get(0).getValueByPropName("billtype");
            modelId = (String) values.get(0).getValueByPropName("modelId");
        }
        BudgetAdjustCheckUtils.getBatchBillSameCheckDataMap(billNumberCheckDataMap);
        // Per-bill adjust-value maps come from the non-zero records. With adjustCheckFlag false,
        // the following control-number query uses the plain overload, with row members for every
        // cell.
        adjustValueMapByBillNumber = getAdjustValueMapByBillNumber(billNumberCheckDataMap,"adjustValue", formType);
        adjustCheckFlag = false;

        //查询控制数
        Map<String, Collection<IBudgetBalance>> iBudgetBalances = queryBalanceByBatch(map, props, CustomDimInfo);

        //查询调整检查数
        Map<String, Collection<IBudgetBalance>> checkIBudgetBalances = new HashMap<String, Collection<IBudgetBalance>>(iBudgetBalances.size());
        // The adjust-check query runs only when some bill changes the budget and the audit-trail
        // relation holds. adjustCheckFlag true then makes each bill's query pass that bill's
        // adjust-value map.
        if(billNumberCheckDataMap != null && billNumberCheckDataMap.size() > 0) {
            if(BudgetAdjustCheckUtils.checkAuditTrailParamRelation(Long.parseLong(modelId), formType)) {
                adjustCheckFlag = true;
                // Each cube's bills are checked with that cube's custom-dimension info.
                for (Map.Entry<String, List<DynamicInfoCollection.InfoObject>> entry : map.entrySet()) {
                    String cube = entry.getKey();
                    DynamicInfoCollection dynamicInfoCollection = CustomDimInfo.get(cube);
                    Map<String, List<DynamicInfoCollection.InfoObject>> cubeBillNoMap = new HashMap<>(16);
                    for (DynamicInfoCollection.InfoObject in : entry.getValue()) {
                        cubeBillNoMap.computeIfAbsent((String) in.getValueByPropName("billno"), k -> new ArrayList<>(16)).add(in);
                    }
                    // Results are keyed by bill number, so putAll across cubes merges them. A bill
                    // whose rows span two cubes keeps only the balances from the cube processed
                    // later.
                    checkIBudgetBalances.putAll(checkBalanceByEbBatch(cubeBillNoMap, props, dynamicInfoCollection));
                }
            }
        }

        // With no control-number result the method returns here, before any message is built, so
        // no row's errorInfo is written.
        if(iBudgetBalances == null || iBudgetBalances.isEmpty()) {
            return;
        }
        Map<Long, IModelCacheHelper> modelCacheHelperMap = Maps.newHashMapWithExpectedSize(16);
        Map<Long, Map<String, Long>> modelViewIdsMap = Maps.newHashMapWithExpectedSize(16);
        // 4.按模型主体逐组处理
        Map<String, Integer> errorCount = new HashMap<>(16);
        // Each cube is checked with its own custom-dimension list. A cube without one uses an
        // empty list, which makes customDimsSame match every balance.
        for (String Cube : map.keySet()) {
            List<CompareDataPojo> compareDataPojos = finalDataByPeriodAndOrg.get(Cube);
            DynamicInfoCollection dynamicInfoCollection = CustomDimInfo.get(Cube);
            List<DynamicInfoCollection.InfoObject> dimvalues = null;
            if (dynamicInfoCollection != null) {
                dimvalues = dynamicInfoCollection.getValues();
            } else {
                dimvalues = new ArrayList<>(16);
            }

            //财务参数设置
            boolean isEb = ModelUtil.isEbOrBgModel(Long.parseLong(modelId));
            boolean allowNegative = ControlParamsSettingUtil.adjustAllowNegative(Long.parseLong(modelId), formType, isEb);
            boolean isShowlimitBalance = ControlParamsSettingUtil.isShowLimitBalance(Long.parseLong(modelId), formType, isEb);
            // Records are scanned only when negatives are disallowed or the limit balance is
            // shown.
            if (!allowNegative || isShowlimitBalance) {
                for (CompareDataPojo com : compareDataPojos) {
                    IModelCacheHelper orCreate = modelCacheHelperMap.computeIfAbsent(com.getModel(),
                            f -> ModelCacheContext.getOrCreate(com.getModel()));
                    Map<String, Long> viewIds = modelViewIdsMap.computeIfAbsent(com.getBizmodel(),
                            f -> orCreate.getViewsByBusModel(com.getBizmodel()));

                    // Parsed as (negatives not allowed, adjust below 0 and final below 0) or
                    // (limit balance shown and record beyond it). Here the negative test also
                    // requires a decrease.
                    if (!allowNegative && com.getAdjustdata().compareTo(BigDecimal.ZERO) < 0 && com.getFinaldata().compareTo(BigDecimal.ZERO) < 0 || isShowlimitBalance && com.isBeyondLimitBalance()) {
                        for (DynamicInfoCollection.InfoObject in : values) {
                            if (in.getValueByPropName("billno").equals(com.getBillNumber())) {

                                // The period label joins the year member name and the period
                                // member name, because these bills carry year and period as
                                // separate members.
                                String preiod = BudgetAdjustCheckUtils.getMemberName(orCreate, SysDimensionEnum.Year.getNumber(),
                                        null, com.getYearNumber())
                                        + BudgetAdjustCheckUtils.getMemberName(orCreate, SysDimensionEnum.Period.getNumber(),
                                                null, com.getPreiod());

                                // Numbering and heading work as in the budget-period batch: the
                                // first problem of a bill adds the heading lines.
                                Integer index = errorCount.get(com.getBillNumber());
                                if (index == null) index = 0;
                                errorCount.put(com.getBillNumber(), ++index);

                                String message = ResManager.loadResFormat("　　(%1)预算组织“%2”、预算科目为“%3”、预算期间“%4”", "CheckAdjustment_17", "epm-eb-formplugin"
                                        , index
                                        , BudgetAdjustCheckUtils.getMemberName(orCreate, SysDimensionEnum.Entity.getNumber(),
                                                viewIds.get(SysDimensionEnum.Entity.getNumber()), com.getOrgnumber())
                                        , BudgetAdjustCheckUtils.getMemberName(orCreate, SysDimensionEnum.Account.getNumber(),
                                                null, com.getAccountNumber())
                                        , preiod);

                                if (index <= 1) {
                                    billErrMessageMap.get(com.getBillNumber()).append(ResManager.loadKDString("调整后预算数小于0，不允许提交。", "CheckAdjustment_16", "epm-eb-formplugin", new Object[0])).append("\r\n")
                                            .append(ResManager.loadResFormat("　　以下数据存在问题：%1", "CheckAdjustment_18", "epm-eb-formplugin", new Object[]{""})).append("\r\n")
                                            .append(message).append("\r\n");
                                } else {
                                    billErrMessageMap.get(com.getBillNumber()).append(message).append("\r\n");
                                }
                            }
                        }
                    }
                }
            }

            // As in IsAdjustment, each decreasing record with a non-negative final amount takes
            // budget plus adjust from every matching balance of its cube.
            Collection<IBudgetBalance> budgetBalances = iBudgetBalances.get(Cube);

            for (IBudgetBalance ibe : budgetBalances) {
                for (CompareDataPojo com : compareDataPojos) {
                    if (com.getAdjustdata().compareTo(BigDecimal.ZERO) < 0) {
                        if (com.getFinaldata().compareTo(BigDecimal.ZERO) >= 0) {
                            if (compareAllMember(ibe, com, dimvalues)) {
                                setFinaladata(ibe, com);
                            }
                        }
                    }
                }
            }
        }

        for(String billNo : billNoMap.keySet()) {
            //校验调整检查数据
            Collection<IBudgetBalance> checkBudgetBalances = checkIBudgetBalances.get(billNo);
            // Bills without check balances get no adjust-check line. This includes every bill when
            // the adjust-check query did not run.
            if(CollectionUtils.isNotEmpty(checkBudgetBalances)) {
                Collection<IBudgetBalance> resultBudgetBalances = new ArrayList<>(checkBudgetBalances.size());
                for (IBudgetBalance ibe : checkBudgetBalances) {
                    log.info("adjust check balance by batch eb "
                            + "getAccount() = " + ibe.getAccount(true).getNumber()
                            + " getPeriod() = " + ibe.getPeriod(true)
                            + " controltype = " + ibe.getSetting().getSettingType()
                            + " getBalance() = " + ibe.getBalance()
                            + " getAdjustCheckBalance() = " + ibe.getAdjustCheckBalance()
                            + " getAdjustCheckBeyond() = " + ibe.getAdjustCheckBeyond()
                            + " getBudget() = " + ibe.getBudget()
                            + " getAdjustCheckBudget() = " + ibe.getAdjustCheckBudget());
                    if(ibe.getAdjustCheckBeyond() && !ibe.getSetting().isBeyond()) {
                        resultBudgetBalances.add(ibe);
                    }
                }
                for (DynamicInfoCollection.InfoObject in : values) {
                    //找到对应的控制数
                    if (in.getValueByPropName("billno").equals(billNo)) {
                        StringBuilder stringBuilder = billErrMessageMap.get(billNo);
                        // Unlike the budget-period batch, the failure line is always unindented,
                        // even after negative or limit-balance text.
                        if(resultBudgetBalances.size() > 0) {
                            stringBuilder.append(ResManager.loadKDString("调整检查未通过，无法提交。",
                                    "CheckAdjustment_15", "epm-eb-formplugin", new Object[0])).append("\r\n");
                        }
                    }
                }
            }
        }

        //拼接信息到errList
        for (DynamicInfoCollection.InfoObject in : values) {
            // Every row of a bill gets the same text, which is empty when the bill passed.
            StringBuilder stringBuilder = billErrMessageMap.get((String)in.getValueByPropName("billno"));
            in.setValueByPropName("errorInfo", stringBuilder.toString());
        }
    }

    /**
     * Flattens the per-cube records and regroups those with a non-zero adjust amount by bill
     * number, keeping their order. Bills with only zero adjustments get no entry.
     */
    private static Map<String, List<CompareDataPojo>> getBillNumberCheckDataMap(Map<String, List<CompareDataPojo>> finalDataByPeriodAndOrg) {
        Map<String, List<CompareDataPojo>> billNumberDataMap = new HashMap<>(finalDataByPeriodAndOrg.size());
        List<CompareDataPojo> allDatas = new ArrayList<>(16);
        for (Map.Entry<String, List<CompareDataPojo>> entry : finalDataByPeriodAndOrg.entrySet()) {
            allDatas.addAll(entry.getValue());
        }
        for(CompareDataPojo dataPojo : allDatas) {
            if(dataPojo.getAdjustdata().compareTo(BigDecimal.ZERO) ==0){
                continue;
            }
            String billNumber = dataPojo.getBillNumber();
            List<CompareDataPojo> billNumberDatas = billNumberDataMap.get(billNumber);
            if(billNumberDatas == null) {
                billNumberDatas = Lists.newLinkedList();
                billNumberDatas.add(dataPojo);
                billNumberDataMap.put(billNumber, billNumberDatas);
            }else{
                billNumberDatas.add(dataPojo);
            }
        }
        return billNumberDataMap;
    }

    /**
     * Builds one adjust-value map per bill through BudgetAdjustCheckUtils.getAdjustValueMap. The
     * empty linked map placed by computeIfAbsent is replaced right after by the computed map. A
     * null or empty input gives an empty result.
     */
    private static Map<String, Map<String, BigDecimal>> getAdjustValueMapByBillNumber(Map<String, List<CompareDataPojo>> checkDataByPeriodAndOrg, String valueType, String formType) {
        Map<String, Map<String, BigDecimal>> adjustValueMapByBillNumber = new HashMap<>(16);
        if(checkDataByPeriodAndOrg == null || checkDataByPeriodAndOrg.size() == 0) {
            return adjustValueMapByBillNumber;
        }
        for (Map.Entry<String, List<CompareDataPojo>> entry : checkDataByPeriodAndOrg.entrySet()) {
            String billNumber = entry.getKey();
            List<CompareDataPojo> compareDataPojoList = entry.getValue();

            Map<String, BigDecimal> adjustMap = adjustValueMapByBillNumber.computeIfAbsent(billNumber,
                    f -> Maps.newLinkedHashMap());
            adjustMap = BudgetAdjustCheckUtils.getAdjustValueMap(compareDataPojoList, valueType, formType);
            adjustValueMapByBillNumber.put(billNumber, adjustMap);
        }
        return adjustValueMapByBillNumber;
    }

    /**
     * Same as getAdjustValueMapByBillNumber, with the value type fixed to adjustValue.
     */
    private static Map<String, Map<String, BigDecimal>> getAdjustValueMapByBill(Map<String, List<CompareDataPojo>> checkDataByPeriodAndOrg, String formType) {
        Map<String, Map<String, BigDecimal>> adjustValueMapByBill = new HashMap<>(16);
        if(checkDataByPeriodAndOrg == null || checkDataByPeriodAndOrg.size() == 0) {
            return adjustValueMapByBill;
        }
        for (Map.Entry<String, List<CompareDataPojo>> entry : checkDataByPeriodAndOrg.entrySet()) {
            String bill = entry.getKey();
            List<CompareDataPojo> compareDataPojoList = entry.getValue();

            Map<String, BigDecimal> adjustMap = adjustValueMapByBill.computeIfAbsent(bill,
                    f -> Maps.newLinkedHashMap());
            adjustMap = BudgetAdjustCheckUtils.getAdjustValueMap(compareDataPojoList, "adjustValue", formType);
            adjustValueMapByBill.put(bill, adjustMap);
        }
        return adjustValueMapByBill;
    }

    /**
     * 经营预测_预算预测 批量查询预算余额
     * @param bills
     * @param definedDimMap
     * @return
     */
    private static Map<String, Collection<IBudgetBalance>> bgmqueryBalanceByBatch(DynamicObject[] bills, Map<Long,List<DynamicObject>> definedDimMap) {
        // Queries each distinct bill number once. A bill with no non-zero adjustment maps to null,
        // which the caller treats as having no check balances.
        Map<String, Collection<IBudgetBalance>> balanceMap = new HashMap<>(16);

        for (DynamicObject tempBill : bills) {
            String bill = tempBill.getString("billno");
            if(balanceMap.get(bill) == null) {
                balanceMap.put(bill, bgmQueryBalanceByBill(bills, tempBill, definedDimMap));
            }
        }
        return balanceMap;
    }

    /**
     * 经营预测_预算预测 批量查询预算余额
     * @param bills
     * @param billObj the bill being queried
     * @param definedDimMap
     * @return
     */
    private static Collection<IBudgetBalance> bgmQueryBalanceByBill(DynamicObject[] bills, DynamicObject billObj, Map<Long,List<DynamicObject>> definedDimMap) {
        // Rebuilds the condition maps for the whole batch and then picks this bill's list, so each
        // call walks every bill. A bill with no list returns null.
        String bill = billObj.getString("billno");
        Collection<IBudgetBalance> iBudgetBalances = null;
        // 1.查询控制数
        // 按流水号将对应的字段取出来
        Map<String, List<Map<String, String>>> dimlistMap = bgmgetDimQueryListByBatch(bills, definedDimMap);
        List<Map<String, String>> dimList = dimlistMap.get(bill);
        if(dimList == null) {
            return iBudgetBalances;
        }
        Collection<String> type = new ArrayList<>(16);
        // The business model id stays 0 unless the bill carries a non-empty one, in which case
        // queryBalanceBytype uses it.
        Long bussModelId = 0L;
        // Model and business model come from the bill being queried.
        if(billObj.getDynamicObject("bizmodel") != null && IDUtils.isNotEmptyLong(billObj.getDynamicObject("bizmodel").getLong("id"))){
            bussModelId = billObj.getDynamicObject("bizmodel").getLong("id");
        }
        // The bill's adjust-value map must be in the static field before the query, because
        // queryBalanceBytype reads it there. A bill without an entry sets the field to null.
        adjustValueMap = adjustValueMapByBillNumber.get(bill);
        // Duplicate maps, such as a custom-total map equal to a row map, are queried once.
        dimList = dimList.stream().distinct().collect(Collectors.toList());
        if (!IsExitMixturePeriod(dimList, type)) {
            iBudgetBalances = getAllIbCollection(dimList,null,type,billObj.getDynamicObject("model").getLong("id"),bussModelId);
        } else {
            iBudgetBalances = queryBalanceBytype(null,dimList,type,billObj.getDynamicObject("model").getLong("id"),bussModelId);
        }
        return iBudgetBalances;
    }

    /**
     * 数据模型调整 批量查询预算余额
     * @param map
     * @param props
     * @param customDimInfo
     * @return
     */
    private static Map<String, Collection<IBudgetBalance>> queryBalanceByBatch(Map<String, List<DynamicInfoCollection.InfoObject>> map, List<String> props, Map<String,DynamicInfoCollection> customDimInfo) {
        // Queries control numbers once per cube, with that cube's custom-dimension info. It runs
        // while adjustCheckFlag is false, so the plain overload is used.
        Map<String, Collection<IBudgetBalance>> balanceMap = new HashMap<>(16);

        // 1.查询控制数
        for (Map.Entry<String, List<DynamicInfoCollection.InfoObject>> entry : map.entrySet()) {
            String cube = entry.getKey();
            if(!balanceMap.containsKey(cube)) {
                DynamicInfoCollection dynamicInfoCollection = customDimInfo.get(cube);
                Collection<IBudgetBalance> budgetBalances = queryBalanceByCube(entry.getValue(), dynamicInfoCollection, props);
                balanceMap.put(cube, budgetBalances);
            }
        }
        return balanceMap;
    }

    /**
     * EB模型调整 批量查询预算余额
     * @param billNoMap
     * @param props
     * @param dynamicInfoCollection
     * @return
     */
    private static Map<String, Collection<IBudgetBalance>> checkBalanceByEbBatch(Map<String, List<DynamicInfoCollection.InfoObject>> billNoMap, List<String> props, DynamicInfoCollection dynamicInfoCollection) {
        // For each bill, installs its adjust-value map in the static field and queries its rows in
        // adjust-check mode. Afterwards the static field still holds the last bill's map.
        Map<String, Collection<IBudgetBalance>> checkBalanceMap = new HashMap<>(16);
        for (Map.Entry<String, List<DynamicInfoCollection.InfoObject>> entry : billNoMap.entrySet()) {
            String billNo = entry.getKey();
            if(!checkBalanceMap.containsKey(billNo)) {
                adjustValueMap = adjustValueMapByBillNumber.get(billNo);
                Collection<IBudgetBalance> budgetBalances = checkBalanceByBillNumber(entry.getValue(), dynamicInfoCollection, props);
                checkBalanceMap.put(billNo, budgetBalances);
            }
        }
        return checkBalanceMap;
    }

    /**
     * 数据模型调整 通过主体查询预算余额
     * @param list
     * @param customDimsInfoCache
     * @param props
     * @return
     */
    private static Collection<IBudgetBalance> queryBalanceByCube(List<DynamicInfoCollection.InfoObject> list, DynamicInfoCollection customDimsInfoCache, List<String> props) {
        // Queries every cell of the cube's rows with the row members and no billNumber. Model and
        // business model ids are taken from the first row, so the list must be non-empty.
        Collection<IBudgetBalance> iBudgetBalances = null;
        Collection<String> type = new ArrayList<>(16);
        List<Map<String, String>> dimlist = new ArrayList<>(16);

        getDimQueryListByBatch(dimlist, list, customDimsInfoCache, props, false, false);
        if (!IsExitMixturePeriod(dimlist, type)) {
            iBudgetBalances = getAllIbCollection(dimlist,null,type,Long.parseLong(list.get(0).getValueByPropName("modelId").toString())
                    ,IDUtils.toLong(list.get(0).getValueByPropName("fbizmodelid")));
        } else {
            iBudgetBalances = queryBalanceBytype(null,dimlist,type,Long.parseLong(list.get(0).getValueByPropName("modelId").toString())
                    ,IDUtils.toLong(list.get(0).getValueByPropName("fbizmodelid")));
        }
        return iBudgetBalances;
    }

    /**
     * EB调整 通过编号查询预算余额
     * @param list
     * @param customDimsInfoCache
     * @param props
     * @return
     */
    private static Collection<IBudgetBalance> checkBalanceByBillNumber(List<DynamicInfoCollection.InfoObject> list, DynamicInfoCollection customDimsInfoCache, List<String> props) {
        // Builds adjust-check maps for one bill: non-zero cells with row members and billNumber,
        // plus custom-total maps when the model has custom dimensions (checked with business model
        // id 0). Model and business model come from the first row. The list is not deduplicated.
        Collection<IBudgetBalance> iBudgetBalances = null;
        Collection<String> type = new ArrayList<>(16);
        List<Map<String, String>> dimlist = new ArrayList<>(16);
        long modelId = Long.parseLong(list.get(0).getValueByPropName("modelId").toString());
        getDimQueryListByBatch(dimlist, list, customDimsInfoCache, props, true, false);
        if(BudgetAdjustCheckUtils.checkCustomDimExist(modelId, 0L)) {
            getDimQueryListByBatch(dimlist, list, customDimsInfoCache, props, true, true);
        }
        if (!IsExitMixturePeriod(dimlist, type)) {
            iBudgetBalances = getAllIbCollection(dimlist,null,type,Long.parseLong(list.get(0).getValueByPropName("modelId").toString())
                    ,IDUtils.toLong(list.get(0).getValueByPropName("fbizmodelid")));
        } else {
            iBudgetBalances = queryBalanceBytype(null,dimlist,type,Long.parseLong(list.get(0).getValueByPropName("modelId").toString())
                    ,IDUtils.toLong(list.get(0).getValueByPropName("fbizmodelid")));
        }
        return iBudgetBalances;
    }

    private static Map<String, List<Map<String, String>>> bgmgetDimQueryListByBatch(DynamicObject[] bills,Map<Long,List<DynamicObject>> definedDimMap) {
        // Processes bills in bill order. Custom-total maps come first when the bill has defined
        // custom dimensions, then row-member maps, both appended to the bill number's list. The
        // linked map keeps bill order.
        Map<String, List<Map<String, String>>> adjustCheckDimListMap = Maps.newLinkedHashMap();
        for (DynamicObject tempBill : bills) {
            long billId = tempBill.getLong("id");
            List<DynamicObject> defineds = definedDimMap.get(billId);

            //部分启用和全部启用都需要需要
            if (CollectionUtils.isNotEmpty(defineds)) {
                getCheckBgmBillDimList(adjustCheckDimListMap,tempBill, defineds, true);
            }
            getCheckBgmBillDimList(adjustCheckDimListMap, tempBill, defineds, false);
        }
        return adjustCheckDimListMap;
    }

    private static void getCheckBgmBillDimList(Map<String, List<Map<String, String>>> adjustCheckDimListMap, DynamicObject tempBill, List<DynamicObject> defineds, boolean customTotalFlag) {
        // Adds one condition map per detail row whose adjust amount is not zero; a null adjust
        // amount is not skipped. Header members come from the bill, and row members from the
        // detail entry. The custom dimension at position j of defineds is read from field
        // customdim(j+1) and added only when that field is filled.
        String billNo = tempBill.getString("billno");
        DynamicObjectCollection detailEntrys = tempBill.getDynamicObjectCollection("adjdetailentity");
        DynamicObject version = tempBill.getDynamicObject("version");
        DynamicObject changeType = tempBill.getDynamicObject("changeType");
        DynamicObject currency = tempBill.getDynamicObject("currency");
        DynamicObject datatype = tempBill.getDynamicObject("datatype");
        Long modelId = tempBill.getDynamicObject("model").getLong("id");
        String formType = tempBill.getString("billtype");
        String billNumber = tempBill.getString("billno");
        if (formType == null) {
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
        for (DynamicObject detailEntry : detailEntrys) {

            BigDecimal adjustValue = detailEntry.getBigDecimal("adjustdata");
            if (adjustValue != null && adjustValue.compareTo(BigDecimal.ZERO) ==0) {continue;}

            Map<String, String> dimMap = new HashMap<>(16);
            dimMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), detailEntry.getDynamicObject("budgetperiod").getString("number"));

            dimMap.put(SysDimensionEnum.Entity.getNumber(), detailEntry.getDynamicObject("entity").getString("number"));
            dimMap.put(SysDimensionEnum.Account.getNumber(), detailEntry.getDynamicObject("account").getString("number"));
            dimMap.put(SysDimensionEnum.DataType.getNumber(), datatype.getString("number"));
            dimMap.put(SysDimensionEnum.Version.getNumber(), version.getString("number"));
            dimMap.put(SysDimensionEnum.Currency.getNumber(), currency.getString("number"));
            dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changeType.getString("number"));
            dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
            dimMap.put(SysDimensionEnum.Metric.getNumber(), detailEntry.getDynamicObject("metric").getString("number"));

            for (int j = 0; j < defineds.size(); j++) {
                String number = defineds.get(j).getString("number");
                DynamicObject customDimObj = detailEntry.getDynamicObject("customdim" + (j + 1));
                if (customDimObj != null) {
                    // In custom-total mode the dimension's own number is the member, but still
                    // only for dimensions the row fills.
                    if(customTotalFlag) {
                        dimMap.put(number, number);
                    } else {
                        dimMap.put(number, customDimObj.getString("number"));
                    }
                }
            }
            dimMap.put("billNumber", billNumber);
            // Maps accumulate per bill number across both calls from bgmgetDimQueryListByBatch.
            List<Map<String, String>> dimList = adjustCheckDimListMap.computeIfAbsent(billNo, f -> Lists.newLinkedList());
            dimList.add(dimMap);
        }
    }

    /**
     * Parses each row's headDimStr as datatype|version|year|changetype|currency by locating the
     * pipes first. "DT|V1|Y|CT|CUR" has pipes at 2, 5, 7 and 10, giving DT, V1, Y, CT and CUR.
     * Each entityDimStr of the row then yields at most one condition map.
     */
    private static void getDimQueryListByBatch(List<Map<String, String>> dimlist, List<DynamicInfoCollection.InfoObject> list, DynamicInfoCollection customDimsInfoCache, List<String> props, boolean checkFlag, boolean customTotalFlag) {
        for (DynamicInfoCollection.InfoObject entryDynamicObject : list) {
            // 拿出字段提取对应的维度值
            String headDimStr = (String) entryDynamicObject.getValueByPropName("headDimStr");
            String billNumber = (String) entryDynamicObject.getValueByPropName("billno");
            String formType = (String) entryDynamicObject.getValueByPropName("billtype");
            Long modelId = Long.parseLong(entryDynamicObject.getValueByPropName("modelId").toString());
            if(formType == null) {
                formType = EbAdjBillTypeEnum.adjust.getNumber();
            }
            Map<Integer, Integer> headDimMap = new HashMap<>(16);
            int m = 1;
            for (int i = 0; i < headDimStr.length(); i++) {
                if (headDimStr.charAt(i) == '|') {
                    headDimMap.put(m, i);
                    m++;
                }
            }

            String DatatypeNumber = headDimStr.substring(0, headDimMap.get(1));
            String VersionNumber = headDimStr.substring(headDimMap.get(1) + 1, headDimMap.get(2));
            String YearNumber = headDimStr.substring(headDimMap.get(2) + 1, headDimMap.get(3));
            String ChangetypeNumber = headDimStr.substring(headDimMap.get(3) + 1, headDimMap.get(4));
            String CurrencyNumber = headDimStr.substring(headDimMap.get(4) + 1, headDimStr.length());

            // The audit-trail member is read per row, with a missing billtype treated as an
            // adjustment bill.
            String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
            List<String> entityDimStrs = (List<String>) entryDynamicObject.getValueByPropName("entityDimStrs");
            for (String entityDimStr : entityDimStrs) {

                // 如果调整值是0 跳过该行数据查询数据，加快速度
                if(checkFlag) {
                    // In adjust-check mode, cells with a zero adjust amount are skipped. The
                    // amount part lies between the first "(" and the first ")" of entityDimStr,
                    // with fields separated by "@". The adjust amount sits between the second and
                    // third "@": "x@y@-50@200" has "@" at 1, 3 and 7, so the adjust amount is -50
                    // and the cell is kept.
                    String money = entityDimStr.substring(entityDimStr.indexOf("(") + 1, entityDimStr.indexOf(")"));

                    Map<Integer, Integer> moneyMap = new HashMap<>(16);
                    int p = 1;
                    for (int i = 0; i < money.length(); i++) {
                        if (money.charAt(i) == '@') {
                            moneyMap.put(p, i);
                            p++;
                        }
                    }
                    BigDecimal adjustData = new BigDecimal(money.substring(moneyMap.get(2) + 1, moneyMap.get(3)));
                    if(adjustData.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                }

                Map<String, String> dimMap = new HashMap<>(16);

                // Pipe positions in entityDimStr give period|entity|account|custom1|custom2|...,
                // with custom member z between pipes 3+z and 4+z, so a pipe must follow the last
                // custom member. "P1|O1|A1|C1|" has pipes at 2, 5, 8 and 11, giving P1, O1, A1 and
                // C1.
                Map<Integer, Integer> charMap = new HashMap<>(16);
                int j = 1;
                for (int i = 0; i < entityDimStr.length(); i++) {
                    if (entityDimStr.charAt(i) == '|') {
                        charMap.put(j, i);
                        j++;
                    }
                }

                dimMap.put(SysDimensionEnum.Period.getNumber(), entityDimStr.substring(0, charMap.get(1)));
                dimMap.put(SysDimensionEnum.Entity.getNumber(), entityDimStr.substring(charMap.get(1) + 1, charMap.get(2)));
                dimMap.put(SysDimensionEnum.Account.getNumber(), entityDimStr.substring(charMap.get(2) + 1, charMap.get(3)));
                dimMap.put(SysDimensionEnum.DataType.getNumber(), DatatypeNumber);
                dimMap.put(SysDimensionEnum.Version.getNumber(), VersionNumber);
                dimMap.put(SysDimensionEnum.Year.getNumber(), YearNumber);
                dimMap.put(SysDimensionEnum.Currency.getNumber(), CurrencyNumber);
                dimMap.put(SysDimensionEnum.ChangeType.getNumber(), ChangetypeNumber);
                dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
                // Custom members are taken by position in the cube's custom-dimension list, so
                // that list's order must match the order of the members in entityDimStr.
                // Custom-total mode uses each dimension's number instead. A null list adds no
                // custom dimensions.
                if(customDimsInfoCache != null) {
                    int z = 0;
                    for (DynamicInfoCollection.InfoObject info : customDimsInfoCache.getValues()) {
                        if (checkFlag && customTotalFlag) {
                            dimMap.put((String) info.getValueByPropName("number"), (String) info.getValueByPropName("number"));
                        } else {
                            dimMap.put((String) info.getValueByPropName("number"), entityDimStr.substring(charMap.get(3 + z) + 1, charMap.get(4 + z)));
                        }
                        z++;
                    }
                }

                // Only adjust-check maps carry billNumber, as in the single-bill getDimQueryList.
                if(checkFlag) {
                    dimMap.put("billNumber", billNumber);
                }

                dimlist.add(dimMap);
            }
        }
    }

    /**
     * 经营预测_预算预测 批量查询模式放数据
     * @param bills
     * @param definedDimMap
     * @return
     */
    private static Map<Long, List<CompareDataPojo>> bgmgetFinalDataByPeriodAndOrgByBatch(DynamicObject[] bills, Map<Long,List<DynamicObject>> definedDimMap) {
        //key：单据id
        Map<Long, List<CompareDataPojo>> comMap = new HashMap<>(16);

        // Builds records per bill id from adjdetailentity. Detail rows with the same period,
        // entity, account, metric and filled custom members are merged: adjust amounts are summed
        // and the later row's final amount is kept. Submit values are read only for eb_adjustbill
        // and eb_adjpstbill bills.
        for (int i = 0; i < bills.length; i++) {
            DynamicObject tempBill = bills[i];
            String entityNumber = tempBill.getDataEntityType().getName();
            long billId = tempBill.getLong("id");
            List<CompareDataPojo> pojos = comMap.computeIfAbsent(billId,v -> new ArrayList<>(16));

            DynamicObjectCollection detailEntrys = tempBill.getDynamicObjectCollection("adjdetailentity");
            DynamicObject version = tempBill.getDynamicObject("version");
            DynamicObject changeType = tempBill.getDynamicObject("changeType");
            DynamicObject currency = tempBill.getDynamicObject("currency");
            DynamicObject datatype = tempBill.getDynamicObject("datatype");
            DynamicObject model = tempBill.getDynamicObject("model");
            DynamicObject bizModel = tempBill.getDynamicObject("bizmodel");
            // The defined custom dimensions are looked up by bill id, and their order decides
            // which customdim field belongs to each.
            List<DynamicObject> defineds = definedDimMap.get(billId);

            StringBuilder rowDimMembers = new StringBuilder();
            Map<String, CompareDataPojo> rowDataMap = new HashMap<>(16);

            for (DynamicObject detailEntry : detailEntrys) {
                CompareDataPojo pojo = new CompareDataPojo();
                DynamicObject tempObj = detailEntry.getDynamicObject("budgetperiod");
                pojo.setPreiod(tempObj.getString("number"));
                pojo.setPreiodName(tempObj.getString("name"));
                // The merge key joins dimension@member pairs with "!!" and also repeats the entity
                // number on its own. It only needs to be equal for equal members within one bill.
                rowDimMembers.append(SysDimensionEnum.BudgetPeriod.getNumber()).append("@").append(tempObj.getString("number")).append("!!");
                tempObj = detailEntry.getDynamicObject("entity");
                rowDimMembers.append(SysDimensionEnum.Entity.getNumber()).append("@").append(tempObj.getString("number")).append("!!");
                pojo.setOrgnumber(tempObj.getString("number"));
                rowDimMembers.append(tempObj.getString("number")).append("!!");
                tempObj = detailEntry.getDynamicObject("account");
                pojo.setAccountNumber(tempObj.getString("number"));
                rowDimMembers.append(SysDimensionEnum.Account.getNumber()).append("@").append(tempObj.getString("number")).append("!!");
                tempObj = detailEntry.getDynamicObject("metric");
                pojo.setMetricNumber(tempObj.getString("number"));
                rowDimMembers.append(SysDimensionEnum.Metric.getNumber()).append("@").append(tempObj.getString("number"));
                pojo.setDatatypeNumber(datatype.getString("number"));
                pojo.setVersionNumber(version.getString("number"));
                pojo.setChangetypeNumber(changeType.getString("number"));
                pojo.setCurrencyNumber(currency.getString("number"));
                BigDecimal adjustData = detailEntry.getBigDecimal("adjustdata");
                BigDecimal finalData = detailEntry.getBigDecimal("finaldata");
                pojo.setBillNumber(tempBill.getString("billno"));
                pojo.setAdjustdata(adjustData);
                pojo.setFinaldata(finalData);
                if("eb_adjustbill".equals(entityNumber) || "eb_adjpstbill".equals(entityNumber)) {
                    pojo.setSubmitValue(detailEntry.getBigDecimal("submitvalue"));
                }
                pojo.setLimitBalance(detailEntry.getBigDecimal("limitbalance"));
                // Convert.toBool is given true as the default for the beyond flag.
                pojo.setBeyond(Convert.toBool(detailEntry.get("beyond"), true));

                // Both custom maps are the same instance, keyed by dimension number. Custom
                // dimension j of defineds is read from customdim(j+1) and skipped when empty, so
                // an empty dimension is also absent from the key.
                Map<String, String> dimNumbersMap =  new HashMap<>(16);
                for (int j = 0; j < defineds.size(); j++) {
                    String number = defineds.get(j).getString("number");
                    DynamicObject customDimObj = detailEntry.getDynamicObject("customdim" + (j + 1));
                    if(customDimObj != null) {
                        dimNumbersMap.put(number, customDimObj.getString("number"));
                        rowDimMembers.append("!!").append(number).append("@").append(customDimObj.getString("number"));
                    }
                }
                pojo.setCustomdimMap(dimNumbersMap);
                pojo.setCustomdimMemberMap(dimNumbersMap);

                pojo.setModel(model.getLong("id"));
                pojo.setBizmodel(bizModel.getLong("id"));

                // Merge example: rows with adjust -10 and -15 and the same members give one record
                // with -25 and the second row's final amount.
                if (rowDataMap.containsKey(rowDimMembers.toString())) {
                    CompareDataPojo dataPojo = rowDataMap.get(rowDimMembers.toString());
                    BigDecimal newAdjustData = dataPojo.getAdjustdata().add(adjustData);
                    dataPojo.setAdjustdata(newAdjustData);
                    dataPojo.setFinaldata(finalData);
                } else {
                    rowDataMap.put(rowDimMembers.toString(), pojo);
                    pojos.add(pojo);
                }
                // Cleared so the next detail row's key starts empty.
                rowDimMembers.setLength(0);
            }
        }
        return comMap;
    }

    private static Map<String, List<CompareDataPojo>> bgmGetCheckDataByPeriodAndOrgByBatch(DynamicObject[] bills, Map<Long,List<DynamicObject>> definedDimMap) {
        //key：单据Number
        Map<String, List<CompareDataPojo>> comMap = new HashMap<>(16);

        // Builds adjust-check records keyed by bill number: one per detail row with a non-zero
        // adjust amount, with no merging. A bill with only zero rows still gets an empty list,
        // because its entry is created before its rows are read.
        for (int i = 0; i < bills.length; i++) {
            DynamicObject tempBill = bills[i];
            String entityNumber = tempBill.getDataEntityType().getName();
            long billId = tempBill.getLong("id");
            String billNo = tempBill.getString("billno");
            List<CompareDataPojo> pojos = comMap.computeIfAbsent(billNo,v -> new ArrayList<>(16));

            DynamicObjectCollection detailEntrys = tempBill.getDynamicObjectCollection("adjdetailentity");
            DynamicObject version = tempBill.getDynamicObject("version");
            DynamicObject changeType = tempBill.getDynamicObject("changeType");
            DynamicObject currency = tempBill.getDynamicObject("currency");
            DynamicObject datatype = tempBill.getDynamicObject("datatype");
            DynamicObject model = tempBill.getDynamicObject("model");
            DynamicObject bizModel = tempBill.getDynamicObject("bizmodel");
            List<DynamicObject> defineds = definedDimMap.get(billId);
            for (DynamicObject detailEntry : detailEntrys) {
                if(detailEntry.getBigDecimal("adjustdata").compareTo(BigDecimal.ZERO) ==0){
                    continue;
                }
                CompareDataPojo pojo = new CompareDataPojo();
                DynamicObject tempObj = detailEntry.getDynamicObject("budgetperiod");
                pojo.setPreiod(tempObj.getString("number"));
                pojo.setPreiodName(tempObj.getString("name"));
                tempObj = detailEntry.getDynamicObject("entity");
                pojo.setOrgnumber(tempObj.getString("number"));
                tempObj = detailEntry.getDynamicObject("account");
                pojo.setAccountNumber(tempObj.getString("number"));
                tempObj = detailEntry.getDynamicObject("metric");
                pojo.setMetricNumber(tempObj.getString("number"));
                pojo.setDatatypeNumber(datatype.getString("number"));
                pojo.setVersionNumber(version.getString("number"));
                pojo.setChangetypeNumber(changeType.getString("number"));
                pojo.setCurrencyNumber(currency.getString("number"));
                pojo.setBillNumber(tempBill.getString("billno"));
                pojo.setAdjustdata(detailEntry.getBigDecimal("adjustdata"));
                pojo.setFinaldata(detailEntry.getBigDecimal("finaldata"));
                // Submit values are read only for eb_adjustbill and eb_adjpstbill, as in the
                // merged builder.
                if("eb_adjustbill".equals(entityNumber) || "eb_adjpstbill".equals(entityNumber)) {
                    pojo.setSubmitValue(detailEntry.getBigDecimal("submitvalue"));
                }
                pojo.setLimitBalance(detailEntry.getBigDecimal("limitbalance"));
                pojo.setBeyond(Convert.toBool(detailEntry.get("beyond"), true));
                Map<String, String> dimNumbersMap =  new HashMap<>(16);
                for (int j = 0; j < defineds.size(); j++) {
                    String number = defineds.get(j).getString("number");
                    DynamicObject customDimObj = detailEntry.getDynamicObject("customdim" + (j + 1));
                    if(customDimObj != null) {
                        dimNumbersMap.put(number, customDimObj.getString("number"));
                    }
                }
                pojo.setCustomdimMap(dimNumbersMap);
                pojo.setCustomdimMemberMap(dimNumbersMap);

                pojo.setModel(model.getLong("id"));
                pojo.setBizmodel(bizModel.getLong("id"));
                pojos.add(pojo);
            }

        }
        return comMap;
    }

    /**
     * 批量查询模式放数据
     * @param map
     * @param props
     * @return
     */
    private static Map<String, List<CompareDataPojo>> getFinalDataByPeriodAndOrgByBatch(Map<String, List<DynamicInfoCollection.InfoObject>> map, List<String> props, Map<String, DynamicInfoCollection> CustomDimInfo) {
        //key：主体
        Map<String, List<CompareDataPojo>> comMap = new HashMap<>(16);
        // Builds one record per entityDimStr of every row in each cube. Period, entity, account
        // and custom members come from the pipe-separated part; adjust and final amounts come from
        // the "@"-separated part in parentheses; header members come from headDimStr. Zero-adjust
        // cells are kept here, and getBillNumberCheckDataMap filters them later.
        List<CompareDataPojo> com;
        CompareDataPojo cdp;

        for (Map.Entry<String, List<DynamicInfoCollection.InfoObject>> entry : map.entrySet()) {
            String cube = entry.getKey();
            if(!comMap.containsKey(cube)) {
                com = new ArrayList<>(16);

                for (DynamicInfoCollection.InfoObject in : entry.getValue()) {
                    List<String> entityDimStrs = (List<String>) in.getValueByPropName("entityDimStrs");
                    for (int k = 0; k < entityDimStrs.size(); k++) {
                        cdp = new CompareDataPojo();
                        String entityDimStr = entityDimStrs.get(k);
                        Map<Integer, Integer> charMap = new HashMap<>(16);
                        int j = 1;
                        for (int i = 0; i < entityDimStr.length(); i++) {
                            if (entityDimStr.charAt(i) == '|') {
                                charMap.put(j, i);
                                j++;
                            }
                        }
                        cdp.setPreiod(entityDimStr.substring(0, charMap.get(1)));
                        cdp.setOrgnumber(entityDimStr.substring(charMap.get(1) + 1, charMap.get(2)));
                        cdp.setAccountNumber(entityDimStr.substring(charMap.get(2) + 1, charMap.get(3)));


                        // Custom members are read only when the cube has custom-dimension info;
                        // otherwise the record keeps its default custom maps.
                        DynamicInfoCollection dynamicInfoCollection = CustomDimInfo.get(cube);
                        if(dynamicInfoCollection != null) {
                            int z = 0;
                            Map<String, String> CustomdimMap = new HashMap<>(16);
                            Map<String, String> customDimMemberMap = new HashMap<>(16);
                            for (DynamicInfoCollection.InfoObject info : dynamicInfoCollection.getValues()) {
                                // Both custom maps are keyed by dimension number and filled in the
                                // cube's custom-dimension order, which must match the members'
                                // positions in entityDimStr.
                                CustomdimMap.put((String) info.getValueByPropName("number"), entityDimStr.substring(charMap.get(3 + z) + 1, charMap.get(4 + z)));
                                customDimMemberMap.put((String) info.getValueByPropName("number"), entityDimStr.substring(charMap.get(3 + z) + 1, charMap.get(4 + z)));
                                z++;
                            }
                            cdp.setCustomdimMap(CustomdimMap);
                            cdp.setCustomdimMemberMap(customDimMemberMap);
                        }

                        cdp.setBillNumber((String)in.getValueByPropName("billno"));

                        // The adjust amount lies between the second and third "@", and the final
                        // amount follows the third: "x@y@-50@200" gives adjust -50 and final 200.
                        String money = entityDimStr.substring(entityDimStr.indexOf("(") + 1, entityDimStr.indexOf(")"));
                        Map<Integer, Integer> moneyMap = new HashMap<>(16);
                        int p = 1;
                        for (int i = 0; i < money.length(); i++) {
                            if (money.charAt(i) == '@') {
                                moneyMap.put(p, i);
                                p++;
                            }
                        }
                        cdp.setAdjustdata(new BigDecimal(money.substring(moneyMap.get(2) + 1, moneyMap.get(3))));
                        cdp.setFinaldata(new BigDecimal(money.substring(moneyMap.get(3) + 1, money.length())));

                        String headDimStr = (String) in.getValueByPropName("headDimStr");
                        Map<Integer, Integer> headDimMap = new HashMap<>(16);
                        int m = 1;
                        for (int i = 0; i < headDimStr.length(); i++) {
                            if (headDimStr.charAt(i) == '|') {
                                headDimMap.put(m, i);
                                m++;
                            }
                        }
                        // headDimStr holds datatype|version|year|changetype|currency, and the
                        // currency runs to the end of the string.
                        cdp.setDatatypeNumber(headDimStr.substring(0, headDimMap.get(1)));
                        cdp.setVersionNumber(headDimStr.substring(headDimMap.get(1) + 1, headDimMap.get(2)));
                        cdp.setYearNumber(headDimStr.substring(headDimMap.get(2) + 1, headDimMap.get(3)));
                        cdp.setChangetypeNumber(headDimStr.substring(headDimMap.get(3) + 1, headDimMap.get(4)));
                        cdp.setCurrencyNumber(headDimStr.substring(headDimMap.get(4) + 1, headDimStr.length()));
                        cdp.setModel(Long.parseLong(in.getValueByPropName("modelId").toString()));
                        com.add(cdp);

                    }
                }
                comMap.put(cube, com);
            }
        }
        return comMap;
    }

}
