/*
 * Covers VBud budget-value formulas in two ways. AcctFormulaParser turns a formula text into the
 * ids of its model, dataset and members, and rejects unknown names or a malformed shape with
 * KDBizException. AcctFormulaExecutor.executeBatch takes formulas already split into
 * dimension-member parts and reads each one's cell from the dataset's cube. In that batch path,
 * dimensions missing from a formula are filled from the FormulaParam.
 */
package kd.epm.eb.business.formula;

import static kd.epm.eb.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapCube;
import kd.epm.eb.common.formula.AcctFormulaConfig;
import kd.epm.eb.common.formula.FormulaParam;
import kd.epm.eb.common.formula.FormulaResult;
import kd.epm.eb.olap.service.OlapManager;

/** A VBud(...) budget-value formula is resolved to the ids of its model, dataset and members. */
class AcctFormulaParserTest {

    /**
     * A fixed model id lets the parsed model be compared directly with what was saved.
     */
    private static final long MODEL = 12301L;

    @Test
    void formulasResolveToMemberIds() {
        save("epm_model", "id", MODEL, "number", "E9M", "shownumber", "E9M");
        long dataset = save("eb_dataset", "model", MODEL, "number", "DS1", "name", "DS1").getLong("id");
        save("epm_dimension", "model", MODEL, "number", "Account", "name", "Account", "membermodel", "epm_accountmembertree", "dseq", 1);
        save("epm_dimension", "model", MODEL, "number", "BudgetPeriod", "name", "BudgetPeriod", "membermodel", "epm_bperiodmembertree", "dseq", 2);
        long account = save("epm_accountmembertree", "model", MODEL, "number", "A1", "name", "Sales", "dataset", dataset).getLong("id");
        long year = save("epm_bperiodmembertree", "model", MODEL, "number", "FY2026", "name", "2026").getLong("id");
        // M01 is saved as a single period separately from the FY2026 year member, and the parser
        // resolves BudgetPeriod.FY2026.M01 into both of them.
        long month = save("eb_singleperiod", "number", "M01", "name", "January").getLong("id");

        // The Account part is quoted and the Entity part names no member; both forms are accepted.
        AcctFormulaConfig config = AcctFormulaParser.parser("VBud(Model.E9M,Cube.DS1,\"Account.A1\",BudgetPeriod.FY2026.M01,Entity)");

        assertEquals(Long.valueOf(MODEL), config.getModel().getId());
        assertEquals(Long.valueOf(dataset), config.getDataset().getId());
        assertEquals(Long.valueOf(account), config.getDimMembers().get("Account").getId());
        // The period is reported under two keys: Year for FY2026 and Period for M01.
        assertEquals(Long.valueOf(year), config.getDimMembers().get("Year").getId());
        assertEquals(Long.valueOf(month), config.getDimMembers().get("Period").getId());
        // Entity without a member number leaves no member for that dimension.
        assertNull(config.getDimMembers().get("Entity"));

        // An unknown model is rejected, and the message names it.
        assertTrue(assertThrows(KDBizException.class, () -> AcctFormulaParser.parser("VBud(Model.NONE,Cube.DS1,Account.A1)"))
                .getMessage().contains("NONE"));
        // Another function name, a dimension without a member, an unknown member A9 and text
        // without parentheses are each rejected.
        assertThrows(KDBizException.class, () -> AcctFormulaParser.parser("Sum(Model.E9M,Cube.DS1)"));
        assertThrows(KDBizException.class, () -> AcctFormulaParser.parser("VBud(Model.E9M,Cube.DS1,Account)"));
        assertThrows(KDBizException.class, () -> AcctFormulaParser.parser("VBud(Model.E9M,Cube.DS1,Account.A9)"));
        assertThrows(KDBizException.class, () -> AcctFormulaParser.parser("VBud Model.E9M"));
    }

