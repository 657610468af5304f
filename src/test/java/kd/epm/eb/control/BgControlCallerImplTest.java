/*
 * Registers a bill's metadata in the entity cache, saves the budget-control records that name its
 * fields, and checks which query fields BgControlCallerImpl derives for that bill. The default
 * setting supplies the org and period fields, and a dimension matching rule on the registered bill
 * supplies the account field. Base-data fields are expected both by name and with ".id", the date
 * field by name. A bill number with no setup must give an empty set.
 */
package kd.epm.eb.control;

import static kd.epm.eb.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The fields a bill must load for budget control come from its default setting and its dimension matching rules. */
class BgControlCallerImplTest {

    /**
     * One number serves as the entity number, the registration number and every fieldtable value,
     * so all the setup records below point at the same bill.
     */
    private static final String BILL = "er_k14_bill";

    /** The bill's metadata as the host registers it: two base-data references, a date and the bill number. */
    private static void registerBillType() {
        MainEntityType type = new MainEntityType(BILL);
        for (String ref : new String[]{"costcompany", "expenseitem"}) {
            // Each reference gets its own complex type with id, number and name; the test expects
            // "costcompany.id" and "expenseitem.id" among the query fields.
            DynamicObjectType refType = new DynamicObjectType("bos_org");
            refType.addProperty(new DynamicSimpleProperty("id", Long.class, 0L));
            refType.addProperty(new DynamicSimpleProperty("number", String.class, null));
            refType.addProperty(new DynamicSimpleProperty("name", String.class, null));
            BasedataProp prop = new BasedataProp();
            prop.setName(ref);
            prop.setComplexType(refType);
            type.addProperty(prop);
        }
        type.addProperty(new DynamicSimpleProperty("bizdate", java.util.Date.class, null));
        type.addProperty(new DynamicSimpleProperty("billno", String.class, null));
        EntityMetadataCache.putDataEntityType(type);
    }

    @Test
    void controlFieldsOfARegisteredBill() {
        // Registration comes before any record naming BILL is saved or queried.
        registerBillType();
        DynamicObject org = save("eb_bgcontrolfield", "number", "costcompany", "fieldalias", "costcompany");
        DynamicObject period = save("eb_bgcontrolfield", "number", "bizdate", "fieldalias", "bizdate");
        DynamicObject bill = save("eb_bgcontrolbizreg", "number", BILL, "fieldtable", BILL);
        // The default setting links to the bill through fieldtable rather than through the
        // registration record, and gives the org and period fields.
        save("eb_bgcontroldefault", "fieldtable", BILL, "simplefield", Boolean.TRUE, "orgfield", org, "periodfield", period);
        DynamicObject account = save("eb_bgcontrolfield", "number", "expenseitem", "fieldalias", "expenseitem");
        // Built unsaved so a cardentity row carrying the account field can be added before the
        // single save.
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("eb_adddimmaterule");
        rule.set("bill", bill);
        rule.getDynamicObjectCollection("cardentity").addNew().set("accountfield", account);
        SaveServiceHelper.save(new DynamicObject[]{rule});

        // The expected set is the union of both sources: costcompany and bizdate from the default
        // setting, expenseitem from the rule.
        Set<String> fields = new BgControlCallerImpl().getQueryField(BILL);
        assertTrue(fields.contains("costcompany") && fields.contains("costcompany.id"), fields.toString());
        assertTrue(fields.contains("bizdate"), fields.toString());
        assertTrue(fields.contains("expenseitem") && fields.contains("expenseitem.id"), fields.toString());
        // An unknown bill gives an empty set, not null and not an exception.
        assertTrue(new BgControlCallerImpl().getQueryField("er_k14_unknown").isEmpty());
    }
}
