/*
 * Checks that BudgetFormHelper returns the task or scheme budget form service for their codes and
 * null for any other code. It then seeds a model that a test user has permission on: schemes, year
 * assignments, an entity tree, template-org rows and task tables written by SQL. Against that data
 * it reads back the assigned schemes, org ids, template ids and tasks for one year. The test
 * switches the current user, and an @AfterEach method restores the one captured when the test
 * instance was created.
 */
package kd.epm.eb.business.adjust.budgetform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.TestStore.save;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.adjust.budgetform.AssignSchemaTaskDto;
import kd.epm.eb.common.adjust.budgetform.SchemaTaskEnum;
import kd.epm.eb.common.adjust.budgetform.SchemaTaskReq;
import kd.epm.eb.common.enums.RangeEnum;

class BudgetFormHelperTest {

    /**
     * JUnit creates a test instance per method by default, so this captures the user in place
     * before the test changes it.
     */
    private final long savedUser = RequestContext.get().getCurrUserId();

    @AfterEach
    void restoreUser() {
        RequestContext.get().setCurrUserId(savedUser);
    }

    /**
     * Saves an entity member under the given parent id, with 0 meaning no parent, and returns its
     * id.
     */
    private static long org(long model, String number, long parent) {
        return save("epm_entitymembertree", "model", model, "number", number, "name", number, "parent", parent).getLong("id");
    }

