/*
 * Runs AdjustBillValidator.batchValidate on bills built with the CheckAdjustTest fixtures. A
 * helper loads each bill's id and number into a DynamicInfoCollection and returns the errors keyed
 * by bill number. The test then reads the same collection back to see which bills are still in it.
 */
package kd.epm.eb.business.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.TestStore.save;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.model.DynamicInfoCollection;

/** The batch check of submitted budget adjust bills refuses rows repeating a dimension combination and, with BG052 on, rows another unaudited bill holds; refused bills leave the list. */
class AdjustBillValidatorTest {

    /**
     * The caller passes in the collection so that, after the check, it can see which entries were
     * removed. Values are added in the order of its billId and billno columns.
     */
    private static Map<String, String> validate(DynamicInfoCollection infos, DynamicObject... bills) {
        for (DynamicObject bill : bills) {
            infos.addInfo(String.valueOf(bill.getLong("id")), bill.getString("billno"));
        }
        Map<String, String> errors = new HashMap<>();
        AdjustBillValidator.batchValidate(infos.getValues(), errors);
        return errors;
    }

    @Test
    void repeatedAndPendingCombinationsAreRefused() {
        DynamicObject[] m = CheckAdjustTest.bgmModel("TRA3VAL");
        // Indexes 8 and 9 of the fixture array are orgs E1 and E2.
        DynamicObject e1 = m[8];
        DynamicObject e2 = m[9];
        DynamicObject pass = CheckAdjustTest.bgmBill(m, "TRA3OK", "A", new DynamicObject[]{e1, e2}, "-100", "100");
        // Both rows use E1 with the same period, account and metric, so rows 1 and 2 form one
        // repeated combination.
        DynamicObject twice = CheckAdjustTest.bgmBill(m, "TRA3DUP", "A", new DynamicObject[]{e1, e1}, "-100", "100");
        DynamicInfoCollection infos = new DynamicInfoCollection("bills", new String[]{"billId", "billno"});
        Map<String, String> errors = validate(infos, pass, twice);
        assertEquals(1, errors.size(), errors.toString());
        assertTrue(errors.get("TRA3DUP").contains("第1、2行分录，存在相同的维度组合"), errors.toString());
        assertEquals(1, infos.getValues().size());
        assertEquals("TRA3OK", infos.getValues().get(0).getValueByPropName("billno"));

        // This bill is saved before BG052 is switched on. Its single row on E2 matches row 2 of
        // TRA3OK, and the check is expected to report it as the unaudited holder.
        CheckAdjustTest.bgmBill(m, "TRA3PEND", "B", new DynamicObject[]{e2}, "-30");
        save("eb_modelparameter", "model", m[0].getLong("id"), "number", "BG052", "value", "true");
        // A fresh collection holding only TRA3OK is used. Row 1 (E1) has no pending counterpart,
        // which is why the next assertions expect only row 2 in the message.
        errors = validate(new DynamicInfoCollection("bills", new String[]{"billId", "billno"}), pass);
        assertTrue(errors.get("TRA3OK").contains("第2行：预算期间[Jan 2026]、组织[E2]、科目[A1]、度量[Money]，已存在未审核的预算调整单[TRA3PEND]"), errors.toString());
        assertTrue(!errors.get("TRA3OK").contains("第1行"), errors.toString());
    }
}
