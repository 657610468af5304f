/*
 * Builds small budget models and runs DataIntegrationStart against integration schemes of several
 * kinds. Results are checked through the scheme's log status, the model's cube cells and the hub's
 * tables. In the inbound tests, createPlan registers a staging schema and copy trigger, the scheme
 * is saved pointing at them, source rows are placed in the hub and the run loads them into the
 * cube. A filtered run must keep only the filtered entity and leave the data copy's parameter and
 * filter entries empty. A keyed source must yield a staging table that accepts two rows sharing
 * one key column. Outbound runs send a written cube cell to a table or to a service of another
 * system, and a consolidation scheme brings one scenario's values into the cube.
 */
package kd.epm.eb.business.dataintegration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static kd.epm.eb.TestStore.save;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMemberPojo;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationPlan;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;
import kd.epm.eb.business.dataintegration.entity.IntegrationExecStatus;
import kd.epm.eb.business.dataintegration.service.DataIntegrationService;
import kd.epm.eb.business.forecast.WriteService;
import kd.epm.eb.business.forecast.model.PredModel;
import kd.epm.eb.olap.service.OlapManager;
import standin.bcm.ConsolidationCube;
import standin.isc.IntegrationHub;

/** Integration schemes through the integration hub: a custom source's rows come into the cube, the cube's data goes out. */
class DataIntegrationStartTest {

    /**
     * The order of these numbers sets each dimension's dseq, and readDetail in cells() returns
     * members in the same order after the value.
     */
    private static final String[] DIMS = {"Entity", "Account", "Metric", "BudgetPeriod"};

    /**
     * Creates a model with the four dimensions, leaf entities E1 and E2, metric Money, period
     * FY2024.M01, a dataset and account A1 bound to that dataset; returns {model id, dataset id}.
     */
    private static long[] model(String number) {
        long model = save("epm_model", "number", number, "name", number).getLong("id");
        for (int i = 0; i < DIMS.length; i++) {
            save("epm_dimension", "model", model, "number", DIMS[i], "name", DIMS[i], "dseq", i + 1);
        }
        for (String e : new String[]{"E1", "E2"}) {
            save("epm_entitymembertree", "model", model, "number", e, "name", e, "isleaf", true);
        }
        save("epm_metricmembertree", "model", model, "number", "Money", "name", "Money", "datatype", "1");
        save("epm_bperiodmembertree", "model", model, "number", "FY2024.M01", "name", "M01", "isleaf", true);
        long dataset = save("eb_dataset", "model", model, "number", number + "_DS", "name", number).getLong("id");
        save("epm_accountmembertree", "model", model, "number", "A1", "name", "A1", "isleaf", true, "dataset", dataset);
        return new long[]{model, dataset};
    }

    /**
     * Adds one dimmapentity row. Inbound schemes pass a source column, or a null source with a
     * fixed member. Outbound schemes pass the target column first and the source dimension second.
     */
    private static DynamicObject mapping(DynamicObject scheme, String target, String source, String fixed) {
        DynamicObject row = scheme.getDynamicObjectCollection("dimmapentity").addNew();
        row.set("dimtarget", target);
        row.set("dimsource", source);
        row.set("dimmembnum", fixed);
        return row;
    }

    /** A table schema of the hub with the columns ("amt" a decimal, the others text), all of them the key if keyed; saved. */
    private static DynamicObject sourceSchema(String number, String name, boolean keyed, String... columns) {
        // The schema is saved before its columns are added and saved again afterwards, so the
        // columns are stored with the record's existing id.
        DynamicObject src = save("isc_metadata_schema", "number", number, "name", name, "type", "TABLE");
        for (String p : columns) {
            DynamicObject prop = src.getDynamicObjectCollection("prop_entryentity").addNew();
            prop.set("prop_name", p);
            prop.set("data_type", "amt".equals(p) ? "decimal(23,10)" : "varchar(50)");
            if (keyed) {
                prop.set("is_primary_key", Boolean.TRUE);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{src});
        return src;
    }

    /**
     * An unsaved active custom-source scheme ("custom in") of the model from src to the plan's staging table tar, the single
     * metric amt, Entity from org, Account from acct, Metric fixed to Money and BudgetPeriod to FY2024.M01.
     */
    private static DynamicObject customScheme(long schemeId, String number, long[] md, DynamicObject src, DynamicObject tar,
            DataIntegrationPlan plan) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_integration");
        scheme.set("id", schemeId);
        // The scheme id is passed in so it matches the id the plan was created with.
        scheme.set("number", number);
        scheme.set("name", "custom in");
        scheme.set("status", Boolean.TRUE);
        scheme.set("type", "1");
        scheme.set("schemetype", "4");
        scheme.set("modelid", md[0]);
        scheme.set("datasetid", md[1]);
        scheme.set("sourceobj", src);
        scheme.set("targetobj", tar);
        // The staging table name and trigger id come from the plan, tying the scheme to what
        // createPlan registered.
        scheme.set("tablename", plan.getTableName());
        scheme.set("triggerid", plan.getTriggerId());
        scheme.set("srcmetrictype", "1");
        // With a single metric, the amt column is the one value column read from each source row.
        scheme.set("srcsinglemetric", "amt");
        mapping(scheme, "Entity", "org", null);
        mapping(scheme, "Account", "acct", null);
        mapping(scheme, "Metric", null, "Money");
        mapping(scheme, "BudgetPeriod", null, "FY2024.M01");
        return scheme;
    }

