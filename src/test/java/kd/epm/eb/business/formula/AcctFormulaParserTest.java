package kd.epm.eb.business.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.formula.AcctFormulaConfig;

/** E9: a VBud(...) budget-value formula is resolved to the ids of its model, dataset and members. */
class AcctFormulaParserTest {

    private static final long MODEL = 12301L;

    private static long save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj.getLong("id");
    }

    @Test
    void formulasResolveToMemberIds() {
        save("epm_model", "id", MODEL, "number", "E9M", "shownumber", "E9M");
        long dataset = save("eb_dataset", "model", MODEL, "number", "DS1", "name", "DS1");
        save("epm_dimension", "model", MODEL, "number", "Account", "name", "Account", "membermodel", "epm_accountmembertree", "dseq", 1);
        save("epm_dimension", "model", MODEL, "number", "BudgetPeriod", "name", "BudgetPeriod", "membermodel", "epm_bperiodmembertree", "dseq", 2);
        long account = save("epm_accountmembertree", "model", MODEL, "number", "A1", "name", "Sales", "dataset", dataset);
        long year = save("epm_bperiodmembertree", "model", MODEL, "number", "FY2026", "name", "2026");
        long month = save("eb_singleperiod", "number", "M01", "name", "January");

        AcctFormulaConfig config = AcctFormulaParser.parser("VBud(Model.E9M,Cube.DS1,\"Account.A1\",BudgetPeriod.FY2026.M01,Entity)");

        assertEquals(Long.valueOf(MODEL), config.getModel().getId());
        assertEquals(Long.valueOf(dataset), config.getDataset().getId());
        assertEquals(Long.valueOf(account), config.getDimMembers().get("Account").getId());
        assertEquals(Long.valueOf(year), config.getDimMembers().get("Year").getId());
        assertEquals(Long.valueOf(month), config.getDimMembers().get("Period").getId());
        assertNull(config.getDimMembers().get("Entity"));

        assertTrue(assertThrows(KDBizException.class, () -> AcctFormulaParser.parser("VBud(Model.NONE,Cube.DS1,Account.A1)"))
                .getMessage().contains("NONE"));
        assertThrows(KDBizException.class, () -> AcctFormulaParser.parser("Sum(Model.E9M,Cube.DS1)"));
        assertThrows(KDBizException.class, () -> AcctFormulaParser.parser("VBud(Model.E9M,Cube.DS1,Account)"));
        assertThrows(KDBizException.class, () -> AcctFormulaParser.parser("VBud(Model.E9M,Cube.DS1,Account.A9)"));
        assertThrows(KDBizException.class, () -> AcctFormulaParser.parser("VBud Model.E9M"));
    }
}
