/*
 * Turns a formula text like VBud(Model.M1,Cube.C1,Account.A001) into a BudFormulaConfig whose
 * members carry database ids. The string parser cuts out the type and the params and hands them to
 * the list parser. The list parser splits each param with selectNumber and files it as the model,
 * the dataset or a dimension member. It then resolves the model id, the dataset id under that
 * model, and the view and member ids. Model, dataset and view ids go through thread caches, and
 * period ids through a static map loaded once; any part that cannot be resolved raises
 * KDBizException.
 */
package kd.epm.eb.business.formula;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.formula.AcctFormulaConfig;
import kd.epm.eb.common.formula.BudFormulaConfig;
import kd.epm.eb.common.pojo.DimViewMember;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

public class AcctFormulaParser {


    /**
     * Maps a single-period number to its id and is shared by all threads and models; only
     * loadPeriod fills it, and nothing in this class clears or refreshes it.
     */
    private static final Map<String, Long> singlePeriodMap = new ConcurrentHashMap<>(16);

    /**
     * 解析公式
     *
     * @param formulaStr 公式字符串
     * @return 公式配置
     */
    public static <T extends AcctFormulaConfig> T parser(String formulaStr) {

        if (StringUtils.isEmpty(formulaStr)) {
            throw new KDBizException(ResManager.loadKDString("公式字符串为空。","AcctFormulaParser_1","epm-eb-business"));
        }

        // 获取左括号和右括号的索引值
        int leftBracketIndex = formulaStr.indexOf("(");
        int rightBracketIndex = formulaStr.indexOf(")");
        if (leftBracketIndex == -1 || rightBracketIndex == -1) {
            throw new KDBizException(ResManager.loadResFormat("公式字符串格式错误：%1","AcctFormulaParser_2","epm-eb-business", formulaStr));
        }

        // 获取左括号前面的字符串
        String type = formulaStr.substring(0, leftBracketIndex);
        // 获取括号里面的字符串并按逗号分割成多个子字符串
        String paramStr = formulaStr.substring(leftBracketIndex + 1, rightBracketIndex);
        // Only the first '(' and first ')' count, so VBud(Model.M1,Cube.C1) gives type VBud and
        // params Model.M1 and Cube.C1; spaces around a param are kept, and selectNumber drops only
        // double quotes.
        List<String> params = Arrays.asList(paramStr.split(","));

        return parser(type, params);
    }

    /**
     * Only VBud is accepted, in any letter case. Params are handled in order, so a later param for
     * the same dimension replaces an earlier one in the map. The three builders can be reused
     * because selectNumber empties them first.
     */
    public static <T extends AcctFormulaConfig> T parser(String type, List<String> params) {
        if(!"VBud".equalsIgnoreCase(type)){
            throw new KDBizException(ResManager.loadResFormat("公式类型错误：%1","AcctFormulaParser_3","epm-eb-business", type));
        }
        BudFormulaConfig formulaConfig = new BudFormulaConfig();
        StringBuilder dimBuilder = new StringBuilder();
        StringBuilder memberBuilder = new StringBuilder();
        StringBuilder viewBuilder = new StringBuilder();
        for (String param : params) {
            selectNumber(dimBuilder, viewBuilder, memberBuilder, param);

            String preSign = dimBuilder.toString();
            String viewNumber = viewBuilder.toString();
            String memberNum = memberBuilder.toString();
            // A param with no member part stores null, which only Entity, Year and Period survive
            // in the resolution loop; the view number is kept only when one was written.
            DimViewMember pojo = StringUtils.isEmpty(memberNum) ? null : new DimViewMember(0L, null, memberNum, 0L, StringUtils.isEmpty(viewNumber) ? null : viewNumber);

            if ("Model".equals(preSign)) {
                formulaConfig.setModel(pojo);
            } else if ("Cube".equals(preSign)) {
                formulaConfig.setDataset(pojo);
            } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(preSign)) {
                DimViewMember yearPojo = null;
                DimViewMember periodPojo = null;
                // The budget-period member holds year and period joined by a dot: FY2024.M01 gives
                // year FY2024 with the written view and period M01 with none. Without a dot the
                // period is null, and the budget-period key itself never enters the map.
                if (StringUtils.isNotEmpty(memberNum)) {
                    String[] split = memberNum.split("\\.");
                    yearPojo = new DimViewMember(0L, null, split[0], 0L, StringUtils.isEmpty(viewNumber) ? null : viewNumber);
                    if (split.length > 1)
                        periodPojo = new DimViewMember(0L, null, split[1]);
                }
                //年份、会计期间拆分
                formulaConfig.getDimMembers().put(SysDimensionEnum.Year.getNumber(), yearPojo);
                formulaConfig.getDimMembers().put(SysDimensionEnum.Period.getNumber(), periodPojo);
            } else {
                formulaConfig.getDimMembers().put(preSign, pojo);
            }
        }
        //获取模型id
        Long modelId = getIdFromCache(formulaConfig.getModelNum(), null);
        // getIdFromCache returns 0L, not null, for a number with no row. The dataset lookup has to
        // wait for this id because both its cache key and its query need it.
        if (IDUtils.isEmptyLong(modelId))
            throw new KDBizException(ResManager.loadResFormat("获取体系失败：%1","AcctFormulaParser_4","epm-eb-business", formulaConfig.getModelNum()));
        formulaConfig.getModel().setId(modelId);
        //获取数据集id
        Long datasetId = getIdFromCache(formulaConfig.getDatasetNum(), modelId);
        if (IDUtils.isEmptyLong(datasetId))
            throw new KDBizException(ResManager.loadResFormat("获取数据集失败：%1","AcctFormulaParser_5","epm-eb-business", formulaConfig.getDatasetNum()));
        formulaConfig.getDataset().setId(datasetId);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        //获取各维度视图默认值
        Map<String, Long> defaultViewIds = modelCacheHelper.getViewsByDataSet(datasetId);

