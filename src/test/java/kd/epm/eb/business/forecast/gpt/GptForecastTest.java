package kd.epm.eb.business.forecast.gpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static kd.epm.eb.TestStore.save;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.OlapCube;
import kd.epm.eb.business.forecast.WriteService;
import kd.epm.eb.business.forecast.model.PredModel;
import kd.epm.eb.olap.service.OlapManager;

/** A forecast asked for in conversation runs on the engine and its result is read back for the chart. */
class GptForecastTest {

    private static final String[] DIMS = {"Entity", "Account", "Metric", "BudgetPeriod"};

    @Test
    void forecastContinuesTheSamplesTrend() {
        RequestContext.getOrCreate().setCurrUserId(8801L);
        long model = save("epm_model", "number", "GF_F1", "name", "GF_F1").getLong("id");
        for (int i = 0; i < DIMS.length; i++) {
            save("epm_dimension", "model", model, "number", DIMS[i], "name", DIMS[i], "dseq", i + 1);
        }
        save("epm_entitymembertree", "model", model, "number", "E1", "name", "E1");
        save("epm_accountmembertree", "model", model, "number", "A1", "name", "Sales");
        save("epm_metricmembertree", "model", model, "number", "Money", "name", "Money", "datatype", "1");
        for (String p : new String[]{"FY2024.M01", "FY2024.M02", "FY2024.M03", "FY2024.M04", "FY2024.M05"}) {
            save("epm_bperiodmembertree", "model", model, "number", p, "name", p, "isleaf", true);
        }
        long dataset = save("eb_dataset", "model", model, "number", "GF_DS", "name", "GF_DS").getLong("id");
        PredModel samples = new PredModel();
        samples.setMembers(Arrays.asList("E1", "A1", "Money"));
        samples.setDimViewMap(new HashMap<>());
        samples.setDataUnit("1");
        samples.setPredIndexNumberList(Arrays.asList("FY2024.M01", "FY2024.M02", "FY2024.M03"));
        samples.setPredDataList(Arrays.asList(10.0, 12.0, 14.0));
        WriteService.getInstance().write(model, dataset, 0L, 0L, java.util.Collections.singletonList(samples));

        JSONObject param = new JSONObject().fluentPut("model", "GF_F1").fluentPut("dataset", "GF_DS")
                .fluentPut("predDim", "Account").fluentPut("dataUnit", "{}").fluentPut("writeDim", "{}")
                .fluentPut("dims", "{\"Entity\":\"E1\",\"Account\":\"A1\",\"Metric\":\"Money\"}")
                .fluentPut("start", "FY2024.M04").fluentPut("end", "FY2024.M05");
        GptForecast forecast = new GptForecast(param.toJSONString(), true);
        List<Long> hashes = forecast.doPredict();
        assertEquals(1, hashes.size());

        JSONObject data = forecast.getPredData(null);
        PredModel result = (PredModel) data.get("predModel");
        assertEquals(Arrays.asList(10.0, 12.0, 14.0), result.getSampleDataList());
        assertEquals(Arrays.asList("FY2024.M04", "FY2024.M05"), result.getPredIndexNumberList());
        assertEquals(16.0, result.getPredDataList().get(0), 1e-9);
        assertEquals(18.0, result.getPredDataList().get(1), 1e-9);
        assertEquals("Sales", ((List<JSONObject>) data.get("targets")).get(0).getString("name"));
    }

    @Test
    void theTotalIsReadFromTheYearOfThePredictedPeriods() {
        RequestContext.getOrCreate().setCurrUserId(8801L);
        long model = save("epm_model", "number", "GF_F1Y", "name", "GF_F1Y").getLong("id");
        for (int i = 0; i < DIMS.length; i++) {
            save("epm_dimension", "model", model, "number", DIMS[i], "name", DIMS[i], "dseq", i + 1);
        }
        save("epm_entitymembertree", "model", model, "number", "E1", "name", "E1");
        save("epm_accountmembertree", "model", model, "number", "A1", "name", "Sales");
        save("epm_metricmembertree", "model", model, "number", "Money", "name", "Money", "datatype", "1");
        save("epm_bperiodmembertree", "model", model, "number", "FY2024", "name", "FY2024", "isleaf", false);
        for (String p : new String[]{"FY2024.M01", "FY2024.M02", "FY2024.M03", "FY2024.M04"}) {
            save("epm_bperiodmembertree", "model", model, "number", p, "name", p, "isleaf", true);
        }
        long dataset = save("eb_dataset", "model", model, "number", "GF_DSY", "name", "GF_DSY").getLong("id");
        PredModel samples = new PredModel();
        samples.setMembers(Arrays.asList("E1", "A1", "Money"));
        samples.setDimViewMap(new HashMap<>());
        samples.setDataUnit("1");
        samples.setPredIndexNumberList(Arrays.asList("FY2024.M01", "FY2024.M02", "FY2024.M03"));
        samples.setPredDataList(Arrays.asList(10.0, 12.0, 14.0));
        WriteService.getInstance().write(model, dataset, 0L, 0L, java.util.Collections.singletonList(samples));

        JSONObject param = new JSONObject().fluentPut("model", "GF_F1Y").fluentPut("dataset", "GF_DSY")
                .fluentPut("predDim", "Account").fluentPut("dataUnit", "{}").fluentPut("writeDim", "{}")
                .fluentPut("dims", "{\"Entity\":\"E1\",\"Account\":\"A1\",\"Metric\":\"Money\"}")
                .fluentPut("start", "FY2024.M04").fluentPut("end", "FY2024.M04");
        GptForecast forecast = new GptForecast(param.toJSONString(), true);
        forecast.doPredict();
        // the stand-in cube does not roll up, so the year's total is saved at the year
        Map<String, String> year = new LinkedHashMap<>();
        year.put("Entity", "E1");
        year.put("Account", "A1");
        year.put("Metric", "Money");
        year.put("BudgetPeriod", "FY2024");
        OlapCube.get(OlapManager.getInstance().getCubeNumber(model, dataset)).save(year, "fmoney", new BigDecimal("120"), false);

        assertEquals(120.0f, forecast.getPredData(null).getFloatValue("totalAmount"), 1e-6);
    }
}
