/*
 * Checks that sharing an execution-analysis report sends one message to each receiver and stores a
 * numbered share record for each, with the sharer and receivers switched through the request
 * context. sendMessageToReceivers returns one pair per receiver, and that map is passed straight
 * to saveReportShare. The test then queries the stored rows and checks the sharer and receiver
 * views against those records.
 */
package kd.epm.eb.business.executeanalyse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.Pair;

/** Sharing an execution-analysis report sends a message per receiver and stores numbered share records. */
class ReportShareHelperTest {

    /**
     * The reportName Plan in this payload becomes each stored record's name, and reportId matches
     * the report id 9710 passed to sendMessageToReceivers.
     */
    private static final String SHARE = "{\"reportType\":\"1\",\"reportName\":\"Plan\",\"reportId\":\"9710\",\"datasetId\":\"9720\"}";

    /**
     * Installs a fresh RequestContext whose current user is userId, so the helper's calls run as
     * that sharer or receiver.
     */
    private static void actAs(long userId) {
        RequestContext ctx = new RequestContext();
        ctx.setCurrUserId(userId);
        RequestContext.set(ctx);
    }

    /**
     * Clears the context after each test so the user set by actAs does not carry into later tests.
     */
    @AfterEach
    void resetUser() {
        RequestContext.set(null);
    }

    /**
     * Sorting by number puts a receiver's first record, numbered 1, before a repeat share numbered
     * 1_1.
     */
    private static DynamicObjectCollection shares(long receiver) {
        return QueryServiceHelper.query("eb_reportshare", "id,number,name,sharers,messageid",
                new QFilter[]{new QFilter("receiver", "=", receiver)}, "number");
    }

    @Test
    void sharedReportsReachTheirReceiversWithNumberedRecords() throws InterruptedException {
        actAs(9701L);
        Map<Long, Pair<Long, Long>> sent = ReportShareHelper.sendMessageToReceivers(Arrays.asList(9702L, 9703L),
                9710L, "1", 9700L, 9720L, true);
        assertEquals(2, sent.size());
        List<MessageInfo> inbox = MessageCenterServiceHelper.getMessages(9702L);
        // The newest message in 9702's inbox is the one this share has just sent.
        MessageInfo message = inbox.get(inbox.size() - 1);
        assertEquals(sent.get(9702L).p1, message.getId());
        // The content URL carries the scheme, model, dataset and share id, and the pair returned
        // for 9702 must match both the message id and that shareId.
        assertTrue(message.getContentUrl().contains("schemeId=9710&model=9700&dataset=9720&shareId=" + sent.get(9702L).p2),
                message.getContentUrl());

        ReportShareHelper.saveReportShare(sent, 9700L, SHARE, "{}", 2);
        Thread.sleep(20);
        // Sharing the same report to 9702 a second time adds another record for that receiver
        // rather than replacing the first.
        ReportShareHelper.saveReportShare(ReportShareHelper.sendMessageToReceivers(Collections.singletonList(9702L),
                9710L, "1", 9700L, 9720L, true), 9700L, SHARE, "{}", 2);

        DynamicObjectCollection received = shares(9702L);
        assertEquals(2, received.size());
        assertEquals("1", received.get(0).getString("number"));
        assertEquals("Plan", received.get(0).getString("name"));
        assertEquals(sent.get(9702L).p2.longValue(), received.get(0).getLong("id"));
        assertEquals(9701L, received.get(0).getLong("sharers"));
        // The repeat share is numbered 1_1, and its name gets a suffix after Plan so it stays
        // apart from the first record.
        assertEquals("1_1", received.get(1).getString("number"));
        assertEquals("Plan-默认1", received.get(1).getString("name"));
        // The last argument of saveReportShare, 2, is stored as dataunit on the
        // eb_alyscheme_memory row whose alyscheme is 9703's share id.
        assertEquals(2, QueryServiceHelper.queryOne("eb_alyscheme_memory", "dataunit",
                new QFilter[]{new QFilter("alyscheme", "=", sent.get(9703L).p2)}).getInt("dataunit"));

        // User 9701 shared report 9710, so it counts as enjoyed, but 9701 is not a receiver; as
        // 9702 the receiver check passes and both shares list the report.
        assertTrue(ReportShareHelper.checkSingleEnjoyed(9710L));
        assertFalse(ReportShareHelper.checkIsReceiver(9710L));
        actAs(9702L);
        assertTrue(ReportShareHelper.checkIsReceiver(9710L));
        assertEquals(Arrays.asList(9710L, 9710L), ReportShareHelper.getSharedReport());
        // A report id of 0 and an empty id list are both rejected with KDBizException.
        assertThrows(KDBizException.class, () -> ReportShareHelper.checkSingleEnjoyed(0L));
        assertThrows(KDBizException.class, () -> ReportShareHelper.checkEnjoyed(Collections.<String>emptyList()));
    }
}
