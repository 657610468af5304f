/*
 * Builds a budget model with eleven dimensions in the test store, adds a business model and a
 * dataset, and inserts rules straight into the rule tables. Each test saves a value on A1, runs
 * the rule chain, and queries the derived cell on A2. The model, cell and rule helpers are
 * package-visible statics that RuleFindServiceTest reuses. The first test checks a factor-2 rule
 * on a direct save. It then repeats a decomposition adjustment twenty times, polling for each
 * result because those chains run on pool threads. The second test checks that a negative factor
 * carries through.
 */
package kd.epm.eb.business.bizrule;

import static kd.epm.eb.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.business.DimensionView.DimensionViewPreset;
import kd.epm.eb.business.decompose.service.DataDecomposeService;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/** Saving a cell, or adjusting it by decomposition, runs the rule chain of its business model: rule A2 = A1 * 2 turns 21 on A1 into 42 on A2. */
class RuleExecutionServiceTest {

    /**
     * Sets the current user before any save, then creates the model with report type "7".
     */
    static long model(String number) {
        RequestContext.getOrCreate().setCurrUserId(1001L);
        long modelId = save("epm_model", "number", number, "name", number, "reporttype", "7").getLong("id");
        // Each row is the dimension number, then the root member number, then its leaf members;
        // Account alone has four leaves, A1 to A4.
        String[][] dims = {{"Entity", "Entity", "E1"}, {"Account", "Account", "A1", "A2", "A3", "A4"},
                {"BudgetPeriod", "BudgetPeriod", "FY2024"}, {"Version", "Version", "V1"},
                {"DataType", "DataType", "Budget"}, {"AuditTrail", "AuditTrail", "EntityInput"},
                {"Currency", "Currency", "CNY"}, {"ChangeType", "ChangeType", "CurrentPeriod"},
                {"Scenario", "Scenario", "NoScenario"}, {"Process", "Process", "IRpt"}, {"Metric", "Metric", "Money"}};
        int seq = 1;
        for (String[] d : dims) {
            // For a dimension the enum does not know, the short number falls back to the dimension
            // number and issysdimension is false.
            SysDimensionEnum sys = SysDimensionEnum.getEnumByNumber(d[0]);
            String tree = SysDimensionEnum.getMemberTreemodelByNumber(d[0]);
            // seq increments per row, so dimensions keep the array's order.
            long dimId = save("epm_dimension", "model", modelId, "number", d[0], "name", d[0], "dseq", seq++,
                    "membermodel", tree, "shortnumber", sys == null ? d[0] : sys.getShortNumber(), "issysdimension", sys != null).getLong("id");
            // The root member has parent 0, level 1 and is not a leaf; its long number is its own
            // number.
            long rootId = save(tree, "model", modelId, "dimension", dimId, "number", d[1], "name", d[1], "parent", 0L,
                    "longnumber", d[1], "level", 1, "isleaf", false, "dseq", 1, "storagetype", "0", "aggoprt", "1", "datatype", "1").getLong("id");
            for (int i = 2; i < d.length; i++) {
                // Leaves hang under the root, with long numbers such as "Account!A2" and dseq
                // taken from their position in the row.
                save(tree, "model", modelId, "dimension", dimId, "number", d[i], "name", d[i], "parent", rootId,
                        "longnumber", d[1] + "!" + d[i], "level", 2, "isleaf", true, "dseq", i, "storagetype", "0", "aggoprt", "1", "datatype", "1");
            }
        }
        return modelId;
    }

    /**
     * Picks one leaf in each dimension and varies only Account; it gives the save coordinates, and
     * wrapped in single-member sets it gives the query scope.
     */
    static Map<String, String> cell(String account) {
        Map<String, String> m = new HashMap<>();
        m.put("Entity", "E1"); m.put("Account", account); m.put("BudgetPeriod", "FY2024"); m.put("Version", "V1");
        m.put("DataType", "Budget"); m.put("AuditTrail", "EntityInput"); m.put("Currency", "CNY");
        m.put("ChangeType", "CurrentPeriod"); m.put("Scenario", "NoScenario"); m.put("Process", "IRpt"); m.put("Metric", "Money");
        return m;
    }

