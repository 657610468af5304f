/*
 * A single shared instance does the work and keeps no state between calls.
 * doQueryGLDataAndAssembly sends each prepared BalanceQueryParam to GlServiceHelper.getBalance in
 * list order and logs how long each query took and how many rows it returned. It then passes those
 * rows, the account map and the call parameters to DataGatherGLMiddleTableService.assemblyData.
 * All assembled rows are appended to one list, so their order follows the order of the queries.
 */
package kd.epm.eb.business.dataGather.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.entity.DataGatherMiddleTable;
import kd.epm.eb.ebBusiness.model.BalanceQueryParam;
import kd.epm.eb.ebBusiness.model.GlServiceHelper;

/**
 * Reads the ledger balances of a collect scheme one query (period) after another and turns each
 * batch into middle-table rows.
 */
public class SyncLoadDataForGlService {

    private static final Log log = LogFactory.getLog(SyncLoadDataForGlService.class);

    private static final SyncLoadDataForGlService INSTANCE = new SyncLoadDataForGlService();

    public static SyncLoadDataForGlService getInstance() {
        return INSTANCE;
    }

    private SyncLoadDataForGlService() {
    }

    public List<DataGatherMiddleTable> doQueryGLDataAndAssembly(DataGatherExecuteScheme excuteSchemeInfo,
                                                               DataGatherCollectScheme collectSchemeInfo,
                                                               List<BalanceQueryParam> balanceQueryParams,
                                                               Map<Long, String> tableAccounts,
                                                               DataGatherHandCallParam param) {
        // Sized with DataGatherCommon.initSize; this same list collects the rows of every query
        // and is returned at the end.
        List<DataGatherMiddleTable> result = new ArrayList<>(DataGatherCommon.initSize);
        // A null query list gives an empty list instead of an exception, and an empty list gives
        // the same, since the loop then never runs.
        if (balanceQueryParams == null) {
            return result;
        }
        for (BalanceQueryParam queryParam : balanceQueryParams) {
            // nanoTime start mark that doLogWithTime uses to report the time of this one ledger
            // query.
            long begin = System.nanoTime();
            List<Map<String, Object>> balances = GlServiceHelper.getBalance(queryParam);
            // A null result from the ledger is logged as a count of 0, but it is still passed on
            // to assemblyData below.
            DataGatherCommon.doLogWithTime(begin, "query balance of period " + queryParam.getPeriodId() + ": "
                    + (balances == null ? 0 : balances.size()), log);
            result.addAll(DataGatherGLMiddleTableService.getInstance().assemblyData(excuteSchemeInfo, collectSchemeInfo,
                    balances, tableAccounts, queryParam, param));
        }
        return result;
    }
}