    /** A run filter on the one member of the dimension. */
    private static List<DataIntegrationQuery> only(String dim, String member) {
        DataIntegrationQuery filter = new DataIntegrationQuery();
        filter.setDimNumber(dim);
        // The member pojo pairs the member number with "10", as the run filter expects.
        filter.setDataIntegrationMemberPojoList(Collections.singletonList(new DataIntegrationMemberPojo(member, "10")));
        return Collections.singletonList(filter);
    }

    /**
     * Builds a run condition for one scheme: bizModelId 0, action id set to the scheme id plus
     * one, and out choosing the direction of the run.
     */
    private static ExecuteCondition condition(long model, long scheme, boolean out) {
        ExecuteCondition condition = new ExecuteCondition();
        condition.setModelId(model);
        condition.setBizModelId(0L);
        condition.setActionId(scheme + 1);
        condition.setOut(out);
        condition.setTargetSchemeIds(Collections.singleton(scheme));
        return condition;
    }

    private static String logStatus(long scheme) {
        // Each test runs its scheme once, so queryOne reads that run's single log row.
        return QueryServiceHelper.queryOne("eb_integration_log", "status", new QFilter[]{new QFilter("integration", "=", scheme)})
                .getString("status");
    }

    @Test
    void customSourceRowsComeIntoTheCube() {
        long[] md = model("DI_IN");
        DynamicObject ds = save("isc_data_source", "number", "EPM_DS", "name", "epm");
        DynamicObject src = sourceSchema("SRC_BAL", "balances", false, "org", "acct", "amt");
        // The same id goes to createPlan and to the scheme, so the plan's staging table and
        // trigger belong to that scheme.
        long schemeId = 5_770_001L;
        // the plan registers the staging table with the hub and starts a data copy into it
        DataIntegrationPlan plan = DataIntegrationService.getInstance().createPlan(schemeId, md[0], md[1], src.getLong("id"), ds.getLong("id"));
        DynamicObject tar = BusinessDataServiceHelper.loadSingle(plan.getTargetObjId(), "isc_metadata_schema");
        // The staging schema's number is the plan's table name with "@epm" appended, and it has
        // one column per source column (org, acct, amt).
        assertEquals(plan.getTableName() + "@epm", tar.getString("number"));
        assertEquals(3, tar.getDynamicObjectCollection("prop_entryentity").size());

        DynamicObject scheme = customScheme(schemeId, "DI_IN_1", md, src, tar, plan);
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        // The rows are added to the hub's table after the scheme is saved and before the run.
        List<Map<String, Object>> source = IntegrationHub.table("SRC_BAL");
        source.add(row("org", "E1", "acct", "A1", "amt", new BigDecimal("120")));
        source.add(row("org", "E2", "acct", "A1", "amt", new BigDecimal("30")));

        // the hub copies the rows into the staging table and calls the scheme's callback service
        DataIntegrationStart.getInstance(condition(md[0], schemeId, false)).run(false);

        assertEquals(IntegrationExecStatus.SUSS.getVal(), logStatus(schemeId));
        Map<String, BigDecimal> cells = cells(md);
        // Every dimension except Entity is fixed, so each source row becomes one cell keyed by its
        // entity: E1 120, E2 30.
        assertEquals(0, new BigDecimal("120").compareTo(cells.get("E1")), cells.toString());
        assertEquals(0, new BigDecimal("30").compareTo(cells.get("E2")), cells.toString());
    }

