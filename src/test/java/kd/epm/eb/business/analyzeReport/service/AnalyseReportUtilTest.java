/*
 * Exercises three helpers of AnalyseReportUtil. calcPeriod finds the earlier period for a
 * comparison: with false it steps back a year and keeps the suffix, and with true it steps back
 * one unit of the period's kind, wrapping into the previous year. The overload taking a model
 * cache checks its answer against the model's period members. The formula helpers split formula
 * text into typed nodes and join nodes back into text, renaming a reference along the way.
 */
package kd.epm.eb.business.analyzeReport.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

class AnalyseReportUtilTest {

    private final AnalyseReportUtil util = AnalyseReportUtil.getInstance();

    @Test
    void previousPeriodsForYearOnYearAndRingComparisons() {
        assertEquals("FY2022", util.calcPeriod("FY2023", false));
        // A bare year has no smaller unit, so both modes give the previous year.
        assertEquals("FY2022", util.calcPeriod("FY2023", true));
        assertEquals("FY2022.M07", util.calcPeriod("FY2023.M07", false));
        assertEquals("FY2023.M09", util.calcPeriod("FY2023.M10", true));
        // M01 wraps to M12 of the year before. Halves and quarters wrap the same way, to HF2 and
        // Q4.
        assertEquals("FY2022.M12", util.calcPeriod("FY2023.M01", true));
        assertEquals("FY2022.HF2", util.calcPeriod("FY2023.HF1", true));
        assertEquals("FY2023.Q2", util.calcPeriod("FY2023.Q3", true));
        assertEquals("FY2022.Q4", util.calcPeriod("FY2023.Q1", true));

        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("epm_model");
        model.set("number", "ARU_R4");
        SaveServiceHelper.save(new DynamicObject[]{model});
        long modelId = model.getLong("id");
        DynamicObject dim = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
        dim.set("model", modelId);
        dim.set("number", "BudgetPeriod");
        dim.set("dseq", 1);
        DynamicObject period = BusinessDataServiceHelper.newDynamicObject("epm_bperiodmembertree");
        period.set("model", modelId);
        period.set("number", "FY2023.M09");
        // FY2023.M09 is the only period member of this model.
        SaveServiceHelper.save(new DynamicObject[]{dim, period});
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        assertEquals("FY2023.M09", util.calcPeriod("FY2023.M10", cache, true));
        // The year-back period FY2022.M10 is not in the model, so the cached form throws instead
        // of returning it.
        assertThrows(KDBizException.class, () -> util.calcPeriod("FY2023.M10", cache, false));
    }

    @Test
    void formulasRoundTripBetweenTextAndNodes() {
        // References are written as @type[json] with an id and a name, and the text around them
        // becomes plain text nodes.
        String formula = "(@dimGroup[{\"id\":\"501\",\"name\":\"Sales\"}]-@function[{\"id\":\"abs\",\"name\":\"ABS\"}])*1.1";

        List<Map<String, String>> nodes = util.parseToFrontNodes(formula);

        // Five nodes: "(", the dimGroup, "-", the function, and ")*1.1".
        assertEquals(5, nodes.size());
        assertEquals("text", nodes.get(0).get("type"));
        assertEquals("(", nodes.get(0).get("data"));
        assertEquals("dimGroup", nodes.get(1).get("type"));
        assertEquals("501", nodes.get(1).get("id"));
        assertEquals("function", nodes.get(3).get("type"));
        assertEquals(")*1.1", nodes.get(4).get("data"));
        // An empty bracket after a reference type is rejected with an exception, while an empty
        // formula gives an empty list.
        assertThrows(KDBizException.class, () -> util.parseToFrontNodes("1+@dimGroup[]"));
        assertEquals(Collections.emptyList(), util.parseToFrontNodes(""));

        StringBuilder shown = new StringBuilder();
        // The pair renames reference 501 to Revenue on the way back. shown collects the display
        // form, with each reference replaced by its name, and the returned text parses again with
        // the new name.
        String back = util.parseToFormulaString(nodes, shown, new Pair<>("501", "Revenue"));
        assertEquals("(Revenue-ABS)*1.1", shown.toString());
        List<Map<String, String>> again = util.parseToFrontNodes(back);
        assertEquals("Revenue", again.get(1).get("name"));
        assertEquals("function", again.get(3).get("type"));
        // An empty node list gives null, even with no builder and no pair.
        assertNull(util.parseToFormulaString(Collections.<Map<String, String>>emptyList(), null, null));
        // Empty items left by doubled or trailing commas are dropped.
        assertEquals(Arrays.asList("Entity", "Account"), util.parserRefDimNums("Entity,,Account,"));
    }
}
