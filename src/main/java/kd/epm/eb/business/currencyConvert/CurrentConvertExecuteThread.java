/*
 * Converts one version's cells of a dataset into target currencies as a Callable task. call()
 * narrows the copied member range to the given version, queries the matching cells, and finds the
 * schemes by each cell's company and source currency. For each scheme that yields a rate, it
 * queues a copy of the cell under the target currency with the multiplied value. Queued cells are
 * saved through OlapManager in batches of 8000 plus a final batch, and the result is the timed log
 * text.
 */
package kd.epm.eb.business.currencyConvert;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.LogUtils;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.collections4.MapUtils;

public class CurrentConvertExecuteThread implements Callable<String> {

    private final static Log log = LogFactory.getLog(CurrentConvertExecuteThread.class);

    // 需要转换的公司
    private Map<String, Map<String, List<CurrencyConvertScheme>>> entitySchemeMap;

    /**
     * Maps a dimension number to the member numbers to query; the constructor copies the map, so
     * the Version entry set in call() does not change the caller's map.
     */
    private Map<String, Set<String>> numberRange; //查询的维度成员范围

    private IModelCacheHelper modelCache;

    private Long dataSetId;
    private Long bizmodelId;
    private Long versionId;

    private int totalSize;

    private StringBuilder sblog = new StringBuilder();

    private long start;

    /**
     * Login IP of the creating thread, restored at the start of call() so services see the
     * caller's IP on a pool thread.
     */
    private final String loginIP;

    public CurrentConvertExecuteThread(Map<String, Map<String, List<CurrencyConvertScheme>>> entitySchemeMap
            , Map<String, Set<String>> numberRange
            , IModelCacheHelper modelCache, Long dataSetId, Long versionId) {

        this.entitySchemeMap = entitySchemeMap;
        this.numberRange = new HashMap<>(numberRange);
        this.modelCache = modelCache;
        this.dataSetId = dataSetId;
        this.versionId = versionId;
        if (dataSetId != null && dataSetId != 0) {
            bizmodelId = DatasetServiceHelper.getInstance().getBizModelIdByDataSetId(dataSetId);
        }
        loginIP = RequestContext.getOrCreate().getLoginIP();
    }

    @Override
    public String call() {

        RequestContext.getOrCreate().setLoginIP(loginIP);
        start = System.nanoTime();

        Member member = modelCache.getMember(SysDimensionEnum.Version.getNumber()
                ,Long.valueOf(0),versionId);
        // This replaces any Version entry in this task's copy of the range, limiting the query to
        // the one version given by versionId.
        numberRange.put(SysDimensionEnum.Version.getNumber(), Sets.newHashSet(member.getNumber()));
        QueryRequest req = new QueryRequest(modelCache.getModelobj().getId(),dataSetId,numberRange);
        List<BGCell> cells = OlapCommService.getInstance().queryList(req);

        // Buffer capacity is 8192 when more than 8192 cells are read, else half the cell count;
        // for example, 1000 cells give 500.
        if (cells.size() > 8192){
             saveCells = new ArrayList<>(8192);
        }else {
             saveCells = new ArrayList<>(cells.size()/2);
        }
        appendLog("end queryData allCellSize = " + cells.size());

        for(BGCell cell : cells){
            String entityKey = cell.getMemberMap().get(SysDimensionEnum.Entity.getNumber());
            String curOrignKey = cell.getMemberMap().get(SysDimensionEnum.Currency.getNumber());
            String period = cell.getMemberMap().get(SysDimensionEnum.BudgetPeriod.getNumber());

            String curMetricKey = cell.getMemberMap().get( SysDimensionEnum.Metric.getNumber());
            String curAccountKey = cell.getMemberMap().get(SysDimensionEnum.Account.getNumber());

            // A cell is skipped when its company has no schemes, its source currency has no
            // schemes, or its value is null.
            Map<String, List<CurrencyConvertScheme>> firstMap = entitySchemeMap.get(entityKey);
            if (MapUtils.isEmpty(firstMap)) {
                continue;
            }
            List<CurrencyConvertScheme> schemes = firstMap.get(curOrignKey);
            if (schemes == null) {
                continue;
            }
            BigDecimal curVal = ConvertUtils.toDecimal(cell.getValue());
            if (curVal == null) {
                continue;
            }
            for (CurrencyConvertScheme scheme : schemes) {
                Map<String, Map<String, BigDecimal>> rates = scheme.getRates();
                if (MapUtils.isEmpty(rates)) {
                    continue;
                }
                // A null rate skips only this scheme; the others for the same cell still run.
                BigDecimal rateDecimal = getRateKeyByaccountAndMetricAndPeriod(rates,curAccountKey,curMetricKey,period);
                if(rateDecimal == null){
                    continue;
                }
                BigDecimal newValue = curVal.multiply(rateDecimal);
                // Each scheme queues a copy of the queried cell: its currency member becomes the
                // target currency and its value becomes the converted amount.
                BGCell newCell = new BGCell(new HashMap<>(cell.getMemberMap()), newValue);
                newCell.getMemberMap().put(SysDimensionEnum.Currency.getNumber() , scheme.getTargetCurrency());
                saveCells.add(newCell);
            }
            // Batch flush; one cell can queue several copies, so a batch may slightly exceed 8000.
            if (saveCells.size() >= 8000) {
                saveCell();
            }
        }
        // Saves the remainder; saveCell makes no call when the buffer is empty.
        saveCell();
        appendLog("end convert thread.  datasetid = " + dataSetId +", versionid = "+ versionId +" total size = " + totalSize);
        return sblog.toString();
    }

