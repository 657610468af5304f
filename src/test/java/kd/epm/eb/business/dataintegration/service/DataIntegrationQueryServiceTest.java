/*
 * Saves four integration schemes of one model, each with a single mapping row holding dimension
 * mapping ids, then asks the query service which schemes use given mappings. Custom schemes
 * (schemetype "4") hold the id in dimmembmap and BCM schemes ("2") in bcmdimmemmap. GL schemes
 * ("1") list ids as a JSON array of objects with a dimmembmapid key. The result maps each queried
 * mapping id to the set of scheme ids that use it.
 */
package kd.epm.eb.business.dataintegration.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The integration schemes that use a dimension mapping, through custom, BCM or GL (JSON) mapping rows. */
class DataIntegrationQueryServiceTest {

    private static final Long MODEL = 11801L;

    /**
     * Saves a scheme with one row in the named entry, setting the given field and the source-field
     * list ",f1,f2,", and returns the id the save assigned.
     */
    private static long scheme(String schemeType, String entry, String field, Object value) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_integration");
        scheme.set("modelid", MODEL);
        scheme.set("type", "1");
        scheme.set("schemetype", schemeType);
        DynamicObject row = scheme.getDynamicObjectCollection(entry).addNew();
        row.set(field, value);
        row.set("dimsource", ",f1,f2,");
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        return scheme.getLong("id");
    }

    @Test
    void schemesUsingAMappingAreFoundInEachKindOfMappingRow() {
        long custom = scheme("4", "dimmapentity", "dimmembmap", 11811L);
        long bcm = scheme("2", "bcmdimmapentity", "bcmdimmemmap", 11812L);
        long gl = scheme("1", "dimmapscheme_entry", "dimmemmapjson", "[{\"dimmembmapid\":11813},{\"dimmembmapid\":11819}]");
        // A second custom scheme uses 11819, which the GL scheme also lists; 11819 is not among
        // the ids queried below, so neither scheme shows up for it.
        scheme("4", "dimmapentity", "dimmembmap", 11819L);
        DataIntegrationQueryService service = DataIntegrationQueryService.getInstance();

        Map<Long, Set<Long>> expected = new HashMap<>();
        expected.put(11811L, Collections.singleton(custom));
        expected.put(11812L, Collections.singleton(bcm));
        expected.put(11813L, Collections.singleton(gl));
        assertEquals(expected, service.getDimMappingRelInterScheme(MODEL, Arrays.asList(11811L, 11812L, 11813L)));
        // The custom scheme's dimsource ",f1,f2," comes back as the set {f1, f2}, without the
        // empty pieces at either end.
        assertEquals(Collections.singletonMap(custom, new HashSet<>(Arrays.asList("f1", "f2"))),
                service.getCusDimMappingRelInterSchemeSourceField(MODEL, 11811L));
    }
}
