/*
 * Static helpers for budget adjustment bills, holding no state beyond constants and reading models
 * through ModelCacheContext.getOrCreate. One group builds custom-dimension descriptors whose
 * control keys take the form "adjcustomdimN"; other methods drop the first three characters to get
 * "customdimN", the key used by getCustomDimsByModel and getCustomDimsByBizModel. A second group
 * sorts dimension maps by period granularity (quarter, half year, month), queries budget balances
 * once per granularity through BgControlCallerImpl, and then matches each balance against compare
 * data with isDimMemberSame. The rest read model parameters chosen by bill type, check bill
 * status, rename custom-dimension fields on detail rows and batch-load referenced objects.
 */
package kd.epm.eb.business.adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.service.ExpenseAdjustBillServiceImpl;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.business.adjust.service.OverallAdjustBillServiceImpl;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BudgetAdjustCheckUtils;

/**
 * 调整单公共功能类
 */
public class AdjustHelper {

    public static final String SUBMIT_BAR = "submit";
    public static final String SAVE_BAR = "save";
    public static final String ENTRY_ENTITY = "entryentity";
    /**
     * Name of the detail entry collection that refactorDynamicObject rewrites on a bill.
     */
    public static final String ADJ_DETAIL_ENTITY = "adjdetailentity";
    public static final int PERIOD_GROUP_COUNTS = 19;
    public static final String formType_adjust = "1";//调整单
    public static final String formType_adjpst = "2";//冲减单
    public static final String billstatus_key = "billstatus";

    /**
     * Returns the singleton service for EXPENSE or OVERALL; any other enum value falls through the
     * switch and yields null, so callers must handle a null service.
     */
    public static IAdjustBillService getInstance(AdjustBillEnum adjustBillEnum) {
        IAdjustBillService adjustBillService = null;
        switch (adjustBillEnum) {
            case EXPENSE:
                adjustBillService = ExpenseAdjustBillServiceImpl.getInstance();
                break ;
            case OVERALL:
                adjustBillService = OverallAdjustBillServiceImpl.getInstance();
                break ;
            default:
                break ;
        }
        return adjustBillService ;
    }

    /**
     * 根据模型获取自定义字段に関する情報
     *
     * @param modelId 模型Id
     * @return 自定义字段封装到DynamicInfoCollection
     */
    public static DynamicInfoCollection buildCustomDimInfo(Long modelId) {

        // Columns are positional: each addInfo call below must pass seven values in exactly this
        // order.
        DynamicInfoCollection customDimInfo = new DynamicInfoCollection("customDimInfo", new String[]
                {"controlkey", "number", "shortnumber", "name", "id", "defMemberId", "defMemberNum"});
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList();
        // Preset (system) dimensions are skipped, so only custom dimensions get a row, in the
        // cache's dimension order.
        List<Dimension> customDimList = new ArrayList<>(dimensionList.size());
        for (Dimension dimension : dimensionList)
        {
            if (!dimension.isPreset())
            {
                customDimList.add(dimension);
            }
        }
        // Control keys are numbered from 1 in custom-dimension order, e.g. the second custom
        // dimension gets "adjcustomdim2"; getRowCustomDimInfo later reuses these keys as they are.
        int seq = 1 ;
        for (Dimension dimension : customDimList)
        {
            // Looks up the dimension's none member with view id 0L, and the next line reads its id
            // and number without a null check, so this overload expects every custom dimension to
            // have that member.
            Member member = dimension.getMember(0L, dimension.getNoneNumber());// 无
            //获取无数据成员的id编号
            customDimInfo.addInfo(new Object[]{"adjcustomdim" + seq++, dimension.getNumber(), dimension.getShortNumber(),
                    dimension.getName(), String.valueOf(dimension.getId()), String.valueOf(member.getId()), member.getNumber()});
        }
        return customDimInfo;
    }

