/*
 * Saves one central approval bill that lists two summary bills, plus the two summary apply bills,
 * whose auditpath JSON may name report bills. It then reads the approval chain back. The chain's
 * head is the central bill, and each root-to-leaf path and the flat set of all bill numbers in it
 * are derived from that chain.
 */
package kd.epm.eb.business.centralapproval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.centralapproval.CentralAppChain;

class CentralAppBillServiceTest {

    /**
     * All chain lookups below pass this model id along with the bill number.
     */
    private static final long MODEL = 8_690_001L;

    private static void summaryBill(String number, String auditPath) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("eb_bgapplybill");
        bill.set("model", MODEL);
        bill.set("billnumber", number);
        bill.set("auditpath", auditPath);
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    @Test
    void theApprovalChainRunsFromTheCentralBillThroughItsSummaryBillsToTheReports() {
        DynamicObject central = BusinessDataServiceHelper.newDynamicObject("eb_centralappbill");
        central.set("model", MODEL);
        central.set("billno", "CAB-8690001");
        for (String sum : new String[]{"SUM-1", "SUM-2"}) {
            central.getDynamicObjectCollection("centralapprptentity").addNew().set("sumbillno", sum);
        }
        SaveServiceHelper.save(new DynamicObject[]{central});
        // SUM-1's headElements name RPT-11 and RPT-12 as its next level, while SUM-2's empty
        // auditpath makes it a leaf.
        summaryBill("SUM-1", "{\"headElements\":[\"RPT-11\",\"RPT-12\"],\"elementRelation\":{}}");
        summaryBill("SUM-2", "");
        CentralAppBillService service = CentralAppBillService.getInstance();

        CentralAppChain chain = service.getCentralAppChainByBills("CAB-8690001", MODEL);

        assertEquals(Collections.singleton("CAB-8690001"), chain.getHeadElements());
        // Paths are joined with '>' and sorted so the check does not depend on traversal order:
        // two paths run through SUM-1 and one ends at SUM-2.
        List<String> paths = service.getCentralAppChains(chain).stream().map(p -> String.join(">", p)).sorted()
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("CAB-8690001>SUM-1>RPT-11", "CAB-8690001>SUM-1>RPT-12", "CAB-8690001>SUM-2"), paths);
        assertEquals(new HashSet<>(Arrays.asList("CAB-8690001", "SUM-1", "SUM-2", "RPT-11", "RPT-12")),
                service.getCentralAppChainsBillSet(chain));
        // An unknown bill gives a null chain, and a null chain gives an empty set.
        assertNull(service.getCentralAppChainByBills("CAB-NONE", MODEL));
        assertEquals(Collections.emptySet(), service.getCentralAppChainsBillSet(null));
    }
}
