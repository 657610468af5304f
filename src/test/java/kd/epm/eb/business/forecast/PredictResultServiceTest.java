/*
 * Creates 51 forecast results for one record and checks counting, paging, a failure update and
 * deletion against them. Rows are made by create, saved through SaveServiceHelper, then looked up
 * by record id and by dimension-member hash.
 */
package kd.epm.eb.business.forecast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.forecast.helper.PredictHelper;
import kd.epm.eb.common.cache.impl.Dimension;

class PredictResultServiceTest {

    /**
     * BudgetPeriod is the third dimension, and the assertions show it is left out of both the
     * stored members text and the hash.
     */
    private static final List<Dimension> DIMS = Arrays.asList(new Dimension(1L, "Entity", "Entity"),
            new Dimension(2L, "Account", "Account"), new Dimension(3L, "BudgetPeriod", "BudgetPeriod"));

    private static Map<String, String> cell(String entity, String account, String period) {
        Map<String, String> cell = new HashMap<>();
        cell.put("Entity", entity);
        cell.put("Account", account);
        cell.put("BudgetPeriod", period);
        return cell;
    }

    @Test
    void resultsOfARecordAreCountedPagedFinishedAndDeleted() {
        long record = 8_590_001L;
        PredictResultService service = PredictResultService.getInstance();
        List<DynamicObject> rows = new ArrayList<>();
        for (int i = 0; i < 51; i++) {
            rows.add(service.create(record, 0L, "line" + i, DIMS, cell("E" + i, "A1", "FY2024.M01"), "{}",
                    BigDecimal.ONE, "0", "", 1));
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        // Members are stored as the comma-joined Entity and Account numbers, without the period.
        assertEquals("E0,A1", rows.get(0).getString("members"));

        assertEquals(51, service.queryAllCount(record));
        assertEquals(51, service.getTotalCount(record));
        // The 51 rows span two pages, so there is a page after page 1 but none after page 2.
        assertEquals(2, service.getTotalPage(record));
        assertTrue(service.hasNextPage(record, 1));
        assertFalse(service.hasNextPage(record, 2));
        assertEquals(51, service.queryPredict(Collections.singletonList(record)).size());

        // the same cell in another budget period has the same hash
        long hash = PredictHelper.genDimMemHash(DIMS, cell("E3", "A1", "FY2025.M12")).getLeft();
        // Thirty copies of "fail " make a 150-character reason, which is stored cut to 100
        // characters.
        StringBuilder longReason = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            longReason.append("fail ");
        }
        // The hash for E3 picks out the fourth row, even though it was built with another period.
        service.update(record, hash, null, ForecastConstants.Status.FAIL, longReason.toString());
        DynamicObject failed = BusinessDataServiceHelper.loadSingle(rows.get(3).getPkValue(), "eb_predict_result");
        assertEquals(ForecastConstants.Status.FAIL.getValue(), failed.getString("status"));
        assertEquals(100, failed.getString("reason").length());
        // Once failed, that row no longer counts among the queried predictions, 51 - 1 = 50, and
        // no row counts as complete.
        assertEquals(50, service.queryPredict(Collections.singletonList(record)).size());
        assertEquals(0, service.queryCompleteCount(record));

        service.deleteByRecord(Collections.singletonList(record));
        assertEquals(0, service.queryAllCount(record));
    }
}