    @Test
    void aFilteredCustomRunLeavesTheDataCopyAsItWas() {
        long[] md = model("DI_INF");
        DynamicObject ds = save("isc_data_source", "number", "INF_DS", "name", "epm");
        DynamicObject src = sourceSchema("SRC_INF", "balances", false, "org", "acct", "amt");
        long schemeId = 5_770_101L;
        DataIntegrationPlan plan = DataIntegrationService.getInstance().createPlan(schemeId, md[0], md[1], src.getLong("id"), ds.getLong("id"));
        DynamicObject tar = BusinessDataServiceHelper.loadSingle(plan.getTargetObjId(), "isc_metadata_schema");
        DynamicObject scheme = customScheme(schemeId, "DI_INF_1", md, src, tar, plan);
        // The scheme gets an Entity range row, and the condition below filters the run to the
        // single entity E1.
        DynamicObject range = scheme.getDynamicObjectCollection("interangeentry").addNew();
        range.set("rangedimnum", "Entity");
        range.set("rangegetvalway", "1");
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        IntegrationHub.table("SRC_INF").add(row("org", "E1", "acct", "A1", "amt", new BigDecimal("120")));
        IntegrationHub.table("SRC_INF").add(row("org", "E2", "acct", "A1", "amt", new BigDecimal("30")));
        ExecuteCondition condition = condition(md[0], schemeId, false);
        condition.setFilters(only("Entity", "E1"));

        DataIntegrationStart.getInstance(condition).run(false);

        // E2's row is in the source too, so having only E1 in the cube shows the filter took
        // effect.
        assertEquals(Collections.singleton("E1"), cells(md).keySet());
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle(plan.getTriggerId(), "isc_data_copy_trigger");
        // The trigger leads to its data copy record; after the run that copy still has no
        // parameter or filter entries.
        DynamicObject copy = BusinessDataServiceHelper.loadSingle(trigger.getDynamicObject("data_copy").getPkValue(), "isc_data_copy");
        assertEquals(0, copy.getDynamicObjectCollection("param_entries").size() + copy.getDynamicObjectCollection("filter_entries").size());
    }

    @Test
    void aSourceKeyOfTwoColumnsTakesRowsSharingOneOfThem() {
        long[] md = model("DI_PK");
        DynamicObject ds = save("isc_data_source", "number", "PK_DS", "name", "epm");
        // Both columns are marked as key and there is no amount column.
        DynamicObject src = sourceSchema("SRC_PK", "keyed", true, "org", "acct");
        DataIntegrationPlan plan = DataIntegrationService.getInstance().createPlan(5_770_301L, md[0], md[1], src.getLong("id"), ds.getLong("id"));

        // Staging columns carry an f prefix (org becomes forg); the two rows share A1 and differ
        // only in org, and both are stored.
        DB.execute(DBRoute.of("epm"), "insert into " + plan.getTableName() + " (forg, facct) values ('E1', 'A1'), ('E2', 'A1')");
        assertEquals(Integer.valueOf(2), DB.query(DBRoute.of("epm"), "select count(*) from " + plan.getTableName(),
                rs -> rs.next() ? rs.getInt(1) : 0));
    }

    /** An output scheme of the model's cell E1/A1/Money/FY2024.M01 = 75 to a target of the type, run; its log status. */
    private static String runOut(String number, String targetType) {
        // Uses "amount" as the name of the target's value column.
        return runOut(number, targetType, "amount");
    }

