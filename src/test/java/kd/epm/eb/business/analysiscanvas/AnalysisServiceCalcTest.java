/*
 * Runs AnalysisService.calc on a base box of a saved canvas and checks what the items come back
 * with. A slider's variables get their cell values, a predict item stays in the caller's list, and
 * bar and pie charts drilled into a parent account show its children's values. Each test saves its
 * own model, dimensions, dataset and members, loads cells through SyncBgmBudgetDataService, writes
 * the item's JSON by hand and reads the result back through ModelHelper.
 */
package kd.epm.eb.business.analysiscanvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.TestStore.save;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.VarModel;
import kd.epm.eb.business.analysiscanvas.model.VarRange;
import kd.epm.eb.business.apiservice.SyncBgmBudgetDataService;

/** A calculation on the base space reads each slider variable's cell from the base data. */
class AnalysisServiceCalcTest {

    /** A saved canvas of the number and name with one activated base box; the box's id. */
    private static long baseBox(String canvasNumber, String canvasName) {
        // The canvas is saved with an empty item list; the items under test are passed to calc
        // directly instead.
        long canvas = save("eb_analysiscanvas", "number", canvasNumber, "name", canvasName, "item", "[]").getLong("id");
        AnalysisCanvasBox box = new AnalysisCanvasBox();
        box.setCanvasId(canvas);
        box.setName("Base");
        box.setType(AnalysisCanvasConstants.BoxType.BASE.getValue());
        box.setStatus(AnalysisCanvasConstants.BoxStatus.ACTIVATED.getValue());
        box.setSeq(1);
        AnalysisCanvasBoxService.getInstance().save(Collections.singletonList(box));
        // The canvas was saved just above, so the box saved for it is its only box, and get(0)
        // returns that box's id.
        return AnalysisCanvasBoxService.getInstance().loadBoxIdByCanvas(canvas).get(0);
    }

    @Test
    void sliderVariablesOnTheBaseSpaceGetTheirCellValues() {
        long model = save("epm_model", "number", "ASC_C1", "name", "ASC_C1").getLong("id");
        String[][] dims = {{"Entity", "epm_entitymembertree", "E1"}, {"Account", "epm_accountmembertree", "A1"},
                {"Metric", "epm_metricmembertree", "Money"}};
        DynamicObject ds = BusinessDataServiceHelper.newDynamicObject("eb_dataset");
        ds.set("model", model);
        ds.set("number", "ASC_DS");
        long[] dimIds = new long[dims.length];
        // Each dimension is saved with a dseq taken from its position and added as a datasetdim
        // row of the dataset, which is how the dataset gets its dimensions.
        for (int i = 0; i < dims.length; i++) {
            dimIds[i] = save("epm_dimension", "model", model, "number", dims[i][0], "name", dims[i][0], "dseq", i + 1).getLong("id");
            ds.getDynamicObjectCollection("datasetdim").addNew().set("fbasedataid", dimIds[i]);
        }
        SaveServiceHelper.save(new DynamicObject[]{ds});
        long dataset = ds.getLong("id");
        save("epm_entitymembertree", "model", model, "dimension", dimIds[0], "number", "E1", "name", "E1", "isleaf", true);
        save("epm_accountmembertree", "model", model, "dimension", dimIds[1], "number", "A1", "name", "A1", "isleaf", true, "dataset", dataset);
        save("epm_accountmembertree", "model", model, "dimension", dimIds[1], "number", "A2", "name", "A2", "isleaf", true, "dataset", dataset);
        save("epm_metricmembertree", "model", model, "dimension", dimIds[2], "number", "Money", "name", "Money", "isleaf", true, "datatype", "1");
        // Loads two cells, E1/A1/Money = 120 and E1/A2/Money = 35, addressed by the model and
        // dataset numbers rather than by ids.
        SyncBgmBudgetDataService.getInstance().syncData("{\"modelNumber\":\"ASC_C1\",\"bizModelNumber\":\"ASC_DS\",\"datas\":["
                + "{\"Entity\":\"E1\",\"Account\":\"A1\",\"Metric\":\"Money\",\"value\":\"120\"},"
                + "{\"Entity\":\"E1\",\"Account\":\"A2\",\"Metric\":\"Money\",\"value\":\"35\"}]}");
        long boxId = baseBox("ASC_CANVAS", "What-if");
        // The slider's varModel takes Account as its variable dimension, with A1 and A2 as
        // variables. Entity and Metric are each fixed to one member, so each variable addresses
        // exactly one of the cells loaded above.
        CustomItem slider = new CustomItem();
        slider.setId("slider1");
        slider.setType("slider");
        slider.setC(JSON.parseObject("{\"varModel\":{\"model\":\"" + model + "\",\"dataset\":\"" + dataset + "\",\"varDim\":\"Account\","
                + "\"vars\":[{\"num\":\"A1\"},{\"num\":\"A2\"}],\"dims\":[{\"dim\":\"Entity\",\"s\":true,\"mems\":[{\"num\":\"E1\",\"scope\":10}]},"
                + "{\"dim\":\"Metric\",\"s\":true,\"mems\":[{\"num\":\"Money\",\"scope\":10}]}]}}"));
        List<CustomItem> items = new ArrayList<>(Collections.singletonList(slider));

        AnalysisService.getInstance().calc(boxId, items, AnalysisCanvasConstants.CalcType.BASE,
                AnalysisCanvasConstants.OptType.INIT, new FormView(null, null));

        assertEquals(1, items.size());
        assertTrue(slider.isSuccess(), slider.getMsg());
        List<VarRange> vars = ModelHelper.getModel(slider, VarModel.class).getVars();
        // getV's value is turned into a string and parsed, so the check holds whatever numeric
        // type comes back. compareTo ignores scale, so 120 and 120.0000000000 both pass. The vars
        // keep the order A1 (120), then A2 (35).
        assertEquals(0, new BigDecimal("120").compareTo(new BigDecimal(String.valueOf(vars.get(0).getV()))));
        assertEquals(0, new BigDecimal("35").compareTo(new BigDecimal(String.valueOf(vars.get(1).getV()))));
        // The dt asserted here is the same text as the datatype saved on Money above.
        assertEquals(1, (int) vars.get(0).getCt());
        assertEquals("1", vars.get(0).getDt());
    }

