/*
 * Tests presetting a business model from stored dimension, scenario and view data. Each test saves
 * epm_dimension rows for one model id, calls BizModelPreset.presetData one or more times, and then
 * queries eb_businessmodel to check the preset model row, its scenario entries and its view
 * entries. The first test covers a repeated call and view assignment. The second covers a null
 * scenario list, and view groups passed with the last argument set to true.
 */
package kd.epm.eb.business.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BizModelPresetTest {

    /**
     * Saves one dimension under the model with its number and sequence, and returns the id
     * assigned on save. The dseq value is what the view-row order below is checked against.
     */
    private static long dimension(long modelId, String number, int dseq) {
        DynamicObject dim = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
        dim.set("model", modelId);
        dim.set("number", number);
        dim.set("dseq", dseq);
        SaveServiceHelper.save(new DynamicObject[]{dim});
        return dim.getLong("id");
    }

    /**
     * Flattens the view entries of the model's business model into one row per entry, with the
     * dimension, view and view group ids aliased as dim, view and grp.
     */
    private static DynamicObjectCollection viewRows(long modelId) {
        return QueryServiceHelper.query("eb_businessmodel",
                "viewentry.dimension.id as dim,viewentry.view.id as view,viewentry.viewgroup.id as grp",
                new QFilter[]{new QFilter("model", "=", modelId)});
    }

    @Test
    void presetsTheAnnualBudgetModelOnceWithScenariosAndTheEntityView() {
        // This id differs from the one in the other test, so the queries filtered by model see
        // only this test's rows.
        long modelId = 8_400_001L;
        // Account is saved first but with dseq 2, and Entity second with dseq 1. The row-order
        // asserts below therefore check ordering by sequence, not by insertion.
        long account = dimension(modelId, "Account", 2);
        long entity = dimension(modelId, "Entity", 1);
        dimension(modelId, "Customer", 3); // user-defined: not a preset dimension
        Map<Long, Long> views = new HashMap<>();
        views.put(entity, 501L);
        views.put(account, 502L);

        BizModelPreset.presetData(String.valueOf(modelId), Arrays.asList(11L, 12L), views, new HashMap<>(), false);
        // This second call passes a different scenario list. It must neither create a second model
        // nor add scenario 13, so the scenario asserts still expect only 11 and 12.
        BizModelPreset.presetData(String.valueOf(modelId), Arrays.asList(13L), views, new HashMap<>(), false);

        DynamicObjectCollection models = QueryServiceHelper.query("eb_businessmodel", "id,number,issyspreset",
                new QFilter[]{new QFilter("model", "=", modelId)});
        assertEquals(1, models.size());
        assertEquals("AunnalBudget", models.get(0).getString("number"));
        assertTrue(models.get(0).getBoolean("issyspreset"));
        assertTrue(BizModelPreset.isExistPreset(String.valueOf(modelId)));
        // queryByNumber, given the model id, must return the same preset row that the model filter
        // found above.
        assertEquals(models.get(0).getLong("id"), BizModelPreset.queryByNumber(String.valueOf(modelId)).getLong("id"));

        DynamicObjectCollection scenarios = QueryServiceHelper.query("eb_businessmodel",
                "scenarioentry.appscenario.id as sc", new QFilter[]{new QFilter("model", "=", modelId)});
        assertEquals(2, scenarios.size());
        assertEquals(11L, scenarios.get(0).getLong("sc"));
        assertEquals(12L, scenarios.get(1).getLong("sc"));

        // rows follow the dimension sequence; only the Entity dimension gets its view on this path (an empty one reads 0)
        DynamicObjectCollection rows = viewRows(modelId);
        // Three dimensions were saved, but the Customer dimension gets no view row, which leaves
        // two.
        assertEquals(2, rows.size());
        assertEquals(entity, rows.get(0).getLong("dim"));
        assertEquals(501L, rows.get(0).getLong("view"));
        assertEquals(account, rows.get(1).getLong("dim"));
        assertEquals(0L, rows.get(1).getLong("view"));
    }

    @Test
    void modelSaveSetsViewGroupsOfViewDimensionsAndNullIdsPresetNothing() {
        long modelId = 8_400_002L;
        long entity = dimension(modelId, "Entity", 1);
        long account = dimension(modelId, "Account", 2);
        long changeType = dimension(modelId, "ChangeType", 3);
        Map<Long, Long> groups = new HashMap<>();
        groups.put(entity, 601L);
        groups.put(account, 602L);
        groups.put(changeType, 603L);

        // With null scenario ids nothing is preset, even though view groups are supplied.
        BizModelPreset.presetData(String.valueOf(modelId), null, new HashMap<>(), groups, true);
        assertFalse(BizModelPreset.isExistPreset(String.valueOf(modelId)));

        // Of the three groups passed, only Entity's (601) and ChangeType's (603) are stored;
        // Account's row reads 0. The view map is empty, so view reads 0 as well.
        BizModelPreset.presetData(String.valueOf(modelId), Arrays.asList(21L), new HashMap<>(), groups, true);
        DynamicObjectCollection rows = viewRows(modelId);
        assertEquals(3, rows.size());
        assertEquals(601L, rows.get(0).getLong("grp"));
        assertEquals(0L, rows.get(1).getLong("grp"));
        assertEquals(603L, rows.get(2).getLong("grp"));
        assertEquals(0L, rows.get(0).getLong("view"));
    }
}
