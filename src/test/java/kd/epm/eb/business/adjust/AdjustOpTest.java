/*
 * Checks the submit and withdraw (unSubmit) operations on adjustment bills. It tests which batches
 * of bills they refuse, and how two things change with and without an eb_controlparamsetting that
 * has openreducebill on: the amount AdjustHelperTest.occupied reads back, and the entries'
 * submitvalue. Bills are built and saved through the platform's data services, so each test works
 * on stored rows.
 */
package kd.epm.eb.business.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AdjustOpTest {

    /**
     * Saves and returns a model with the given number, which the bills below point at.
     */
    private static DynamicObject model(String number) {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("epm_model");
        model.set("number", number);
        model.set("reporttype", "0");
        SaveServiceHelper.save(new DynamicObject[]{model});
        return model;
    }

    /**
     * Saves a bill with the given model, bill type and status. When withEntry is false the bill
     * has no adjdetailentity row, and submit refuses such a bill.
     */
    private static DynamicObject bill(DynamicObject model, String billType, String status, boolean withEntry) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bgm_adjustbill");
        // nanoTime gives each bill a different number from one call to the next, since one test
        // saves many bills.
        bill.set("billno", "ADJ-" + System.nanoTime());
        bill.set("model", model);
        bill.set("billtype", billType);
        bill.set("billstatus", status);
        if (withEntry) {
            bill.getDynamicObjectCollection("adjdetailentity").addNew().set("adjustdata", new BigDecimal("-100"));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /**
     * Expects the call to throw KDBizException and checks that its message holds the text. The
     * message is also passed as the assertion's failure text, so a mismatch shows what was
     * actually thrown.
     */
    private static void refused(String text, Executable call) {
        KDBizException e = assertThrows(KDBizException.class, call);
        assertTrue(e.getMessage().contains(text), e.getMessage());
    }

    @Test
    void onlySavedBillsOfOneModelAreSubmittedAndOnlySubmittedOnesWithdrawn() {
        DynamicObject m1 = model("AOP_A1");
        DynamicObject m2 = model("AOP_A1B");
        AdjustOp op = AdjustOp.get();

        // Submit refuses three batches: a bill with no entry rows (entry wording), bills of two
        // different models (different-system wording) and a bill in status C (saved-or-submitted
        // wording). Status A is the one submit accepts below.
        refused("分录", () -> op.submit(new DynamicObject[]{bill(m1, "1", "A", false)}));
        refused("不同体系", () -> op.submit(new DynamicObject[]{bill(m1, "1", "A", true), bill(m2, "1", "A", true)}));
        refused("保存或者提交状态", () -> op.submit(new DynamicObject[]{bill(m1, "1", "C", true)}));

        // without the reduce-bill parameter nothing is occupied and the entries keep their values
        DynamicObject saved = bill(m1, "1", "A", true);
        op.submit(new DynamicObject[]{saved});
        assertNull(saved.getDynamicObjectCollection("adjdetailentity").get(0).get("submitvalue"));

        // unSubmit refuses a bill still in status A (not-submitted wording), a batch that mixes
        // bill types 1 and 2 (adjustment-bill wording) and bills of two models. Status B is the
        // one it accepts.
        refused("不是提交状态", () -> op.unSubmit(new DynamicObject[]{bill(m1, "1", "A", true)}));
        refused("调剂单", () -> op.unSubmit(new DynamicObject[]{bill(m1, "1", "B", true), bill(m1, "2", "B", true)}));
        refused("不同体系", () -> op.unSubmit(new DynamicObject[]{bill(m1, "1", "B", true), bill(m2, "1", "B", true)}));
    }

    @Test
    void aWithdrawnBillReleasesItsOccupationAndKeepsNoSubmitValue() {
        DynamicObject bill = AdjustHelperTest.bill("AOP_W");
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("eb_controlparamsetting");
        setting.set("model", bill.getDynamicObject("model").getLong("id"));
        setting.set("billtype", "1");
        // With openreducebill on for this model and bill type 1, submit occupies an amount that
        // the withdraw then releases. The last test saves no such setting.
        setting.set("openreducebill", true);
        SaveServiceHelper.save(new DynamicObject[]{setting});
        bill.set("billstatus", "A");
        AdjustOp.get().submit(new DynamicObject[]{bill});
        // unSubmit refuses status A, so the bill is moved to B and saved before the withdraw.
        bill.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // compareTo is used because BigDecimal.equals also compares scale, so -100 and -100.00
        // would not be equal.
        assertEquals(0, new BigDecimal("-100").compareTo(AdjustHelperTest.occupied("AOP_W", "A1")));

        AdjustOp.get().unSubmit(new DynamicObject[]{bill});

        assertEquals(0, BigDecimal.ZERO.compareTo(AdjustHelperTest.occupied("AOP_W", "A1")));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "bgm_adjustbill");
        // After the withdraw the stored bill still has its three entry rows, and each row's
        // submitvalue has sign zero.
        assertEquals(3, stored.getDynamicObjectCollection("adjdetailentity").size());
        for (DynamicObject row : stored.getDynamicObjectCollection("adjdetailentity")) {
            assertEquals(0, row.getBigDecimal("submitvalue").signum(), row.toString());
        }
    }

    @Test
    void withoutReduceBillsAWithdrawReleasesNothing() {
        // Same flow as the test above, but no control setting is saved for model AOP_N. Neither
        // submit nor withdraw moves the amount occupied on A1, which stays zero.
        DynamicObject bill = AdjustHelperTest.bill("AOP_N");
        bill.set("billstatus", "A");
        AdjustOp.get().submit(new DynamicObject[]{bill});
        bill.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{bill});

        AdjustOp.get().unSubmit(new DynamicObject[]{bill});

        assertEquals(0, BigDecimal.ZERO.compareTo(AdjustHelperTest.occupied("AOP_N", "A1")));
    }
}
