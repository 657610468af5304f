/*
 * Saves three tasks, two in package 12802 and one in another, plus two dispatch rows for the first
 * task. It then checks the BgTaskDeployListService lookups by model and package. Sub-task queries
 * must ignore the other package's task, and the closed task drops out only when enabled-only is
 * asked. Dispatch info is grouped per sub task, with org names joined by commas.
 */
package kd.epm.eb.business.task.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.TestStore.save;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Sub tasks of a task package (order, enabled ones) and who they were dispatched to. */
class BgTaskDeployListServiceTest {

    /**
     * MODEL and PACKAGE scope the tasks and dispatch rows; 12803 and 12899 serve as another
     * package and an unknown one.
     */
    private static final long MODEL = 12801L;
    private static final long PACKAGE = 12802L;

    /**
     * Saves one eb_taskdispatchsave row for the package with one org, one executor and one
     * supervisor; the executors entry needs both the object in fbasedataid and its id in
     * fbasedataid_id.
     */
    private static DynamicObject dispatch(long subTask, DynamicObject org, DynamicObject executor, DynamicObject supervisor) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("eb_taskdispatchsave");
        row.set("task", PACKAGE);
        row.set("taskid", subTask);
        row.set("distorg", org);
        DynamicObject exec = row.getDynamicObjectCollection("executors").addNew();
        exec.set("fbasedataid", executor);
        exec.set("fbasedataid_id", executor.getLong("id"));
        row.getDynamicObjectCollection("entryentity").addNew().set("supervisor", supervisor);
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    @Test
    void subTasksAndTheirDispatchAreListed() {
        // t1 is open with taskseq 1 and t2 is closed with taskseq 4.
        long t1 = save("eb_task", "model", MODEL, "tasklist", PACKAGE, "name", "collect", "taskseq", 1, "isclosed", "0").getLong("id");
        long t2 = save("eb_task", "model", MODEL, "tasklist", PACKAGE, "name", "review", "taskseq", 4, "isclosed", "1").getLong("id");
        save("eb_task", "model", MODEL, "tasklist", 12803L, "name", "other", "taskseq", 9, "isclosed", "0");
        DynamicObject org1 = save("bos_org", "number", "O1", "name", "Head office");
        DynamicObject org2 = save("bos_org", "number", "O2", "name", "Branch");
        DynamicObject ann = save("bos_user", "number", "ann", "name", "Ann");
        DynamicObject bob = save("bos_user", "number", "bob", "name", "Bob");
        dispatch(t1, org1, ann, bob);
        dispatch(t1, org2, ann, bob);

        BgTaskDeployListService service = BgTaskDeployListService.getInstance();
        // The highest taskseq in the package is 4, since the 9 belongs to package 12803; a package
        // with no tasks gives 0, not null.
        assertEquals(Integer.valueOf(4), service.getSubMaxSeq(MODEL, PACKAGE));
        assertEquals(Integer.valueOf(0), service.getSubMaxSeq(MODEL, 12899L));
        // With false both sub tasks come back; with true only t1, whose isclosed is "0".
        assertEquals(new HashSet<>(Arrays.asList(t1, t2)), service.getSubTaskIds(MODEL, PACKAGE, false));
        assertEquals(Collections.singleton(t1), service.getSubTaskIds(MODEL, PACKAGE, true));
        assertEquals(2, service.getSubTaskData(MODEL, PACKAGE).length);
        // Sub task data is expected in taskseq order, so "collect" with seq 1 comes first.
        assertEquals("collect", service.getSubTaskData(MODEL, PACKAGE)[0].getString("name"));
        assertTrue(service.existSubTask(MODEL, PACKAGE));
        assertFalse(service.existSubTask(MODEL, 12899L));

        // Only t1 has dispatch rows, so it is the single key; its two rows give both org names in
        // save order, while the shared executor and supervisor appear once each.
        Map<Long, Map<String, String>> dispatched = service.getSubTaskDisPatchInfo(PACKAGE);
        assertEquals(Collections.singleton(t1), dispatched.keySet());
        assertEquals("Head office,Branch", dispatched.get(t1).get("disPatchOrg"));
        assertEquals("Ann", dispatched.get(t1).get("executor"));
        assertEquals("Bob", dispatched.get(t1).get("supervisor"));
    }
}
