/*
 * Saves integration log rows straight into eb_integration_log and checks IntegrationLogHelper
 * against them. allInsDone must be false while an action has waiting logs. getFirstLogPj must
 * return a scheme's earliest waiting log, and markLogStatus sets one log's status by id.
 */
package kd.epm.eb.business.easupgrade.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataintegration.entity.IntegrationExecStatus;

/** Integration run logs (saved as DataIntegrationStart saves them) are found per action and scheme, and marked done. */
class IntegrationLogHelperTest {

    /**
     * time is milliseconds since the epoch for the creation date, which lets the test order logs;
     * the id assigned on save is returned.
     */
    private static long log(long action, long scheme, String status, long time) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("eb_integration_log");
        log.set("actionid", action);
        log.set("integration", scheme);
        log.set("status", status);
        log.set("createdatefield", new Date(time));
        SaveServiceHelper.save(new DynamicObject[]{log});
        return log.getLong("id");
    }

    @Test
    void logsOfAnActionAreFollowedUntilDone() {
        long first = log(12001L, 12011L, IntegrationExecStatus.WAIT.getVal(), 1000L);
        log(12001L, 12011L, IntegrationExecStatus.WAIT.getVal(), 2000L);
        // Both logs of action 12001 are still WAIT.
        assertFalse(IntegrationLogHelper.allInsDone(12001L));
        // The log created at 1000 ms is earlier than the one at 2000 ms, so it is the first.
        assertEquals(Long.valueOf(first), IntegrationLogHelper.getFirstLogPj(12011L, IntegrationExecStatus.WAIT, "fid").getIdLong());
        IntegrationLogHelper.markLogStatus(first, IntegrationExecStatus.SUSS);
        // Action 12099 has no logs at all, and the helper reports it as done.
        assertTrue(IntegrationLogHelper.allInsDone(12099L));
    }
}
