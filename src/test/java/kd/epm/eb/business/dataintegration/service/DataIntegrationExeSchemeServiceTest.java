/*
 * Saves a small tree of execution schemes through the service singleton, then checks branch
 * lookup, first-leaf lookup by business model, reading a scheme by id, and the duplicate check on
 * number or name. The four input schemes form S-1 → S-2 → S-3 and S-1 → S-4. An output scheme Q-1
 * also sits under S-1, and the input-typed queries leave it out.
 */
package kd.epm.eb.business.dataintegration.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.epm.eb.business.dataintegration.entity.DataIntegrationExeScheme;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.ExecuteSchemeNodeType;

/** Integration execution schemes form a tree per model and type; a scheme's branch and the first leaf are found. */
class DataIntegrationExeSchemeServiceTest {

    private static final Long MODEL = 10500L;
    private static final Long BIZ_MODEL = 10509L;

    /**
     * Builds a scheme of the DEFAULT node type under the shared model and business model; its name
     * is "scheme " plus the number, so S-2 is named "scheme S-2".
     */
    private static DataIntegrationExeScheme scheme(long id, String number, long parent, DataIntegrationType type) {
        return new DataIntegrationExeScheme(id, number, "scheme " + number, type, ExecuteSchemeNodeType.DEFAULT,
                parent, MODEL, BIZ_MODEL);
    }

    @Test
    void schemeBranchesAndFirstLeafAreFound() {
        DataIntegrationType in = DataIntegrationType.INPUT;
        DataIntegrationExeSchemeService service = DataIntegrationExeSchemeService.getInstance();
        service.saveExecuteSchemes(Arrays.asList(
                scheme(10501L, "S-1", 0L, in),
                scheme(10502L, "S-2", 10501L, in),
                scheme(10503L, "S-3", 10502L, in),
                scheme(10504L, "S-4", 10501L, in),
                scheme(10505L, "Q-1", 10501L, DataIntegrationType.OUTPUT)));

        // S-2's branch yields S-2 and its child S-3 but neither its parent S-1 nor its sibling
        // S-4, so the result is the scheme plus its descendants.
        assertEquals(new HashSet<>(Arrays.asList(10502L, 10503L)), service.getCurExecuteSchemeCatLogAll(MODEL, in, 10502L));
        // From the root S-1 all four input schemes come back, while Q-1 is left out because its
        // type is OUTPUT.
        assertEquals(new HashSet<>(Arrays.asList(10501L, 10502L, 10503L, 10504L)),
                service.getCurExecuteSchemeCatLogAll(MODEL, in, 10501L));
        // The first leaf is S-3, reached through S-2, rather than S-4, which is also a leaf under
        // S-1.
        assertEquals(Long.valueOf(10503L), service.getCurBizModelDefaultFirstLeafExecuteScheme(BIZ_MODEL, in));
        // A business model without schemes yields 0 rather than null.
        assertEquals(Long.valueOf(0L), service.getCurBizModelDefaultFirstLeafExecuteScheme(10599L, in));

        DataIntegrationExeScheme read = service.getExeScheme(10502L);
        assertEquals("scheme S-2", read.getName());
        assertEquals(Long.valueOf(10501L), read.getParentId());
        assertEquals(in, read.getType());
        assertNull(service.getExeScheme(10598L));

        // With false the number is matched and an exclude id of 0 excludes nothing; excluding
        // S-2's own id leaves no match, and with true the name is matched instead.
        assertTrue(service.existExecuteScheme(MODEL, in, "S-2", false, 0L));
        assertFalse(service.existExecuteScheme(MODEL, in, "S-2", false, 10502L));
        assertTrue(service.existExecuteScheme(MODEL, in, "scheme S-3", true, 10502L));
        assertFalse(service.existExecuteScheme(MODEL, DataIntegrationType.OUTPUT, "S-2", false, 0L));
    }
}