    /**
     * Saves the buffered cells in one request under the currency-convert audit context, adds their
     * count to totalSize and clears the buffer for the next batch.
     */
    private void saveCell() {
        if (saveCells.size() < 1) {
            return;
        }
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.CurrencyConvert));
        OlapManager.getInstance().saveList(new SaveRequest(modelCache.getModelobj().getId(),dataSetId,saveCells));
        totalSize += saveCells.size();
        saveCells.clear();
    }

    /**
     * Created in call() with a capacity based on the query size; flushed and reused by saveCell.
     */
    private List<BGCell> saveCells;

    /**
     * Per-task cache from account number to a map of metric number to rate key, filled once per
     * account by getRateKeyByaccountAndMetric; an account without member rates maps to an empty
     * map. Inside getRateKeyByaccountAndMetricAndPeriod, the parameter of the same name hides this
     * field.
     */
    private Map<String, Map<String,String>> rates = new HashMap<>(16);

    /**
     * Metrics whose datatype is "2" get a rate of one; otherwise the account and metric give a
     * rate key, the key picks the scheme's period map and the period picks the rate. Example: key
     * "R1" with rates {"R1": {"P01": 6.5}} and period "P01" yields 6.5.
     */
    private BigDecimal getRateKeyByaccountAndMetricAndPeriod(Map<String, Map<String, BigDecimal>> rates
            ,  String accountNumber ,String metricNumber , String periodNumber) {
        Member metricMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metricNumber);
        if ("2".equals(metricMember.getDatatype())) {
            return BigDecimal.ONE;
        }
        String rateEnum = getRateKeyByaccountAndMetric(accountNumber,metricNumber);
        if(rateEnum == null){
            return null;
        }
        Map<String, BigDecimal> periodRateMap = rates.get(rateEnum);
        if (periodRateMap == null) {
            return null;
        }
        return periodRateMap.get(periodNumber);
    }

    /**
     * On the first use of an account, turns its metric-id-to-rate-key map into a map keyed by
     * metric number, so later cells need only a string lookup; returns null when the metric has no
     * rate key.
     */
    private String getRateKeyByaccountAndMetric(String accountNumber ,String metricNumber) {
        Map<String, String> rate = rates.computeIfAbsent(accountNumber,value ->{
             Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, accountNumber);
            Map<Long, String> memberRate = modelCache.getMemberRate(SysDimensionEnum.Account.getNumber(), accountMember.getId());
            if (memberRate != null) {
                Map<String,String> rates = new HashMap<>(memberRate.size());
                for (Map.Entry<Long, String> entry : memberRate.entrySet()) {
                    Member metricMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), Long.valueOf(0), entry.getKey());
                    rates.put(metricMember.getNumber(), entry.getValue());
                }
                return rates;
            }else {
                return Collections.emptyMap();
            }
        });
        return rate.get(metricNumber);
    }

    /**
     * Appends the step text with the milliseconds since the previous mark, then moves the mark
     * forward.
     */
    private void appendLog(String logS) {
        long end = System.nanoTime();
        sblog.append(logS).append("; use = ").append(LogUtils.use(start, end)).append("ms.").append("\r\n");
        start = end;
    }
}
