/*
 * Builds an EB model with twelve system dimensions and saves an expense adjust bill with three
 * account rows. It then calls saveOccupyData2Olap on that bill, first with true and then with
 * false. After each call it reads the occupied amount of each account back through
 * SyncQueryDataService. The helper occupied fixes every dimension of the query except the account,
 * so each read targets one cell of the occupation audit trail.
 */
package kd.epm.eb.business.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static kd.epm.eb.TestStore.save;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.business.apiservice.SyncQueryDataService;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

class AdjustHelperTest {

    /**
     * The array order becomes the dseq of each saved dimension, 1 to 12. The first ten names match
     * the keys used in the occupied query.
     */
    private static final String[] DIMS = {"Entity", "Account", "Year", "Period", "Version", "Currency", "DataType",
            "ChangeType", "AuditTrail", "InternalCompany", "Scenario", "Process"};

    /**
     * Saves a member whose name equals its number; no model is set on it.
     */
    private static DynamicObject ref(String entity, String number) {
        return save(entity, "number", number, "name", number);
    }

    /**
     * The query JSON pins entity E1, period M01, FY2024, V1, CNY, Budget, CurrentPeriod and
     * ICNone, and sets AuditTrail to BudgetOccupation. An empty result is read as zero, so a cell
     * that was never written and one cleared by a release compare the same. Only the first row's
     * "value" is used.
     */
    static BigDecimal occupied(String model, String account) {
        List<Map<String, String>> rows = SyncQueryDataService.getInstance().query("{\"modelNumber\":\"" + model + "\",\"queryInfo\":{"
                + "\"Entity\":[\"E1\"],\"Account\":[\"" + account + "\"],\"Year\":[\"FY2024\"],\"Period\":[\"M01\"],\"Version\":[\"V1\"],"
                + "\"Currency\":[\"CNY\"],\"DataType\":[\"Budget\"],\"ChangeType\":[\"CurrentPeriod\"],"
                + "\"AuditTrail\":[\"BudgetOccupation\"],\"InternalCompany\":[\"ICNone\"]}}");
        return rows.isEmpty() ? BigDecimal.ZERO : new BigDecimal(rows.get(0).get("value"));
    }

    /** An EB model with the dimensions of an adjustment, and its saved bill of rows -100, -20 and 50 on A1, A2, A3. */
    static DynamicObject bill(String modelNumber) {
        // The model is marked with the EB application type index, which the expense adjust service
        // is expected to accept.
        DynamicObject model = save("epm_model", "number", modelNumber, "name", modelNumber, "reporttype", ApplicationTypeEnum.EB.getIndex());
        for (int i = 0; i < DIMS.length; i++) {
            save("epm_dimension", "model", model.getLong("id"), "number", DIMS[i], "name", DIMS[i], "dseq", i + 1,
                    "issysdimension", "1");
        }
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bgm_adjustbill");
        bill.set("billno", "ADJ-" + modelNumber);
        bill.set("billtype", "1");
        bill.set("model", model);
        bill.set("year", ref("epm_yearmembertree", "FY2024"));
        bill.set("version", ref("epm_versionmembertree", "V1"));
        bill.set("currency", ref("epm_currencymembertree", "CNY"));
        bill.set("datatype", ref("epm_datatypemembertree", "Budget"));
        bill.set("changetype", ref("epm_changetypemembertree", "CurrentPeriod"));
        DynamicObject period = ref("epm_periodmembertree", "M01");
        DynamicObject entity = ref("epm_entitymembertree", "E1");
        DynamicObject a1 = ref("epm_accountmembertree", "A1");
        DynamicObject a2 = ref("epm_accountmembertree", "A2");
        DynamicObject a3 = ref("epm_accountmembertree", "A3");
        DynamicObject[] accounts = {a1, a2, a3};
        // Each pair is adjustdata then submitvalue, and the two are equal in every row: two
        // reductions (-100, -20) and one increase (50).
        String[][] rows = {{"-100", "-100"}, {"-20", "-20"}, {"50", "50"}};
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = bill.getDynamicObjectCollection("adjdetailentity").addNew();
            // The index prefix gives each row a distinct ordersign: "0:row", "1:row" and "2:row".
            row.set("ordersign", i + ":row");
            row.set("period", period);
            row.set("entity", entity);
            row.set("account", accounts[i]);
            row.set("adjustdata", new BigDecimal(rows[i][0]));
            row.set("submitvalue", new BigDecimal(rows[i][1]));
        }
        // The bill is saved before it is returned so it carries a generated id when converted.
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    @Test
    void onlyReductionsAreOccupiedOnSubmitAndReleasedOnWithdraw() {
        DynamicObject bill = bill("AH_A2");
        IAdjustBillService service = AdjustHelper.getInstance(AdjustBillEnum.EXPENSE);

        // The call with true is expected to occupy only the reductions. A1 reads -100 and A2 reads
        // -20, while A3's +50 leaves its cell at zero.
        service.saveOccupyData2Olap(AdjustBillConvertor.dynamic2AdjustBill(bill, false), true);
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, so
        // -100 and -100.00 would differ.
        assertEquals(0, new BigDecimal("-100").compareTo(occupied("AH_A2", "A1")));
        assertEquals(0, new BigDecimal("-20").compareTo(occupied("AH_A2", "A2")));
        assertEquals(0, BigDecimal.ZERO.compareTo(occupied("AH_A2", "A3")));

        // Converting the same saved bill again and calling with false is expected to release what
        // was occupied, bringing A1 and A2 back to zero.
        service.saveOccupyData2Olap(AdjustBillConvertor.dynamic2AdjustBill(bill, false), false);
        assertEquals(0, BigDecimal.ZERO.compareTo(occupied("AH_A2", "A1")));
        assertEquals(0, BigDecimal.ZERO.compareTo(occupied("AH_A2", "A2")));
    }
}
