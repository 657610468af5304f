/*
 * Sets up a model with Entity, Account, Metric and BudgetPeriod members and writes one prediction
 * series into a dataset through WriteService. It then reads the dataset's detail rows back to see
 * which periods received values and how the data unit scaled them.
 */
package kd.epm.eb.business.forecast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.TestStore.save;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.forecast.model.PredModel;
import kd.epm.eb.olap.service.OlapManager;

class WriteServiceTest {

    private static final String[] DIMS = {"Entity", "Account", "Metric", "BudgetPeriod"};

    /**
     * Maps each detail row's fifth column, the BudgetPeriod number, to the value in its first
     * column.
     */
    private static Map<String, BigDecimal> cells(long model, long dataset) {
        Map<String, BigDecimal> out = new HashMap<>();
        for (Object[] row : OlapManager.getInstance().readDetail(model, dataset, DIMS, new HashMap<String, List<String>>(), null)) {
            out.put(row[4] + "", new BigDecimal(String.valueOf(row[0])));
        }
        return out;
    }

    @Test
    void predictionsAreWrittenToTheBaseDataInTheirDataUnitUntilAPeriodIsNotALeaf() {
        long model = save("epm_model", "number", "WS_F3", "name", "WS_F3").getLong("id");
        for (int i = 0; i < DIMS.length; i++) {
            save("epm_dimension", "model", model, "number", DIMS[i], "name", DIMS[i], "dseq", i + 1);
        }
        save("epm_entitymembertree", "model", model, "number", "E1", "name", "E1");
        save("epm_accountmembertree", "model", model, "number", "A1", "name", "A1");
        save("epm_metricmembertree", "model", model, "number", "Money", "name", "Money", "datatype", "1");
        // FY2024 is saved as a non-leaf, and M01 to M03 are its leaf children.
        DynamicObject year = save("epm_bperiodmembertree", "model", model, "number", "FY2024", "name", "FY2024", "isleaf", false);
        for (String p : new String[]{"FY2024.M01", "FY2024.M02", "FY2024.M03"}) {
            save("epm_bperiodmembertree", "model", model, "number", p, "name", p, "parent", year.getLong("id"), "isleaf", true);
        }
        long dataset = save("eb_dataset", "model", model, "number", "WS_DS", "name", "WS_DS").getLong("id");

        PredModel pred = new PredModel();
        pred.setMembers(Arrays.asList("E1", "A1", "Money"));
        pred.setDimViewMap(new HashMap<>());
        // A data unit of 1000 scales each prediction: 1.5 becomes 1500 and 2.25 becomes 2250.
        pred.setDataUnit("1000");
        // The last two entries point at the non-leaf FY2024 and at M04, for which no member is
        // saved.
        pred.setPredIndexNumberList(Arrays.asList("FY2024.M01", "FY2024.M02", "FY2024.M03", "FY2024", "FY2024.M04"));
        // M02's prediction is null and is not written.
        pred.setPredDataList(Arrays.asList(1.5, null, 2.25, 9.0, 9.0));

        WriteService.getInstance().write(model, dataset, 0L, 0L, Collections.singletonList(pred));

        Map<String, BigDecimal> written = cells(model, dataset);
        // Only M01 and M03 end up in the cube; neither FY2024 nor M04 does.
        assertEquals(2, written.size(), written.toString());
        assertEquals(0, new BigDecimal("1500").compareTo(written.get("FY2024.M01")));
        assertEquals(0, new BigDecimal("2250").compareTo(written.get("FY2024.M03")));
        assertTrue(!written.containsKey("FY2024"));
    }
}
