/*
 * Checks that unauditing a report for local bills puts its status back to 0 and clears its approve
 * bill reference to 0.
 */
package kd.epm.eb.business.approveBill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** unauditReportsForLocal resets by SQL the report processes saved through the ORM. */
class ApproveBillServiceHelperUnauditTest {

    @Test
    void unauditingPutsUntouchedReportsBackToNotPrepared() {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("eb_reportprocess");
        // Status 3 and a bill reference are the values the unaudit must clear.
        r.set("status", "3");
        r.set("approvebill", 8_620_999L);
        SaveServiceHelper.save(new DynamicObject[]{r});
        ApproveBillServiceHelper.unauditReportsForLocal(Collections.singleton(r.getLong("id")));
        // Reloads from the store so the assertions see what was written, not the in-memory object.
        DynamicObject after = BusinessDataServiceHelper.loadSingle(r.getPkValue(), "eb_reportprocess");
        assertEquals("0", after.getString("status"));
        assertEquals(0L, after.getLong("approvebill"));
    }
}