    @Test
    void ruleChainWritesDerivedValue() throws InterruptedException {
        long modelId = model("TRE1RULE");
        DimensionViewPreset.presetData(String.valueOf(modelId));
        long biz = save("eb_businessmodel", "model", modelId, "number", "BM1", "name", "BM1").getLong("id");
        long dsId = save("eb_dataset", "model", modelId, "number", "DS1", "name", "DS1", "businessmodel", biz).getLong("id");
        long ruleId = 9_810_001L;
        // Three rules, A2 = A1 * 2, A3 = A1 * 3 and A4 = A1 * 4; their ids are spaced 10 apart
        // because rule() also uses id + 1 and id + 2 for formula rows.
        rule(modelId, biz, dsId, ruleId, "A2", 2);
        rule(modelId, biz, dsId, ruleId + 10, "A3", 3);
        rule(modelId, biz, dsId, ruleId + 20, "A4", 4);
        List<BGCell> cells = new ArrayList<>();
        cells.add(new BGCell(cell("A1"), new BigDecimal("21")));
        // Only the cells the save reports as changed are handed to the rule chain.
        List<BGCell> changed = SaveBizTemplate.newInstance().doService(new SaveRequest(modelId, dsId, cells));
        RuleExecutionService.getInstance().executeRuleChain(null, dsId, modelId, changed, RuleExecuteTypeEnum.ANALYSIS.getType());

        Map<String, Set<String>> q = new HashMap<>();
        // One member per dimension narrows the query to exactly the A2 cell.
        for (Map.Entry<String, String> e : cell("A2").entrySet()) {
            q.put(e.getKey(), new HashSet<>(Collections.singleton(e.getValue())));
        }
        List<BGCell> result = OlapManager.getInstance().queryList(new QueryRequest(modelId, dsId, q));
        assertEquals(1, result.size(), String.valueOf(result));
        // compareTo rather than equals, so 42 and 42.00 both match.
        assertEquals(0, new BigDecimal("42").compareTo(new BigDecimal(String.valueOf(result.get(0).getValue()))), String.valueOf(result));

        // a decomposition adjustment adds 5 to A1 and runs the chain on pool threads with a fresh model cache.
        for (int round = 1; round <= 20; round++) {
            // The model cache is dropped each round, so every adjustment runs against a freshly
            // built cache.
            ModelCacheContext.removeModel(modelId);
            DataDecomposeService.getInstance().adjustToOlap(modelId, dsId,
                    Collections.singletonList(new BGCell(cell("A1"), new BigDecimal("5"))), false, new HashMap<>());
            // After round r, A1 holds 21 + 5r and A2 twice that: round 1 expects 52, round 20
            // expects 250.
            String expected = String.valueOf((21 + 5 * round) * 2);
            String a2 = null;
            // Polls up to 100 times at 20 ms; stripTrailingZeros with toPlainString turns 52.00
            // into "52" for the string comparison.
            for (int i = 0; i < 100 && !expected.equals(a2); i++) {
                Thread.sleep(20);
                a2 = new BigDecimal(String.valueOf(OlapManager.getInstance().queryList(new QueryRequest(modelId, dsId, q)).get(0).getValue()))
                        .stripTrailingZeros().toPlainString();
            }
            assertEquals(expected, a2, "round " + round);
        }
    }

    /** A negated operand after '*' keeps the product: rule A2 = A1 * -2 turns 21 on A1 into -42. */
    @Test
    void negatedOperandAfterMultiplicationKeepsTheProduct() {
        long modelId = model("TRE1NEG");
        DimensionViewPreset.presetData(String.valueOf(modelId));
        long biz = save("eb_businessmodel", "model", modelId, "number", "BM1", "name", "BM1").getLong("id");
        long dsId = save("eb_dataset", "model", modelId, "number", "DS1", "name", "DS1", "businessmodel", biz).getLong("id");
        // A factor of -2 gives the formula "MBR:[L] = MBR:[R1] * -2", so 21 on A1 should give -42.
        rule(modelId, biz, dsId, 9_810_201L, "A2", -2);
        List<BGCell> changed = SaveBizTemplate.newInstance().doService(new SaveRequest(modelId, dsId,
                new ArrayList<>(Collections.singletonList(new BGCell(cell("A1"), new BigDecimal("21"))))));
        RuleExecutionService.getInstance().executeRuleChain(null, dsId, modelId, changed, RuleExecuteTypeEnum.ANALYSIS.getType());

        Map<String, Set<String>> q = new HashMap<>();
        for (Map.Entry<String, String> e : cell("A2").entrySet()) {
            q.put(e.getKey(), new HashSet<>(Collections.singleton(e.getValue())));
        }
        List<BGCell> result = OlapManager.getInstance().queryList(new QueryRequest(modelId, dsId, q));
        assertEquals(1, result.size(), String.valueOf(result));
        assertEquals(0, new BigDecimal("-42").compareTo(new BigDecimal(String.valueOf(result.get(0).getValue()))), String.valueOf(result));
    }

    static void rule(long modelId, long biz, long dsId, long ruleId, String left, int factor) {
        // Inserts the rule with status "1" and a formula whose member keys L and R1 refer to the
        // two formula-account rows inserted next.
        DB.execute(DBRoute.of("epm"), "insert into t_eb_bizruleset (fid,fnumber,fname,fmodel,fbizctrlrangeid,fdatasetid,fformulastring,fstatus) values (?,?,?,?,?,?,?,?)",
                new Object[]{ruleId, "TRE1R" + ruleId, "TRE1R" + ruleId, modelId, biz, dsId, "MBR:[L] = MBR:[R1] * " + factor, "1"});
        // Row id + 1 is the left side (fisleft "1"), fixing Account to the given left account and
        // Metric to Money; for rule 9810001 with A2 this is row 9810002.
        DB.execute(DBRoute.of("epm"), "insert into t_eb_bizruleformulaacc (fpkid,fruleid,fmemberkey,fdimenstionjsonfix,fisleft) values (?,?,?,?,?)",
                new Object[]{ruleId + 1, ruleId, "L", "[{\"dimNumber\":\"Account\",\"number\":\"" + left + "\"},{\"dimNumber\":\"Metric\",\"number\":\"Money\"}]", "1"});
        // Row id + 2 is the right side (fisleft "0") and always reads A1 with Money, so every rule
        // built here derives from A1.
        DB.execute(DBRoute.of("epm"), "insert into t_eb_bizruleformulaacc (fpkid,fruleid,fmemberkey,fdimenstionjsonfix,fisleft) values (?,?,?,?,?)",
                new Object[]{ruleId + 2, ruleId, "R1", "[{\"dimNumber\":\"Account\",\"number\":\"A1\"},{\"dimNumber\":\"Metric\",\"number\":\"Money\"}]", "0"});
    }
}