    @Test
    void schemeAssignmentsTheirOrgsAndTemplatesAreReadForTheBudgetForm() {
        assertTrue(BudgetFormHelper.getBudgetFormService(SchemaTaskEnum.TASK.getCode()) instanceof TaskBudgetFormService);
        assertNull(BudgetFormHelper.getBudgetFormService("other"));
        BudgetFormService service = BudgetFormHelper.getBudgetFormService(SchemaTaskEnum.SCHEMA.getCode());
        assertTrue(service instanceof SchemaBudgetFormService);

        long model = save("epm_model", "number", "BFH_A5", "name", "BFH_A5").getLong("id");
        save("epm_dimension", "model", model, "number", "Entity", "name", "Entity", "dseq", 1);
        // An arbitrary user id, granted access to the model through an eusers row of the model
        // permission entry.
        long user = 8_580_001L;
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("epm_modelperm");
        perm.set("model", model);
        perm.getDynamicObjectCollection("modelpermentry").addNew().set("eusers", user);
        SaveServiceHelper.save(new DynamicObject[]{perm});
        // The current user is switched only after the permission is saved, so the service queries
        // run as the permitted user.
        RequestContext.get().setCurrUserId(user);

        DynamicObject open = save("eb_reportscheme", "number", "SCH1", "name", "Budget 2024", "status", "1");
        DynamicObject closed = save("eb_reportscheme", "number", "SCH2", "name", "Old", "status", "2");
        DynamicObject fy24 = save("epm_yearmembertree", "model", model, "number", "FY2024");
        DynamicObject fy25 = save("epm_yearmembertree", "model", model, "number", "FY2025");
        // Three assignments are saved. Only A1 pairs scheme SCH1 with FY2024, so it alone should
        // be found for FY2024.
        save("eb_schemeassign", "model", model, "scheme", open, "year", fy24, "name", "A1");
        save("eb_schemeassign", "model", model, "scheme", open, "year", fy25, "name", "A2");
        save("eb_schemeassign", "model", model, "scheme", closed, "year", fy24, "name", "A3");
        SchemaTaskReq req = new SchemaTaskReq();
        req.setModelId(model);
        // Only FY2024 is requested, which excludes A2 (FY2025) from the result.
        req.setPeriodIds(Arrays.asList(fy24.getLong("id")));
        List<AssignSchemaTaskDto> assigned = service.getAssignSchemaTask(req);
        assertEquals(1, assigned.size());
        assertEquals("SCH1", assigned.get(0).getNumber());
        assertEquals(SchemaTaskEnum.SCHEMA.getCode(), assigned.get(0).getType());
        assertEquals(fy24.getLong("id"), assigned.get(0).getPeriodId());

        // The tree is: root Entity, then G1 and X1 under the root, then G11 and G1offsetentry
        // under G1.
        long root = org(model, "Entity", 0L);
        long group = org(model, "G1", root);
        long sub1 = org(model, "G11", group);
        long offset = org(model, "G1offsetentry", group);
        long other = org(model, "X1", root);
        long scheme = open.getLong("id");
        DBRoute epm = DBRoute.of("epm");
        // forgrange is stored as the string form of a RangeEnum index.
        String insert = "insert into t_eb_templateorg (fid, fschemeid, ftemplateid, forgid, forgrange) values (?, ?, ?, ?, ?)";
        // Template 501 covers G1 with RangeEnum.ALL and X1 with ONLY. Template 502 covers X1 with
        // ONLY.
        DB.execute(epm, insert, new Object[]{1L, scheme, 501L, group, String.valueOf(RangeEnum.ALL.getIndex())});
        DB.execute(epm, insert, new Object[]{2L, scheme, 501L, other, String.valueOf(RangeEnum.ONLY.getIndex())});
        DB.execute(epm, insert, new Object[]{3L, scheme, 502L, other, String.valueOf(RangeEnum.ONLY.getIndex())});

        // For template 501 the expected orgs are G1 and its child G11 from ALL, plus X1 from ONLY.
        // G1offsetentry is also a child of G1 but is not expected in the set.
        assertEquals(new HashSet<>(Arrays.asList(group, sub1, other)), service.getAssignOrgIds(scheme, model, 0L, 0L, 501L));
        // Both templates of the scheme are expected once each, even though X1 appears under both.
        assertEquals(new HashSet<>(Arrays.asList(501L, 502L)), service.getAssignTemplateIds(scheme, model));
        // This only confirms that the offset org was saved, so its absence above is meaningful.
        assertTrue(offset > 0);

        // the tasks of a year whose processes the user executes
        String lang = Lang.get().toString();
        // Business model, date type and version ids are 0 on both task lists.
        String list = "insert into t_eb_tasklist (fid, fmodelid, fnumber, fyearid, fbizmodelid, fdatetypeid, fversionid) values (?, ?, ?, ?, 0, 0, 0)";
        DB.execute(epm, list, new Object[]{601L, model, "TL24", fy24.getLong("id")});
        DB.execute(epm, list, new Object[]{602L, model, "TL25", fy25.getLong("id")});
        // Iteration 0 creates list 601 (FY2024), task 701 and process 801. Iteration 1 creates 602
        // (FY2025), 702 and 802. Each task is open ("0"), and each process has org view 9 with the
        // test user as executor.
        for (long i = 0; i < 2; i++) {
            DB.execute(epm, "insert into t_eb_tasklist_l (fid, flocaleid, fname) values (?, ?, ?)", new Object[]{601L + i, lang, "List " + i});
            DB.execute(epm, "insert into t_eb_task (fid, ftasklistid, fisclosed) values (?, ?, ?)", new Object[]{701L + i, 601L + i, "0"});
            DB.execute(epm, "insert into t_eb_task_l (fid, flocaleid, fname) values (?, ?, ?)", new Object[]{701L + i, lang, "Task " + i});
            DB.execute(epm, "insert into t_eb_taskprocess (fid, ftaskid, forgviewid) values (?, ?, ?)", new Object[]{801L + i, 701L + i, 9L});
            DB.execute(epm, "insert into t_eb_taskproces_executors (fid, fbasedataid) values (?, ?)", new Object[]{801L + i, user});
        }
        // With only FY2024 requested, only task 701 of list TL24 is expected, named from its
        // t_eb_task_l row.
        List<AssignSchemaTaskDto> tasks = BudgetFormHelper.getBudgetFormService(SchemaTaskEnum.TASK.getCode()).getAssignSchemaTask(req);
        assertEquals(1, tasks.size());
        assertEquals(701L, tasks.get(0).getId());
        assertEquals("TL24", tasks.get(0).getNumber());
        assertEquals("Task 0", tasks.get(0).getAssignName());
        assertEquals(fy24.getLong("id"), tasks.get(0).getPeriodId());
    }
}
