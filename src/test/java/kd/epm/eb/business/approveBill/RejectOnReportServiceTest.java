/*
 * Stores a main approval bill, two reject bills linked to it through eb_rejectapprovebill rows,
 * and four reject-status rows, then exercises RejectOnReportService lookups, discarding and
 * deleting, in that order. The lookups run first because discarding changes which bill numbers are
 * returned. Deleting comes last because it removes the bills and links the earlier steps read.
 */
package kd.epm.eb.business.approveBill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class RejectOnReportServiceTest {

    /**
     * Saves an eb_approvebill with the given number, split type and status, and returns the id
     * assigned on save.
     */
    private static long bill(String no, String split, String status) {
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject("eb_approvebill");
        b.set("billno", no);
        b.set("splitbilltype", split);
        b.set("billstatus", status);
        SaveServiceHelper.save(new DynamicObject[]{b});
        return b.getLong("id");
    }

    /**
     * Links a reject bill to its root bill and records the root's bill number as the source
     * number, which getSrcBillNo reads back.
     */
    private static void link(long reject, long root, String srcNo) {
        DynamicObject l = BusinessDataServiceHelper.newDynamicObject("eb_rejectapprovebill");
        l.set("approvebill", reject);
        l.set("rootbillid", root);
        l.set("srcbillno", srcNo);
        SaveServiceHelper.save(new DynamicObject[]{l});
    }

    @Test
    void rejectBillsOfAMainBillAreFoundDiscardedAndDeletedWithIt() {
        long main = bill("SP-8680001", "0", "B");
        long open = bill("BH-8680001-1", "3", "B");
        long discarded = bill("BH-8680001-2", "3", "E");
        link(open, main, "SP-8680001");
        link(discarded, main, "SP-8680001");
        // All four status rows belong to the main bill and go in through plain SQL on the epm
        // route. Processes 71 and 73 carry flags 1 and 2, process 72 carries flag 0, and process 0
        // carries flag 1.
        String insert = "insert into t_eb_approverejectstatus (fid, fapprovebillid, fprocessid, fisreject) values (?, ?, ?, ?)";
        DBRoute epm = DBRoute.of("epm");
        DB.execute(epm, insert, new Object[]{1L, main, 71L, "1"});
        DB.execute(epm, insert, new Object[]{2L, main, 72L, "0"});
        DB.execute(epm, insert, new Object[]{3L, main, 73L, "2"});
        DB.execute(epm, insert, new Object[]{4L, main, 0L, "1"});
        RejectOnReportService service = RejectOnReportService.getInstance();

        // Of the three ids, only the reject bill not in status E is returned. The main bill (split
        // type 0) and the reject bill in status E are both left out.
        assertEquals(Collections.singleton("BH-8680001-1"), service.getRejectBillNos(new HashSet<>(Arrays.asList(main, open, discarded))));
        assertEquals("SP-8680001", service.getSrcBillNo(Collections.singleton(open)).get(open));
        // Process 72 drops out for its 0 flag, and the row with process id 0 drops out too,
        // leaving 71 and 73.
        assertEquals(new HashSet<>(Arrays.asList(71L, 73L)), service.getRejectReportProcessIds(Collections.singleton(main)).get(main));

        // Discarding by the main bill's id writes E to its open reject bill, after which that bill
        // no longer yields a reject bill number.
        service.discardRefRejectBills(Collections.singleton(main));
        assertEquals("E", BusinessDataServiceHelper.loadSingle(open, "eb_approvebill").getString("billstatus"));
        assertTrue(service.getRejectBillNos(Collections.singleton(open)).isEmpty());

        // Deleting removes both reject bills and their link rows but leaves the main bill and its
        // status as they were.
        service.deleteRefRejectBills(Collections.singleton(main));
        assertNull(BusinessDataServiceHelper.loadSingle(open, "eb_approvebill"));
        assertNull(BusinessDataServiceHelper.loadSingle(discarded, "eb_approvebill"));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(main, "eb_approvebill").getString("billstatus"));
        assertEquals(0, QueryServiceHelper.query("eb_rejectapprovebill", "id",
                new QFilter[]{new QFilter("rootbillid", "=", main)}).size());
    }
}
