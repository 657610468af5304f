/*
 * Saves a model and two GL input schemes, copies them through the store service and reads the
 * copies back by number. copyScheme returns how many schemes it copied and writes the numbers of
 * skipped ones into the message builder. GL01 becomes GL01copy, named "GL plancopy", disabled, and
 * carrying its range row and mapping group. The scheme with a 48-character number is skipped. A
 * second copy of GL01 takes the suffix "copy1", and an empty id list copies nothing.
 */
package kd.epm.eb.business.dataintegration.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.dataintegration.DataIntegrationType;

/** Integration schemes are copied under new unique "copy" numbers and names, with their ranges and mapping groups; overlong ones are skipped. */
class DataIntegrationStoreServiceTest {

    private static final Long MODEL = 11701L;

    /**
     * Builds an unsaved enabled GL scheme (schemetype "1", getdatatype "5") with one range row on
     * Entity and one mapping group titled "default", giving the copy known values to be checked
     * against.
     */
    private static DynamicObject glScheme(long id, String number, String name) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_integration");
        scheme.set("id", id);
        scheme.set("number", number);
        scheme.set("name", name);
        scheme.set("status", Boolean.TRUE);
        scheme.set("type", DataIntegrationType.INPUT.getVal());
        scheme.set("schemetype", "1");
        scheme.set("getdatatype", "5");
        scheme.set("modelid", MODEL);
        scheme.set("currency", "1,2");
        DynamicObject range = scheme.getDynamicObjectCollection("interangeentry").addNew();
        range.set("rangedimnum", "Entity");
        range.set("rangegetvalway", "1");
        DynamicObject group = scheme.getDynamicObjectCollection("dimmapscheme_entry").addNew();
        group.set("mapschemetitle", "default");
        group.set("mapschemelevel", 1);
        return scheme;
    }

    /**
     * The first load selects only id, so the full object is loaded by its key to read entry
     * collections; with no scheme of that number, found[0] throws ArrayIndexOutOfBoundsException.
     */
    private static DynamicObject byNumber(String number) {
        DynamicObject[] found = BusinessDataServiceHelper.load("eb_integration", "id",
                new QFilter[]{new QFilter("number", "=", number)});
        return BusinessDataServiceHelper.loadSingle(found[0].getPkValue(), "eb_integration");
    }

    @Test
    void schemesAreCopiedUnderUniqueNames() {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("epm_model");
        model.set("id", MODEL);
        model.set("number", "INTEG");
        // "GL_" plus 45 x's is 48 characters, and this is the scheme the copy skips.
        String longNumber = "GL_" + String.join("", Collections.nCopies(45, "x"));
        SaveServiceHelper.save(new DynamicObject[]{model, glScheme(11711L, "GL01", "GL plan"), glScheme(11712L, longNumber, "long")});
        DataIntegrationStoreService service = DataIntegrationStoreService.getInstance();

        StringBuilder msg = new StringBuilder();
        // Of the two ids only one is copied; msg names the skipped scheme and is also printed if
        // the assertion fails.
        assertEquals(1, service.copyScheme(MODEL, DataIntegrationType.INPUT, Arrays.asList(11711L, 11712L), msg));
        assertTrue(msg.toString().contains(longNumber), msg.toString());
        DynamicObject copy = byNumber("GL01copy");
        assertEquals("GL plancopy", copy.getString("name"));
        // The copy is saved disabled although its source is enabled.
        assertFalse(copy.getBoolean("status"));
        assertEquals("5", copy.getString("getdatatype"));
        DynamicObjectCollection ranges = copy.getDynamicObjectCollection("interangeentry");
        assertEquals(1, ranges.size());
        assertEquals("Entity", ranges.get(0).getString("rangedimnum"));
        assertEquals("default", copy.getDynamicObjectCollection("dimmapscheme_entry").get(0).getString("mapschemetitle"));

        // GL01copy now exists, so the second copy of GL01 takes the suffix copy1 in both number
        // and name.
        assertEquals(1, service.copyScheme(MODEL, DataIntegrationType.INPUT, Collections.singletonList(11711L), new StringBuilder()));
        assertEquals("GL plancopy1", byNumber("GL01copy1").getString("name"));
        // An empty id list returns 0 and saves nothing.
        assertEquals(0, service.copyScheme(MODEL, DataIntegrationType.INPUT, Collections.<Long>emptyList(), msg));
        // Four schemes remain in the model: the two originals and two copies of GL01.
        assertEquals(4, QueryServiceHelper.query("eb_integration", "id", new QFilter[]{new QFilter("modelid", "=", MODEL)}).size());
    }
}