    @Test
    void predictItemsPassedInStayInTheCallersList() {
        // No model or dataset is saved for this test; the predict item carries only an empty
        // predictModel.
        long boxId = baseBox("ASC_PRED", "Forecast");
        CustomItem predict = new CustomItem();
        predict.setId("predict1");
        predict.setType("predict");
        predict.setC(JSON.parseObject("{\"predictModel\":{}}"));
        List<CustomItem> items = new ArrayList<>(Collections.singletonList(predict));

        AnalysisService.getInstance().calc(boxId, items, AnalysisCanvasConstants.CalcType.BASE,
                AnalysisCanvasConstants.OptType.INIT, new FormView(null, null));

        // After calc the caller's list must still equal a one-element list holding the same
        // predict item: nothing is removed, replaced or added.
        assertEquals(Collections.singletonList(predict), items);
    }

    /** Model NUMBER with Entity E1, Account A1 over A11 and A12, Metric Money and the cells E1/A11 = 10, E1/A12 = 20; a chart with the given chartModel fields is calculated on a base box and its points are returned as "num=value;". */
    private static String drilledChart(String number, String chart) {
        long model = save("epm_model", "number", number, "name", number).getLong("id");
        String[] dims = {"Entity", "Account", "Metric"};
        DynamicObject ds = BusinessDataServiceHelper.newDynamicObject("eb_dataset");
        ds.set("model", model);
        ds.set("number", number + "_DS");
        long[] dimIds = new long[dims.length];
        for (int i = 0; i < dims.length; i++) {
            dimIds[i] = save("epm_dimension", "model", model, "number", dims[i], "name", dims[i], "dseq", i + 1).getLong("id");
            ds.getDynamicObjectCollection("datasetdim").addNew().set("fbasedataid", dimIds[i]);
        }
        SaveServiceHelper.save(new DynamicObject[]{ds});
        long dataset = ds.getLong("id");
        save("epm_entitymembertree", "model", model, "dimension", dimIds[0], "number", "E1", "name", "E1", "isleaf", true);
        // A1 is saved as a non-leaf, and A11 and A12 name it as their parent. Cells are loaded
        // only on the two children, so a drill into A1 must show A11 and A12.
        long a1 = save("epm_accountmembertree", "model", model, "dimension", dimIds[1], "number", "A1", "name", "A1", "isleaf", false, "dataset", dataset).getLong("id");
        for (String child : new String[]{"A11", "A12"}) {
            save("epm_accountmembertree", "model", model, "dimension", dimIds[1], "number", child, "name", child, "isleaf", true, "dataset", dataset, "parent", a1);
        }
        save("epm_metricmembertree", "model", model, "dimension", dimIds[2], "number", "Money", "name", "Money", "isleaf", true, "datatype", "1");
        SyncBgmBudgetDataService.getInstance().syncData("{\"modelNumber\":\"" + number + "\",\"bizModelNumber\":\"" + number + "_DS\",\"datas\":["
                + "{\"Entity\":\"E1\",\"Account\":\"A11\",\"Metric\":\"Money\",\"value\":\"10\"},"
                + "{\"Entity\":\"E1\",\"Account\":\"A12\",\"Metric\":\"Money\",\"value\":\"20\"}]}");
        long boxId = baseBox(number + "_CANVAS", number);
        CustomItem item = new CustomItem();
        item.setId("chart1");
        item.setType("chart");
        // The caller's text is spliced into chartModel after the model and dataset fields. It must
        // therefore be a comma-separated list of JSON fields with no outer braces.
        item.setC(JSON.parseObject("{\"chartModel\":{\"model\":\"" + model + "\",\"dataset\":\"" + dataset + "\"," + chart + "}}"));

        AnalysisService.getInstance().calc(boxId, new ArrayList<>(Collections.singletonList(item)), AnalysisCanvasConstants.CalcType.BASE,
                AnalysisCanvasConstants.OptType.INIT, new FormView(null, null));

        assertTrue(item.isSuccess(), item.getMsg());
        StringBuilder points = new StringBuilder();
        // Every axis of every series is appended in order. stripTrailingZeros with toPlainString
        // writes a value of 10.00 as "10" rather than "1E+1", which keeps the expected strings
        // fixed.
        ModelHelper.getModel(item, ChartModel.class).getSerVals().forEach(ser -> ser.getAxisList().forEach(axis -> points.append(axis.getNum())
                .append('=').append(new BigDecimal(String.valueOf(axis.getValue())).stripTrailingZeros().toPlainString()).append(';')));
        return points.toString();
    }