    private static String runOut(String number, String targetType, String valueField) {
        long[] md = model(number);
        // The prediction model places 75.0 at E1/A1/Money, with its single index FY2024.M01 giving
        // the period.
        PredModel data = new PredModel();
        data.setMembers(Arrays.asList("E1", "A1", "Money"));
        data.setDimViewMap(new HashMap<>());
        data.setDataUnit("1");
        data.setPredIndexNumberList(Collections.singletonList("FY2024.M01"));
        data.setPredDataList(Collections.singletonList(75.0));
        WriteService.getInstance().write(md[0], md[1], 0L, 0L, Collections.singletonList(data));
        DynamicObject ds = save("isc_data_source", "number", number + "_EPM", "name", "epm");
        DynamicObject erp = save("isc_data_source", "number", number + "_ERP", "name", "erp");
        DynamicObject tar = save("isc_metadata_schema", "number", number + "_TAR", "name", "budget", "type", targetType, "group", erp);
        for (String p : new String[]{"org", "acct", valueField, "id"}) {
            DynamicObject prop = tar.getDynamicObjectCollection("prop_entryentity").addNew();
            prop.set("prop_name", p);
            // The value column is text of 40 characters, id is a bigint and the only key, and the
            // other columns are varchar(50).
            prop.set("data_type", valueField.equals(p) ? "varchar(40)" : "id".equals(p) ? "bigint" : "varchar(50)");
            prop.set("is_primary_key", "id".equals(p));
        }
        SaveServiceHelper.save(new DynamicObject[]{tar});
        // Offsetting the model id gives each model's out scheme its own id.
        long schemeId = md[0] + 100;
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_integration_out");
        scheme.set("id", schemeId);
        scheme.set("number", number);
        scheme.set("name", "out");
        scheme.set("status", Boolean.TRUE);
        scheme.set("type", "2");
        scheme.set("modelid", md[0]);
        scheme.set("datasetid", md[1]);
        scheme.set("targetobj", tar);
        scheme.set("targetsys", erp);
        scheme.set("srcsinglemetric", valueField);
        scheme.set("pkfield", "id");
        mapping(scheme, "org", "Entity", null);
        mapping(scheme, "acct", "Account", null);
        DataIntegrationPlan plan = DataIntegrationService.getInstance().createOutPlan(schemeId, md[0], md[1], ds.getLong("id"),
                tar.getLong("id"), scheme.getDynamicObjectCollection("dimmapentity"), valueField, "id");
        scheme.set("tablename", plan.getTableName());
        scheme.set("triggerid", plan.getTriggerId());
        SaveServiceHelper.save(new DynamicObject[]{scheme});

        DataIntegrationStart.getInstance(condition(md[0], schemeId, true)).run(false);
        return logStatus(schemeId);
    }

    @Test
    void cubeDataGoesOutToATable() {
        assertEquals(IntegrationExecStatus.SUSS.getVal(), runOut("DI_OUT", "TABLE"));
        // A TABLE target stores the sent rows under the target schema's number, here one row.
        List<Map<String, Object>> out = IntegrationHub.table("DI_OUT_TAR");
        assertEquals(1, out.size(), out.toString());
        assertEquals("E1", out.get(0).get("org"));
        assertEquals(0, new BigDecimal("75").compareTo(new BigDecimal(out.get(0).get("amount").toString())));
    }

    @Test
    void aValueFieldNamedInCapitalsGoesOutWithTheCellValue() {
        // The value column is named "Amount" in capitals; the cell must still reach it under that
        // exact key.
        assertEquals(IntegrationExecStatus.SUSS.getVal(), runOut("DI_OUTC", "TABLE", "Amount"));
        List<Map<String, Object>> out = IntegrationHub.table("DI_OUTC_TAR");
        assertEquals(1, out.size(), out.toString());
        // String.valueOf reads whatever type the stored value has before the decimal comparison.
        assertEquals(0, new BigDecimal("75").compareTo(new BigDecimal(String.valueOf(out.get(0).get("Amount")))), out.toString());
    }

    @Test
    void cubeDataGoesToAServiceOfTheOtherSystem() {
        // An API target records the call under the ERP source's number; bgDatas holds each row as
        // "column:member" strings followed by the value text "75.0".
        assertEquals(IntegrationExecStatus.SUSS.getVal(), runOut("DI_EAS", "API"));
        List<Map<String, Object>> calls = IntegrationHub.table("DI_EAS_ERP");
        assertEquals(1, calls.size());
        assertEquals(Collections.singletonList(Arrays.asList("org:E1", "acct:A1", "75.0")), calls.get(0).get("bgDatas"));
    }