    /**
     * 根据模型获取自定义字段に関する情報
     *
     * @param modelId 模型Id
     * @return 自定义字段封装到DynamicInfoCollection
     */
    public static DynamicInfoCollection buildCustomDimInfo(Long modelId, Long bizModelId) {
        // Same seven-column layout as the single-argument overload, but dimensions and views come
        // from the business model.
        DynamicInfoCollection customDimInfo = new DynamicInfoCollection("customDimInfo", new String[]
                {"controlkey", "number", "shortnumber", "name", "id", "defMemberId", "defMemberNum"});
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Maps a dimension number to the view id configured for this business model; a dimension
        // with no entry gives a null view id for the lookup below.
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(bizModelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModelId);
        List<Dimension> customDimList = new ArrayList<>(dimensionList.size());
        for (Dimension dimension : dimensionList)
        {
            if (!dimension.isPreset())
            {
                customDimList.add(dimension);
            }
        }
        int seq = 1 ;
        for (Dimension dimension : customDimList)
        {
            Long viewId = dimViewMap.get(dimension.getNumber());
            // Unlike the model-level overload, a missing none member is tolerated: the row is
            // still added but with empty defMemberId and defMemberNum.
            Member member = dimension.getMember(viewId, dimension.getNoneNumber());// 无维度
            //获取无数据成员的id编号
            if (member != null)
            {
                customDimInfo.addInfo(new Object[]{"adjcustomdim" + seq++, dimension.getNumber(), dimension.getShortNumber(),
                        dimension.getName(), String.valueOf(dimension.getId()), String.valueOf(member.getId()), member.getNumber()});
            }
            else
            {
                customDimInfo.addInfo(new Object[]{"adjcustomdim" + seq++, dimension.getNumber(), dimension.getShortNumber(),
                        dimension.getName(), String.valueOf(dimension.getId()), "", ""});
            }
        }
        return customDimInfo;
    }

    /**
     * 根据表单上的主体以及科目返回的维度值过滤掉非法的自定义字段
     *
     * @param customDims 表单上的自定义字段
     * @param datasetId  维度id
     * @return 自定义字段
     */
    public static DynamicInfoCollection getRowCustomDimInfo(DynamicInfoCollection customDims, Long modelId, Long datasetId) {
        // Result keeps the same seven columns, so it can be used wherever the output of
        // buildCustomDimInfo is expected.
        DynamicInfoCollection rowCustomDim = new DynamicInfoCollection("customDimInfo", new String[]
                {"controlkey", "number", "shortnumber", "name", "id", "defMemberId", "defMemberNum"});
        // A dataset id of 0 is what getDatasetId returns for a null or zero account, so no account
        // means an empty result rather than a cache lookup.
        if (datasetId == 0L) {
            return rowCustomDim;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Only the dimensions attached to this dataset are considered, which narrows the form's
        // full custom-dimension list to the ones valid for this row.
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
        List<Dimension> customDimList = new ArrayList<>(dimensionList.size());
        for (Dimension dimension : dimensionList)
        {
            if (!dimension.isPreset())
            {
                customDimList.add(dimension);
            }
        }
        // Output order follows the dataset's dimension order, not the order in customDims, and
        // only dimensions present in both lists appear.
        for (Dimension dimension : customDimList)
        {
            String dimensionId = String.valueOf(dimension.getId());
            List<DynamicInfoCollection.InfoObject> customDimsValues = customDims.getValues();
            for (DynamicInfoCollection.InfoObject dimInfo : customDimsValues)
            {
                // Ids are compared as strings because buildCustomDimInfo stores them through
                // String.valueOf; e.g. dimension id 1001 matches an info row whose id is "1001".
                String id = (String) dimInfo.getValueByPropName("id");
                if (id.equals(dimensionId))
                {
                    String dimKey = (String) dimInfo.getValueByPropName("controlkey");
                    String number = (String) dimInfo.getValueByPropName("number");
                    String shortNum = (String) dimInfo.getValueByPropName("shortnumber");
                    String name = (String) dimInfo.getValueByPropName("name");
                    String defMemberId = (String) dimInfo.getValueByPropName("defMemberId");
                    String defMemberNum = (String) dimInfo.getValueByPropName("defMemberNum");
                    // The control key is copied from the form row rather than renumbered, so a row
                    // that keeps only the second and third custom dimensions still uses
                    // "adjcustomdim2" and "adjcustomdim3".
                    rowCustomDim.addInfo(new Object[]{dimKey, number, shortNum, name, id, defMemberId, defMemberNum});
                    break;
                }
            }
        }
        return rowCustomDim;
    }

    /**
     * 根据科目Id返回对应的维度Id
     *
     * @param accountId 科目成员id
     * @return 维度id
     */
    public static Long getDatasetId(Long accountId) {
        // Treats a missing account and account id 0 the same way, returning the 0 sentinel that
        // getRowCustomDimInfo checks for.
        if (accountId == null || accountId == 0L)
        {
            return 0L;
        }
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "=", accountId);
        // Reads the dataset field of the account member tree record whose id equals the account
        // id.
        DynamicObject accountObj = QueryServiceHelper.queryOne("epm_accountmembertree", "dataset", qfBuilder.toArray());
        return accountObj.getLong("dataset");
    }

    /**
     * Returns true as soon as the dataset's dimension numbers include the internal-company system
     * dimension number.
     */
    public static boolean isHasInternalCompany(Long modelId, Long datasetId) {
        boolean hasInternalCompany = false;
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        String[] dimensionNums = modelCache.getDimensionNums(datasetId);
        for (String dimensionNum : dimensionNums)
        {
            if (SysDimensionEnum.InternalCompany.getNumber().equals(dimensionNum))
            {
                hasInternalCompany = true;
                break;
            }
        }
        return hasInternalCompany;
    }

