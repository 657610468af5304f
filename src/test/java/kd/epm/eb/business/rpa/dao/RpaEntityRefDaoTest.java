/*
 * Saves two org mappings under one integration and copies them to a second integration through the
 * DAO singleton. It then checks the copy by reading back views, rows and number clashes under the
 * new id. Deleting the copy must remove only the new integration's rows, so the source rows
 * survive.
 */
package kd.epm.eb.business.rpa.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.epm.eb.business.rpa.entity.RpaEntityRef;

/** An integration's org mappings are copied onto another integration, where their views and numbers are found. */
class RpaEntityRefDaoTest {

    /**
     * Every helper row shares integration 7201, model 7200 and report type "A", so only entity,
     * view and number vary; copy(7201, 7202) therefore has exactly two rows to duplicate.
     */
    private static RpaEntityRef ref(long entity, long view, String number) {
        RpaEntityRef ref = new RpaEntityRef();
        ref.setRpaInteId(7201L);
        ref.setModel(7200L);
        ref.setEntityId(entity);
        ref.setViewId(view);
        ref.setCorpNumber(number);
        ref.setReportType("A");
        return ref;
    }

    @Test
    void copiedMappingsBelongToTheNewIntegration() {
        RpaEntityRefDao dao = RpaEntityRefDao.getInstance();
        dao.save(Arrays.asList(ref(7211L, 7221L, "C1"), ref(7212L, 7222L, "C2")));

        dao.copy(7201L, 7202L);

        Map<Long, Long> views = new HashMap<>();
        views.put(7211L, 7221L);
        views.put(7212L, 7222L);
        assertEquals(views, dao.loadEntityView(7202L, Arrays.asList(7211L, 7212L)));
        RpaEntityRef copied = dao.loadDataToModel(7202L).stream().filter(r -> r.getEntityId() == 7211L).findFirst().get();
        assertEquals("C1", copied.getCorpNumber());
        // With a null id to exclude, number "C1" under type "A" counts as taken in integration
        // 7202; passing the copied row's own id on the next line is expected to exclude that row,
        // so no clash is reported.
        assertTrue(dao.numberIsExists(null, "C1", "A", 7202L));
        assertFalse(dao.numberIsExists(copied.getId(), "C1", "A", 7202L));
        dao.deleteByRpaIntegration(Arrays.asList(7202L));
        assertTrue(dao.getEntityIds(7202L).isEmpty());
        // A count of 2 shows the source mappings were left in place by the delete.
        assertEquals(2, dao.getEntityIds(7201L).size());
    }
}
