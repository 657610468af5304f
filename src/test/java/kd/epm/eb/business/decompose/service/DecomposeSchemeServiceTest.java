/*
 * Builds a model with Entity, Account, BudgetPeriod and AuditTrail members and saves two decompose
 * adjustments, each with two waiting lines. It then runs DecomposeSchemeService.saveTaskByScheme
 * twice on one scheme. Afterwards it reads the scheme's tasks and the status and task link of
 * every adjustment line. The expected outcome is one task for E1 carrying the A1 total, A1 lines
 * linked to that task, A2 lines finished without one, and no extra task from the second run.
 */
package kd.epm.eb.business.decompose.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static kd.epm.eb.TestStore.save;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Running a decompose scheme turns the waiting adjustment lines under the entity root into one task per member combination. */
class DecomposeSchemeServiceTest {

    private static final Long MODEL = 11601L;

    /**
     * Saves a member under the dimension with the given parent (0L for a root) and leaf flag, and
     * returns its id.
     */
    private static long member(String tree, long dim, String number, Object parent, boolean leaf) {
        return save(tree, "model", MODEL, "dimension", dim, "number", number, "name", number, "parent", parent, "isleaf", leaf).getLong("id");
    }

    private static long dimension(String number, String tree) {
        return save("epm_dimension", "model", MODEL, "number", number, "name", number, "membermodel", tree).getLong("id");
    }

    /**
     * Saves one adjustment on entity E1 and the given account. Each trial amount becomes one line
     * with status 0, type decompose and an empty viewjson.
     */
    private static void adjust(long entity, long audit, long period, String account, String... trials) {
        DynamicObject a = BusinessDataServiceHelper.newDynamicObject("eb_decomposeadjust");
        // Ids 11602 to 11605 must equal the ids saved into the scheme below, so that the scheme
        // picks up these adjustments.
        Object[] kv = {"model", MODEL, "bizmodel", 11602L, "datatype", 11603L, "version", 11604L, "currency", 11605L, "entity", entity,
                "audittrail", audit, "budgetperiod", period, "dimensionjson", "{\"Entity\":\"E1\",\"Account\":\"" + account + "\"}"};
        for (int i = 0; i < kv.length; i += 2) {
            a.set((String) kv[i], kv[i + 1]);
        }
        for (String trial : trials) {
            DynamicObject row = a.getDynamicObjectCollection("eb_decomposeadjustsub").addNew();
            row.set("entityview", 0L);
            row.set("status", 0);
            row.set("type", "decompose");
            row.set("adjusttrial", new BigDecimal(trial));
            row.set("viewjson", "{}");
        }
        SaveServiceHelper.save(new DynamicObject[]{a});
    }

    @Test
    void runningTwiceMakesTheTasksOnce() {
        DynamicObject model = save("epm_model", "id", MODEL, "number", "DEC");
        long ent = dimension("Entity", "epm_entitymembertree");
        // The chain is root Entity, then non-leaf E1, then leaf E11. The adjustments sit on E1
        // under that root.
        long e1 = member("epm_entitymembertree", ent, "E1", member("epm_entitymembertree", ent, "Entity", 0L, false), false);
        member("epm_entitymembertree", ent, "E11", e1, true);
        member("epm_accountmembertree", dimension("Account", "epm_accountmembertree"), "A1", 0L, true);
        long fy = member("epm_bperiodmembertree", dimension("BudgetPeriod", "epm_bperiodmembertree"), "FY2026", 0L, true);
        long audit = member("epm_audittrialmembertree", dimension("AuditTrail", "epm_audittrialmembertree"), "EntityInput", 0L, true);
        // The A1 lines sum to 100 + 50 = 150, which is the expected task value.
        adjust(e1, audit, fy, "A1", "100", "50");
        // The A2 lines sum to 30 + (-30) = 0.
        adjust(e1, audit, fy, "A2", "30", "-30");
        DynamicObject scheme = save("eb_decompose_scheme", "number", "DS1", "model", model, "bizmodel", save("eb_businessmodel", "id", 11602L),
                "entityview", save("epm_dimensionview", "number", "EV"), "datatype", save("epm_datatypemembertree", "id", 11603L),
                "version", save("epm_versionmembertree", "id", 11604L), "currency", save("epm_currencymembertree", "id", 11605L),
                "audittrail", BusinessDataServiceHelper.loadSingle(audit, "epm_audittrialmembertree"), "budgetperiod", String.valueOf(fy), "type", "1");

        DecomposeSchemeService.getInstance().saveTaskByScheme(scheme);
        // The second run must not add a task or relink lines, which the single-task assert checks.
        DecomposeSchemeService.getInstance().saveTaskByScheme(scheme);
        DynamicObjectCollection tasks = QueryServiceHelper.query("eb_decompose_task", "id,value,status,decdimensionjson",
                new QFilter[]{new QFilter("scheme", "=", scheme.getPkValue())});
        assertEquals(1, tasks.size(), tasks.toString());
        // compareTo ignores scale, so 150 and 150.00 both pass.
        assertEquals(0, new BigDecimal("150").compareTo(tasks.get(0).getBigDecimal("value")));
        assertEquals("[{\"dimNumber\":\"Entity\",\"memberNumber\":\"E1\"}]", tasks.get(0).getString("decdimensionjson"));
        List<String> lines = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_decomposeadjust", "eb_decomposeadjustsub.status as s,eb_decomposeadjustsub.decomposetask as t",
                new QFilter[]{new QFilter("model", "=", MODEL)})) {
            // Each line contributes its status, plus "/task" when it is linked to the task's id.
            // Status 1 marks the linked lines and 2 the lines finished without a task.
            lines.add(row.getString("s") + (tasks.get(0).getString("id").equals(row.getString("t")) ? "/task" : ""));
        }
        // the A1 lines are being decomposed by the task; the A2 lines net to zero and are done without one
        assertEquals("[1/task, 1/task, 2, 2]", lines.toString());
    }
}
