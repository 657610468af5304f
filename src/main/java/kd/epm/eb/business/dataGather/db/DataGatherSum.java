/*
 * Sums the rows of an execute scheme's middle table that are marked as successful, grouping them
 * by their serialized model-member string, and appends one entity per group to the caller's list.
 * The singleton keeps no state between calls.
 */
package kd.epm.eb.business.dataGather.db;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataGather.entity.DataGatherDataSetEntity;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;
import kd.epm.eb.business.dataGather.service.DataGatherCommon;

/**
 * Sums the successfully mapped middle-table rows of an execute scheme by their model members, so
 * that each member combination is written once.
 */
public class DataGatherSum {

    private static final Log log = LogFactory.getLog(DataGatherSum.class);

    private static final DataGatherSum INSTANCE = new DataGatherSum();

    public static DataGatherSum getInstance() {
        return INSTANCE;
    }

    private DataGatherSum() {
    }

    /**
     * Appends to result without clearing it, so repeated calls add duplicate rows. The route is
     * used only in the log line.
     */
    public void loadSumData(DataGatherExecuteScheme excuteSchemeInfo, List<DataGatherDataSetEntity> result, DBRoute route) {
        QFilter filter = new QFilter("excutescheme", "=", excuteSchemeInfo.getID());
        // Only entry rows whose issuc field equals "1" are summed.
        filter.and(new QFilter("entryentity.issuc", "=", "1"));
        Map<String, BigDecimal> sums = new LinkedHashMap<>(DataGatherCommon.initSize);
        for (DynamicObject row : QueryServiceHelper.query("eb_datagatherdata",
                "entryentity.ebdim as ebdim,entryentity.value as value", filter.toArray())) {
            String ebDim = row.getString("ebdim");
            // Rows with no member string cannot be written to any cell, so they are dropped.
            if (ebDim == null || ebDim.isEmpty()) {
                continue;
            }
            BigDecimal value = row.getBigDecimal("value");
            // Groups merge only when their strings are equal character for character. A null value
            // counts as zero. Example: (A, 10), (B, null), (A, 5) give A = 15 and B = 0, in
            // first-seen order.
            sums.merge(ebDim, value == null ? BigDecimal.ZERO : value, BigDecimal::add);
        }
        for (Map.Entry<String, BigDecimal> sum : sums.entrySet()) {
            DataGatherDataSetEntity entity = new DataGatherDataSetEntity();
            entity.setEbdim(sum.getKey());
            entity.setValue(sum.getValue());
            result.add(entity);
        }
        log.info("DataGatherSum " + excuteSchemeInfo.getNumber() + " on " + route + ": " + sums.size() + " rows");
    }
}
