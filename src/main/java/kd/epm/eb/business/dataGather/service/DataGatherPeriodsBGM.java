/*
 * Works out which budget periods a data-gather run covers, links them to general-ledger period
 * ids, and writes gathered rows as OLAP cells. setPeriodMapping fills the scheme's period mapping
 * (accounting period id to budget period number, read from the model cache). setGlGatherPeriods
 * depends on that mapping: it turns "FY<year>.M<mm>" numbers into gl period ids by searching the
 * mapping's values. It stores the id list and a reverse map on the gl gather, which
 * getDimNumberFromSchema reads to turn a gl period id back into a BudgetPeriod number. saveOlapBgm
 * orders each row's members by the dataset's dimensions and writes them through one Shrek save
 * session.
 */
package kd.epm.eb.business.dataGather.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherDataSetEntity;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.entity.DataGatherMappingDim;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

/***
 * @Description :业务数据生成过程中和期间相关信息获取及设置类。
 */
public class DataGatherPeriodsBGM {
    private static final Log LOG = LogFactory.getLog(DataGatherPeriodsBGM.class);
    /**
     * Prefix of the month part of a period number, as in the "M03" of "FY2024.M03".
     */
    private static final String PERIOD_FIX = "M";

    /**
     * Holder idiom: the JVM creates the single instance when getInstance first touches this class.
     */
    private static class InnerClass {
        private static DataGatherPeriodsBGM instance = new DataGatherPeriodsBGM();
    }

    public static DataGatherPeriodsBGM getInstance() {
        return InnerClass.instance;
    }

    private DataGatherPeriodsBGM() {
    }

    /**
     * 设置总账期间信息
     * @param excuteSchemeInfo
     * @param collectionScheme
     */
    public void setGlGatherPeriods(DataGatherExecuteScheme excuteSchemeInfo,
        DataGatherCollectScheme collectionScheme,DataGatherHandCallParam param) {
        // An existing map is kept and added to, so entries from earlier calls stay unless their gl
        // id is written again.
        Map<Long, String> glYearPeriodMap = collectionScheme.getGlGather().getEbGLYearPeriodMap();
        if (glYearPeriodMap == null) {
            glYearPeriodMap = new HashMap<>(DataGatherCommon.initSize);
        }
        // 自动生成，获取对应的期间号
        Set<String> yearPeriods;

        // 查询需要获取数据的多个期间
        if (excuteSchemeInfo.getHandCallParam() == null) {
            // Scheduled run: counts back from the current calendar month.
            yearPeriods = getBgmYearPeriodFromPeriodCount(excuteSchemeInfo.getFetchPeriod(),
                getEbYearPeriodByCurDate());
        } else {// 手工调用的时候，获取指定的期间
            // Manual run: counts back from the period in the call parameters; a missing period
            // number gives null, which getGlPeriods turns into an empty list.
            yearPeriods =getYearPeriodFromHandParams(excuteSchemeInfo.getFetchPeriod(), excuteSchemeInfo.getHandCallParam());
        }

        List<Long> glPeriods = getGlPeriods(yearPeriods, collectionScheme, glYearPeriodMap);
        collectionScheme.getGlGather().setPeriodIds(glPeriods);
        // 期间号map（总账期间和bgm期间的对应关系）
        collectionScheme.getGlGather().setEbGLYearPeriodMap(glYearPeriodMap);
    }


    /**
     * 获取多个BGM年期间对应的帐期间和BGM年期间对应关系集
     *
     * @param collectionScheme 集成方案对象
     * @param yearPeriodMap 最终写入的map
     * @return
     */
    private List<Long> getGlPeriods(Set<String> yearPeriods, DataGatherCollectScheme collectionScheme,
        Map<Long, String> yearPeriodMap) {
        // A period with no mapping yields 0L, so several unmatched periods each add 0L to the list
        // while the map keeps only the last of them under key 0.
        List<Long> glPeriods = new ArrayList<>(DataGatherCommon.initSize);
        if (yearPeriods == null || yearPeriods.size() == 0) {
            return glPeriods;
        }
        for (String ebYearPeriod : yearPeriods) {
            // 获取总账期间
            Long glPeriodId = getGlPeriodByYearPeriod(ebYearPeriod, collectionScheme);
            // 该年期间对应的多个期间的集合
            glPeriods.add(glPeriodId);
            yearPeriodMap.put(glPeriodId, ebYearPeriod);
        }
        return glPeriods;
    }