    /**
     * 获取cellMeta
     *
     * @param dimMemberMap 维度成员
     * @return cellMeta数组
     */
    public static String[] getCellMeta(Map<String, String> dimMemberMap, String[] dimensionNums) {
        // The array is sized by the map, not by dimensionNums, so a map key that is absent from
        // dimensionNums, or maps to an empty value, leaves a null slot at the end.
        int length = dimMemberMap.size();
        //计算CellMeta
        String[] cellMeta = new String[length];
        int index = 0;
        // Values are placed in dimensionNums order and empty members are skipped; e.g. map
        // {Entity:E1, Account:A1} with dims [Account, Entity, Year] gives ["A1", "E1"].
        for (String dimNum : dimensionNums)
        {
            String dimMemberNum = dimMemberMap.get(dimNum);
            if (StringUtils.isNotEmpty(dimMemberNum))
            {
                cellMeta[index++] = dimMemberNum;
            }
        }
        return cellMeta;
    }

    /**
     * 判断是否维度集中同时出现的多种类型的会计期间
     *
     * @param dimList 维度结合
     * @param types   控制类型
     * @return 是否存在混合期间
     */
    public static boolean isExitMixturePeriod(List<Map<String, String>> dimList, Collection<String> types) {

        // Counters for how many Period or BudgetPeriod values fall in each granularity; values
        // matching no pattern are counted nowhere.
        int quarterCount = 0;
        int halfYearCount = 0;
        int monthCount = 0;
        for (Map<String, String> map : dimList)
        {
            for (Map.Entry<String, String> entry : map.entrySet())
            {
                if ("Period".equals(entry.getKey()))
                {
                    String value = entry.getValue();
                    if (value.startsWith("Q_"))
                    {
                        quarterCount++;
                    }
                    else if (value.startsWith("HF_"))
                    {
                        halfYearCount++;
                    }
                    else if (value.startsWith("M_"))
                    {
                        monthCount++;
                    }
                }
                if ("BudgetPeriod".equals(entry.getKey()))
                {
                    String value = entry.getValue();
                    // Budget period members are matched by a ".Q", ".H" or ".M" substring anywhere
                    // in the number; plain period members are matched by a "Q_", "HF_" or "M_"
                    // prefix.
                    if (value.indexOf(".Q") >= 0)
                    {
                        quarterCount++;
                    }
                    else if (value.indexOf(".H") >= 0)
                    {
                        halfYearCount++;
                    }
                    else if (value.indexOf(".M") >= 0)
                    {
                        monthCount++;
                    }
                }
            }
        }

        // Exactly one granularity must be present to succeed; e.g. Period values Q_1 and Q_2 give
        // quarterCount 2 and add QUARTER, while Q_1 together with M_3 gives false and leaves types
        // unchanged.
        if (quarterCount != 0 && halfYearCount == 0 && monthCount == 0)
        {
            types.add(BgControlSettingTypeEnum.QUARTER.getNumber());
        }
        else if (quarterCount == 0 && halfYearCount != 0 && monthCount == 0)
        {
            types.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
        }
        else if (quarterCount == 0 && halfYearCount == 0 && monthCount != 0)
        {
            types.add(BgControlSettingTypeEnum.MONTH.getNumber());
        }
        else
        {
            // Also reached when all three counters are zero, i.e. no period member was recognised,
            // so an empty dimList returns false.
            return false;
        }
        return true;
    }

