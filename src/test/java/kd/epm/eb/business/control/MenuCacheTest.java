/*
 * Saves an entity, a list form bound to it and a visible app, then writes runtime menu rows
 * straight into the metadata tables. Those rows are a menu opening the list form in app "eb_app"
 * with a list show parameter, the menu's and the app's zh_CN names, and a bizapp row pairing app
 * id 9803 with the number "eb_app". With no licence granted, hasLicense is false for that app and
 * form, and getEntityListMenu finds no menu for the entity.
 */
package kd.epm.eb.business.control;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** List menus of an entity's forms are offered only for licensed apps; with no licence none is offered. */
class MenuCacheTest {

    @Test
    void menusOfUnlicensedAppsAreWithheld() {
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entitymeta");
        entity.set("id", 9801L);
        entity.set("number", "eb_menutest_bill");
        DynamicObject form = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
        form.set("id", 9802L);
        form.set("number", "eb_menutest_list");
        // basedatafield holds the entity's id 9801, which ties the list form to eb_menutest_bill
        // so getEntityListMenu can reach it from the entity number.
        form.set("basedatafield", 9801L);
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("id", 9803L);
        app.set("visible", Boolean.TRUE);
        SaveServiceHelper.save(new DynamicObject[]{entity, form, app});
        // The menu row names its app by the number "eb_app" while the saved app has id 9803; the
        // t_meta_bizapp row inserted below joins the two.
        DB.execute(DBRoute.meta, "insert into t_meta_menuruntime (fid, fformid, fappid, fparamtype) values (?,?,?,?)",
                new Object[]{9804L, "eb_menutest_list", "eb_app", "ListShowParameter"});
        // The localized name shares fid 9804 with the menu row, so the menu is complete and would
        // have a name to show.
        DB.execute(DBRoute.meta, "insert into t_meta_menuruntime_l (fid, flocaleid, fname) values (?,?,?)",
                new Object[]{9804L, "zh_CN", "Bills"});
        DB.execute(DBRoute.meta, "insert into t_meta_appruntime_l (fappid, flocaleid, fname) values (?,?,?)",
                new Object[]{"eb_app", "zh_CN", "Budget"});
        DB.execute(DBRoute.meta, "insert into t_meta_bizapp (fid, fnumber, fbizcloudid) values (?,?,?)",
                new Object[]{9803L, "eb_app", 9805L});

        // The app is passed as the string form of its id, not as its number.
        assertFalse(MenuCache.hasLicense("9803", "eb_menutest_list"));
        List<MenuModel> menus = MenuCache.getEntityListMenu("eb_menutest_bill", true);
        assertTrue(menus.isEmpty());
    }
}