    @Test
    void consolidationDataComesIntoTheCube() {
        long[] md = model("DI_BCM");
        long bcm = save("bcm_model", "number", "BCM1", "name", "consolidation").getLong("id");
        long orgView = save("bcm_cslscheme", "number", "CS1", "name", "orgs", "model", bcm).getLong("id");
        Map<String, DynamicObject> members = new HashMap<>();
        String[][] bcmMembers = {{"Entity", "E1"}, {"Entity", "E2"}, {"Account", "A1"}, {"Year", "FY2024"}, {"Period", "M_M01"}, {"Scenario", "S1"}};
        for (String[] m : bcmMembers) {
            // Each member form name is built from the lowercased dimension number, e.g. "Entity"
            // gives "bcm_entitymembertree".
            String form = "bcm_" + m[0].toLowerCase() + "membertree";
            long dim = save("bcm_dimension", "model", bcm, "number", m[0], "name", m[0], "memberform", form).getLong("id");
            // Members are keyed by their own number so that E1 can be picked as the source range
            // below.
            members.put(m[1], save(form, "model", bcm, "dimension", dim, "number", m[1], "name", m[1], "cslscheme", orgView));
        }
        // Three consolidation values: E1 in S1 is 500, E1 in S2 is 7, and E2 in S1 is 40.
        ConsolidationCube.put("BCM1", new BigDecimal("500"), "Entity", "E1", "Account", "A1", "Year", "FY2024", "Period", "M_M01", "Scenario", "S1");
        ConsolidationCube.put("BCM1", new BigDecimal("7"), "Entity", "E1", "Account", "A1", "Year", "FY2024", "Period", "M_M01", "Scenario", "S2");
        ConsolidationCube.put("BCM1", new BigDecimal("40"), "Entity", "E2", "Account", "A1", "Year", "FY2024", "Period", "M_M01", "Scenario", "S1");
        long schemeId = 5_770_201L;
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_integration");
        scheme.set("id", schemeId);
        scheme.set("number", "DI_BCM_1");
        scheme.set("name", "bcm in");
        scheme.set("status", Boolean.TRUE);
        scheme.set("type", "1");
        scheme.set("schemetype", "2");
        scheme.set("modelid", md[0]);
        scheme.set("datasetid", md[1]);
        scheme.set("srcmodel", bcm);
        scheme.set("srcorgview", orgView);
        // The source range holds only E1, so E2's 40 is not taken.
        scheme.getDynamicObjectCollection("srcrangememrecord").addNew().set("fbasedataid", members.get("E1"));
        // Columns: source dimension, fixed source member, target dimension, fixed target member.
        // Year and Period together become BudgetPeriod, Scenario is pinned to S1 with no target,
        // and Metric is fixed to Money with no source.
        String[][] maps = {{"Entity", null, "Entity", null}, {"Account", null, "Account", null}, {"Year-Period", null, "BudgetPeriod", null},
                {"Scenario", "S1", null, null}, {null, null, "Metric", "Money"}};
        for (String[] m : maps) {
            DynamicObject row = scheme.getDynamicObjectCollection("bcmdimmapentity").addNew();
            row.set("bcmdimsourcenumber", m[0]);
            row.set("bcmpointsourcemem", m[1]);
            row.set("bcmdimtarnumber", m[2]);
            row.set("bcmpointtarmem", m[3]);
        }
        DynamicObject range = scheme.getDynamicObjectCollection("interangeentry").addNew();
        range.set("rangedimnum", "BudgetPeriod");
        range.set("rangegetvalway", "1");
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        ExecuteCondition condition = condition(md[0], schemeId, false);
        condition.setFilters(only("BudgetPeriod", "FY2024.M01"));

        DataIntegrationStart.getInstance(condition).run(false);

        assertEquals(IntegrationExecStatus.SUSS.getVal(), logStatus(schemeId));
        Map<String, BigDecimal> cells = cells(md);
        // Only E1 in S1 remains: E2 is outside the range and S2's 7 falls outside the pinned
        // scenario, so the cube holds one cell of 500.
        assertEquals(1, cells.size(), cells.toString());
        assertEquals(0, new BigDecimal("500").compareTo(cells.get("E1")), cells.toString());
    }

    /**
     * Reads every stored cell of the model's dataset with no member filter. Each row has the value
     * at index 0 and the Entity member at index 1, following DIMS. The cells are keyed by entity,
     * so a later row for the same entity overwrites an earlier one.
     */
    private static Map<String, BigDecimal> cells(long[] md) {
        Map<String, BigDecimal> cells = new HashMap<>();
        for (Object[] r : OlapManager.getInstance().readDetail(md[0], md[1], DIMS, new HashMap<String, List<String>>(), null)) {
            cells.put(r[1] + "", new BigDecimal(String.valueOf(r[0])));
        }
        return cells;
    }

    /**
     * Builds a map from alternating key and value arguments, e.g. row("org", "E1", "amt", 120)
     * gives {org=E1, amt=120}.
     */
    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            row.put((String) kv[i], kv[i + 1]);
        }
        return row;
    }
}
