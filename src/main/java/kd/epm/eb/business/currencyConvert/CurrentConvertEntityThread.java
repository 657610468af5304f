/*
 * Converts budget amounts of chosen companies from a source currency into one or more target
 * currencies, as one Callable task. call() first runs preData(), which fixes the dimension order,
 * the row-position map and the OLAP query with its company and extra filters. It then reads every
 * matching row and finds the schemes for the row's company and currency. For each scheme it
 * multiplies the amount by the rate picked by account, metric and period, and buffers a copy of
 * the cell under the target currency. Buffered cells are saved through the remote OlapService in
 * batches, and the returned string holds timed progress lines.
 */
package kd.epm.eb.business.currencyConvert;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.LogUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 多线程执行币别转换
 * 根据币别转换方案
 */
public class CurrentConvertEntityThread implements Callable<String> {


    // 需要转换的公司
    private Map<String, Map<String, List<CurrencyConvertScheme>>> entitySchemeMap;

    /**
     * Only the companies that are both in this set and in the dataset's company tree are queried.
     */
    private Set<String> entitySet; //需要转换的零时公司

    /**
     * Each entry with a non-empty set becomes an extra query filter on the dimension named by its
     * key; entries with null or empty sets add no filter.
     */
    private Map<String, Set<String>> otherFilter;//BaseDataDim 其他包含的逻辑性维度，role用户维度这里没有

    private IModelCacheHelper modelCache;

    private Long datasetId;
    /**
     * Stays null when no dataset id is given, since the constructor resolves it only for a
     * non-null, non-zero id.
     */
    private Long bizmodelId;

    /**
     * Number of cells handed to the save service so far, summed per batch in saveCell and reported
     * in the final log line.
     */
    private int totalSize;

    private StringBuilder log = new StringBuilder();

    /**
     * Timestamp of the last log mark; appendLog measures each step from here and then moves it
     * forward.
     */
    private long start;

    private String loginIP;

    /**
     * Captures the caller's login IP at construction so that call(), which may run on a pool
     * thread with its own request context, can restore it.
     */
    public CurrentConvertEntityThread(Long datasetId, IModelCacheHelper modelCache, Set<String> entitySet
            , Map<String, Set<String>> otherFilter, Map<String, Map<String, List<CurrencyConvertScheme>>> entitySchemeMap) {
        this.datasetId = datasetId;
        this.modelCache = modelCache;
        this.entitySet = entitySet;
        this.otherFilter = otherFilter;
        this.entitySchemeMap = entitySchemeMap;
        if (datasetId != null && datasetId != 0) {
            bizmodelId = DatasetServiceHelper.getInstance().getBizModelIdByDataSetId(datasetId);
        }
        loginIP = RequestContext.getOrCreate().getLoginIP();
    }

