package kd.epm.eb.business.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** E4: the rule behind a cell of an aggregated metric is found when the cell's members are leaves. */
class RuleFindServiceTest {

    @Test
    void ruleWritingALeafCellIsFound() {
        long[] ids = RuleExecutionServiceTest.ruleModel("TRE4FIND");
        RuleFindService service = RuleFindService.getInstance();
        assertEquals("TRE1R1",
                service.findRuleByCell(ids[0], ids[1], null, RuleExecutionServiceTest.cell("A2")).getNumber());
        assertNull(service.findRuleByCell(ids[0], ids[1], null, RuleExecutionServiceTest.cell("A1")));
    }
}
