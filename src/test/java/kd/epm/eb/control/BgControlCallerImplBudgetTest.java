/*
 * Tests `BgControlCallerImpl` through the budget life of bills that `BgControlFixture` creates on
 * one budget cell. Each test reads the cell's balance first and asserts against that figure. Bills
 * are occupied with `requestBudget`, `occupationBudget`, `specialBudget` or `negativeBudget`,
 * confirmed with `requestSuccess`, and then executed, written off, closed, reopened, rolled back
 * or returned. After each step the bill's control records from `fx.records` are checked, along
 * with the balances from `queryBalance` by bill or by the cell's members. Records read as
 * slash-joined operation, amount, kind and a final flag, which shows 2 before `requestSuccess` and
 * 1 after. Tests that change shared setup undo it in finally blocks.
 */
package kd.epm.eb.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.TestStore;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.utils.BudgetAdjustCheckUtils;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;

/** Occupying, confirming, rolling back, closing (also on a failed record save), reopening and returning budget of a bill, and the balances. */
class BgControlCallerImplBudgetTest {

    /**
     * The bill entity key, passed wherever the caller takes a bill type together with ids, and
     * used as the source and target entity in the bill tracker.
     */
    private static final String BILL = BgControlFixture.BILL;
    private final IBgControlCaller caller = new BgControlCallerImpl();

    /**
     * Fails unless exactly one balance came back. The collection's text is the failure message, so
     * a wrong count shows what was returned.
     */
    private static IBudgetBalance one(Collection<IBudgetBalance> balances) {
        assertEquals(1, balances.size(), String.valueOf(balances));
        return balances.iterator().next();
    }

    /** The balance of the budget cell, queried by its members. */
    private BigDecimal cellBalance(BgControlFixture fx) {
        // Queries by the fixture's member maps instead of by a bill, so this reads the cell as a
        // whole, whichever bills hit it.
        return one(caller.queryBalance(fx.modelId, fx.memberMaps(), null)).getBalance();
    }

    /**
     * The same cell seen through one bill's id. When that bill hits the fixture cell it should
     * agree with `cellBalance`.
     */
    private BigDecimal billBalance(String bizId) {
        return one(caller.queryBalance(BILL, bizId)).getBalance();
    }