    @Override
    public String call() {
        RequestContext.getOrCreate().setLoginIP(loginIP);
        start = System.nanoTime();
        // Must run before the read below, because it fills dimensionList, dimension2Index and
        // query, which the rest of this method uses.
        preData();

        appendLog("end preSql");

        String entityNumber = SysDimensionEnum.Entity.getNumber();
        String currencyNumber = SysDimensionEnum.Currency.getNumber();
        String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        String accountNumber = SysDimensionEnum.Account.getNumber();
        String metricNumber = SysDimensionEnum.Metric.getNumber();

        //按照币别转换范围筛选
        LogStats stats = new LogStats("currencyConvert");
        DynamicObject datasetDoj = BusinessDataServiceHelper.loadSingle(datasetId, "eb_dataset");
        //存放数据
        List<Object[]> allValues = new ArrayList<>(1024);
        Number index;
        // All rows are loaded into memory before any conversion; each row holds the amount at
        // position 0 and the dimension members from position 1, in the order given by
        // dimension2Index.
        try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReaderByExcludeDynamicCalc(modelCache.getModelobj(), Dataset.of(datasetDoj), query, stats)) {
            while (reader.hasNext()) {
                allValues.add(reader.next());
            }
        }
        for (Object[] values : allValues) {
            // Rows without an amount are skipped.
            if (values == null || values[0] == null) {
                continue;
            }
            // 取出币别公司的对应方案
            index = dimension2Index.get(entityNumber);
            String entityKey = Convert.toStr(values[index.intValue()]);
            // Schemes are found in two steps, company number then source currency number; a row
            // whose company or currency has no entry produces no cells.
            Map<String, List<CurrencyConvertScheme>> firstMap = entitySchemeMap.get(entityKey);
            if (MapUtils.isEmpty(firstMap)) {
                continue;
            }
            index = dimension2Index.get(currencyNumber);
            String curOrignKey = Convert.toStr(values[index.intValue()]);
            List<CurrencyConvertScheme> schemes = firstMap.get(curOrignKey);
            if (schemes == null) {
                continue;
            }
            index = dimension2Index.get(periodNumber);
            String period = Convert.toStr(values[index.intValue()]);

            //取出科目、指标编码
            String curAccountKey = Convert.toStr(values[dimension2Index.get(accountNumber)]);
            String curMetricKey = Convert.toStr(values[dimension2Index.get(metricNumber)]);
            for (CurrencyConvertScheme scheme : schemes) {
                Map<String, Map<String, BigDecimal>> rates = scheme.getRates();
                if (rates == null || rates.isEmpty()) {
                    continue;
                }
                // A null rate (unknown metric or account, no rate key, or no period entry) skips
                // only this scheme; other schemes of the row still run.
                BigDecimal curRate = getRateByAccountAndMetricAndPeriodNumber(rates, curAccountKey, curMetricKey, period);
                if (curRate == null) {
                    continue;
                }
                BigDecimal curVal = Convert.toBigDecimal(values[0]);
                if (curVal == null) {
                    continue;
                }
                // For example, an amount of 100 with a rate of 6.5 yields 650, stored under the
                // scheme's target currency.
                curVal = curVal.multiply(curRate);
                buildCell(values, scheme, curVal);
            }
            // Flushes once the buffer reaches 8000 cells; the trace text lists only the scheme
            // numbers of the row that crossed the limit, joined with commas.
            if (saveCells.size() >= 8000) {
                String numberStr = schemes.stream()
                        .map(CurrencyConvertScheme::getNumber)
                        .collect(Collectors.joining(","));
                saveCell(numberStr);
            }
        }
        // Saves whatever remains below the batch size, with null trace text; nothing is sent if
        // the buffer is empty.
        saveCell(null);
        appendLog("end convert thread.  datasetid = " + datasetId + " total size = " + totalSize);
        return log.toString();
    }


    /**
     * Appends one line with the milliseconds since the previous mark, then resets the mark, so
     * each line times only the step since the last one.
     */
    private void appendLog(String logS) {
        long end = System.nanoTime();
        log.append(logS).append("; use = ").append(LogUtils.use(start, end)).append("ms.").append("\r\n");
        start = end;
    }

    /**
     * Sends the buffered cells in one save request with the currency-convert audit context and
     * with the permission, data-lock and compare-value checks turned off, then counts and clears
     * them; an empty buffer makes no call.
     */
    private void saveCell(String numberStr) {
        if (saveCells.size() < 1) {
            return;
        }
        OlapTraceServiceHelper.setTraceOpInfo(numberStr);
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.CurrencyConvert));
        IKDOlapRequest saveRequest = KDOlapRequestUtils.of(555555555555555555L, modelCache.getModelobj().getId(), bizmodelId, datasetId, saveCells);
        saveRequest.getProperties().setPropertyValue("IGNORE_PERM_SAVE", KDValue.TRUE);
        saveRequest.getProperties().setPropertyValue("IGNORE_DATA_LOCK", KDValue.TRUE);
        saveRequest.getProperties().setPropertyValue("IGNORE_SAVE_COMPARE_VALUE", KDValue.TRUE);
        DispatchServiceHelper.invokeBizService("epm", "eb",
                "OlapService", "save", new Object[]{saveRequest});

        totalSize += saveCells.size();
        saveCells.clear();
    }


    /**
     * Cells waiting to be saved; filled by buildCell and emptied by each saveCell.
     */
    private List<IKDCell> saveCells = new ArrayList<>(1024);

    /**
     * Dimensions of the dataset, or of the model when no dataset is given, set in preData; its
     * size is the number of member positions in every cell.
     */
    private List<Dimension> dimensionList;

    /**
     * Builds the converted cell from a row: members from position 1 onward are copied into a
     * zero-based array and the currency member is replaced. Example: with Entity=1, Account=2,
     * Currency=3 and row [100, E1, A1, CNY], metas becomes [E1, A1, CNY] and slot 3-1=2 takes the
     * target currency. A null cell from KDCell.of is dropped and not buffered.
     */
    private void buildCell(Object[] oldValues, CurrencyConvertScheme scheme, BigDecimal newValue) {
        // 找到币别的索引
        String[] metas = new String[dimensionList.size()];
        System.arraycopy(oldValues, 1, metas, 0, metas.length);

        metas[dimension2Index.get(SysDimensionEnum.Currency.getNumber()) - 1] = scheme.getTargetCurrency();

        IKDCell cell = KDCell.of(metas,newValue);
        if (cell == null){
                 return;
        }
        cell.setDetail(true);
        saveCells.add(cell);
    }


    /**
     * Resolves the rate in four lookups: the metric member, the account's map from metric id to
     * rate key, the scheme's map from rate key to periods, then the period. Metrics whose datatype
     * is "2" get a rate of one, so their value is copied unchanged to the target currency.
     * Example: memberRate {metricId: "R1"}, rates {"R1": {"P01": 6.5}} and period "P01" give 6.5;
     * a missing step anywhere returns null.
     */
    private BigDecimal getRateByAccountAndMetricAndPeriodNumber(Map<String, Map<String, BigDecimal>> rates
            , String curAccountKey, String curMetricKey, String period) {
        Member metricMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, curMetricKey);
        if (metricMember == null) {
            return null;
        }
        if ("2".equals(metricMember.getDatatype())) {
            return BigDecimal.ONE;
        }

        Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, curAccountKey);
        if (accountMember == null) {
            return null;
        }
        Map<Long, String> memberRate = modelCache.getMemberRate(SysDimensionEnum.Account.getNumber(), accountMember.getId());
        if (memberRate == null) {
            return null;
        }
        String rateKey = memberRate.get(metricMember.getId());
        if (StringUtils.isEmpty(rateKey)) {
            return null;
        }
        Map<String, BigDecimal> periodRateMap = rates.get(rateKey);
        if (periodRateMap == null) {
            return null;
        }
        return periodRateMap.get(period);
    }

    /**
     * Filled by preData with all dimensions, the FMONEY measure and the filters; read once by
     * call.
     */
    private SelectCommandInfo query = new SelectCommandInfo();

    /**
     * Maps each dimension number to its 1-based position in a query row, position 0 being the
     * amount.
     */
    private Map<String, Integer> dimension2Index;

    /**
     * 准备sql相关联的数据
     */
    private void preData() {
        //条件维度
        String[] dimensionNums;
        // Without a dataset id, the model-wide dimension list and numbers are used.
        if (datasetId == null || datasetId == 0) {
            dimensionList = modelCache.getDimensionList();
            dimensionNums = modelCache.getDimensionNums();
        } else {
            dimensionList = modelCache.getDimensionList(datasetId);
            dimensionNums = modelCache.getDimensionNums(datasetId);
        }
        dimension2Index = Maps.newHashMapWithExpectedSize(dimensionNums.length);
        for (int i = 0; i < dimensionNums.length; i++) {
            dimension2Index.put(dimensionNums[i], i + 1);
        }
        query.addDims(dimensionNums);
        query.addMeasures(new String[]{"FMONEY"});

        //筛选公司
        Dimension dimension = modelCache.getDimension(SysDimensionEnum.Entity.getNumber());
        Map<String, Long> viewsByDataSet = modelCache.getViewsByDataSet(datasetId);
        Long viewId = viewsByDataSet.get(SysDimensionEnum.Entity.getNumber());
        // Companies are taken from the dataset's entity view when one is set, otherwise from the
        // whole entity dimension.
        AbstractTree tree = viewId == null ? dimension : dimension.getView(viewId);
        List<Member> allMembers = tree.getAllMembers();
        Set<String> collect = allMembers.stream()
                .map(Member::getNumber)
                .collect(Collectors.toSet());
        // Only companies present in both that tree and entitySet are sent as the company filter.
        Collection<String> intersection = CollectionUtils.intersection(collect, entitySet);
        query.addFilter(SysDimensionEnum.Entity.getNumber(), intersection.toArray(new String[0]));//待公司转换
        if (otherFilter != null) {
            for (Map.Entry<String, Set<String>> dim : otherFilter.entrySet()) {
                if ( dim.getValue() != null && !dim.getValue().isEmpty()) {
                    query.addFilter(dim.getKey(), dim.getValue().toArray(new String[0]));
                }
            }
        }
    }


}