    /**
     * 获取所有的预算余额集合
     *
     * @param modelId             模型id
     * @param dimList             查询的维度集合
     * @param types               类型
     * @param compareDataPojoList 对比数据
     * @param formType            单据类型
     * @return 预算余额集合
     */
    public static Collection<IBudgetBalance> getAllIbCollection(Long modelId, List<Map<String, String>> dimList,
                                                                Collection<String> types, List<CompareDataPojo> compareDataPojoList, String formType) {
        // Accumulates balances from up to three separate queries, in the order quarter, half year,
        // month.
        Collection<IBudgetBalance> cl = new ArrayList<>();
        //将加入会计期的数据分别加入到不同集合 季度 半年 月份
        List<Map<String, String>> qlist = new ArrayList<>();
        List<Map<String, String>> hlist = new ArrayList<>();
        List<Map<String, String>> mlist = new ArrayList<>();
        // Each map is routed by its Period prefix or its BudgetPeriod substring; a map is added
        // once for each of its keys that matches, so it is routed by every period key it carries.
        for (int k = 0; k < dimList.size(); k++)
        {
            for (String key : dimList.get(k).keySet())
            {
                if (("Period".equals(key) && dimList.get(k).get(key).startsWith("Q_")) ||
                        ("BudgetPeriod".equals(key) && dimList.get(k).get(key).contains(".Q")))
                {
                    qlist.add(dimList.get(k));
                }
                else if (("Period".equals(key) && dimList.get(k).get(key).startsWith("HF_")) ||
                        ("BudgetPeriod".equals(key) && dimList.get(k).get(key).contains(".HF")))
                {
                    hlist.add(dimList.get(k));
                }
                else if (("Period".equals(key) && dimList.get(k).get(key).startsWith("M_")) ||
                        ("BudgetPeriod".equals(key) && dimList.get(k).get(key).contains(".M")))
                {
                    mlist.add(dimList.get(k));
                }
            }
        }
        //列表有数据时才执行查询语句
        Collection<IBudgetBalance> budgetBalances;
        // types is used as scratch space: anything the caller left in it joins the first query,
        // and each block clears it afterwards, so it is empty on return whenever any bucket was
        // queried.
        if (qlist.size() != 0)
        {
            types.add(BgControlSettingTypeEnum.QUARTER.getNumber());
            // A granularity whose list is empty triggers no query at all, so a list with only
            // monthly maps makes a single call.
            budgetBalances = queryBalance(modelId, qlist, types, compareDataPojoList, formType);
            cl.addAll(budgetBalances);
            types.clear();
        }
        if (hlist.size() != 0)
        {
            types.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
            budgetBalances = queryBalance(modelId, hlist, types, compareDataPojoList, formType);
            cl.addAll(budgetBalances);
            types.clear();
        }
        if (mlist.size() != 0)
        {
            types.add(BgControlSettingTypeEnum.MONTH.getNumber());
            budgetBalances = queryBalance(modelId, mlist, types, compareDataPojoList, formType);
            cl.addAll(budgetBalances);
            types.clear();
        }
        return cl;
    }

    /**
     * eb+版本 所有预算余额集合
     *
     * @param modelId             模型id
     * @param bizModelId          业务模型id
     * @param dimList             查询维度集合
     * @param types               控制级别集合
     * @param compareDataPojoList 对比数据
     * @param formType            单据类型
     * @return 预算余额集合
     */
    public static Collection<IBudgetBalance> getBgmAllIbCollection(Long modelId, Long bizModelId, List<Map<String, String>> dimList,
                                                                   Collection<String> types, List<CompareDataPojo> compareDataPojoList, String formType) {
        // Same bucketing and query order as getAllIbCollection, but every query is scoped to
        // bizModelId through queryBgmBalance.
        Collection<IBudgetBalance> cl = new ArrayList<>();
        //将加入会计期的数据分别加入到不同集合 季度 半年 月份
        List<Map<String, String>> qlist = new ArrayList<>();
        List<Map<String, String>> hlist = new ArrayList<>();
        List<Map<String, String>> mlist = new ArrayList<>();
        for (int k = 0; k < dimList.size(); k++)
        {
            for (String key : dimList.get(k).keySet())
            {
                if (("Period".equals(key) && dimList.get(k).get(key).startsWith("Q_")) ||
                        ("BudgetPeriod".equals(key) && dimList.get(k).get(key).contains(".Q")))
                {
                    qlist.add(dimList.get(k));
                }
                else if (("Period".equals(key) && dimList.get(k).get(key).startsWith("HF_")) ||
                        ("BudgetPeriod".equals(key) && dimList.get(k).get(key).contains(".HF")))
                {
                    hlist.add(dimList.get(k));
                }
                else if (("Period".equals(key) && dimList.get(k).get(key).startsWith("M_")) ||
                        ("BudgetPeriod".equals(key) && dimList.get(k).get(key).contains(".M")))
                {
                    mlist.add(dimList.get(k));
                }
            }
        }
        //列表有数据时才执行查询语句
        Collection<IBudgetBalance> budgetBalances;
        // types is again filled with a single granularity per call and cleared after it, so the
        // caller should pass an empty collection.
        if (qlist.size() != 0)
        {
            types.add(BgControlSettingTypeEnum.QUARTER.getNumber());
            budgetBalances = queryBgmBalance(modelId, bizModelId, qlist, types, compareDataPojoList, formType);
            cl.addAll(budgetBalances);
            types.clear();
        }
        if (hlist.size() != 0)
        {
            types.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
            budgetBalances = queryBgmBalance(modelId, bizModelId, hlist, types, compareDataPojoList, formType);
            cl.addAll(budgetBalances);
            types.clear();
        }
        if (mlist.size() != 0)
        {
            types.add(BgControlSettingTypeEnum.MONTH.getNumber());
            budgetBalances = queryBgmBalance(modelId, bizModelId, mlist, types, compareDataPojoList, formType);
            cl.addAll(budgetBalances);
            types.clear();
        }
        return cl;
    }

