/*
 * Checks the dimension view presets for one model. presetData builds a base view for Entity and
 * ChangeType, and the tests assert none for Account. It returns dimension id to view id, and the
 * group and view member presets take that map. setChangeTypePresetData then binds the change-type
 * members to the ChangeType base view. Each test uses its own model id, and every query filters on
 * it, so rows saved by other tests do not interfere.
 */
package kd.epm.eb.business.DimensionView;

import static kd.epm.eb.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DimensionViewPresetTest {

    /**
     * Rereads a change-type member by model and number, so the assertions see what the preset
     * saved rather than the objects held in the test.
     */
    private static DynamicObject member(long model, String number) {
        return BusinessDataServiceHelper.loadSingle("epm_changetypemembertree", null,
                new QFilter[]{new QFilter("model", "=", model), new QFilter("number", "=", number)});
    }

    @Test
    void presetsOneBaseViewPerViewDimensionAndPointsChangeTypeMembersAtIt() {
        // Account is saved as a third dimension, but no view is checked for it. The second test
        // shows that a model with only Account gets no views at all.
        long model = 8_460_001L;
        long entity = save("epm_dimension", "model", model, "number", "Entity", "dseq", 1).getLong("id");
        long changeType = save("epm_dimension", "model", model, "number", "ChangeType", "dseq", 2).getLong("id");
        save("epm_dimension", "model", model, "number", "Account", "dseq", 3);

        // Views are named after the dimension number plus "_Base". The returned map must give the
        // same view id as the saved row.
        Map<Long, Long> views = DimensionViewPreset.presetData(String.valueOf(model));

        DynamicObjectCollection saved = QueryServiceHelper.query("eb_dimensionview", "id,number,dimension,source,parent,isleaf",
                new QFilter[]{new QFilter("model", "=", model)});
        Map<String, DynamicObject> byNumber = new HashMap<>();
        saved.forEach(v -> byNumber.put(v.getString("number"), v));
        assertEquals(byNumber.get("Entity_Base").getLong("id"), (long) views.get(entity));
        assertEquals(entity, byNumber.get("Entity_Base").getLong("dimension"));
        assertEquals("1", byNumber.get("Entity_Base").getString("source"));
        assertEquals(byNumber.get("ChangeType_Base").getLong("id"), (long) views.get(changeType));
        // The base view is a root with parent 0 and is also a leaf.
        assertEquals(0L, byNumber.get("ChangeType_Base").getLong("parent"));
        assertTrue(byNumber.get("ChangeType_Base").getBoolean("isleaf"));

        // The four change-type members are saved before the preset runs, because its effect is
        // checked only through these rows.
        for (String number : new String[]{"CurrentPeriod", "EndingBalance", "Execute", "BeginningBalance"}) {
            save("epm_changetypemembertree", "model", model, "number", number, "dimension", changeType);
        }
        DimensionViewPreset.setChangeTypePresetData(model);

        long baseView = views.get(changeType);
        // CurrentPeriod is marked for period distribution and bound to the base view.
        // EndingBalance instead gets one formula, BeginningBalance+CurrentPeriod, evaluated in the
        // base view, while its own view stays 0. Execute is bound to the base view, and
        // BeginningBalance keeps no view.
        DynamicObject current = member(model, "CurrentPeriod");
        assertTrue(current.getBoolean("isPeriodDistribution"));
        assertEquals(baseView, current.getLong("view"));
        DynamicObject ending = member(model, "EndingBalance");
        DynamicObjectCollection formulas = ending.getDynamicObjectCollection("entryentity_formul");
        assertEquals(1, formulas.size());
        assertEquals("BeginningBalance+CurrentPeriod", formulas.get(0).getString("formula"));
        assertEquals(baseView, formulas.get(0).getLong("formulview"));
        assertEquals(0L, ending.getLong("view"));
        assertEquals(baseView, member(model, "Execute").getLong("view"));
        assertNull(member(model, "BeginningBalance").get("view"));
    }

    @Test
    void nothingIsPresetWithoutModelOrViewDimensions() {
        // An empty model number yields an empty map.
        assertTrue(DimensionViewPreset.presetData("").isEmpty());
        long model = 8_460_002L;
        save("epm_dimension", "model", model, "number", "Account", "dseq", 1);
        // A model whose only dimension is Account gets no view rows at all.
        assertTrue(DimensionViewPreset.presetData(String.valueOf(model)).isEmpty());
        assertEquals(0, QueryServiceHelper.query("eb_dimensionview", "id",
                new QFilter[]{new QFilter("model", "=", model)}).size());
    }

    @Test
    void viewGroupsAndViewMembersFollowThePresetViews() {
        long model = 8_460_003L;
        long entity = save("epm_dimension", "model", model, "number", "Entity", "dseq", 1).getLong("id");
        // Builds an Entity tree by hand: a non-leaf root "Entity" and a leaf "E01", whose parent
        // is set to the root object.
        DynamicObject root = BusinessDataServiceHelper.newDynamicObject("epm_entitymembertree");
        root.set("model", model);
        root.set("dimension", entity);
        root.set("number", "Entity");
        root.set("isleaf", false);
        SaveServiceHelper.save(new DynamicObject[]{root});
        DynamicObject child = BusinessDataServiceHelper.newDynamicObject("epm_entitymembertree");
        child.set("model", model);
        child.set("dimension", entity);
        child.set("number", "E01");
        child.set("parent", root);
        child.set("isleaf", true);
        SaveServiceHelper.save(new DynamicObject[]{child});

        // The call order matters: views are created first, and their map feeds both the group
        // preset and the view member preset.
        Map<Long, Long> views = DimensionViewPreset.presetData(String.valueOf(model));
        Map<Long, Long> groups = DimensionViewGroupPreset.presetData(String.valueOf(model), views);
        ViewMemberPreset.presetData(String.valueOf(model), views);

        long view = views.get(entity);
        DynamicObject group = BusinessDataServiceHelper.loadSingle(groups.get(entity), "eb_dimensionview_group");
        // Groups are named dimension number plus "_Group". The link runs both ways: the group's
        // defaultview is the base view, and the view's viewgroup is the group.
        assertEquals("Entity_Group", group.getString("number"));
        assertEquals(view, group.getLong("defaultview"));
        assertEquals((long) groups.get(entity), BusinessDataServiceHelper.loadSingle(view, "eb_dimensionview").getLong("viewgroup"));

        // Rows are sorted by number, so "E01" comes before "Entity" because '0' sorts below 'n'.
        // That puts the child at index 0 and the root at index 1.
        DynamicObjectCollection members = QueryServiceHelper.query("eb_viewmember", "id,number,memberid,parent,view",
                new QFilter[]{new QFilter("model", "=", model)}, "number");
        assertEquals(2, members.size());
        DynamicObject viewChild = members.get(0);
        DynamicObject viewRoot = members.get(1);
        assertEquals("E01", viewChild.getString("number"));
        // A view member keeps the source member's id in memberid and copies the tree shape: the
        // child's parent is the root view member, and the root's parent is 0.
        assertEquals(child.getLong("id"), viewChild.getLong("memberid"));
        assertEquals(viewRoot.getLong("id"), viewChild.getLong("parent"));
        assertEquals(0L, viewRoot.getLong("parent"));
        assertEquals(view, viewChild.getLong("view"));
    }
}