    /**
     * 根据BGM的年区间类获取总账的期间id
     *
     * @param yearPeriod BGM的年区间号
     * @param collectionScheme
     * @return
     */
    private Long getGlPeriodByYearPeriod(String yearPeriod, DataGatherCollectScheme collectionScheme) {
        // 0L is the "not found" result for a missing scheme, an empty mapping or no match.
        Long returns = 0L;
        if (collectionScheme == null || collectionScheme.getDimMpping() == null) {
            return returns;
        }
        Map<Long, String> periodMapping = collectionScheme.getDimMpping().getPeriodMapping();
        if (collectionScheme == null || periodMapping.size() == 0) {
            return returns;
        }
        for (Map.Entry<Long, String> entry : periodMapping.entrySet()) {
            // Linear search by value, ignoring case; if several accounting periods map to the same
            // number, the first in the map's iteration order wins.
            if (entry.getValue().equalsIgnoreCase(yearPeriod)) {
                return entry.getKey();
            }
        }
        return returns;
    }

    /**
     * 根据时间获取期间号信息
     * 默认获取当前月的期间号
     * @return
     */
    private String getEbYearPeriodByCurDate() {
        Calendar localTime = Calendar.getInstance();
        // 获取年
        int y = localTime.get(Calendar.YEAR);
        // 获取月 月份从0开始 增加1
        int m = localTime.get(Calendar.MONTH) + 1;
        // Calendar.MONTH counts from 0, so March 2024 gives 2 + 1 = 3 and "FY2024.M03".
        return joinYearPeriod(y, m);
    }

    /**
     * 通过手工调用参数获取相应的期间号
     *
     * @param handParam 手工调用参数
     * @return BGM年期间编号集合
     */
    private Set<String> getYearPeriodFromHandParams(Integer periodCount,DataGatherHandCallParam handParam) {
        // Null here, unlike the empty set from getBgmYearPeriodFromPeriodCount, signals that no
        // period was given.
        if(handParam==null||handParam.getPeriodNum()==null)
            return null;
        String ebYearPeriod = handParam.getPeriodNum();
        Set<String> returns = getBgmYearPeriodFromPeriodCount(periodCount, ebYearPeriod);
        return returns;
    }


    /**
     * 根据配置的期间数、期间来获取对应的年期间信息
     *
     * @param periodNumber 前端选择的期间号
     * @return
     */
    private Set<String> getBgmYearPeriodFromPeriodCount(Integer periodCount, String periodNumber) {
        Set<String> returns=new HashSet<String>(periodCount);
        if (periodNumber == null || periodNumber.isEmpty())
            return returns;

        // Parses "FY2024.M03" by splitting on the dot and stripping the prefixes, giving year 2024
        // and period 3; input in any other shape throws.
        Integer year = Integer.valueOf(periodNumber.split("\\.")[0].substring("FY".length()));
        Integer period = Integer.valueOf(periodNumber.split("\\.")[1].substring(PERIOD_FIX.length()));
        // Walks back from the start month. With periodCount 5 and M03 the result is M03, M02, M01,
        // only three entries.
        int month = period;
        // 循环添加到指定periodCount的数量
        for (int i = 0; i < periodCount; i++) {
            // 添加年期间编号
            returns.add(joinYearPeriod(year, month));
            // 减一个月
            month--;
            // 判断月份是否为0
            if (month == 0) {
                // Stops after January, so the range never crosses into the previous year.
                break;
            }
        }

        return returns;
    }

    /**
     * 拼接年期间编号，如 FY2024.M01
     * @param y
     * @param m
     * @return
     */
    private String joinYearPeriod(int y, int m) {
        // Pads months below 10 with a zero: 3 becomes "M03", 12 stays "M12".
        return String.format("%s.%s", "FY" + y, PERIOD_FIX + (m >= 10 ? String.valueOf(m) : "0"+m));
    }

    /**
     * 根据维度的key，返回相应的编号
     *
     * @param dimKey 指定字段
     * @param collectSchemeInfo 集成方案信息
     * @param period 总账期间id
     * @return 对应的维度成员编号
     */
    public String getDimNumberFromSchema(String dimKey, DataGatherCollectScheme collectSchemeInfo, Long period) {
        // 存储返回值
        String returns = "";
        // Keys other than BudgetPeriod and Currency return the empty string.
        switch (dimKey) {
            case "BudgetPeriod":
                // 通过总账日期查询关系
                returns =collectSchemeInfo.getGlGather().getEbGLYearPeriodMap().get(period);
                break;
            case "Currency":
                returns = collectSchemeInfo.getTargetCurrencyNumber();
                break;
            default:
                break;
        }
        return returns;
    }

