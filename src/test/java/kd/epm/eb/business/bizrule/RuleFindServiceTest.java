/*
 * Reuses the model, cell and rule helpers of RuleExecutionServiceTest to store a single rule, A2 =
 * A1 * 2. It then checks findRuleByCell on two cells: the A2 cell, which the rule writes, should
 * return the rule. The A1 cell, which the rule only reads, should return null.
 */
package kd.epm.eb.business.bizrule;

import static kd.epm.eb.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.epm.eb.business.DimensionView.DimensionViewPreset;

/** The rule behind a cell of an aggregated metric is found when the cell's members are leaves. */
class RuleFindServiceTest {

    @Test
    void ruleWritingALeafCellIsFound() {
        long modelId = RuleExecutionServiceTest.model("TRE4FIND");
        DimensionViewPreset.presetData(String.valueOf(modelId));
        long biz = save("eb_businessmodel", "model", modelId, "number", "BM1", "name", "BM1").getLong("id");
        // The dataset names the business model under both businessmodel and bizmodel.
        long dsId = save("eb_dataset", "model", modelId, "number", "DS1", "name", "DS1",
                "businessmodel", biz, "bizmodel", biz).getLong("id");
        RuleExecutionServiceTest.rule(modelId, biz, dsId, 9_810_101L, "A2", 2);

        RuleFindService service = RuleFindService.getInstance();
        // The expected number is the helper's prefix "TRE1R" followed by the rule id.
        assertEquals("TRE1R9810101", service.findRuleByCell(modelId, dsId, null, RuleExecutionServiceTest.cell("A2")).getNumber());
        assertNull(service.findRuleByCell(modelId, dsId, null, RuleExecutionServiceTest.cell("A1")));
    }
}
