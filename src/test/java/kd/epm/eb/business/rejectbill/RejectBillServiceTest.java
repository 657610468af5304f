/*
 * Checks how RejectBillService derives reject bill numbers from an approval bill number and how it
 * reads reject logs. The number checks run against eb_bgapplybill rows saved between the calls, so
 * the order of saves and calls matters.
 */
package kd.epm.eb.business.rejectbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class RejectBillServiceTest {

    private static void applyBill(String number) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("eb_bgapplybill");
        bill.set("billnumber", number);
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    private static void rejectLog(String sp, String bh, long template) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("eb_billrejectlog");
        log.set("spbillnumber", sp);
        log.set("bhbillnumber", bh);
        log.set("templateid", template);
        // Every log saved here has rejectstatus "1".
        log.set("rejectstatus", "1");
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    @Test
    void rejectBillNumbersFollowTheApprovalBillAndCountUp() {
        RejectBillService service = RejectBillService.getInstance();
        // With no apply bill saved yet, the SP prefix becomes BH and the suffix starts at _01.
        assertEquals("BH8660001_01", service.getBhNumber("SP8660001"));
        applyBill("BH8660001_01");
        applyBill("BH8660001_07");
        // With _01 and _07 saved, the next number is _08. It follows the highest existing suffix,
        // not the first gap (_02).
        assertEquals("BH8660001_08", service.getBhNumber("SP8660001"));
        applyBill("BH8660001_09");
        // _09 saved gives _10, so the suffix rolls into two digits.
        assertEquals("BH8660001_10", service.getBhNumber("SP8660001"));
        // getNextBhNumber only raises the given suffix by one: 03 to 04, 09 to 10, 11 to 12. It
        // does this whether or not that bill exists.
        assertEquals("BH8660001_04", service.getNextBhNumber("BH8660001_03"));
        assertEquals("BH8660001_10", service.getNextBhNumber("BH8660001_09"));
        assertEquals("BH8660001_12", service.getNextBhNumber("BH8660001_11"));

        rejectLog("SP8660002", "BH8660002_01", 1L);
        rejectLog("SP8660002", "BH8660002_02", 2L);
        rejectLog("SP8660003", "BH8660003_01", 1L);
        // BH numbers are grouped by their SP number: two for SP8660002 and one for SP8660003.
        Map<String, Set<String>> byApproval = service.getBhNumbersBySpNumbers(new HashSet<>(Arrays.asList("SP8660002", "SP8660003")));
        assertEquals(new HashSet<>(Arrays.asList("BH8660002_01", "BH8660002_02")), byApproval.get("SP8660002"));
        assertEquals(1, byApproval.get("SP8660003").size());
        // The template id narrows the logs of SP8660002 to the single row saved with template 2.
        assertEquals(1, service.listRejectLogBySpnumber("SP8660002", 2L).size());
        assertEquals("BH8660002_02", service.listRejectLogBySpnumber("SP8660002", 2L).get(0).getBhbillNumber());
    }
}
