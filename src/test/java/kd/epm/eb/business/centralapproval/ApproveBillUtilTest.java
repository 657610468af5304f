/*
 * Tests the central approval bill helper in two parts: approver locks stored as eb_centralappmutex
 * rows, and bills read and saved as ApproveBill objects. Locks are found by bill number, node
 * number, approver id and unique key, then released and listed per model. Bills are listed with a
 * caller-given sort and saved back, and saving replaces their approval types instead of appending
 * to them.
 */
package kd.epm.eb.business.centralapproval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static kd.epm.eb.TestStore.save;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveMutex;

/** An approver's lock on a central approval bill's node is found by its four keys and released; bills are listed in the order asked. */
class ApproveBillUtilTest {

    @Test
    void approvalLocksAndOrderedBills() {
        long model = 12301L;
        // The two locks on the same bill and node differ by approver and unique key. The schemes
        // text "[11,12]" becomes two central schemes for k1.
        save("eb_centralappmutex", "model", model, "billno", "ABU-1", "nodenumber", "N1", "approver", 1L, "uniquekey", "k1", "schemes", "[11,12]");
        save("eb_centralappmutex", "model", model, "billno", "ABU-1", "nodenumber", "N1", "approver", 2L, "uniquekey", "k2", "schemes", "[13]");
        ApproveBillUtil util = ApproveBillUtil.getInstance();

        ApproveMutex lock = util.getApproveMutexes("ABU-1", "N1", 1L, "k1");
        assertEquals(1L, lock.getApproverId());
        assertEquals(2, lock.getCentralSchemes().size());
        // Releasing k1 removes it, so the four-key lookup then returns null and the per-model list
        // holds only k2.
        util.releaseMutex("ABU-1", "N1", 1L, "k1");
        assertNull(util.getApproveMutexes("ABU-1", "N1", 1L, "k1"));
        assertEquals(Arrays.asList("k2"), util.getApproveMutexes(model).stream().map(ApproveMutex::getUniqueKey).collect(Collectors.toList()));

        for (String no : new String[]{"ABU-B", "ABU-A", "ABU-C"}) {
            save("eb_centralappbill", "model", model, "billno", no, "billstatus", "A", "itemstatus", "A");
        }
        // The sort string is applied as given, so "billno desc" yields C, B, A although the bills
        // were saved as B, A, C.
        assertEquals(Arrays.asList("ABU-C", "ABU-B", "ABU-A"), util.getApproveBills(new QFilter("model", "=", model), "billno desc")
                .stream().map(ApproveBill::getBillNo).collect(Collectors.toList()));
    }

    @Test
    void savingABillAgainReplacesItsApprovalTypes() {
        DynamicObject t1 = save("eb_approvaltypeentity", "number", "ABU-T1");
        DynamicObject t2 = save("eb_approvaltypeentity", "number", "ABU-T2");
        DynamicObject stored = BusinessDataServiceHelper.newDynamicObject("eb_centralappbill");
        stored.set("model", 12302L);
        stored.set("billno", "ABU-T");
        stored.set("billstatus", "A");
        stored.set("itemstatus", "A");
        stored.getDynamicObjectCollection("approvetypes").addNew().set("fbasedataId", t1);
        save(stored);
        ApproveBillUtil util = ApproveBillUtil.getInstance();
        QFilter byNo = new QFilter("billno", "=", "ABU-T");

        // Saving an unchanged bill must not duplicate its approval-type row, so the stored
        // collection still has exactly one entry.
        util.save(Collections.singletonList(util.getApproveBill(byNo)));
        assertEquals(Collections.singleton(t1.getLong("id")), util.getApproveBill(byNo).getApprovetypes());
        assertEquals(1, BusinessDataServiceHelper.loadSingle(stored.getPkValue(), "eb_centralappbill").getDynamicObjectCollection("approvetypes").size());

        ApproveBill bill = util.getApproveBill(byNo);
        // Setting a new id set and saving it replaces t1 with t2 rather than adding to it.
        bill.setApprovetypes(Collections.singleton(t2.getLong("id")));
        util.save(Collections.singletonList(bill));
        assertEquals(Collections.singleton(t2.getLong("id")), util.getApproveBill(byNo).getApprovetypes());
    }
}
