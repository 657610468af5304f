/*
 * Tests how report processes are matched to approve bills and how a bill is copied to a local
 * approve bill record. Every report and bill here shares model, period, version and data type, so
 * matching turns on template and entity. Discarded bills and central main bills are expected to be
 * excluded, and the rest ordered newest first by creation date.
 */
package kd.epm.eb.business.approveBill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ApproveBillServiceHelperTest {

    private static final long MODEL = 8_620_001L;

    private static long report(long template, long entity) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("eb_reportprocess");
        r.set("model", MODEL);
        r.set("period", 11L);
        r.set("version", 12L);
        r.set("datatype", 13L);
        r.set("template", template);
        r.set("entity", entity);
        SaveServiceHelper.save(new DynamicObject[]{r});
        return r.getLong("id");
    }

    /**
     * Saves a bill with one template entry. split and status set splitbilltype and billstatus, and
     * created is a millisecond stamp for createdate.
     */
    private static long bill(long template, long entity, String split, String status, long created) {
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject("eb_approvebill");
        b.set("modelid", MODEL);
        b.set("bizmodelid", 21L);
        b.set("orgviewid", 22L);
        b.set("dim_period", 11L);
        b.set("dim_version", 12L);
        b.set("dim_datatype", 13L);
        b.set("eborgid", entity);
        b.set("splitbilltype", split);
        b.set("billstatus", status);
        b.set("createdate", new Date(created));
        b.getDynamicObjectCollection("entryentity").addNew().set("tempid", template);
        SaveServiceHelper.save(new DynamicObject[]{b});
        return b.getLong("id");
    }

    @Test
    void reportsFindTheirOwnNormalBillsNewestFirst() {
        long r1 = report(301L, 401L);
        long r2 = report(302L, 401L);
        // Only the created stamps order these two bills: 2_000 comes before 1_000 when the newest
        // is first.
        long older = bill(301L, 401L, "0", "C", 1_000L);
        long newer = bill(301L, 401L, "0", "B", 2_000L);
        bill(301L, 401L, "0", "E", 3_000L);   // discarded
        bill(301L, 401L, "1", "B", 4_000L);   // central main bill
        // Template 302 matches only r2, despite sharing entity 401 with r1.
        long other = bill(302L, 401L, "0", "B", 5_000L);

        Map<Long, Set<Long>> map = ApproveBillServiceHelper.getReportBillMap(new HashSet<>(Arrays.asList(r1, r2)));

        // The set is compared as a list, so the test relies on its iteration order being newest
        // first.
        assertEquals(Arrays.asList(newer, older), new java.util.ArrayList<>(map.get(r1)));
        assertEquals(Collections.singleton(other), map.get(r2));
        // The single-report overload returns null for a report with no bill, not an empty set.
        assertNull(ApproveBillServiceHelper.getReportBillMap(report(303L, 401L)));

        // Copies bill newer into a local record; the query below checks the dimension fields it
        // carried over.
        ApproveBillServiceHelper.saveLocalApproveBill(Collections.singleton(newer));
        DynamicObject local = QueryServiceHelper.queryOne("eb_localapprovebill", "model,bizmodel,org,orgviewid,period,version,datatype",
                new QFilter[]{new QFilter("approvebillid", "=", newer)});
        assertEquals(MODEL, local.getLong("model"));
        assertEquals(401L, local.getLong("org"));
        // orgviewid comes from the bill's orgviewid, 22 here.
        assertEquals(22L, local.getLong("orgviewid"));
        assertEquals(12L, local.getLong("version"));
    }
}
