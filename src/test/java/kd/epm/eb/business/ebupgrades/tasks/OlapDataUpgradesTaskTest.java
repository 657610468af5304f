/*
 * Writes three cells into the old cube OLAP_UP of a model built by
 * DimensionUpgradesTaskTest.oldModel. It then runs the dimension upgrade, then
 * OlapDataUpgradesTask's backData and execute. Finally it reads the new cube, eb_cube_ followed by
 * the dataset id. The two NoScenario cells must arrive under FY2026.01 and Money with ChangeType
 * renamed, and the S2 cell must be absent.
 */
package kd.epm.eb.business.ebupgrades.tasks;

import static kd.epm.eb.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.olap.dataSources.OlapCube;
import kd.epm.eb.business.ebupgrades.context.ModelContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;

/** The cells of an old model move to the new cube: year and period become the budget period, the metric is Money, ActualChanges becomes DataIntegration and DataIntegration becomes DataIntegration_1. */
class OlapDataUpgradesTaskTest {

    private static final long MODEL = 12001L;

    /**
     * Every old cell is on E1, C1, IRpt, FY2026 and M_01. Only the change type, scenario and
     * fmoney value vary.
     */
    private static void oldCell(String changeType, String scenario, int value) {
        Map<String, String> members = new HashMap<>();
        members.put("Entity", "E1");
        members.put("ChangeType", changeType);
        members.put("Customer", "C1");
        members.put("Scenario", scenario);
        members.put("Process", "IRpt");
        members.put("Year", "FY2026");
        members.put("Period", "M_01");
        OlapCube.get("OLAP_UP").save(members, "fmoney", new BigDecimal(value), false);
    }

    @Test
    void oldCellsAreWrittenToTheNewCube() {
        DimensionUpgradesTaskTest.oldModel(MODEL, "OLAP_UP");
        long dataset = save("eb_dataset", "model", MODEL, "number", "default", "name", "default").getLong("id");
        oldCell("ActualChanges", "NoScenario", 5);
        oldCell("DataIntegration", "NoScenario", 7);
        oldCell("DataIntegration", "S2", 11);
        ModelContext modelInfo = new ModelContext(new Model(MODEL, "OLAP_UP", "OLAP_UP"), new Dataset(dataset, "default"), null);
        OlapDataUpgradesTask task = new OlapDataUpgradesTask();
        // upgradeDimensions runs the dimension task on this same modelInfo and returns its
        // context, so the data task works on upgraded dimensions.
        task.setGlobalContext(DimensionUpgradesTaskTest.upgradeDimensions(modelInfo));

        task.backData();
        task.execute();

        Map<String, Object> cells = new TreeMap<>();
        // Each row holds the measure at index 0, then the five listed dimensions, which is why the
        // key uses indexes 1 to 5.
        for (Object[] row : OlapCube.get("eb_cube_" + dataset).select(Arrays.asList("Entity", "ChangeType", "Customer", "BudgetPeriod", "Metric"),
                Arrays.asList("fmoney"), null, true)) {
            cells.put(row[1] + "|" + row[2] + "|" + row[3] + "|" + row[4] + "|" + row[5], row[0]);
        }
        // 5 came from ActualChanges and 7 from DataIntegration; the 11 under scenario S2 has no
        // row.
        assertEquals("{E1|DataIntegration_1|C1|FY2026.01|Money=7, E1|DataIntegration|C1|FY2026.01|Money=5}", cells.toString());
    }
}
