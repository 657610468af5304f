/*
 * Checks a forecast driven by a conversation parameter string. Each test builds a four-dimension
 * model through TestStore.save, then writes the samples 10, 12 and 14 to a dataset through
 * WriteService. Two tests then run GptForecast and read its result back with getPredData, and the
 * last one checks that QueryService reads a sandbox cell before the base cell. The model helper
 * must run first, because period members, datasets and cube numbers are all keyed by the model id
 * it returns.
 */
package kd.epm.eb.business.forecast.gpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static kd.epm.eb.TestStore.save;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.OlapCube;
import kd.epm.eb.business.forecast.QueryService;
import kd.epm.eb.business.forecast.WriteService;
import kd.epm.eb.business.forecast.model.PredModel;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;
import kd.epm.eb.olap.service.OlapManager;

/** A forecast asked for in conversation runs on the engine and its result is read back for the chart. */
class GptForecastTest {

    /**
     * The order here sets each dimension's dseq, so Entity is at position 1 and BudgetPeriod at
     * position 4.
     */
    private static final String[] DIMS = {"Entity", "Account", "Metric", "BudgetPeriod"};

    /** Model NUMBER (as user 8801) on Entity, Account, Metric and BudgetPeriod with E1, A1 "Sales" and Money; its id. */
    private static long model(String number) {
        // The current user is set before any save, so every record the helpers create is saved
        // under the same request context.
        RequestContext.getOrCreate().setCurrUserId(8801L);
        long model = save("epm_model", "number", number, "name", number).getLong("id");
        for (int i = 0; i < DIMS.length; i++) {
            // dseq counts from 1, not from the array index 0.
            save("epm_dimension", "model", model, "number", DIMS[i], "name", DIMS[i], "dseq", i + 1);
        }
        save("epm_entitymembertree", "model", model, "number", "E1", "name", "E1");
        save("epm_accountmembertree", "model", model, "number", "A1", "name", "Sales");
        save("epm_metricmembertree", "model", model, "number", "Money", "name", "Money", "datatype", "1");
        return model;
    }

    /** The samples E1/A1/Money = 10, 12, 14 on FY2024.M01 to M03, written to the model's dataset. */
    private static void writeSamples(long model, long dataset) {
        PredModel samples = new PredModel();
        samples.setMembers(Arrays.asList("E1", "A1", "Money"));
        // The view map is empty, so no dimension is read through a view.
        samples.setDimViewMap(new HashMap<>());
        samples.setDataUnit("1");
        samples.setPredIndexNumberList(Arrays.asList("FY2024.M01", "FY2024.M02", "FY2024.M03"));
        // Values pair by position with the period list above: M01 gets 10, M02 gets 12 and M03
        // gets 14.
        samples.setPredDataList(Arrays.asList(10.0, 12.0, 14.0));
        WriteService.getInstance().write(model, dataset, 0L, 0L, java.util.Collections.singletonList(samples));
    }

    /** A conversation forecast of E1/A1/Money by Account on the model and dataset (by number) from start to end. */
    private static GptForecast forecast(String model, String dataset, String start, String end) {
        // dims, dataUnit and writeDim are JSON text nested inside JSON, so they are stored as
        // plain strings and not as nested objects.
        JSONObject param = new JSONObject().fluentPut("model", model).fluentPut("dataset", dataset)
                .fluentPut("predDim", "Account").fluentPut("dataUnit", "{}").fluentPut("writeDim", "{}")
                .fluentPut("dims", "{\"Entity\":\"E1\",\"Account\":\"A1\",\"Metric\":\"Money\"}")
                .fluentPut("start", start).fluentPut("end", end);
        return new GptForecast(param.toJSONString(), true);
    }

