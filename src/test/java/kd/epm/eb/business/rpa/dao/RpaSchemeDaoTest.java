/*
 * Builds a fully referenced eb_rpa_scheme with two template entries and one org entry, then runs
 * copyRpaScheme on its id. The copy is found by number and read back through loadToModel. It is
 * expected to have "copy" appended to both number and name and status "0". Its template and org
 * numbers are expected joined by commas in entry order.
 */
package kd.epm.eb.business.rpa.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.rpa.entity.RpaScheme;

/** A copied scheme is saved disabled under a new number, its template and org entries written by SQL. */
class RpaSchemeDaoTest {

    /**
     * Saves a bare row of the given entity carrying only a number, so the scheme's reference
     * fields point at persisted objects; each call writes a new row.
     */
    private static DynamicObject ref(String entity, String number) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    @Test
    void copyShowsTheTemplatesAndOrgsOfTheSource() {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_rpa_scheme");
        scheme.set("number", "RPA_M7");
        scheme.set("name", "Scheme M7");
        scheme.set("status", "1");
        // Pairs of scheme field and referenced entity; each referenced row gets a number prefixed
        // "M7_" plus the field name, keeping this test's rows apart.
        String[][] refs = {{"rpaintegration", "eb_rpa_integration"}, {"model", "epm_model"}, {"bizmodel", "eb_businessmodel"},
                {"datatype", "epm_datatypemembertree"}, {"version", "epm_versionmembertree"}, {"period", "epm_periodmembertree"},
                {"creater", "bos_user"}, {"modifier", "bos_user"}};
        for (String[] r : refs) {
            scheme.set(r[0], ref(r[1], "M7_" + r[0]));
        }
        scheme.getDynamicObjectCollection("entrytemplate").addNew().set("template", ref("eb_templatemodel", "T1"));
        scheme.getDynamicObjectCollection("entrytemplate").addNew().set("template", ref("eb_templatemodel", "T2"));
        scheme.getDynamicObjectCollection("entryentity").addNew().set("entity", ref("epm_entitymembertree", "ORG1"));
        // The scheme is saved before copying so that getLong("id") below returns the persisted id.
        SaveServiceHelper.save(new DynamicObject[]{scheme});

        RpaSchemeDao.getInstance().copyRpaScheme(scheme.getLong("id"));

        // The copy is located by the source number with "copy" appended, which is the only handle
        // the test has on the new row.
        long copyId = QueryServiceHelper.queryOne("eb_rpa_scheme", "id",
                new QFilter[]{new QFilter("number", "=", "RPA_M7copy")}).getLong("id");
        assertNotEquals(scheme.getLong("id"), copyId);
        RpaScheme copy = RpaSchemeDao.getInstance().loadToModel(copyId);
        assertEquals("Scheme M7copy", copy.getName());
        assertEquals("0", copy.getStatus());
        // Template entries T1 and T2 come back as "T1,T2", so loadToModel is expected to join
        // entry numbers with commas in saved order.
        assertEquals("T1,T2", copy.getTemplate());
        assertEquals("ORG1", copy.getEntity());
    }
}