    @Test
    void aBarDrilledIntoAHorizontalMemberShowsItsChildrensValues() {
        // A bar chart with Account on the horizontal axis, drillMem A1 and Entity as the series
        // dimension, where serDim carries a trailing comma. Its dimensionViews is empty and sits
        // inside the chart config.
        assertEquals("A11=10;A12=20;", drilledChart("ASC_BAR", "\"type\":\"bar\",\"horDim\":\"Account\",\"horMems\":[{\"num\":\"A1\",\"scope\":10}],"
                + "\"drillMem\":\"A1\",\"chartConfig\":[{\"type\":\"bar\",\"dimensionViews\":{},\"serDim\":\"Entity,\",\"serMems\":[{\"num\":\"E1\",\"scope\":10}],"
                + "\"dims\":[{\"dim\":\"Metric\",\"s\":true,\"mems\":[{\"num\":\"Money\",\"scope\":10}]}]}]"));
    }

    @Test
    void aPieDrilledIntoASeriesMemberShowsItsChildrensValues() {
        // A pie chart has no horizontal dimension, so Account is the series dimension, and
        // drilling A1 replaces it with A11 and A12. Entity and Metric are fixed in dims.
        assertEquals("A11=10;A12=20;", drilledChart("ASC_PIE", "\"type\":\"pie\",\"drillMem\":\"A1\",\"chartConfig\":[{\"dimensionViews\":{},"
                + "\"serDim\":\"Account,\",\"serMems\":[{\"num\":\"A1\",\"scope\":10}],\"dims\":[{\"dim\":\"Entity\",\"s\":true,\"mems\":[{\"num\":\"E1\",\"scope\":10}]},"
                + "{\"dim\":\"Metric\",\"s\":true,\"mems\":[{\"num\":\"Money\",\"scope\":10}]}]}]"));
    }

    @Test
    void aPieWithItsViewsSetOnTheChartOnlyGetsItsDefaultDrill() {
        // The same pie, but dimensionViews is set on chartModel instead of inside chartConfig; the
        // expected points are the same.
        assertEquals("A11=10;A12=20;", drilledChart("ASC_PIE_CV", "\"type\":\"pie\",\"drillMem\":\"A1\",\"dimensionViews\":{},\"chartConfig\":[{"
                + "\"serDim\":\"Account,\",\"serMems\":[{\"num\":\"A1\",\"scope\":10}],\"dims\":[{\"dim\":\"Entity\",\"s\":true,\"mems\":[{\"num\":\"E1\",\"scope\":10}]},"
                + "{\"dim\":\"Metric\",\"s\":true,\"mems\":[{\"num\":\"Money\",\"scope\":10}]}]}]"));
    }
}
