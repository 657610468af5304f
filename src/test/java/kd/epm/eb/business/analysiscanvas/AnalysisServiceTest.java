/*
 * Drives a what-if flow end to end. It builds a small model with Entity, Account, Metric and
 * BudgetPeriod dimensions, a dataset on the preset business model, and a canvas holding one
 * activated sandbox box. A prediction of 42 for one period is written through WriteService with
 * the canvas and box ids, and that write leaves the dataset's base cells empty. Only
 * AnalysisService.coverData then puts the sandbox value onto the base data, where it is read back
 * keyed by period.
 */
package kd.epm.eb.business.analysiscanvas;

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
import kd.epm.eb.business.DimensionView.DimensionViewPreset;
import kd.epm.eb.business.DimensionView.ViewMemberPreset;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.dataset.BizModelPreset;
import kd.epm.eb.business.forecast.WriteService;
import kd.epm.eb.business.forecast.model.PredModel;
import kd.epm.eb.olap.service.OlapManager;

class AnalysisServiceTest {

    /**
     * Dimension order passed to readDetail. baseCells takes the value from index 0 of each row and
     * the key from index 4, which the final assertion shows is the BudgetPeriod member.
     */
    private static final String[] DIMS = {"Entity", "Account", "Metric", "BudgetPeriod"};

    /**
     * Reads every stored cell of the dataset, with an empty member filter map, into a map from
     * period number to value. Cells sharing a period would overwrite each other; that is enough
     * here because only one entity, account and metric exist.
     */
    private static Map<String, BigDecimal> baseCells(long model, long dataset) {
        Map<String, BigDecimal> out = new HashMap<>();
        for (Object[] row : OlapManager.getInstance().readDetail(model, dataset, DIMS, new HashMap<String, List<String>>(), null)) {
            out.put(row[4] + "", new BigDecimal(String.valueOf(row[0])));
        }
        return out;
    }

    @Test
    void predictionsKeptInASandboxAreCoveredOntoTheBaseData() {
        long model = save("epm_model", "number", "AS_C2", "name", "AS_C2").getLong("id");
        Map<String, Long> dims = new HashMap<>();
        for (int i = 0; i < DIMS.length; i++) {
            dims.put(DIMS[i], save("epm_dimension", "model", model, "number", DIMS[i], "name", DIMS[i], "dseq", i + 1).getLong("id"));
        }
        save("epm_entitymembertree", "model", model, "dimension", dims.get("Entity"), "number", "E1", "name", "E1", "isleaf", true);
        // the module's own presets give the Entity dimension its base view and the business model using it
        Map<Long, Long> views = DimensionViewPreset.presetData(String.valueOf(model));
        ViewMemberPreset.presetData(String.valueOf(model), views);
        BizModelPreset.presetData(String.valueOf(model), Collections.<Long>emptyList(), views, new HashMap<>(), false);
        long bizModel = BizModelPreset.queryByNumber(String.valueOf(model)).getLong("id");
        save("epm_accountmembertree", "model", model, "number", "A1", "name", "A1");
        save("epm_metricmembertree", "model", model, "number", "Money", "name", "Money", "datatype", "1");
        save("epm_bperiodmembertree", "model", model, "number", "FY2024.M01", "name", "M01");
        long dataset = save("eb_dataset", "model", model, "number", "AS_DS", "name", "AS_DS", "businessmodel", bizModel).getLong("id");
        long canvas = save("eb_analysiscanvas", "number", "AS_CANVAS", "name", "What-if", "item", "[]").getLong("id");
        AnalysisCanvasBox box = new AnalysisCanvasBox();
        box.setCanvasId(canvas);
        box.setName("Sandbox 1");
        box.setType(AnalysisCanvasConstants.BoxType.SANDBOX.getValue());
        box.setStatus(AnalysisCanvasConstants.BoxStatus.ACTIVATED.getValue());
        box.setSeq(1);
        AnalysisCanvasBoxService.getInstance().save(Collections.singletonList(box));
        // The box id is fetched through the canvas. With a single box saved on this canvas, index
        // 0 is that box.
        long boxId = AnalysisCanvasBoxService.getInstance().loadBoxIdByCanvas(canvas).get(0);

        PredModel pred = new PredModel();
        // Members are given for Entity, Account and Metric, and the period comes from the index
        // list below. The Entity view is looked up in the preset view map by the dimension's id.
        pred.setMembers(Arrays.asList("E1", "A1", "Money"));
        Map<String, Long> viewMap = new HashMap<>();
        viewMap.put("Entity", views.get(dims.get("Entity")));
        pred.setDimViewMap(viewMap);
        pred.setDataUnit("1");
        pred.setPredIndexNumberList(Collections.singletonList("FY2024.M01"));
        // One prediction value for each period number: 42.0 for FY2024.M01.
        pred.setPredDataList(Collections.singletonList(42.0));
        WriteService.getInstance().write(model, dataset, canvas, boxId, Collections.singletonList(pred));
        // Writing to a sandbox box must not reach the base data yet.
        assertTrue(baseCells(model, dataset).isEmpty());

        AnalysisService.getInstance().coverData(canvas, boxId, null);

        Map<String, BigDecimal> cells = baseCells(model, dataset);
        assertEquals(1, cells.size(), cells.toString());
        // compareTo is used rather than equals, because BigDecimal equals also compares scale and
        // the stored value may come back as 42.0.
        assertEquals(0, new BigDecimal("42").compareTo(cells.get("FY2024.M01")));
    }
}
