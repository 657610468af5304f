/*
 * Builds budget models (BGMD) and checks PreDimensionUtil in two steps. resolveDimemTrees yields
 * the preset dimension trees. afterModelSaveBGMD then writes the period members and one business
 * model and one dataset for the model. Each model is saved before the util is built, so it has the
 * id that the later queries filter on. Two tests use a quarterly model starting in January or
 * April, and they check the period numbers and the fiscal year end dates.
 */
package kd.epm.eb.business.model.preDimensionHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.model.interfaces.IDimensionComponent;

/** The preset descriptions on the classpath give a new budget model its dimension trees. */
class PreDimensionUtilTest {

    @Test
    void aNewBudgetModelGetsTheTreesOfItsTenPresetDimensions() {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("epm_model");
        model.set("number", "PDU_D3");
        model.set("reporttype", ApplicationTypeEnum.BGMD.getIndex());
        SaveServiceHelper.save(new DynamicObject[]{model});

        List<IDimensionComponent> trees = new PreDimensionUtil(model, ApplicationTypeEnum.BGMD).resolveDimemTrees();

        // The BGMD preset gives exactly ten dimension trees.
        assertEquals(10, trees.size());
    }

    /** A saved budget model of the number: quarterly periods (sysperiod Q), startfy 28, one preset year, the year beginning in month beginPeriod. */
    private static DynamicObject quarterlyModel(String number, int beginPeriod) {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("epm_model");
        model.set("number", number);
        model.set("reporttype", ApplicationTypeEnum.BGMD.getIndex());
        model.set("startfy", 28);
        model.set("presetyear", 1);
        model.set("beginperiod", beginPeriod);
        model.set("sysperiod", "Q");
        SaveServiceHelper.save(new DynamicObject[]{model});
        return model;
    }

    @Test
    void savingTheTreesBuildsThePeriodsOfTheStartYearAndPresetsBusinessModelAndDataset() {
        DynamicObject model = quarterlyModel("PDU_D3B", 1);
        PreDimensionUtil util = new PreDimensionUtil(model, ApplicationTypeEnum.BGMD);

        util.afterModelSaveBGMD(util.resolveDimemTrees(), true);

        QFilter ofModel = new QFilter("model", "=", model.getLong("id"));
        // The expected order is the root, the year, and then each half year followed by its two
        // quarters. The numbers are joined in the order the query returns them, so the test
        // depends on that order too.
        assertEquals("BudgetPeriod,FY2024,FY2024.HF1,FY2024.Q1,FY2024.Q2,FY2024.HF2,FY2024.Q3,FY2024.Q4",
                QueryServiceHelper.query("epm_bperiodmembertree", "number", new QFilter[]{ofModel}).stream()
                        .map(m -> m.getString("number")).collect(Collectors.joining(",")));
        assertEquals(1, QueryServiceHelper.query("eb_businessmodel", "id", new QFilter[]{ofModel}).size());
        assertEquals(1, QueryServiceHelper.query("eb_dataset", "id", new QFilter[]{ofModel}).size());
    }

    @Test
    void aFiscalYearFromAprilEndsInMarchOfTheNextYear() {
        DynamicObject model = quarterlyModel("PDU_D3C", 4);
        PreDimensionUtil util = new PreDimensionUtil(model, ApplicationTypeEnum.BGMD);

        util.afterModelSaveBGMD(util.resolveDimemTrees(), true);

        QFilter ofModel = new QFilter("model", "=", model.getLong("id"));
        // Members with no end date are dropped first, because formatting a null date would fail
        // inside toMap.
        Map<String, String> ends = QueryServiceHelper.query("epm_bperiodmembertree", "number,endDate", new QFilter[]{ofModel})
                .stream().filter(m -> m.get("endDate") != null).collect(Collectors.toMap(m -> m.getString("number"),
                        m -> new SimpleDateFormat("yyyy-MM-dd").format(m.getDate("endDate"))));
        // With beginperiod 4 the year runs from April 2024: Q1 Apr–Jun, Q2 Jul–Sep, Q3 Oct–Dec, Q4
        // Jan–Mar 2025. So the year, the second half and Q4 all end on 2025-03-31, and Q3 ends on
        // 2024-12-31.
        assertEquals("2025-03-31", ends.get("FY2024"));
        assertEquals("2025-03-31", ends.get("FY2024.HF2"));
        assertEquals("2025-03-31", ends.get("FY2024.Q4"));
        assertEquals("2024-12-31", ends.get("FY2024.Q3"));
    }
}