    /**
     * 获取预算余额
     *
     * @param modelId             模型id
     * @param dimList             维度集合
     * @param types               控制类型
     * @param compareDataPojoList 对比数据
     * @param formType            单据类型
     * @return 预算余额对象集合
     */
    public static Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> dimList, Collection<String> types,
                                                          List<CompareDataPojo> compareDataPojoList, String formType) {

        // Builds a new control caller for each call and picks one of two queryBalance overloads
        // depending on the reduce-bill setting.
        BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
        // This initial list is replaced by whichever query branch runs below.
        Collection<IBudgetBalance> iBudgetBalances = new ArrayList<>(16);
        //如果开启了冲减单，需要传入调整单数据
        if (ControlParamsSettingUtil.isOpenReduceBill(modelId, formType))
        {
            Map<String, BigDecimal> submitValueMap = BudgetAdjustCheckUtils.getAdjustValueMap(compareDataPojoList, "submitValue", formType);
            iBudgetBalances = bgControlCaller.queryBalance(modelId, dimList, types, true, true, submitValueMap);
        }
        else
        {
            // Without reduce bills the compare data and formType play no further part in the
            // query.
            iBudgetBalances = bgControlCaller.queryBalance(modelId, dimList, types, true, true);
        }
        return iBudgetBalances;
    }

    /**
     * 获取EB+预算余额
     *
     * @param modelId             模型id
     * @param bizModelId          业务模型
     * @param dimList             维度集合
     * @param types               控制级别
     * @param compareDataPojoList 对比数据
     * @param formType            表单类型
     * @return 预算余额
     */
    public static Collection<IBudgetBalance> queryBgmBalance(Long modelId, Long bizModelId, List<Map<String, String>> dimList, Collection<String> types,
                                                             List<CompareDataPojo> compareDataPojoList, String formType) {
        // Mirrors queryBalance, but both calls also pass bizModelId so the balances are limited to
        // that business model.
        BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
        Collection<IBudgetBalance> iBudgetBalances;
        //开启了冲减单，传入调整单数据
        if (ControlParamsSettingUtil.isOpenReduceBill(modelId, formType))
        {
            // Submitted amounts are built from compareDataPojoList only in this branch; in the
            // other branch the list is not read.
            Map<String, BigDecimal> submitValueMap =
                    BudgetAdjustCheckUtils.getAdjustValueMap(compareDataPojoList, "submitValue", formType);
            iBudgetBalances = bgControlCaller.queryBalance(modelId, dimList, types, true, true, bizModelId, submitValueMap);
        }
        else
        {
            iBudgetBalances = bgControlCaller.queryBalance(modelId, dimList, types, true, true, bizModelId);
        }
        return iBudgetBalances;
    }

    /**
     * 判断预算余额与对比数据的维度成员是否一致
     *
     * @param budgetBalance 预算余额
     * @param compareData   对比数据
     * @param customDims    自定义维度
     * @return true 一致
     */
    public static boolean isDimMemberSame(IBudgetBalance budgetBalance, CompareDataPojo compareData, DynamicInfoCollection customDims) {
        // Stays true unless a custom dimension shows a conflicting member, so a compare record
        // with no custom dimensions passes that part of the check.
        boolean isCustomDimSame = true;
        String version = budgetBalance.getVersion(true).getNumber();
        String currency = budgetBalance.getCurrency(true).getNumber();
        String account = budgetBalance.getAccount(true).getNumber();
        String orgUnit = budgetBalance.getOrgUnit(true).getNumber();
        // The model type decides which fixed dimensions are compared: EB models compare year and
        // period, others compare metric and budget period, and no year.
        boolean isEb = budgetBalance.getBizModel().isEBByModel();
        boolean isFixDimSame;
        if (isEb)
        {
            String year = budgetBalance.getYear(true).getNumber();
            String period = budgetBalance.getPeriod(true).getNumber();
            // Every fixed member must be equal; the balance's numbers are the receivers of equals,
            // so a null from compareData gives false, not an exception.
            isFixDimSame = account.equals(compareData.getAccountNumber()) && orgUnit.equals(compareData.getOrgnumber())
                    && period.equals(compareData.getPreiod()) && version.equals(compareData.getVersionNumber())
                    && year.equals(compareData.getYearNumber()) && currency.equals(compareData.getCurrencyNumber());
        }
        else
        {
            String metric = budgetBalance.getMember(true, SysDimensionEnum.Metric.getNumber()).getNumber();
            String period = budgetBalance.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber();
            isFixDimSame = account.equals(compareData.getAccountNumber()) && orgUnit.equals(compareData.getOrgnumber())
                    && metric.equals(compareData.getMetricNumber()) && period.equals(compareData.getPreiod())
                    && version.equals(compareData.getVersionNumber())
                    && currency.equals(compareData.getCurrencyNumber());
        }
        Map<String, String> customDimMap = compareData.getCustomdimMap();
        // Custom dimensions are checked only when the compare data carries a non-empty custom map.
        if (customDimMap != null && customDimMap.size() > 0)
        {
            for (DynamicInfoCollection.InfoObject customDim : customDims.getValues())
            {
                String controlKey = (String) customDim.getValueByPropName("controlkey");
                String memberNumber = (String) customDim.getValueByPropName("number");
                // The dimension number from the descriptor selects the member on the balance; a
                // dimension the balance does not use is skipped.
                kd.epm.eb.common.model.Member member = budgetBalance.getMember(true, memberNumber);
                if (member == null)
                {
                    continue;
                }
                // The compare map may be keyed either by the full control key or by it minus its
                // first three characters, e.g. "adjcustomdim2" or "customdim2".
                String customDimMemNum = customDimMap.get(controlKey);
                //取不到时去掉控件key的前三位再取
                if (StringUtils.isEmpty(customDimMemNum))
                {
                    customDimMemNum = customDimMap.get(controlKey.substring(3));
                }
                // A mismatch needs both sides non-empty and unequal; an empty value on either side
                // counts as a match.
                if (member != null && StringUtils.isNotEmpty(member.getNumber())
                        && StringUtils.isNotEmpty(customDimMemNum) && !member.getNumber().equals(customDimMemNum))
                {
                    isCustomDimSame = false;
                    break;
                }
            }
        }
        // Both the fixed-dimension match and the custom-dimension match must hold.
        return isFixDimSame && isCustomDimSame;
    }

    /**
     * 判断维度成员是否一致
     *
     * @param olapDimMemMap olap维度成员
     * @param rowDims       行上的维度成员
     * @return true 一致
     */
    public static boolean isSameDims(Map<String, String> olapDimMemMap, String rowDims) {
        // rowDims is expected as "Dim@Member" pairs joined by "!!", e.g. "Entity@E01!!Account@A1";
        // each pair needs an "@" or indexing the split fails.
        boolean isSameDims = true;
        String[] dimArr = rowDims.split("!!");
        for (String dimStr : dimArr)
        {
            String[] dimStrArr = dimStr.split("@");
            String dimNum = dimStrArr[0];
            String dimMem = dimStrArr[1];
            // Every pair must appear in olapDimMemMap with an equal member; e.g. with {Entity:E01,
            // Account:A2} the Account pair fails and false is returned, while extra map entries
            // are ignored.
            String olapDimMem = olapDimMemMap.get(dimNum);
            if (StringUtils.isEmpty(olapDimMem) || !olapDimMem.equals(dimMem))
            {
                isSameDims = false;
                break;
            }
        }
        return isSameDims;
    }

    /**
     * 获取模型下所有的自定义维度 存入key为customdimx，value为自定义维度的map中
     *
     * @param modelId 模型Id 调用前校验Id不能为空
     * @return 返回模型下所有的自定义维度
     */
    public static Map<String, Dimension> getCustomDimsByModel(Long modelId) {
        // Reads custom dimensions from the database, not from the model cache, using only the
        // model id and the non-system flag.
        Map<String, Dimension> customDimMap = new HashMap<>(16);
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        qfBuilder.add("issysdimension", "=", "0");
        // Ordering by dseq fixes the numbering: the first row becomes "customdim1", and so on.
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", "number,name,id,shortnumber", qfBuilder.toArray(), "dseq");
        int seq = 1 ;
        for (DynamicObject customDim : dims)
        {
            String id = customDim.getString("id");
            String number = customDim.getString("number");
            String shortNum = customDim.getString("shortnumber");
            String name = customDim.getString("name");
            // Only id, number, name and short number are set on these Dimension objects; other
            // fields are left at their defaults.
            Dimension dimension = new Dimension();
            dimension.setId(Long.valueOf(id));
            dimension.setNumber(number);
            dimension.setName(name);
            dimension.setShortNumber(shortNum);
            customDimMap.put("customdim" + seq++, dimension);
        }
        return customDimMap;
    }

    /**
     * Cache-based counterpart of getCustomDimsByModel for a business model: non-preset dimensions
     * are keyed "customdim1", "customdim2", ... in cache order.
     */
    public static Map<String, Dimension> getCustomDimsByBizModel(Long modelId, Long bizModelId) {

        Map<String, Dimension> customDimMap = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModelId);
        List<Dimension> customDimList = new ArrayList<>(dimensionList.size());
        for (Dimension dimension : dimensionList)
        {
            if (!dimension.isPreset())
            {
                customDimList.add(dimension);
            }
        }
        int seq = 1 ;
        for (Dimension dimension : customDimList)
        {
            customDimMap.put("customdim" + seq++, dimension);
        }
        return customDimMap;
    }

    /**
     * 获取行上动态列使用的维度，模型下所有自定义维度的子集
     *
     * @param modelId       模型id
     * @param datasetId     科目维度id
     * @param customDimMap  模型下所有的自定义维度
     * @return 行上使用的自定义维度
     */
    public static Map<String, Dimension> getCustomDimsByDataset(Long modelId, Long datasetId, Map<String, Dimension> customDimMap) {
        // Keys are copied from customDimMap, so the row subset keeps the model-level "customdimN"
        // numbering instead of renumbering.
        Map<String, Dimension> rowCustomDimMap = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
        List<Dimension> customDimList = new ArrayList<>(dimensionList.size());
        for (Dimension dimension : dimensionList)
        {
            if (!dimension.isPreset())
            {
                customDimList.add(dimension);
            }
        }
        // Each dataset custom dimension is matched by id against customDimMap; dimensions missing
        // from the map are dropped, and HashMap keeps no particular order.
        for (Dimension dimension : customDimList)
        {
            Long dimensionId = dimension.getId();
            for (Map.Entry<String, Dimension> entry : customDimMap.entrySet())
            {
                String dimKey = entry.getKey();
                Dimension customDim = entry.getValue();
                Long id = customDim.getId();
                if (id.equals(dimensionId))
                {
                    rowCustomDimMap.put(dimKey, customDim);
                    break;
                }
            }
        }
        return rowCustomDimMap;
    }

    /**
     * 校验调整单状态，如果单据状态已审核完成，不允许再次重复审核
     */
    public static boolean verifyBillStatus(DynamicObject[] dataEntities) {
        // A null or empty array passes; otherwise only the first element's billstatus is examined.
        if (dataEntities != null && dataEntities.length > 0)
        {
            DynamicObject dataEntity = dataEntities[0];
            String status = dataEntity.getString("billstatus");
            // Status "E" makes the call throw a business exception instead of returning, so the
            // method returns only true.
            if ("E".equals(status))
            {
                throw new KDBizException(ResManager.loadKDString("单据已审核完成，无法再次审核，请检查工作流配置。", "AdjustHelper_1",
                        "epm-eb-business", new Object[0]));
            }
        }
        return true;
    }

    /**
     * 创建自定义维度编码到控件key的映射
     */
    public static Map<String, String> buildCustomDimMap(DynamicInfoCollection customDimInfoList) {
        // LinkedHashMap keeps the descriptor order; if two rows share a dimension number, the
        // later control key wins.
        Map<String, String> customDimMap = new LinkedHashMap<>(16);
        List<DynamicInfoCollection.InfoObject> values = customDimInfoList.getValues();
        for (DynamicInfoCollection.InfoObject value : values)
        {
            customDimMap.put((String) value.getValueByPropName("number"), (String) value.getValueByPropName("controlkey"));
        }
        return customDimMap;
    }

    /**
     * 重构封装的dynamicObject对象--调整字段名为记录的number-value字段
     *
     * @param doc               单据dynamicObject
     * @param entryEntityKeys   分录上的自定义维度字段
     * @param customDimJsonMap  维度编码到控件key的映射
     */
    public static void refactorDynamicObject(DynamicObject doc, List<String> entryEntityKeys, Map<String, String> customDimJsonMap) {
        // Rewrites each detail row in place, moving custom-dimension values from their listed
        // fields to "customdimN" fields.
        DynamicObjectCollection entryEntity = doc.getDynamicObjectCollection(ADJ_DETAIL_ENTITY);
        for (DynamicObject dynamicObject : entryEntity)
        {
            Map<String, DynamicObject> newDynamicObjMap = new HashMap<>(16);
            for (String entryEntityKey : entryEntityKeys)
            {
                DynamicObject object = (DynamicObject) dynamicObject.get(entryEntityKey);
                if (object != null)
                {
                    String longNumber = object.getString("longnumber");
                    // The dimension number is the part of the member's long number before the
                    // first "!", e.g. "Project!P01" gives "Project".
                    String dimensionNumber = longNumber.split("!")[0];
                    // Requires customDimJsonMap (as built by buildCustomDimMap) to contain that
                    // dimension number; "adjcustomdim3" then becomes "customdim3" after the first
                    // three characters are dropped.
                    String key = customDimJsonMap.get(dimensionNumber);
                    key = key.substring(3);
                    newDynamicObjMap.put(key, object);
                }
                // Every listed field is cleared, including empty ones, before any new value is
                // written, so a target key that is also a listed key keeps its new value.
                dynamicObject.set(entryEntityKey, null);
            }
            // Writes happen only after the clearing loop; writing inside it could let a later
            // clear erase a value just moved.
            for (Map.Entry<String, DynamicObject> entry : newDynamicObjMap.entrySet())
            {
                dynamicObject.set(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * 是否是EB模型
     *
     * @param modelId 模型id
     */
    public static boolean isEb(Long modelId) {
        // A model counts as EB when its report type string equals the EB application-type index.
        String reportType = ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType();
        return ApplicationTypeEnum.EB.getIndex().equals(reportType);
    }

    /**
     * 是否允许同一个对象同时存在借入和转出
     * @return true：允许存在；false：不允许；
     */
    public static boolean isAllowSameDim(Long modelId,String billType)
    {
        // The adjust bill type reads BG051 and any other bill type reads BG053, so an unknown type
        // is treated like the non-adjust bill.
        ParamEnum paramEnum=EbAdjBillTypeEnum.adjust.getNumber().equals(billType)? ParamEnum.BG051:ParamEnum.BG053;
        return ParamQueryServiceHelper.getBoolean(modelId,paramEnum);
    }

    /**
     * 是否允许负数
     */
    public static boolean isAllowNegative(Long modelId,String billType)
    {
        // Same bill-type choice as isAllowSameDim: adjust reads BG003, any other value reads
        // BG006.
        ParamEnum paramEnum=EbAdjBillTypeEnum.adjust.getNumber().equals(billType)? ParamEnum.BG003:ParamEnum.BG006;
        return ParamQueryServiceHelper.getBoolean(modelId,paramEnum);
    }

    /**
     * 是否允许编制外数据
     */
    public static boolean isAllowOnOrderBill(Long modelId,String billType)
    {
        // Adjust reads BG052, any other bill type reads BG054.
        ParamEnum paramEnum=EbAdjBillTypeEnum.adjust.getNumber().equals(billType)? ParamEnum.BG052:ParamEnum.BG054;
        return ParamQueryServiceHelper.getBoolean(modelId,paramEnum);
    }

    public static Long getDefaultOrgViewId(Long modelId,Long bizModelId)
    {
        // Default view for the organisation dimension, found through the generic lookup below.
        return  getDimDefaultViewId(modelId,bizModelId,SysDimensionEnum.Entity.getNumber());
    }

    public static Long getDimDefaultViewId(Long modelId,Long bizModelId,String dimNumber)
    {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(bizModelId);
        // Returns null when the business model has no view entry for this dimension number.
        return dimViewMap.get(dimNumber);
    }

    /**
     * Collects the referenced objects on the given fields of all rows and loads them from cache in
     * one call per object type; returns null only for a null collection.
     */
    public static Map<Object,DynamicObject> getCacheDynamicObject(DynamicObjectCollection adjdetail, List<String> entryEntityKeys)
    {
        if(adjdetail==null)
        {
            return null;
        }
        Map<Object, DynamicObject> cacheDynamicObject=new HashMap<>(16);
        Map<DynamicObjectType,Set<Object>>  needQueryObj=new HashMap<>(16);
        for (DynamicObject dynamicObject : adjdetail)
        {
            for (String entryEntityKey : entryEntityKeys)
            {
                Object entryValue = dynamicObject.get(entryEntityKey);
                // Non-DynamicObject values, including null, are skipped, so rows with nothing
                // filled add nothing to load.
                if(entryValue instanceof DynamicObject)
                {
                    DynamicObjectType dynamicObjectType = ((DynamicObject) entryValue).getDynamicObjectType();
                    Object id = ((DynamicObject) entryValue).get("id");
                    // Ids are grouped by type in a HashSet, so an object referenced by many rows
                    // is loaded once.
                    Set<Object> ids = needQueryObj.get(dynamicObjectType);
                    if(ids==null)
                    {
                        ids=new HashSet<>(16);
                    }
                    ids.add(id);
                    needQueryObj.put(dynamicObjectType,ids);
                }
            }
        }


        for (Map.Entry<DynamicObjectType, Set<Object>> entry : needQueryObj.entrySet())
        {
            DynamicObjectType key = entry.getKey();
            Set<Object> value = entry.getValue();
            // The loaded objects of all types share one result map keyed by id, so equal ids from
            // different types overwrite each other in putAll order.
            Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(value.toArray(), key);
            cacheDynamicObject.putAll(objectDynamicObjectMap);
        }
        return cacheDynamicObject;
    }
}
