/*
 * Loads currency conversion schemes from cached business data and reshapes them for conversion
 * callers. The entry point asks the shared CurrencyConvertCache which scheme ids apply to each
 * dimension member, then getSchemeByIds loads those records, carries rates forward period by
 * period, and the result is grouped per member by source currency. createOrUpdateSchemeUpdateLog
 * replaces a scheme's pending row in eb_currconvertupdate inside its own transaction, storing the
 * member names of the scheme's entity range. Period numbers derived from budget dates are memoized
 * in a static map shared by every caller of the singleton.
 */
package kd.epm.eb.business.currencyConvert;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.currencyConvert.CurrencyConvertCache;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;

public class CurrencyConvertSchemeServiceImpl {

    /**
     * Eager singleton built at class load; the private constructor leaves getInstance as the only
     * way to obtain it.
     */
    private final static CurrencyConvertSchemeServiceImpl instance = new CurrencyConvertSchemeServiceImpl();
    /**
     * Separator placed between the source and target currency names when getSchemeVoByIds builds a
     * display name.
     */
    public static final String jiantou = " \u2192 ";
    private CurrencyConvertSchemeServiceImpl() {
    }
    /**
     * Shared cache used both to map members to scheme ids and to resolve a scheme's entity range
     * into members.
     */
    private CurrencyConvertCache cache = CurrencyConvertCache.getInstance();


    public static CurrencyConvertSchemeServiceImpl getInstance(){
        return instance;
    }


    /**
     * 根据模型和维度成员得到方案
     * @param modelId 模型Id
     * @param entitys 待转换币别得维度成员，比如币别，单位，内公司
     * @return <维度编码, <原始币种, List<CurrencyConvertScheme>>>
     *
     * 返回结果为，每个维度成员对应的所有方案，按方案的原始币种分组
     */
    public Map<String, Map<String, List<CurrencyConvertScheme>>>  getSchemeByModelIdAndEntityCollection(Long modelId , Collection<String> entitys) {
        // A null or zero model id, or a null or empty member collection, yields an immutable empty
        // map, so callers must not add to the result.
        if (modelId == null || modelId == 0 || CollectionUtils.isEmpty(entitys)) {
            return Collections.emptyMap();
        }
        //从缓存中获取维度成员将要转换的方案
        Map<String, Set<String>> entitySchemeMap = this.cache.getSchemeIdFromCacheByModelIdAndCollection(modelId, entitys);

        // Ids from all members are merged so every needed scheme is loaded in one query instead of
        // once per member.
        HashSet<String> schemeIds = new HashSet<>(16);
        entitySchemeMap.forEach((k,v)-> schemeIds.addAll(v));

        List<CurrencyConvertScheme> schemeByIds = getSchemeByIds(schemeIds);
        // Collectors.toMap throws IllegalStateException if two loaded schemes share an id.
        Map<String, CurrencyConvertScheme> collect = schemeByIds.stream().collect(Collectors.toMap(CurrencyConvertScheme::getId, v -> v));
        Map<String, Map<String, List<CurrencyConvertScheme>>> returnmap = new HashMap<>(16);
        for (Map.Entry<String, Set<String>> entry : entitySchemeMap.entrySet()) {
            String key = entry.getKey();
            Map<String, List<CurrencyConvertScheme>> value = new HashMap<>(entry.getValue().size());
            // 计算该维度得所有转换方案进行分组归类
            for (String schemeid : entry.getValue()) {
                CurrencyConvertScheme scheme = collect.get(schemeid);
                // An id with no loaded scheme is dropped silently; this includes schemes that
                // getSchemeByIds skipped for having no rate entries.
                if (scheme == null) {
                    continue;
                }
                // Schemes are grouped by source currency number; a member with schemes USD to CNY
                // and USD to EUR gets one key USD holding both.
                List<CurrencyConvertScheme> currencyConvertSchemes = value.computeIfAbsent(scheme.getSourceCurrency(), v -> new ArrayList<>(16));
                currencyConvertSchemes.add(scheme);
            }
            // A member whose scheme ids all failed to load still appears, with an empty inner map.
            returnmap.put(key,value);
        }
        return returnmap;
    }


    /**
     *
     *  更新日志记录在eb_currconvertupdate表中
     *
     *  先删除该方案未更新的日志，然后再根据是否有效，来判断是否需要创建更新日志，状态为未更新
     *
     * @param modelId 模型Id
     * @param enable  是否是有效得币别转换方案
     * @param schemeId 币别转换方案id
     */

