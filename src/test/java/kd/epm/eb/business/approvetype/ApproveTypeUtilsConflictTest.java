/*
 * Builds two allocation records that hold only template entries and checks that
 * checkRecordConflict flags template id 2, which both share, and collects the existing record's
 * name.
 */
package kd.epm.eb.business.approvetype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.approveBill.Entity.AllocateDetailRecord;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;
import kd.epm.eb.common.pojo.TemplateEntryPojo;

/** A template shared by two approval types is found by value (TemplateEntryPojo equality). */
class ApproveTypeUtilsConflictTest {

    /**
     * Wraps template entries of type 1 for the given ids in one named detail record. The entity
     * and mix lists are set to empty lists rather than left null.
     */
    private static AllocateRecord templates(String name, long... ids) {
        AllocateDetailRecord detail = new AllocateDetailRecord();
        detail.setRecordName(name);
        detail.setTemplates(new ArrayList<>());
        for (long id : ids) {
            detail.getTemplates().add(new TemplateEntryPojo(id, "1"));
        }
        AllocateRecord record = new AllocateRecord();
        record.setTemplateRecords(new ArrayList<>(Collections.singletonList(detail)));
        record.setEntityRecords(new ArrayList<>());
        record.setMixRecords(new ArrayList<>());
        return record;
    }

    @Test
    void aTemplateAlreadyUnderAnotherApprovalTypeIsAConflict() {
        Set<String> names = new HashSet<>();
        // The new record has no name and holds 2 and 7; the existing Capex record holds 1 and 2.
        // So 2 clashes and only Capex is added to names. The last two arguments are 0.
        boolean conflict = ApproveTypeUtils.getInstance().checkRecordConflict(templates(null, 2L, 7L),
                templates("Capex", 1L, 2L), names, 0L, 0L);
        assertTrue(conflict);
        assertEquals(new HashSet<>(Arrays.asList("Capex")), names);
    }
}