    @Test
    void forecastContinuesTheSamplesTrend() {
        long model = model("GF_F1");
        // The predicted periods M04 and M05 must exist as leaf members alongside the sample
        // months.
        for (String p : new String[]{"FY2024.M01", "FY2024.M02", "FY2024.M03", "FY2024.M04", "FY2024.M05"}) {
            save("epm_bperiodmembertree", "model", model, "number", p, "name", p, "isleaf", true);
        }
        long dataset = save("eb_dataset", "model", model, "number", "GF_DS", "name", "GF_DS").getLong("id");
        writeSamples(model, dataset);

        GptForecast forecast = forecast("GF_F1", "GF_DS", "FY2024.M04", "FY2024.M05");
        // Only one Entity/Account/Metric combination is forecast, so one hash comes back.
        List<Long> hashes = forecast.doPredict();
        assertEquals(1, hashes.size());

        JSONObject data = forecast.getPredData(null);
        PredModel result = (PredModel) data.get("predModel");
        assertEquals(Arrays.asList(10.0, 12.0, 14.0), result.getSampleDataList());
        assertEquals(Arrays.asList("FY2024.M04", "FY2024.M05"), result.getPredIndexNumberList());
        // The samples rise by 2 each month, so the trend continues as 14 + 2 = 16 for M04 and 16 +
        // 2 = 18 for M05.
        assertEquals(16.0, result.getPredDataList().get(0), 1e-9);
        assertEquals(18.0, result.getPredDataList().get(1), 1e-9);
        // Because predDim is Account, the target is labelled with the Account member's name
        // "Sales" and not its number A1.
        assertEquals("Sales", ((List<JSONObject>) data.get("targets")).get(0).getString("name"));
    }

    @Test
    void theTotalIsReadFromTheYearOfThePredictedPeriods() {
        long model = model("GF_F1Y");
        // The year member is saved as a non-leaf, unlike the months.
        save("epm_bperiodmembertree", "model", model, "number", "FY2024", "name", "FY2024", "isleaf", false);
        for (String p : new String[]{"FY2024.M01", "FY2024.M02", "FY2024.M03", "FY2024.M04"}) {
            save("epm_bperiodmembertree", "model", model, "number", p, "name", p, "isleaf", true);
        }
        long dataset = save("eb_dataset", "model", model, "number", "GF_DSY", "name", "GF_DSY").getLong("id");
        writeSamples(model, dataset);

        GptForecast forecast = forecast("GF_F1Y", "GF_DSY", "FY2024.M04", "FY2024.M04");
        forecast.doPredict();
        // the stand-in cube does not roll up, so the year's total is saved at the year
        Map<String, String> year = new LinkedHashMap<>();
        year.put("Entity", "E1");
        year.put("Account", "A1");
        year.put("Metric", "Money");
        year.put("BudgetPeriod", "FY2024");
        // 120 is not the sum of the samples (10 + 12 + 14 = 36), so the assertion below shows the
        // total is read from this year cell and not summed from the months.
        OlapCube.get(OlapManager.getInstance().getCubeNumber(model, dataset)).save(year, "fmoney", new BigDecimal("120"), false);

        assertEquals(120.0f, forecast.getPredData(null).getFloatValue("totalAmount"), 1e-6);
    }

    @Test
    void theCellsOfASandboxAreReadOverTheBaseData() {
        long model = model("GF_F1S");
        save("epm_bperiodmembertree", "model", model, "number", "FY2024.M01", "name", "FY2024.M01", "isleaf", true);
        long dataset = save("eb_dataset", "model", model, "number", "GF_DSS", "name", "GF_DSS").getLong("id");
        writeSamples(model, dataset);
        Map<String, String> cell = new LinkedHashMap<>();
        cell.put("Entity", "E1");
        cell.put("Account", "A1");
        cell.put("Metric", "Money");
        cell.put("BudgetPeriod", "FY2024.M01");
        long box = 770001L;
        // The analysis dataset for this sandbox and dataset has its own cube number, so the 25
        // saved there does not overwrite the base value 10 at M01.
        String sandboxCube = AnalysisCubeService.getInstance().getAnalysisDataset(770000L, box, dataset).getAnalysisCubeNum();
        OlapCube.get(sandboxCube).save(cell, "fmoney", new BigDecimal("25"), false);
        Map<String, Set<String>> queryDim = new LinkedHashMap<>();
        cell.forEach((dim, member) -> queryDim.put(dim, Collections.singleton(member)));

        // Passing the sandbox id makes the query read the sandbox cube, so the single cell returns
        // 25 rather than the base 10.
        Map<MembersKey, BGCell> cells = QueryService.getInstance().queryCurrData(model, dataset, box, queryDim, new HashMap<>());
        // The comparison goes through BigDecimal.compareTo so that a value of a different scale,
        // such as 25.0, still equals 25.
        assertEquals(0, new BigDecimal("25").compareTo(new BigDecimal(String.valueOf(cells.values().iterator().next().getValue()))));
    }
}
