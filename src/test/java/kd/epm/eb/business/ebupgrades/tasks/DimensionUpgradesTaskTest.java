package kd.epm.eb.business.ebupgrades.tasks;

import static kd.epm.eb.business.ebupgrades.tasks.DimDataShareUpgradesTaskTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.ebupgrades.constants.DelRefKeyEnum;
import kd.epm.eb.business.ebupgrades.context.GroupContext;
import kd.epm.eb.business.ebupgrades.context.ModelContext;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

/** U2: Year, Period, Scenario and Process of an old model give way to BudgetPeriod (years x periods) and Metric. */
class DimensionUpgradesTaskTest {

    private static final long MODEL = 11801L;

    private static long dim(String number, String memberModel, String isSys, int dseq) {
        return save("epm_dimension", "model", MODEL, "number", number, "name", number, "membermodel", memberModel,
                "issysdimension", isSys, "dseq", dseq).getLong("id");
    }

    private static long member(String entity, long dim, String number, long parent, int level) {
        return save(entity, "model", MODEL, "dimension", dim, "number", number, "name", number, "parent", parent,
                "level", level, "longnumber", number, "isleaf", level > 2).getLong("id");
    }

    private static Map<String, Object> column(String entity, String field) {
        Map<String, Object> out = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "number," + field, new QFilter[]{new QFilter("model", "=", MODEL)})) {
            out.put(row.getString("number"), row.get(field));
        }
        return out;
    }

    @Test
    void oldDimensionsAreReplacedByBudgetPeriodAndMetric() {
        save("epm_model", "id", MODEL, "number", "DIM_UP", "name", "DIM_UP");
        member("epm_yearmembertree", dim("Year", "epm_yearmembertree", "1", 3), "FY2026", 0L, 2);
        long period = dim("Period", "epm_periodmembertree", "1", 4);
        long q1 = member("epm_periodmembertree", period, "Q_1", 0L, 2);
        long m01 = member("epm_periodmembertree", period, "M_01", q1, 3);
        dim("Scenario", "epm_scenemembertree", "1", 5);
        dim("Process", "epm_processmembertree", "1", 6);
        long ct = dim("ChangeType", "epm_changetypemembertree", "1", 7);
        long actual = member("epm_changetypemembertree", ct, "ActualChanges", 0L, 2);
        member("epm_changetypemembertree", ct, "DataIntegration", 0L, 2);
        dim("Customer", "epm_userdefinedmembertree", "0", 9);

        ModelContext modelInfo = new ModelContext(new Model(MODEL, "DIM_UP", "DIM_UP"), null, null);
        assertEquals(period, modelInfo.getModelCache().getDimension("Period").getId()); // cached before the task
        UpgradesContext context = new UpgradesContext();
        context.addModelInfo(MODEL, modelInfo);
        DimensionUpgradesTask task = new DimensionUpgradesTask();
        task.setGlobalContext(context);
        task.setGroupContext(new GroupContext());
        task.backData();
        task.execute();

        Map<String, Object> dims = column("epm_dimension", "dseq");
        assertEquals("{BudgetPeriod=5, ChangeType=7, Customer=10, Metric=12}", dims.toString());
        assertEquals("{BudgetPeriod=1, FY2026=2, FY2026.01=4, FY2026.1=3}",
                column("epm_bperiodmembertree", "level").toString());
        assertEquals("{Metric=false, Money=true}", column("epm_metricmembertree", "isleaf").toString());
        assertEquals(actual, column("epm_changetypemembertree", "parent").get("DataIntegration"));
        Member jan = (Member) modelInfo.getRefDelDataObject(DelRefKeyEnum.BUDGET_PERIOD, "FY2026!M_01");
        assertEquals("FY2026.01", jan.getNumber());
        assertEquals(jan, modelInfo.getRefDelDataObject(DelRefKeyEnum.BUDGET_PERIOD,
                QueryServiceHelper.queryOne("epm_yearmembertree", "id", new QFilter[]{new QFilter("model", "=", MODEL)}).getLong("id") + "!" + m01));
    }
}
