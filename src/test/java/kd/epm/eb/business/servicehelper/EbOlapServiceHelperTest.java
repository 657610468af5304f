/*
 * Writes four FMONEY cells into a test cube and reads them back with
 * EbOlapServiceHelper.queryData, asking only for Entity and Account filtered to E1. Cells that
 * differ only in BudgetPeriod are summed. Each result key joins the asked members with "!!" in the
 * order the dimensions were added.
 */
package kd.epm.eb.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.olap.dataSources.OlapCube;
import kd.bos.olap.dataSources.SelectCommandInfo;

/** Cube cells are read into a map keyed by the members of the asked dimensions. */
class EbOlapServiceHelperTest {

    private static final String CUBE = "bcm_eb_olaphelper_test";

    private static void cell(String entity, String account, String year, String value) {
        Map<String, String> members = new HashMap<>();
        members.put("Entity", entity);
        members.put("Account", account);
        members.put("BudgetPeriod", year);
        OlapCube.get(CUBE).save(members, "FMONEY", new BigDecimal(value), false);
    }

    @Test
    void cellsAreKeyedByTheirMembersAndSummedOverOtherDimensions() {
        cell("E1", "A1", "FY2026.M01", "10");
        cell("E1", "A1", "FY2026.M02", "5");
        cell("E1", "A2", "FY2026.M01", "7");
        cell("E2", "A1", "FY2026.M01", "3");

        SelectCommandInfo query = new SelectCommandInfo();
        // Only Entity and Account are asked, so BudgetPeriod is folded away: E1/A1 gets 10 + 5 =
        // 15, and E2 is dropped by the filter.
        query.addDims("Entity", "Account");
        query.addMeasures("FMONEY");
        query.addFilter("Entity", "E1");
        Map<String, Object> data = EbOlapServiceHelper.queryData(query, CUBE);

        assertEquals(2, data.size());
        // compareTo is used because the returned value's scale may differ from that of new
        // BigDecimal("15"), which equals would treat as unequal.
        assertEquals(0, new BigDecimal("15").compareTo((BigDecimal) data.get("E1!!A1")));
        assertEquals(0, new BigDecimal("7").compareTo((BigDecimal) data.get("E1!!A2")));
        // An empty cube name or a null query gives an empty map instead of throwing.
        assertTrue(EbOlapServiceHelper.queryData(query, "").isEmpty());
        assertTrue(EbOlapServiceHelper.queryData(null, CUBE).isEmpty());
    }
}