    public void createOrUpdateSchemeUpdateLog(long modelId, boolean enable, Long schemeId) {
        //先删除使用该方案的更新日志，若该方案有效则需要增加更新日志，否则不需要

        QFilter qFilter = new QFilter("scheme", "=", schemeId);
        // Status "0" marks rows not yet applied, so only pending rows of this scheme and model are
        // deleted and processed rows are kept.
        qFilter.and("status", "=", "0");//还未更新到的影响数据
        qFilter.and("model", "=", modelId);

        DynamicObject dynamicObject = null;
        // The new row is built before the transaction; getEntitysString reads the scheme record,
        // so schemeId must refer to an existing scheme even when enable is false.
        IModelCacheHelper model = ModelCacheContext.getOrCreate(modelId);
        dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_currconvertupdate");
        dynamicObject.set("model", modelId);
        dynamicObject.set("scheme", schemeId);
        dynamicObject.set("entitys", getEntitysString(schemeId, model));
        dynamicObject.set("status","0");
        dynamicObject.set("creater", UserUtils.getUserId());
        dynamicObject.set("createdate",TimeServiceHelper.now());
        // requiresNew runs the delete and insert in a separate transaction from the caller's; on
        // any exception rollback is marked and the exception rethrown, so either both steps take
        // effect or neither does.
        try ( TXHandle txHandle = TX.requiresNew("deleteScheme")) {
            try {
                DeleteServiceHelper.delete("eb_currconvertupdate",qFilter.toArray());

                // For a disabled scheme only the deletion happens, leaving no pending log row.
                if (enable) {
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                }
            } catch (Exception e){
                txHandle.markRollback();
                throw e;
            }
        }


    }