    /**
     * 设置维度映射的期间编码与EB期间的映射
     * @param dimMpping
     * @param dataRow
     * @param param
     */
    public void setPeriodMapping(DataGatherMappingDim dimMpping, DynamicObject dataRow,
        DataGatherHandCallParam param) {
        // Each early return leaves the existing mapping on dimMpping untouched.
        if(dataRow==null)
            return;
        DynamicObject model =dataRow.getDynamicObject("model");
        if(model==null)
            return;
        Long modelId =model.getLong("id");
        if(IDUtils.isNull(modelId))
            return;
        IModelCacheHelper modelCacheHelper=ModelCacheContext.getOrCreate(modelId);
        // 获取期间映射关系
        Map<Long, String> periodMapping = new HashMap<>(DataGatherCommon.initSize);
        // Each row of this entry pairs an accounting period with a budget period member id.
        DynamicObjectCollection dt = (DynamicObjectCollection)dataRow.get("entityperiodmap");
        if (dt == null) {
            DataGatherCommon.doLogWithTime(0L, "bgm-setPeriodMapping.dt = null ", LOG);
            return;
        }
        DataGatherCommon.doLogWithTime(0L, "bgm-setPeriodMapping.dt.count: " + dt.size(), LOG);
        for (int i = 0; i < dt.size(); i++) {
            Long acctperiodID = dt.get(i).getLong("accperiod.id");
            Long budgetPeriodId = dt.get(i).getLong("budgetperiod_id");
            // Rows without a budget period, or whose member is not in the model cache, are
            // skipped.
            if(IDUtils.isNull(budgetPeriodId))
                continue;
            Member member= modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), 0L, budgetPeriodId);
            if(member==null)
                continue;
            String periodNumber=member.getNumber();
            if (!StringUtils.isEmpty(periodNumber)) {
                // A later row with the same accounting period id overwrites the earlier number.
                periodMapping.put(acctperiodID, periodNumber);
            }
        }
        // Replaces the whole mapping rather than merging into it.
        dimMpping.setPeriodMapping(periodMapping);
    }

    /**
     *
     * 插入数据
     *
     * @param datatotals 所有数据集合
     */
    protected void saveOlapBgm(IModelCacheHelper modelcache, Long   datasetId,List<DataGatherDataSetEntity> datatotals,String schemeNumber) {
        if (datatotals == null || datatotals.size() == 0) {
            return;
        }

        List<IKDCell> cells=new ArrayList<>(16);
        // The dataset's dimension order decides the position of each member in every cell written
        // below.
        String[] dimensionNums=modelcache.getDimensionNums(datasetId);


        //开始结合维度信息组成特定的数据格式 写入
        for (DataGatherDataSetEntity row : datatotals) {
            // Each row's dimensions arrive as a serialized map of dimension number to member
            // number.
            String ebDimStr = row.getEbdim();
            // 先按照全局的维度排序进行维度值的排列
            LinkedHashMap<String, String> ebDimMapSort =
                (LinkedHashMap<String, String>) ObjectSerialUtil.parseObject(ebDimStr, LinkedHashMap.class);
            Object fvalue = row.getValue();
            // Any value that is not a BigDecimal, null included, is written as zero.
            BigDecimal writeValue = BigDecimal.ZERO;
            if (fvalue instanceof BigDecimal) {
                writeValue = (BigDecimal)fvalue;
            }
            // 2.获取维度
            String[] memberArr = getDimValueByDimOrd(dimensionNums, ebDimMapSort);
            // Members are placed in dimensionNums order; a dimension missing from the row's map
            // leaves a null at its position.
            IKDCell c= KDCell.of(memberArr, writeValue);
            cells.add(c);
        }
        Dataset dataSet=DatasetServiceHelper.getInstance().getDataSet(datasetId);
        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("DataGatherPeriodsBGM.saveOlapBgm");
        // Trace info and the DataGather audit context are set before the save opens so the write
        // is attributed to this scheme.
        OlapTraceServiceHelper.setTraceOpInfo(schemeNumber);
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.DataGather));
        // try-with-resources closes the save session when the loop ends or throws.
        try(IShrekSave shrekOlapSave=ShrekOlapServiceHelper.saveData(modelcache.getModelobj(), dataSet, dimensionNums, ShrekIdCodeUtils.getDefaultIdCodes(stats))){
            for(IKDCell cell:cells){
                // The cell's member numbers come from its meta in the same dimensionNums order
                // passed to saveData.
                shrekOlapSave.add(cell.getMeta().getNumber(), cell.getValue().getDecimal());
            }
        }
    }

    /**
     * 根据维度列表，维度值映射，获取值数组
     *
     * @param allDimKey 维度列表
     * @param ebDimMap 维度值映射
     * @return
     */
    private String[] getDimValueByDimOrd(String[] allDimKey, Map<String, String> ebDimMap) {
        // A null or empty map gives a null array rather than an all-null one.
        if (ebDimMap == null || ebDimMap.size() == 0)
            return null;
        // The result has one slot per dimension, in allDimKey order.
        String[] returns = new String[allDimKey.length];

        for (int i = 0; i < allDimKey.length; i++) {
            // 不存在的维度值为空
            returns[i] = ebDimMap.get(allDimKey[i]);
        }
        return returns;
    }

}
