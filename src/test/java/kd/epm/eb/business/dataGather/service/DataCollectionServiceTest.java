/*
 * Builds a model whose entity tree is Org with children E1 and E2, and E21 under E2. It adds two
 * collection projects: P1 is enabled over E2 with scope "20", and P2 is disabled over E1 with
 * scope "10". An execution lists both projects. getEntityRang must expand P1's range to E2 and E21
 * and return an empty list for an empty range. getExecuteProjectByEntity must return only P1's
 * organisation ids and must throw for an execution that does not exist.
 */
package kd.epm.eb.business.dataGather.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.TestStore.save;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The organisations a GL collection execution covers come from the ranges of its enabled collection projects. */
class DataCollectionServiceTest {

    private static final long MODEL = 13201L;

    /**
     * Saves one entity member whose longnumber is just its own number and returns its generated
     * id, so children can pass it as their parent.
     */
    private static long org(String number, long parent, int level) {
        return save("epm_entitymembertree", "model", MODEL, "number", number, "name", number, "parent", parent,
                "level", level, "longnumber", number).getLong("id");
    }

    @Test
    void organisationsOfEnabledProjectsAreCollected() {
        save("epm_model", "id", MODEL, "number", "GATHER");
        save("epm_dimension", "model", MODEL, "number", "Entity", "name", "Entity", "membermodel", "epm_entitymembertree");
        // The root is saved with parent 0 at level 1; E1 and E2 sit at level 2 and E21 at level 3
        // under E2.
        long root = org("Org", 0L, 1);
        org("E1", root, 2);
        long e2 = org("E2", root, 2);
        long e21 = org("E21", e2, 3);
        // The expected result at the first assertion shows scope "20" on E2 takes E2 and then the
        // members below it.
        long p1 = save("eb_collectionconfig", "model", MODEL, "number", "P1", "status", Boolean.TRUE,
                "entityrang", "[{\"number\":\"E2\",\"scope\":\"20\"}]").getLong("id");
        // P2 is disabled, so its E1 must not appear among the execution's organisations.
        long p2 = save("eb_collectionconfig", "model", MODEL, "number", "P2", "status", Boolean.FALSE,
                "entityrang", "[{\"number\":\"E1\",\"scope\":\"10\"}]").getLong("id");
        DynamicObject execute = BusinessDataServiceHelper.newDynamicObject("eb_collectionexecute");
        execute.set("model", MODEL);
        execute.set("number", "X1");
        execute.getDynamicObjectCollection("entryentity").addNew().set("project", p1);
        execute.getDynamicObjectCollection("entryentity").addNew().set("project", p2);
        SaveServiceHelper.save(new DynamicObject[]{execute});

        assertEquals(Arrays.asList("E2", "E21"), DataCollectionService.getEntityRang("[{\"number\":\"E2\",\"scope\":\"20\"}]", MODEL));
        assertTrue(DataCollectionService.getEntityRang("", MODEL).isEmpty());
        // Both sides become sets because the organisation ids may come back in any order.
        assertEquals(new HashSet<>(Arrays.asList(e2, e21)),
                new HashSet<>(DataCollectionService.getExecuteProjectByEntity(MODEL, execute.getLong("id"))));
        // No execution is saved under id 13299, so the lookup fails with a business exception.
        assertThrows(KDBizException.class, () -> DataCollectionService.getExecuteProjectByEntity(MODEL, 13299L));
        // Read as seconds, 3725 = 3600 + 125, which makes one full hour, so "hour" is "1".
        assertEquals("1", DataCollectionService.timeTransformDate(3725).get("hour"));
    }
}