    /**
     * Reads the scheme's entityrang_tag, resolves it through the cache into members and joins
     * their distinct names with commas; an empty range gives an empty string, and name order is
     * not fixed because a HashSet is joined.
     */
    private String getEntitysString(Long schemeId, IModelCacheHelper model) {
        QFilter qFilter = new QFilter("id", "=", schemeId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_currencyconvertschem", "entityrang_tag",  qFilter.toArray());
        String entityrang = dynamicObject.getString("entityrang_tag");

        List<Member> schemeEntityRange = cache.getSchemeEntityRange(model,entityrang);

        if (schemeEntityRange.isEmpty()) {
            return "";
        }

        Set<String> collect = schemeEntityRange.stream().map(Member::getName).collect(Collectors.toSet());
        return String.join(",", collect);
    }


    /**
     * Builds lightweight display objects; each id string is parsed with Long.valueOf, so a
     * non-numeric id throws NumberFormatException, and result order follows the loaded map, not
     * the input.
     */
    public List<CurrencyConvertSchemeVo> getSchemeVoByIds(Collection<String> schemeIds) {
        if (schemeIds == null || CollectionUtils.isEmpty( schemeIds)) {
            return Collections.emptyList();
        }

        List<Long> collect = schemeIds.stream().map(Long::valueOf).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", collect);
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("eb_currencyconvertschem", qFilter.toArray());


        if (objectMap==null || objectMap.isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList<CurrencyConvertSchemeVo> schemeVos = new ArrayList<>(objectMap.size());
        for (DynamicObject doj : objectMap.values()) {
            CurrencyConvertSchemeVo vo = new CurrencyConvertSchemeVo();
            vo.setId(doj.getLong("id"));
            String name1 = doj.getString("currencyraw.name");
            String name2 = doj.getString("currencyrate.name");
            // The name reads "source name → target name", using the currency names rather than
            // numbers.
            vo.setName(name1 + jiantou + name2);
            vo.setCreator(doj.getString("creator.name"));
            vo.setCreatedate(doj.getDate("createtime"));
            schemeVos.add(vo);
        }

        return schemeVos;
    }



    /**
     * 根据方案id，生成方案对象列表 ,meanparities   endparities
     *
     * 按照日期排序，跳过0的情况，如果当前期间取不到值，则以之前最后一个非0的值为准
     *
     * 将所有的日期的期间都得到，
     *
     * @param schemeIds 方案id
     * @return 方案对象列表
     *
     */
    public List<CurrencyConvertScheme> getSchemeByIds(Collection<String> schemeIds) {
        if (CollectionUtils.isEmpty(schemeIds)) {
            return Collections.emptyList();
        }
        // Ids arrive as strings and are parsed to Long for the query; a non-numeric id throws
        // NumberFormatException.
        List<Long> collect =  schemeIds.stream().map(Long::valueOf).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", collect);
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("eb_currencyconvertschem", qFilter.toArray());

        if (objectMap==null || objectMap.isEmpty()) {
            return Collections.emptyList();
        }
        List<CurrencyConvertScheme> returncoll = new ArrayList<>(objectMap.size());
        // One Calendar is reused for every entry; it is local to the call, so concurrent calls do
        // not share it.
        Calendar calendar = Calendar.getInstance();
        for (DynamicObject doj : objectMap.values()) {

            DynamicObjectCollection entryentity = doj.getDynamicObjectCollection("entryentity");

            //此处得进行字段排序
            entryentity.sort(new Comparator<DynamicObject>() {
                @Override
                public int compare(DynamicObject o1, DynamicObject o2) {
                    Date budgetdate1 = o1.getDate("budgetdate");
                    Date budgetdate2 = o2.getDate("budgetdate");
                    return budgetdate1.compareTo(budgetdate2);
                }
            });

            //以日期为准，可以得到每个日期的数字，此时日期是排序过的
            if (entryentity == null || entryentity.isEmpty()) {
                continue;
            }
            CurrencyConvertScheme dao = new CurrencyConvertScheme();
            dao.setId(doj.getString("id"));
            dao.setName(doj.getString("name"));
            dao.setNumber(doj.getString("number"));
            dao.setEntityrang(doj.getString("entityrang_tag"));
            dao.setBack(doj.getBoolean("paritiesoverturn"));
            dao.setScale( doj.getString("paritiesprecision"));
            dao.setSourceCurrency(doj.getString("currencyraw.number"));
            dao.setTargetCurrency(doj.getString("currencyrate.number"));
            // These hold the last non-zero value seen so far and persist across loop iterations,
            // which is what carries a rate into later periods.
            BigDecimal averageRate = null; // 本期平均汇率
            BigDecimal totalAverageRate = null; // 本年平均汇率
            BigDecimal closingRate = null; // 期末汇率
            Map<String, BigDecimal> averageRates = new HashMap<>(16);
            Map<String, BigDecimal> totalAverageRates = new HashMap<>(16);
            Map<String, BigDecimal> closingRates = new HashMap<>(16);

            // Outer keys are the RateEnum keys; each inner map goes from period number to rate.
            Map<String, Map<String, BigDecimal>> rates = new HashMap<>(16);
            rates.put(CurrencyConvertScheme.RateEnum.AverageRate.getKey(), averageRates);
            rates.put(CurrencyConvertScheme.RateEnum.totalAverageRate.getKey(), totalAverageRates);
            rates.put(CurrencyConvertScheme.RateEnum.closingRate.getKey(), closingRates);
            // Every period that has an entry is recorded here, even if all its rates are zero and
            // it gets no rate.
            Set<String> allPeriodNumbers = Sets.newHashSetWithExpectedSize(entryentity.size());

            // 根据日期期间得到对应的期间
            for (DynamicObject dynamicObject : entryentity) {
                Date date = dynamicObject.getDate("budgetdate");
                calendar.setTime(date);
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                // 获取月份对应的期间信息
                String periodNumber = getPeriodNumberFromCache(year, month);
                allPeriodNumbers.add(periodNumber);

                BigDecimal _averageRate = dynamicObject.getBigDecimal("meanparities");
                // Null or zero does not overwrite the carried value: entries of 1.2, 0 and 1.3 for
                // January, February and March give rates 1.2, 1.2 and 1.3.
                if (!isZero(_averageRate)) {
                    averageRate = _averageRate;
                }

                BigDecimal _totalAverageRate = dynamicObject.getBigDecimal("addmeanparities");
                if (!isZero(_totalAverageRate)) {
                    totalAverageRate = _totalAverageRate;
                }

                BigDecimal _closingRate = dynamicObject.getBigDecimal("endparities");
                if (!isZero(_closingRate)) {
                    closingRate = _closingRate;
                }
                // Periods before the first non-zero value get no key; if two entries fall in the
                // same period, the later date's rate wins.
                if (!isZero(averageRate)) {
                    averageRates.put(periodNumber, averageRate);
                }

                if (!isZero(totalAverageRate)) {
                    totalAverageRates.put(periodNumber, totalAverageRate);
                }

                if (!isZero(closingRate)) {
                    closingRates.put(periodNumber, closingRate);
                }
            }
            dao.setAllPeriodNumbers(allPeriodNumbers);
            dao.setRates(rates);
            returncoll.add(dao);

        }

        return returncoll;
    }



    /**
     * 根据方案id，找出其维度范围内的成员列表
     *
     *
     */
    public List<Member> getSchemeRangeById(IModelCacheHelper modelCache, Long schemeId) {

        // Loads the scheme by primary key and resolves its entityrang_tag through the cache into
        // the members of its entity range.
        DynamicObject doj = BusinessDataServiceHelper.loadSingle(schemeId, "eb_currencyconvertschem");
        List<Member> entityrang_tag = cache.getSchemeEntityRange(modelCache, doj.getString("entityrang_tag"));
        return entityrang_tag;
    }


    /**
     * Null counts as zero, so missing rate fields are treated the same as explicit zeros.
     */
    private boolean isZero(BigDecimal _averageRate) {
        return _averageRate == null || _averageRate.compareTo(BigDecimal.ZERO)==0;
    }

    /**
     * Month is 1 to 12; months below 10 are zero-padded, so month 3 gives FY<Y>.M03 and month 11
     * gives FY<Y>.M11, and each string is built once per year and month.
     */
    private String getPeriodNumberFromCache(int year, int month) {
        return getCache().computeIfAbsent(year, v -> new ConcurrentHashMap<>(16))
                .computeIfAbsent(month, v ->{
                    if (month < 10) {
                        return  "FY"+year+".M0"+month;
                    } else {
                        return  "FY"+year+".M"+month;
                    }
                });
    }

    //<年, <月,期间号>>
    private static volatile  Map<Integer, Map<Integer, String>> dataCache = new ConcurrentHashMap<Integer, Map<Integer, String>>(16);

    private Map<Integer, Map<Integer, String>> getCache() {
        return dataCache;
    }

}
