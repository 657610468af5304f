/*
 * Saves two scheme assignments under one model, version and data type, then finds them again by
 * sequence, by period, by group and by scheme.
 */
package kd.epm.eb.business.reportscheme.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.business.reportscheme.entity.TebSchemeAssign;

/** A scheme assigned for a year, version and data type is recorded and found again. */
class ReportSchemeAssignServiceTest {

    /**
     * Every record shares version 10231, data type 10241 and model 10200. Only the scheme, year,
     * sequence and time differ.
     */
    private static TebSchemeAssign assign(Long scheme, Long year, int seq, Date time) {
        TebSchemeAssign assign = new TebSchemeAssign();
        assign.setSchemeId(scheme);
        assign.setYear(year);
        assign.setVersion(10231L);
        assign.setDataType(10241L);
        assign.setModelId(10200L);
        assign.setSeq(seq);
        assign.setAssignerId(10L);
        assign.setAssignTime(time);
        assign.setName("assign " + seq);
        return assign;
    }

    @Test
    void assignmentsAreRecordedAndFoundByPeriod() {
        ReportSchemeAssignService service = ReportSchemeAssignService.getInstance();
        Object[] saved = service.saveAssignRecord(Arrays.asList(
                assign(10201L, 10211L, 4, new Date(1000L)),
                assign(10202L, 10212L, 9, new Date(2000L))));
        // One saved entry comes back for each record passed in.
        assertEquals(2, saved.length);

        // The max sequence of the model is the larger of 4 and 9.
        assertEquals(9, service.getMaxSeq(10200L));
        assertTrue(ReportSchemeAssignService.checkSchemeAssgin(10211L, 10231L, 10241L, 10201L));
        // Scheme 10201 was assigned only for year 10211. Year 10212 went to scheme 10202, so this
        // check is false.
        assertFalse(ReportSchemeAssignService.checkSchemeAssgin(10212L, 10231L, 10241L, 10201L));
        // A null year does not filter, so both records come back, and the test expects 10201's
        // first.
        DynamicObjectCollection group = service.querySchemesGroup(null, 10231L, 10241L, 10200L);
        assertEquals(2, group.size());
        assertEquals(10201L, group.get(0).getLong("scheme"));
        assertEquals(1, service.querySchemesGroup(10212L, null, null, 10200L).size());
        // Model 0 yields null rather than an empty collection.
        assertNull(service.querySchemesGroup(10212L, null, null, 0L));
        assertEquals(1, service.queryRecordByScheme(Collections.singletonList(10202L)).size());
    }
}
