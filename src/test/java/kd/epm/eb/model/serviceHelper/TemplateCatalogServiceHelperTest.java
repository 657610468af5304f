/*
 * Checks that a model's default root catalog goes to the budget template catalog when the flag is
 * true and to the plain template catalog when it is false. The root node carries fixed values:
 * number, long number, no parent, status C, and the current user as creator.
 */
package kd.epm.eb.model.serviceHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class TemplateCatalogServiceHelperTest {

    /**
     * Reads a catalog entry by model alone. This finds the root only because the test writes
     * exactly one entry per model into each catalog.
     */
    private static DynamicObject root(String entity, long modelId) {
        return QueryServiceHelper.queryOne(entity, "id,number,longnumber,parent,status,enable,catalogtype,creator",
                new QFilter[]{new QFilter("model", "=", modelId)});
    }

    @Test
    void rootNodeGoesToTheCatalogOfTheModelKind() {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("epm_model");
        // Only the id is set and nothing is saved; the roots are found through this id.
        model.set("id", 8_410_001L);

        TemplateCatalogServiceHelper.setDefaultRootNode(model, true);
        TemplateCatalogServiceHelper.setDefaultRootNode(model, false);

        DynamicObject bg = root("eb_templatecatalog_bg", 8_410_001L);
        assertEquals("root", bg.getString("number"));
        assertEquals("root", bg.getString("longnumber"));
        assertEquals(0L, bg.getLong("parent"));
        assertEquals("C", bg.getString("status"));
        // Only the budget catalog sets a catalog type, 0 here; in the plain catalog it is null.
        assertEquals(0, bg.getInt("catalogtype"));
        assertEquals(RequestContext.get().getCurrUserId(), bg.getLong("creator"));

        DynamicObject plain = root("eb_templatecatalog", 8_410_001L);
        assertEquals("root", plain.getString("number"));
        assertNull(plain.get("catalogtype"));
    }
}
