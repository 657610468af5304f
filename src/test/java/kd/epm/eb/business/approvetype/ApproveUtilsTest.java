/*
 * Stores reject opinions and a reject-status row, then reads the opinions back per report process
 * through ApproveUtils. It also records which reports each user has read on a bill. The request
 * context's user is switched for the read records, because saveCurApproveBillReadRecord takes no
 * user argument. The user is restored after each test.
 */
package kd.epm.eb.business.approvetype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.common.approveBill.Entity.RejectOpinionRecord;

class ApproveUtilsTest {

    /**
     * Captured at construction so restoreUser can put it back after a test switches it.
     */
    private final long savedUser = RequestContext.get().getCurrUserId();

    @AfterEach
    void restoreUser() {
        RequestContext.get().setCurrUserId(savedUser);
    }

    /**
     * Builds one opinion row in the column order saveRejectOpinion takes. The third, sixth,
     * seventh and tenth values are fixed, and current is the flag that the true/false read filters
     * on.
     */
    private static Object[] opinion(long id, long process, String text, String node, long user, Timestamp time, String current, long bill) {
        return new Object[]{id, process, "1", text, node, "start", "1", user, time, "0", current, bill};
    }

    @Test
    void rejectOpinionsAreReadPerReportAndMarkedWhenTheReportWasRejected() {
        long process = 8_630_001L;
        long bill = 8_630_100L;
        Timestamp t1 = new Timestamp(1_700_000_000_000L);
        Timestamp t2 = new Timestamp(1_700_000_600_000L);
        ApproveUtils utils = ApproveUtils.getInstance();
        // Process 8_630_001 gets two opinions, flagged 1 and 0; the next process gets one opinion
        // flagged 1. All three belong to the same bill.
        utils.saveRejectOpinion(Arrays.asList(
                opinion(1L, process, "numbers too high", "audit1", 77L, t1, "1", bill),
                opinion(2L, process, "old round", "audit1", 78L, t2, "0", bill),
                opinion(3L, process + 1, "other report", "audit2", 77L, t1, "1", bill)));
        // A reject-status row for the first process and the bill, by user 77; the
        // rejected-on-report mark is read from this row.
        DB.execute(DBRoute.of("epm"), "insert into t_eb_approverejectstatus (fid, fprocessid, fapprovebillid, frejectuser, frejecttime) values (?, ?, ?, ?, ?)",
                new Object[]{9L, process, bill, "77", t1});

        Set<Long> processes = new HashSet<>(Arrays.asList(process, process + 1));
        Set<Long> bills = Collections.singleton(bill);
        // With true, only rows flagged 1 come back, so the first process has one opinion.
        Map<Long, List<RejectOpinionRecord>> current = utils.getApproveRejectOpinions(processes, bills, true);
        assertEquals(1, current.get(process).size());
        RejectOpinionRecord record = current.get(process).get(0);
        assertEquals("numbers too high", record.getOpinion());
        assertEquals("audit1", record.getNodeId());
        assertEquals(77L, (long) record.getUserId());
        // The mark is true only where a reject-status row matches both process and bill; the
        // second process has no such row.
        assertTrue(record.isRejectOnReport());
        assertFalse(current.get(process + 1).get(0).isRejectOnReport());
        // With false, both opinions of the first process come back.
        assertEquals(2, utils.getApproveRejectOpinions(processes, bills, false).get(process).size());
        // An empty process set gives an empty map.
        assertTrue(utils.getApproveRejectOpinions(Collections.<Long>emptySet(), bills, false).isEmpty());

        // Deleting by bill removes every opinion on it, across both processes.
        utils.deleteRejectOpinions(bills);
        assertTrue(utils.getApproveRejectOpinions(processes, bills, false).isEmpty());
    }

    @Test
    void eachUserReadsABillsReportOnce() {
        long bill = 8_630_200L;
        ApproveUtils utils = ApproveUtils.getInstance();
        RequestContext.get().setCurrUserId(8_630_301L);
        // User 8_630_301 reads report 11 twice, then 12, then 0.
        utils.saveCurApproveBillReadRecord(bill, 11L);
        utils.saveCurApproveBillReadRecord(bill, 11L);
        utils.saveCurApproveBillReadRecord(bill, 12L);
        utils.saveCurApproveBillReadRecord(bill, 0L);
        RequestContext.get().setCurrUserId(8_630_302L);
        utils.saveCurApproveBillReadRecord(bill, 13L);

        // The repeated 11 is kept once and report 0 is not kept, leaving 11 then 12; the other
        // user's 13 is listed only under that user.
        assertEquals(Arrays.asList(11L, 12L), utils.queryUserApproveBillReadRecords(Collections.singleton(bill), 8_630_301L).get(bill));
        assertEquals(Collections.singletonList(13L), utils.queryUserApproveBillReadRecords(Collections.singleton(bill), 8_630_302L).get(bill));
        // Deleting by bill clears the read records of every user on it.
        utils.deleteApproveBillReadRecord(Collections.singleton(bill));
        assertTrue(utils.queryUserApproveBillReadRecords(Collections.singleton(bill), 8_630_301L).isEmpty());
    }
}
