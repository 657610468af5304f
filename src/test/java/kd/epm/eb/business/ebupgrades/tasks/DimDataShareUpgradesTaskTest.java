/*
 * Stores an old model's dimension-data shares in eb_sharedimensiondata and runs
 * DimDataShareUpgradesTask against an UpgradesContext that holds the old dimension rows. New
 * shares are expected in eb_sharedimension_nbg. The share on the Prj dimension keeps its dimension
 * id and member, with the member's view filled in. The Period share moves to a BudgetPeriod
 * member, and the Scenario share is not carried over. The old rows leave the table, while the
 * context keeps all three as old data.
 */
package kd.epm.eb.business.ebupgrades.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static kd.epm.eb.TestStore.save;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.ebupgrades.context.ModelContext;
import kd.epm.eb.business.ebupgrades.context.OldDataContext;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.model.BizModel;

/** Old dimension-data shares move to the new structure: Period members become budget periods per year, Scenario shares are dropped. */
class DimDataShareUpgradesTaskTest {

    private static final long MODEL = 11901L;

    /**
     * Old dimensions are saved under model 11999, not MODEL, and reach the task only through the
     * OldDataContext built in the test.
     */
    private static DynamicObject oldDim(long id, String number) {
        return save("epm_dimension", "id", id, "model", 11999L, "number", number, "name", number);
    }

    /**
     * Each share is enabled and gets a field named from its number, e.g. PRJ gives f_PRJ. Its
     * member range is a JSON array in dimensionrangejson_tag.
     */
    private static void share(String number, long dimension, String rangeJson) {
        save("eb_sharedimensiondata", "model", MODEL, "number", number, "name", number, "status", Boolean.TRUE,
                "field", "f_" + number, "dimension", dimension, "dimensionrangejson_tag", rangeJson);
    }

    /**
     * Keyed by share number. Each row is reloaded whole with loadSingle because the first load
     * selects only id and number, while the test later reads the dimentity entries.
     */
    private static Map<String, DynamicObject> newShares() {
        Map<String, DynamicObject> out = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("eb_sharedimension_nbg", "id,number",
                new QFilter[]{new QFilter("model_id", "=", MODEL)})) {
            out.put(row.getString("number"), BusinessDataServiceHelper.loadSingle(row.getPkValue(), "eb_sharedimension_nbg"));
        }
        return out;
    }

    @Test
    void sharesAreMovedToTheNewDimensions() {
        save("epm_model", "id", MODEL, "number", "SHARE_UP");
        // BudgetPeriod dimension of the new model; the Period share must end up on this id.
        long budgetPeriod = save("epm_dimension", "model", MODEL, "number", "BudgetPeriod", "name", "BudgetPeriod",
                "membermodel", "epm_bperiodmembertree").getLong("id");
        // Year FY2026 at level 2 with month FY2026.01 at level 3 below it; the old period M_01 is
        // expected to land on this month.
        long fy = save("epm_bperiodmembertree", "model", MODEL, "number", "FY2026", "name", "FY2026", "level", 2,
                "parent", 0L).getLong("id");
        long m01 = save("epm_bperiodmembertree", "model", MODEL, "number", "FY2026.01", "name", "Jan", "level", 3,
                "parent", fy).getLong("id");
        // The view member carries memberid 11921, the same id that the PRJ range names, which ties
        // that range member to view 11931.
        save("eb_dimensionview", "id", 11931L, "model", MODEL, "number", "PV", "name", "Project view");
        save("eb_viewmember", "id", 11921L, "view", 11931L, "memberid", 11921L, "number", "P1");
        // Dimension ids point at the old rows: 11914 is Prj, 11912 is Period and 11913 is
        // Scenario.
        share("PRJ", 11914L, "[{\"id\":11921,\"number\":\"P1\",\"name\":\"Project 1\",\"parent\":0,\"scope\":10}]");
        share("PER", 11912L, "[{\"id\":5,\"number\":\"M_01\",\"name\":\"Jan\",\"parent\":0,\"scope\":10}]");
        share("SCE", 11913L, "[{\"id\":6,\"number\":\"S1\",\"name\":\"S1\",\"parent\":0,\"scope\":10}]");

        BizModel bizModel = new BizModel();
        bizModel.setId(11941L);
        // No dataset is passed; id 11941 must reach bizmodel_id of the new shares.
        ModelContext modelInfo = new ModelContext(new Model(MODEL, "SHARE_UP", "SHARE_UP"), null, bizModel);
        OldDataContext oldDims = new OldDataContext();
        oldDims.setTable("epm_dimension");
        oldDims.setOldData(Arrays.asList(oldDim(11911L, "Year"), oldDim(11912L, "Period"), oldDim(11913L, "Scenario"),
                oldDim(11914L, "Prj")));
        modelInfo.putOldDataContext(oldDims);
        UpgradesContext context = new UpgradesContext();
        context.addModelInfo(MODEL, modelInfo);
        DimDataShareUpgradesTask task = new DimDataShareUpgradesTask();
        task.setGlobalContext(context);

        task.execute();

        Map<String, DynamicObject> shares = newShares();
        // Three old shares go in and two new ones come out; SCE has none.
        assertEquals(2, shares.size());
        DynamicObject project = shares.get("PRJ");
        assertEquals(11914L, project.getLong("dimension_id"));
        assertEquals("1", project.getString("enable"));
        assertEquals(11941L, project.getLong("bizmodel_id"));
        DynamicObject projectRow = project.getDynamicObjectCollection("dimentity").get(0);
        assertEquals(11921L, projectRow.getLong("memberid"));
        assertEquals(11931L, projectRow.getLong("memberviewid"));
        // Scope 10 in the range JSON is stored as the string "10".
        assertEquals("10", projectRow.getString("memberrange"));
        DynamicObject period = shares.get("PER");
        assertEquals(budgetPeriod, period.getLong("dimension_id"));
        assertEquals(m01, period.getDynamicObjectCollection("dimentity").get(0).getLong("memberid"));
        // The JSON's id 5 and number M_01 are replaced by the new month's id and number.
        assertEquals("FY2026.01", period.getDynamicObjectCollection("dimentity").get(0).getString("membernumber"));

        assertFalse(QueryServiceHelper.exists("eb_sharedimensiondata", new QFilter[]{new QFilter("model", "=", MODEL)}));
        // All three old rows are kept in the context even though only two were carried over.
        assertEquals(3, modelInfo.getOldDataContext("eb_sharedimensiondata").getOldData().size());
    }
}