        Map<String, DimViewMember> dimMembers = formulaConfig.getDimMembers();
        // Must run before the loop, since Period ids come only from singlePeriodMap.
        loadPeriod();
        for (Map.Entry<String, DimViewMember> member : dimMembers.entrySet()) {
            String dimNum = member.getKey();
            DimViewMember memberInfo = member.getValue();
            // A budget-period param without a member leaves Year and Period null, and these pass,
            // as Entity does; an Account param without a member fails here.
            if (memberInfo == null) {
                if (!SysDimensionEnum.Entity.getNumber().equals(dimNum) &&
                        !SysDimensionEnum.Year.getNumber().equals(dimNum) &&
                        !SysDimensionEnum.Period.getNumber().equals(dimNum))

                    throw new KDBizException(ResManager.loadResFormat("获取维度%1的成员失败：%2","AcctFormulaParser_6","epm-eb-business", dimNum, memberInfo));
            } else {
                String membNum = memberInfo.getNumber();
                // A member written as @ is left without id, view id or view number.
                if ("@".equals(membNum)) {
                    continue;
                }
                Long memberId = null;
                Long viewId = null;
                String viewNumber = memberInfo.getViewNumber();
                if (SysDimensionEnum.Period.getNumber().equals(dimNum)) {
                    memberId = singlePeriodMap.get(membNum);
                } else {
                    //获取成员Id
                    if (SysDimensionEnum.Year.getNumber().equals(dimNum)) {
                        dimNum = SysDimensionEnum.BudgetPeriod.getNumber();
                    }
                    if (SysDimensionEnum.dimHasView(dimNum)) {
                        // The default view's number is copied back so the config shows which view
                        // was applied; a written view number with no row yields view id 0L.
                        if (StringUtils.isEmpty(viewNumber)) {
                            viewId = defaultViewIds.get(dimNum);
                            //反向获取viewNumber
                            View view = modelCacheHelper.getDimension(dimNum).getView(viewId);
                            if (view != null) {
                                viewNumber = view.getNumber();
                            }
                        } else {
                            //获取viewId
                            viewId = getViewIdFromCache(viewNumber, modelId, modelCacheHelper.getDimension(dimNum).getId());
                        }
                    }
                    Member _member = modelCacheHelper.getMember(dimNum, viewId, membNum);
                    if (_member != null) {
                        memberId = _member.getId();
                    }
                }

                // Reached when the period number is absent from the shared map, or when the member
                // is not found in the chosen view.
                if (memberId == null) {
                    throw new KDBizException(ResManager.loadResFormat("获取维度%1的成员失败：%2","AcctFormulaParser_6","epm-eb-business", dimNum, membNum));
                }
                // The DimViewMember held by the config is updated in place, so the returned object
                // carries the resolved ids.
                memberInfo.setId(memberId);
                memberInfo.setViewId(viewId);
                memberInfo.setViewNumber(viewNumber);
            }
        }
        return (T) formulaConfig;
    }

    /**
     * Double-checked fill under the class lock: only a caller that still finds the map empty runs
     * the query. If the query returns no rows the map stays empty, and the next call queries
     * again.
     */
    private static void loadPeriod() {
        if (singlePeriodMap.isEmpty()) {
            synchronized (AcctFormulaParser.class) {
                if (singlePeriodMap.isEmpty()) {
                    DynamicObjectCollection allPeriod = QueryServiceHelper.query("eb_singleperiod", "number,id", null);
                    for (DynamicObject obj : allPeriod) {
                        singlePeriodMap.put(obj.getString("number"), obj.getLong("id"));
                    }
                }
            }
        }
    }

    /**
     * Splits one param into dimension, view and member numbers in the caller's builders after
     * emptying them. Double quotes are skipped, and the first dot starts the member, which then
     * takes every later character, dots and dashes included. A dash before any dot starts the
     * view. For example, "Account-V1.A001" gives dim Account, view V1 and member A001, while
     * Model.M1 gives dim Model, no view and member M1.
     */
    private static void selectNumber(StringBuilder dim, StringBuilder view, StringBuilder member, String paramStr) {
        dim.setLength(0);
        member.setLength(0);
        view.setLength(0);
        if (!StringUtils.isEmpty(paramStr)) {
            boolean next = false;
            boolean matchView = false;
            for (int i = 0; i < paramStr.length(); i++) {
                char c = paramStr.charAt(i);
                if (c == '\"') {
                    continue;
                } else if (c == '.' && !next) {
                    next = true;
                    matchView = true;
                } else if (c == '-' && !matchView) {
                    //如果已经是成员了，就为名称中的字符
                    matchView = true;
                } else if (next) {
                    member.append(c);
                } else if (matchView) {
                    view.append(c);
                } else {
                    dim.append(c);
                }
            }
        }
        // A null or empty param, or one that starts with a dash or a dot, leaves dim empty and is
        // rejected.
        if (dim.length() == 0)
            throw new KDBizException(ResManager.loadResFormat("参数格式错误：%1。","AcctFormulaParser_7","epm-eb-business", paramStr));
    }

    /**
     * A null modelId selects the model lookup by epm_model shownumber, keyed by the bare number.
     * Otherwise it selects the dataset lookup by number within that model, keyed as
     * modelId_number, such as 1001_C1. A miss is stored as 0L, so a number with no row is queried
     * only once per cache map.
     */
    private static Long getIdFromCache(String number, Long modelId) {
        boolean isModel = modelId == null;
        String cacheKey = isModel ? "modelNumMapModelId" : "datasetNumMapDatasetId";
        String numberKey = isModel ? number : modelId + "_" + number;
        Map<String, Long> cacheId = ThreadCache.get(cacheKey, () -> new HashMap<>(16));
        return cacheId.computeIfAbsent(numberKey, key -> {
            Long id;
            if (isModel)
                id = (Long) CommonServiceHelper.getValueFromDB("epm_model", "id", "shownumber", new Object[]{number});
            else
                id = (Long) CommonServiceHelper.getValueFromDB("eb_dataset", "id", "number,model", new Object[]{number, modelId});
            if (id == null)
                id = 0L;
            return id;
        });
    }

    /**
     * View ids are cached per model and dimension under the key modelId_dimId and are found by
     * view number in eb_dimensionview; a missing view is stored and returned as 0L.
     */
    private static Long getViewIdFromCache(String viewNumber, Long modelId, Long dimId) {
        String cacheKey = modelId + "_" + dimId;
        Map<String, Long> cacheMap = ThreadCache.get(cacheKey, () -> new HashMap<>(16));
        return cacheMap.computeIfAbsent(viewNumber, key -> {
            Long id = (Long) CommonServiceHelper.getValueFromDB("eb_dimensionview", "id", "number,model,dimension", new Object[]{key, modelId, dimId});
            if (id == null)
                id = 0L;
            return id;
        });
    }
}