    /** A batch of formulas is answered from the cube, each by its own cell; a formula with an unknown member by its error. */
    @Test
    void executeBatchReadsEachFormulasCellFromTheCube() {
        // Each of the four dimensions gets one member tied to the dataset, and A2 and the month
        // FY2026.M01 are added beside them.
        long model = save("epm_model", "number", "E9X", "shownumber", "E9X").getLong("id");
        long dataset = save("eb_dataset", "model", model, "number", "DS9", "name", "DS9").getLong("id");
        String[][] dims = {{"Entity", "epm_entitymembertree", "E1"}, {"Account", "epm_accountmembertree", "A1"},
                {"BudgetPeriod", "epm_bperiodmembertree", "FY2026"}, {"Metric", "epm_metricmembertree", "Money"}};
        for (int i = 0; i < dims.length; i++) {
            save("epm_dimension", "model", model, "number", dims[i][0], "name", dims[i][0], "membermodel", dims[i][1], "dseq", i + 1);
            save(dims[i][1], "model", model, "number", dims[i][2], "name", dims[i][2], "dataset", dataset, "datatype", "1");
        }
        save("epm_accountmembertree", "model", model, "number", "A2", "name", "A2", "dataset", dataset);
        save("epm_bperiodmembertree", "model", model, "number", "FY2026.M01", "name", "FY2026.M01");
        save("eb_singleperiod", "number", "M01", "name", "January");
        // The cube is found through OlapManager's number for this model and dataset, the same cube
        // the executor reads.
        OlapCube cube = OlapCube.get(OlapManager.getInstance().getCubeNumber(model, dataset));
        // Both cells sit at E1, FY2026.M01 and Money: A1 holds 100 and A2 holds 7.
        for (String[] cell : new String[][]{{"A1", "100"}, {"A2", "7"}}) {
            Map<String, String> members = new LinkedHashMap<>();
            members.put("Entity", "E1");
            members.put("Account", cell[0]);
            members.put("BudgetPeriod", "FY2026.M01");
            members.put("Metric", "Money");
            cube.save(members, "fmoney", new BigDecimal(cell[1]), false);
        }
        Map<String, List<String>> formulas = new HashMap<>();
        // Each formula is keyed by f plus its account, so fA9 names the account with no member.
        for (String account : new String[]{"A1", "A2", "A9"}) {
            formulas.put("f" + account, Arrays.asList("Model.E9X", "Cube.DS9", "Account." + account, "BudgetPeriod.FY2026.M01", "Metric.Money"));
        }
        // without a period the formula takes the caller's
        formulas.put("ctx", Arrays.asList("Model.E9X", "Cube.DS9", "Account.A1", "Metric.Money"));
        FormulaParam param = new FormulaParam();
        param.setType("VBud");
        // The executor takes Entity from orgNum, since no formula names it.
        param.setOrgNum("E1");
        param.setPeriodNum("FY2026.M01");

        Map<String, FormulaResult> results = AcctFormulaExecutor.executeBatch(formulas, param);

        // fA1 reads 100 and ctx reads the same cell through the caller's period; fA2 reads 7; fA9
        // returns an error message naming A9 instead of a value.
        assertEquals(0, new BigDecimal("100").compareTo(new BigDecimal(String.valueOf(results.get("fA1").getValue()))));
        assertEquals(results.get("fA1").getValue(), results.get("ctx").getValue());
        assertEquals(0, new BigDecimal("7").compareTo(new BigDecimal(String.valueOf(results.get("fA2").getValue()))));
        assertTrue(String.valueOf(results.get("fA9").getErrorMessage()).contains("A9"));
    }

    /** A dataset without a metric dimension is answered from the cube as well. */
    @Test
    void executeBatchReadsADatasetWithoutMetric() {
        // With no Metric dimension, the cube cell is keyed by Entity, Account and BudgetPeriod
        // alone.
        long model = save("epm_model", "number", "E9N", "shownumber", "E9N").getLong("id");
        long dataset = save("eb_dataset", "model", model, "number", "DSN", "name", "DSN").getLong("id");
        String[][] dims = {{"Entity", "epm_entitymembertree", "E1"}, {"Account", "epm_accountmembertree", "A1"},
                {"BudgetPeriod", "epm_bperiodmembertree", "FY2026.M01"}};
        Map<String, String> members = new LinkedHashMap<>();
        for (int i = 0; i < dims.length; i++) {
            save("epm_dimension", "model", model, "number", dims[i][0], "name", dims[i][0], "membermodel", dims[i][1], "dseq", i + 1);
            save(dims[i][1], "model", model, "number", dims[i][2], "name", dims[i][2], "dataset", dataset);
            members.put(dims[i][0], dims[i][2]);
        }
        save("epm_bperiodmembertree", "model", model, "number", "FY2026", "name", "FY2026");
        save("eb_singleperiod", "number", "M01", "name", "January");
        OlapCube.get(OlapManager.getInstance().getCubeNumber(model, dataset)).save(members, "fmoney", new BigDecimal("42"), false);
        Map<String, List<String>> formulas = new HashMap<>();
        formulas.put("f", Arrays.asList("Model.E9N", "Cube.DSN", "Account.A1", "BudgetPeriod.FY2026.M01"));
        // No period is set on the parameter, since the formula names FY2026.M01 itself.
        FormulaParam param = new FormulaParam();
        param.setType("VBud");
        param.setOrgNum("E1");

        Map<String, FormulaResult> results = AcctFormulaExecutor.executeBatch(formulas, param);

        // The single cell saved with 42 is the one the formula reads.
        assertEquals(0, new BigDecimal("42").compareTo(new BigDecimal(String.valueOf(results.get("f").getValue()))));
    }
}