    /**
     * Compares with `compareTo`, so 100 and 100.00 count as equal where equals would fail on
     * scale.
     */
    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), String.valueOf(actual));
    }

    private static BigDecimal minus(BigDecimal a, String b) {
        return a.subtract(new BigDecimal(b));
    }

    @Test
    void occupyThenBalanceShowsTheRest() throws Exception {
        BgControlFixture fx = BgControlFixture.get();
        // Reading the balance first makes every expected figure relative, whatever earlier tests
        // left on the cell.
        BigDecimal before = cellBalance(fx);
        DynamicObject bill = fx.newBill("KB-OCC", "100");
        String id = String.valueOf(bill.getPkValue());

        // Submit occupies the full 100 at once. The one record is an initial occupation, still
        // flagged 2 because `requestSuccess` has not run yet.
        IControlResult result = caller.requestBudget(bill, "submit");
        assertEquals(ControlResultEnum.PASS, result.getResult(), result.getMessage());
        assertEquals(Arrays.asList("submit/100/initocc/2"), fx.records(id));

        IBudgetBalance balance = one(caller.queryBalance(BILL, id));
        // The budget stays at 1000; only the balance drops by the bill's 100.
        assertAmount("1000", balance.getBudget());
        assertAmount(minus(before, "100").toPlainString(), balance.getBalance());
        assertAmount(minus(before, "100").toPlainString(), cellBalance(fx));
        // the adjustment check reads the same cell with the occupation taken off
        IBudgetBalance adjusted = one(((BgControlCallerImpl) caller).queryBalance(fx.modelId, fx.memberMaps(), null, false, 0L,
                new HashMap<String, BigDecimal>(), new HashMap<String, BigDecimal>()));
        assertAmount(minus(before, "100").toPlainString(), adjusted.getBalance());
        // asking again for the same bill and operation takes nothing more
        caller.requestSuccess(BILL, Collections.singleton(id), null);
        assertEquals("success-check-idempotent", caller.requestBudget(bill, "submit").getCode());
        assertAmount(minus(before, "100").toPlainString(), cellBalance(fx));
    }

    /** One line of a bill as another system hands it in: its id, entity and the matching scheme's fields by alias. */
    private static List<Map<String, Object>> billMap(BgControlFixture fx, String id, String amount) throws Exception {
        // Field keys are aliases, some with dotted paths such as org.number. The org is given both
        // as its primary key and as its number.
        Map<String, Object> m = new HashMap<>();
        m.put("id", id);
        m.put("bostype", BILL);
        m.put("billno", "KB-" + id);
        m.put("org", fx.org.getPkValue());
        m.put("org.number", "KBUD_ORG");
        m.put("account.number", "KA1");
        m.put("currency.number", "CNY");
        m.put("bizdate", new SimpleDateFormat("yyyy-MM-dd").parse("2026-01-15"));
        m.put("amount", new BigDecimal(amount));
        return new ArrayList<>(Collections.singletonList(m));
    }

    @Test
    void occupyThenExecuteFromBillMaps() throws Exception {
        BgControlFixture fx = BgControlFixture.get();
        BigDecimal before = cellBalance(fx);
        // A literal id rather than a saved bill's primary key; its records are looked up by this
        // same string.
        String id = "880001";
        assertEquals(ControlResultEnum.PASS, caller.occupationBudget(billMap(fx, id, "60"), null, false).getResult());
        assertEquals(Arrays.asList("occupationBudget/60/initocc/2"), fx.records(id));
        assertAmount(minus(before, "60").toPlainString(), cellBalance(fx));
        // executing 50 writes off the whole occupation of the bill
        assertEquals(ControlResultEnum.PASS, caller.executeBudget(billMap(fx, id, "50"), null, false).getResult());
        // Occupation 60 is written off by -10 and -50 down to 0, and 50 is recorded as executed.
        // The cell therefore ends at before minus 50, not minus 110.
        assertEquals(Arrays.asList("executeBudget/-10/woocc/2", "executeBudget/-50/woocc/2", "executeBudget/50/execute/2",
                "occupationBudget/60/initocc/2"), fx.records(id));
        assertAmount(minus(before, "50").toPlainString(), cellBalance(fx));
    }

    @Test
    void isBeyondChecksWithoutTaking() throws Exception {
        BgControlFixture fx = BgControlFixture.get();
        BigDecimal before = cellBalance(fx);
        // The two amounts sit one above and one below the current balance, just outside and just
        // inside the limit.
        DynamicObject over = fx.newBill("KB-BEY1", before.add(BigDecimal.ONE).toPlainString());
        DynamicObject under = fx.newBill("KB-BEY2", minus(before, "1").toPlainString());
        assertEquals(ControlResultEnum.BEYOND, caller.isBeyond(over, "submit").getResult());
        assertEquals(ControlResultEnum.PASS, caller.isBeyond(under, "submit").getResult());
        // `isBeyond` only checks: neither bill gains a record and the balance stays where it was.
        assertTrue(fx.records(over.getPkValue()).isEmpty() && fx.records(under.getPkValue()).isEmpty());
        assertAmount(before.toPlainString(), cellBalance(fx));
    }

    @Test
    void mappedMembersOfBills() throws Exception {
        BgControlFixture fx = BgControlFixture.get();
        DynamicObject a = fx.newBill("KB-MAP1", "30"), b = fx.newBill("KB-MAP2", "20");
        // The fixture bill maps to one control line; its org, account and period numbers are
        // joined with slashes for a single comparison.
        IControlParam line = (IControlParam) one(new ArrayList<>(((BgControlCallerImpl) caller).queryDimensionMember(a)));
        assertEquals("KBUD_ORG/KA1/M_M01", line.getOrgUnit(true).getNumber() + "/" + line.getAccount(true).getNumber()
                + "/" + line.getPeriod(true).getNumber());
        String ida = String.valueOf(a.getPkValue()), idb = String.valueOf(b.getPkValue());
        // `queryMapping` takes the bill ids as a set and returns the balances keyed by each id,
        // within the fixture model.
        Map<String, List<IBudgetBalance>> mapped = ((BgControlCallerImpl) caller).queryMapping(BILL, new HashSet<>(Arrays.asList(ida, idb)), fx.modelId);
        assertAmount("30", one(mapped.get(ida)).getOccAmount());
        assertAmount("20", one(mapped.get(idb)).getExeAmount());
    }

    @Test
    void twoBillsAreEachControlled() throws Exception {
        BgControlFixture fx = BgControlFixture.get();
        BigDecimal before = cellBalance(fx);
        DynamicObject a = fx.newBill("KB-ARR1", "30"), b = fx.newBill("KB-ARR2", "20");
        // Both bills go in one array call with one result. Each bill still gets its own record, as
        // b's shows, and the cell drops by 30 + 20 = 50.
        assertEquals(ControlResultEnum.PASS, caller.requestBudget(new DynamicObject[]{a, b}, "submit").getResult());
        assertEquals(Arrays.asList("submit/20/initocc/2"), fx.records(b.getPkValue()));
        assertAmount(minus(before, "50").toPlainString(), cellBalance(fx));
    }

    @Test
    void adjustmentBeyondTheBalance() throws Exception {
        BgControlFixture fx = BgControlFixture.get();
        BigDecimal before = cellBalance(fx);
        CompareDataPojo row = new CompareDataPojo("M_M01", BigDecimal.ZERO, new BigDecimal("-5000"), null, false, "KBUD_ORG", "KA1", 1);
        row.setModel(fx.modelId);
        row.setBillNumber("KADJ-1");
        row.setYearNumber("FY2026");
        row.setPreiod("M_M01");
        row.setVersionNumber("V1");
        row.setCurrencyNumber("CNY");
        row.setDatatypeNumber("Budget");
        row.setSubmitValue(new BigDecimal("-200"));
        List<CompareDataPojo> rows = Collections.singletonList(row);
        List<Map<String, String>> members = fx.memberMaps();
        members.get(0).put("billNumber", "KADJ-1");
        // the adjust check runs with the audit trail set; the cube holds -300 of budget in transit, -200 of it this bill's
        DynamicObject setting = TestStore.save("eb_controlparamsetting", "model", fx.modelId, "billtype", "1", "audittrail", "ATTotal");
        // `saveCell` returns a cube key. The finally block deletes by the BudgetOccupation audit
        // trail on it, so the -300 does not stay for later tests.
        String cube = fx.saveCell(new BigDecimal("-300"), "KBUD_ORG", "KA1", "FY2026", "M_M01", "CNY", "V1", "Budget", "CurrentPeriod", "BudgetOccupation");
        try {
            // Worked through: the -300 in transit puts the balance at before minus 300. The adjust
            // check adds back the bill's own -200 and applies the row's -5000: before - 300 + 200
            // - 5000 = before - 5100, and beyond is expected to be flagged.
            IBudgetBalance b = one(((BgControlCallerImpl) caller).queryBalance(fx.modelId, members, null, true, 0L,
                    BudgetAdjustCheckUtils.getAdjustValueMap(rows, BudgetAdjustCheckUtils.ADJUST_VALUE, null),
                    BudgetAdjustCheckUtils.getAdjustValueMap(rows, BudgetAdjustCheckUtils.SUBMIT_VALUE, null)));
            assertTrue(b.getAdjustCheckBeyond());
            assertAmount("1000", b.getBudget());
            assertAmount(minus(before, "300").toPlainString(), b.getBalance());
            assertAmount(minus(before, "5100").toPlainString(), b.getAdjustCheckBalance());
        } finally {
            OlapServiceHelper.deleteData(cube, Collections.singletonMap("AuditTrail", Collections.singleton("BudgetOccupation")));
            DeleteServiceHelper.delete("eb_controlparamsetting", new QFilter[]{new QFilter("id", "=", setting.getLong("id"))});
        }
    }

    /** A control version on another data type reads the budget there. */
    @Test
    void controlVersionDataTypeGivesTheBudget() throws Exception {
        BgControlFixture fx = BgControlFixture.get();
        // The model's control version record; its data type is switched to Actual here and put
        // back in finally.
        DynamicObject version = BusinessDataServiceHelper.loadSingle("eb_bgcontrolscenver", "id,datatype",
                new QFilter[]{new QFilter("model", "=", fx.modelId)});
        Object budgetType = version.get("datatype");
        DynamicObject actualType = fx.member("DataType", "Actual");
        // The 700 sits only on the Actual data type, so reading a budget of 700 shows the read
        // followed the version's data type rather than the 1000 on Budget.
        String cube = fx.saveCell(new BigDecimal("700"), "KBUD_ORG", "KA1", "FY2026", "M_M01", "CNY", "V1", "Actual", "CurrentPeriod", "ATTotal");
        version.set("datatype", actualType);
        TestStore.save(version);
        try {
            DynamicObject bill = fx.newBill("KB-DT", "10");
            assertAmount("700", one(caller.queryBalance(BILL, String.valueOf(bill.getPkValue()))).getBudget());
        } finally {
            version.set("datatype", budgetType);
            TestStore.save(version);
            Map<String, List<String>> cell = new HashMap<>();
            cell.put("Version", Collections.singletonList("V1"));
            cell.put("DataType", Collections.singletonList("Actual"));
            OlapServiceHelper.deleteData(cube, cell);
        }
    }

    @Test
    void overBudgetIsRefused() throws Exception {
        BgControlFixture fx = BgControlFixture.get();
        BigDecimal before = cellBalance(fx);
        // 5000 exceeds the cell's 1000 budget, so the request throws and leaves neither a record
        // nor a balance change.
        DynamicObject bill = fx.newBill("KB-OVER", "5000");
        assertThrows(KDBizException.class, () -> caller.requestBudget(bill, "submit"));
        assertTrue(fx.records(bill.getPkValue()).isEmpty());
        assertAmount(before.toPlainString(), cellBalance(fx));
    }

    @Test
    void rollBackUndoesOnlyAnUnconfirmedRequest() throws Exception {
        BgControlFixture fx = BgControlFixture.get();
        BigDecimal before = cellBalance(fx);
        DynamicObject bill = fx.newBill("KB-RB", "200");
        String id = String.valueOf(bill.getPkValue());

        caller.requestBudget(bill, "submit");
        assertAmount(minus(before, "200").toPlainString(), billBalance(id));
        // Rolled back before `requestSuccess`: the record is removed and the balance returns to
        // its starting figure.
        caller.budgetRollBack(BILL, Collections.singleton(id), null);
        assertTrue(fx.records(id).isEmpty());
        assertAmount(before.toPlainString(), billBalance(id));

        caller.requestBudget(bill, "submit");
        caller.requestSuccess(BILL, Collections.singleton(id), null);
        assertEquals(Arrays.asList("submit/200/initocc/1"), fx.records(id));
        // After `requestSuccess` the record is flagged 1, and the rollback leaves both it and the
        // occupation of 200 in place.
        caller.budgetRollBack(BILL, Collections.singleton(id), null);
        assertEquals(Arrays.asList("submit/200/initocc/1"), fx.records(id));
        assertAmount(minus(before, "200").toPlainString(), billBalance(id));
    }

    @Test
    void specialSkipsTheBalanceAndNegativeGivesBack() throws Exception {
        BgControlFixture fx = BgControlFixture.get();
        BigDecimal before = cellBalance(fx);
        // The bill exceeds the balance by 500, yet `specialBudget` passes and the cell goes to
        // before - (before + 500) = -500.
        DynamicObject over = fx.newBill("KB-SPC", before.add(new BigDecimal("500")).toPlainString());
        assertEquals(ControlResultEnum.PASS, caller.specialBudget(over, "submit").getResult());
        assertAmount("-500", cellBalance(fx));
        // Rolled back at once so the overrun does not stay on the cell for the next part or later
        // tests.
        caller.budgetRollBack(BILL, Collections.singleton(String.valueOf(over.getPkValue())), null);

        DynamicObject back = fx.newBill("KB-NEG", "70");
        // Takes bill type and id instead of the object, and records the amount with its sign
        // flipped, -70, so the balance rises by 70. This one is not rolled back.
        assertEquals(ControlResultEnum.PASS, caller.negativeBudget(BILL, String.valueOf(back.getPkValue()), "submit").getResult());
        assertEquals(Arrays.asList("submit/-70/initocc/2"), fx.records(back.getPkValue()));
        assertAmount(before.add(new BigDecimal("70")).toPlainString(), cellBalance(fx));
    }

    @Test
    void downstreamBillWritesOffTheUpstreamOccupation() throws Exception {
        BgControlFixture fx = BgControlFixture.get();
        BigDecimal before = cellBalance(fx);
        DynamicObject up = fx.newBill("KB-UP", "100"), down = fx.newBill("KB-DOWN", "60");
        String idUp = String.valueOf(up.getPkValue());
        caller.requestBudget(up, "submit");
        caller.requestSuccess(BILL, Collections.singleton(idUp), null);
        // A tracker row links up as source and down as target; this link is what lets down's audit
        // write off up's occupation.
        TestStore.save("botp_billtracker", "sbillentity", BILL, "sbillid", up.getPkValue(), "tbillentity", BILL, "tbillid", down.getPkValue());

        assertEquals(ControlResultEnum.PASS, caller.requestBudget(down, "audit").getResult());
        // Down's own records show 60 written off and 60 executed. The cell stays 100 below before:
        // 40 still occupied on up and 60 executed.
        assertEquals(Arrays.asList("audit/-60/woocc/2", "audit/60/execute/2"), fx.records(down.getPkValue()));
        assertAmount(minus(before, "100").toPlainString(), cellBalance(fx));
        // closing the upstream bill releases only what the downstream one left of it
        caller.closeBudget(BILL, idUp, "close");
        // Only the 40 that up has left is closed, so the cell gets 40 back: before - 100 + 40 =
        // before - 60.
        assertEquals(Arrays.asList("close/-40/clsocc/2", "submit/100/initocc/1"), fx.records(idUp));
        assertAmount(minus(before, "60").toPlainString(), cellBalance(fx));
    }

    @Test
    void releaseEntryClosesOneLine() throws Exception {
        BgControlFixture fx = BgControlFixture.get();
        BigDecimal before = cellBalance(fx);
        DynamicObject bill = fx.newBill("KB-LINES", "30");
        // A second entry line of 50 is added and saved, so the save request occupies 30 on the
        // first line and 50 on the new one.
        DynamicObject line = bill.getDynamicObjectCollection("entryentity").addNew();
        line.set("amount", new BigDecimal("50"));
        TestStore.save(bill);
        String id = String.valueOf(bill.getPkValue());
        caller.requestBudget(bill, "save");
        caller.requestSuccess(BILL, Collections.singleton(id), null);

        // Only the 50 line is released; the 30 stays occupied, leaving the cell at before minus
        // 30.
        caller.releaseEntryBudget(BILL, id, String.valueOf(line.getPkValue()));
        assertEquals(Arrays.asList("releaseEntry/-50/clsocc/2", "save/30/initocc/1", "save/50/initocc/1"), fx.records(id));
        assertAmount(minus(before, "30").toPlainString(), cellBalance(fx));
    }

    @Test
    void closeReleasesAndReopenTakesItBack() throws Exception {
        BgControlFixture fx = BgControlFixture.get();
        BigDecimal before = cellBalance(fx);
        // The cell's occupation before the bill, to check that closing brings it back exactly.
        BigDecimal occupied = one(caller.queryBalance(fx.modelId, fx.memberMaps(), null)).getOccupation();
        DynamicObject bill = fx.newBill("KB-CLS", "200");
        String id = String.valueOf(bill.getPkValue());
        caller.requestBudget(bill, "submit");
        caller.requestSuccess(BILL, Collections.singleton(id), null);

        // Close adds a -200 close record beside the confirmed submit record, which is kept.
        caller.closeBudget(BILL, id, "close");
        assertEquals(Arrays.asList("close/-200/clsocc/2", "submit/200/initocc/1"), fx.records(id));
        assertAmount(occupied.toPlainString(), one(caller.queryBalance(BILL, id)).getOccupation());
        assertAmount(before.toPlainString(), billBalance(id));

        // Reopen removes the close record again, so the 200 is occupied once more.
        caller.reopenBudget(BILL, id, "reopen");
        assertEquals(Arrays.asList("submit/200/initocc/1"), fx.records(id));
        assertAmount(minus(before, "200").toPlainString(), billBalance(id));
    }

    @Test
    void failedRecordSaveLeavesTheCubeAsItWas() throws Exception {
        BgControlFixture fx = BgControlFixture.get();
        BigDecimal before = cellBalance(fx);
        DynamicObject bill = fx.newBill("KB-BACK", "40");
        String id = String.valueOf(bill.getPkValue());
        caller.requestBudget(bill, "submit");
        caller.requestSuccess(BILL, Collections.singleton(id), null);
        // The check constraint rejects any record row whose operation is close, so `closeBudget`
        // fails while writing its record. It is dropped in finally so the table stays usable.
        DB.execute(BgBaseConstant.epm, "alter table t_eb_bgcontrolrecord add constraint no_close check (foperation <> 'close')");
        try {
            assertThrows(Exception.class, () -> caller.closeBudget(BILL, id, "close"));
        } finally {
            DB.execute(BgBaseConstant.epm, "alter table t_eb_bgcontrolrecord drop constraint no_close");
        }
        // The records and the cell balance are expected as they were before the close: the cube
        // change is not kept when the record save fails.
        assertEquals(Arrays.asList("submit/40/initocc/1"), fx.records(id));
        assertAmount(minus(before, "40").toPlainString(), cellBalance(fx));
    }

    @Test
    void returnDeletesTheBillsRecords() throws Exception {
        BgControlFixture fx = BgControlFixture.get();
        BigDecimal before = cellBalance(fx);
        DynamicObject bill = fx.newBill("KB-RET", "100");
        String id = String.valueOf(bill.getPkValue());
        caller.requestBudget(bill, "submit");
        caller.requestSuccess(BILL, Collections.singleton(id), null);
        // This overload takes bill type and id. Audit writes off the 100 occupied and records 100
        // as executed.
        caller.requestBudget(BILL, id, "audit");
        assertEquals(Arrays.asList("audit/-100/woocc/2", "audit/100/execute/2", "submit/100/initocc/1"), fx.records(id));
        IBudgetBalance audited = one(caller.queryBalance(BILL, id));
        assertAmount("100", audited.getExecute());
        assertAmount(minus(before, "100").toPlainString(), audited.getBalance());

        // Return with delete removes every record of the bill, the confirmed submit included, so
        // the whole 100 comes back to the cell.
        caller.returnBudget(BILL, id, "delete");
        assertTrue(fx.records(id).isEmpty());
        assertAmount(before.toPlainString(), billBalance(id));
    }
}
