package kd.epm.eb.business.centralapproval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static kd.epm.eb.TestStore.save;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveMutex;

/** V10: an approver's lock on a central approval bill's node is found by its four keys and released; bills are listed in the order asked. */
class ApproveBillUtilTest {

    @Test
    void approvalLocksAndOrderedBills() {
        long model = 12301L;
        save("eb_centralappmutex", "model", model, "billno", "ABU-1", "nodenumber", "N1", "approver", 1L, "uniquekey", "k1", "schemes", "[11,12]");
        save("eb_centralappmutex", "model", model, "billno", "ABU-1", "nodenumber", "N1", "approver", 2L, "uniquekey", "k2", "schemes", "[13]");
        ApproveBillUtil util = ApproveBillUtil.getInstance();

        ApproveMutex lock = util.getApproveMutexes("ABU-1", "N1", 1L, "k1");
        assertEquals(1L, lock.getApproverId());
        assertEquals(2, lock.getCentralSchemes().size());
        util.releaseMutex("ABU-1", "N1", 1L, "k1");
        assertNull(util.getApproveMutexes("ABU-1", "N1", 1L, "k1"));
        assertEquals(Arrays.asList("k2"), util.getApproveMutexes(model).stream().map(ApproveMutex::getUniqueKey).collect(Collectors.toList()));

        for (String no : new String[]{"ABU-B", "ABU-A", "ABU-C"}) {
            save("eb_centralappbill", "model", model, "billno", no, "billstatus", "A", "itemstatus", "A");
        }
        assertEquals(Arrays.asList("ABU-C", "ABU-B", "ABU-A"), util.getApproveBills(new QFilter("model", "=", model), "billno desc")
                .stream().map(ApproveBill::getBillNo).collect(Collectors.toList()));
    }
}
