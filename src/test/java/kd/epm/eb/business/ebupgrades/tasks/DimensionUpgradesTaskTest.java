/*
 * Builds an old-style model with Year, Period, Scenario and Process dimensions, plus Entity,
 * ChangeType and a user-defined Customer, and runs DimensionUpgradesTask over it. The stored
 * dimensions and member trees must then show Year and Period merged into BudgetPeriod, with
 * Scenario and Process gone. A Metric dimension with member Money must be added and dseq
 * renumbered. oldModel and upgradeDimensions are package-visible so OlapDataUpgradesTaskTest
 * reuses the same model and upgrade.
 */
package kd.epm.eb.business.ebupgrades.tasks;

import static kd.epm.eb.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.ebupgrades.constants.DelRefKeyEnum;
import kd.epm.eb.business.ebupgrades.context.GroupContext;
import kd.epm.eb.business.ebupgrades.context.ModelContext;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

/** Year, Period, Scenario and Process of an old model give way to BudgetPeriod (years x periods) and Metric. */
class DimensionUpgradesTaskTest {

    private static final long MODEL = 11801L;

    /**
     * isSys is a "1"/"0" string flag and dseq the dimension's order; the new id is returned.
     */
    private static long dim(long model, String number, String memberModel, String isSys, int dseq) {
        return save("epm_dimension", "model", model, "number", number, "name", number, "membermodel", memberModel,
                "issysdimension", isSys, "dseq", dseq).getLong("id");
    }

    /** A leaf member; its parent, if any, is no leaf any more. */
    private static long member(long model, String entity, long dim, String number, long parent, int level) {
        // Parent 0 marks a top-level member. Otherwise the parent is reloaded and re-saved as
        // non-leaf before the child is saved.
        if (parent != 0L) {
            DynamicObject up = BusinessDataServiceHelper.loadSingle(parent, entity);
            up.set("isleaf", false);
            SaveServiceHelper.save(new DynamicObject[]{up});
        }
        // longnumber equals the number even under a parent, e.g. M_01 under Q_1 has longnumber
        // M_01.
        return save(entity, "model", model, "dimension", dim, "number", number, "name", number, "parent", parent,
                "level", level, "longnumber", number, "isleaf", true).getLong("id");
    }

    /** An old model: Entity E1, Year FY2026, Period Q_1 > M_01, Scenario, Process, ChangeType, Customer C1; ids by number. */
    static Map<String, Long> oldModel(long model, String number) {
        Map<String, Long> ids = new HashMap<>();
        save("epm_model", "id", model, "number", number, "name", number);
        member(model, "epm_entitymembertree", dim(model, "Entity", "epm_entitymembertree", "1", 1), "E1", 0L, 2);
        member(model, "epm_yearmembertree", dim(model, "Year", "epm_yearmembertree", "1", 3), "FY2026", 0L, 2);
        // The Period dimension id and the M_01 member id are kept so the test can look up the
        // budget-period mapping by old ids.
        long period = dim(model, "Period", "epm_periodmembertree", "1", 4);
        ids.put("Period", period);
        long q1 = member(model, "epm_periodmembertree", period, "Q_1", 0L, 2);
        ids.put("M_01", member(model, "epm_periodmembertree", period, "M_01", q1, 3));
        dim(model, "Scenario", "epm_scenemembertree", "1", 5);
        dim(model, "Process", "epm_processmembertree", "1", 6);
        long ct = dim(model, "ChangeType", "epm_changetypemembertree", "1", 7);
        // The ActualChanges id is kept because DataIntegration is expected to end up under it.
        ids.put("ActualChanges", member(model, "epm_changetypemembertree", ct, "ActualChanges", 0L, 2));
        member(model, "epm_changetypemembertree", ct, "DataIntegration", 0L, 2);
        // Customer is the only non-system dimension ("0"), with dseq 9.
        member(model, "epm_userdefinedmembertree", dim(model, "Customer", "epm_userdefinedmembertree", "0", 9), "C1", 0L, 2);
        return ids;
    }

    /** Runs the dimension upgrade on the model as the host does: back up, then execute. */
    static UpgradesContext upgradeDimensions(ModelContext modelInfo) {
        UpgradesContext context = new UpgradesContext();
        context.addModelInfo(modelInfo.getModelCache().getId(), modelInfo);
        DimensionUpgradesTask task = new DimensionUpgradesTask();
        task.setGlobalContext(context);
        task.setGroupContext(new GroupContext());
        task.backData();
        task.execute();
        return context;
    }

    /**
     * TreeMap sorts by number, so toString gives a stable order such as {BudgetPeriod=5, ...}.
     */
    private static Map<String, Object> column(String entity, String field) {
        Map<String, Object> out = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "number," + field, new QFilter[]{new QFilter("model", "=", MODEL)})) {
            out.put(row.getString("number"), row.get(field));
        }
        return out;
    }

    @Test
    void oldDimensionsAreReplacedByBudgetPeriodAndMetric() {
        Map<String, Long> ids = oldModel(MODEL, "DIM_UP");
        ModelContext modelInfo = new ModelContext(new Model(MODEL, "DIM_UP", "DIM_UP"), null, null);
        assertEquals(ids.get("Period"), modelInfo.getModelCache().getDimension("Period").getId()); // cached before the task
        upgradeDimensions(modelInfo);

        Map<String, Object> dims = column("epm_dimension", "dseq");
        // Entity keeps 1 and ChangeType 7. BudgetPeriod takes 5, Customer moves from 9 to 10 and
        // Metric gets 12. Year, Period, Scenario and Process are absent.
        assertEquals("{BudgetPeriod=5, ChangeType=7, Customer=10, Entity=1, Metric=12}", dims.toString());
        // Expected levels are: root BudgetPeriod at 1, year FY2026 at 2, FY2026.1 at 3 and month
        // FY2026.01 at 4.
        assertEquals("{BudgetPeriod=1, FY2026=2, FY2026.01=4, FY2026.1=3}",
                column("epm_bperiodmembertree", "level").toString());
        // Metric root is non-leaf, with Money as its leaf.
        assertEquals("{Metric=false, Money=true}", column("epm_metricmembertree", "isleaf").toString());
        // DataIntegration's parent is now the ActualChanges member id.
        assertEquals(ids.get("ActualChanges"), column("epm_changetypemembertree", "parent").get("DataIntegration"));
        // The context keeps old year/period pairs mapped to budget-period members under a
        // "year!period" key, here given by numbers as FY2026!M_01.
        Member jan = (Member) modelInfo.getRefDelDataObject(DelRefKeyEnum.BUDGET_PERIOD, "FY2026!M_01");
        assertEquals("FY2026.01", jan.getNumber());
        // The same member is found by the old year member's id joined with the old M_01 id.
        assertEquals(jan, modelInfo.getRefDelDataObject(DelRefKeyEnum.BUDGET_PERIOD,
                QueryServiceHelper.queryOne("epm_yearmembertree", "id", new QFilter[]{new QFilter("model", "=", MODEL)}).getLong("id") + "!" + ids.get("M_01")));
    }
}
