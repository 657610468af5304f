/*
 * Builds a nine-dimension model with two accounts and two months, writes budget, occupation and
 * execution cells to the cube, and saves an execution scheme of seven value columns plus one
 * formula column. It then fills an AnalyseQueryParameter the way the analysis form does and checks
 * the rows that AnalyseBudgetQueryService.getAnalyseData returns. Two more tests pass those rows
 * to ExecAnalyseThreadService workers, which fill a report model's entry rows, switch the member
 * display and change the unit; the test waits on a CountDownLatch after each step. analyse sets
 * modelId, datasetId and p, which cell, fill, unitParameter and the assertions read, so each test
 * calls analyse first.
 */
package kd.epm.eb.business.executeanalyse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.TestStore.save;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.olap.dataSources.OlapCube;
import kd.bos.report.IReportView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.FillRowValueParameter;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.UpdateRowUnitParameter;
import kd.epm.eb.olap.service.OlapManager;

/**
 * An execution analysis of accounts by month (and the cumulative range) reads budget, occupation and execution from
 * the cube and derives actual, balance, rate, control balance and a scheme formula (budget - execution) from them.
 */
class AnalyseBudgetQueryServiceTest {

    /**
     * The order of DIMS fixes the positions in cell's member array and the rows of MEMBERS.
     */
    private static final String[] DIMS = {"Entity", "Account", "BudgetPeriod", "Version", "DataType", "AuditTrail", "Currency",
            "ChangeType", "Metric"};
    /**
     * MEMBERS[d] lists the leaf members of DIMS[d], covering both the budget and the actual
     * coordinates that cell writes to.
     */
    private static final String[][] MEMBERS = {{"E01"}, {"A001", "A002"}, {"FY2024.M01", "FY2024.M02"}, {"V1", "ACTUAL"},
            {"Budget", "Actual"}, {"EntityInput", "BudgetOccupation"}, {"CNY"}, {"CurrentPeriod", "Occupation", "Execute", "ActualChanges"},
            {"Money"}};

    private long modelId;
    private long datasetId;

    /** A cell of E01/CNY/Money: budget cells on V1/Budget/CurrentPeriod, the others on ACTUAL/Actual. */
    private void cell(String account, String period, String changeType, String value) {
        // Only CurrentPeriod counts as a budget cell. Occupation and Execute go to version ACTUAL
        // and data type Actual.
        boolean budget = "CurrentPeriod".equals(changeType);
        // Positions follow DIMS: entity, account, period, version, data type, audit trail,
        // currency, change type, metric.
        String[] m = {"E01", account, period, budget ? "V1" : "ACTUAL", budget ? "Budget" : "Actual", "EntityInput", "CNY", changeType, "Money"};
        Map<String, String> members = new LinkedHashMap<>();
        for (int i = 0; i < DIMS.length; i++) {
            members.put(DIMS[i], m[i]);
        }
        OlapCube.get(OlapManager.getInstance().getCubeNumber(modelId, datasetId)).save(members, "fmoney", new BigDecimal(value), false);
    }

    /**
     * Holds the parameter built by the latest analyse call; fill and unitParameter copy its keys
     * and settings.
     */
    private AnalyseQueryParameter p;
    /**
     * The formula column's id becomes part of its column key, "formula" + id.
     */
    private DynamicObject formula;

    /** The analysis rows of A001 and A002 over FY2024.M01, FY2024.M02 and the range. */
    private List<Object[]> analyse() {
        RequestContext.getOrCreate().setCurrUserId(1001L);
        modelId = save("epm_model", "number", "TM8", "shownumber", "TM8", "name", "TM8", "reporttype", "7").getLong("id");
        long bizModelId = save("eb_businessmodel", "number", "TM8_BM", "name", "bm", "model", modelId).getLong("id");
        datasetId = save("eb_dataset", "number", "TM8_DS", "name", "ds", "model", modelId, "businessmodel", bizModelId).getLong("id");
        // Each dimension gets a level 1 root and level 2 leaves with longnumber Dim!member. Every
        // leaf carries datatype "1" and the dataset id, whatever its dimension.
        for (int d = 0; d < DIMS.length; d++) {
            String entity = SysDimensionEnum.getEnumByNumber(DIMS[d]).getMemberTreemodel();
            long dim = save("epm_dimension", "model", modelId, "number", DIMS[d], "name", DIMS[d], "dseq", d + 1, "issysdimension", true,
                    "membermodel", entity).getLong("id");
            long root = save(entity, "model", modelId, "dimension", dim, "number", DIMS[d], "name", DIMS[d], "longnumber", DIMS[d],
                    "level", 1, "isleaf", false, "dseq", 1, "parent", 0L).getLong("id");
            for (String c : MEMBERS[d]) {
                save(entity, "model", modelId, "dimension", dim, "number", c, "name", c, "longnumber", DIMS[d] + "!" + c, "level", 2,
                        "isleaf", true, "dseq", 2, "parent", root, "datatype", "1", "dataset", datasetId);
            }
        }
        // The data are: A001 in M01 with budget 100, occupation 30 and execution 20; A001 in M02
        // with budget 60; A002 in M02 with budget 50 and execution 10. A002 has no cells in M01.
        cell("A001", "FY2024.M01", "CurrentPeriod", "100");
        cell("A001", "FY2024.M01", "Occupation", "30");
        cell("A001", "FY2024.M01", "Execute", "20");
        cell("A001", "FY2024.M02", "CurrentPeriod", "60");
        cell("A002", "FY2024.M02", "CurrentPeriod", "50");
        cell("A002", "FY2024.M02", "Execute", "10");

        // the scheme's columns as the analysis form reads them
        long scheme = 9_881_000L;
        Map<String, Long> colIds = new HashMap<>();
        int order = 1;
        // Value columns with coltype "1" get orders 1 to 7, and their ids are kept by number to
        // build the formula expression.
        for (String n : new String[]{"budget", "occupy", "execute", "actual", "balance", "budactrate", "controlbalance"}) {
            colIds.put(n, save("eb_execcolentity", "exescheme", scheme, "number", n, "name", n, "isshow", true, "coltype", "1",
                    "order", order++).getLong("id"));
        }
        // A coltype "2" column placed after the seven, whose expression A<budget id>-A<execute id>
        // is budget minus execution, formatted #,##0.00.
        formula = save("eb_execcolentity", "exescheme", scheme, "name", "B-E", "isshow", true, "coltype", "2",
                "order", order, "formula", "{\"expr\":\"A" + colIds.get("budget") + "-A" + colIds.get("execute") + "\",\"fm\":\"#,##0.00\"}");
        // The number depends on the generated id, so it is set after the first save and saved
        // again.
        formula.set("number", "formula" + formula.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{formula});
        // The settings are read back from the store by scheme id, so they include the formula
        // column.
        List<SchemeColSetting> cols = ExecuteAnalyseUtil.getInstance().getSchemeColSettingsById(scheme);

        // the parameter as the analysis form fills it: accounts in rows, months (and the range) in columns
        AnalyseBudgetQueryService service = AnalyseBudgetQueryService.getInstance();
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        p = new AnalyseQueryParameter();
        p.setModelId(modelId);
        p.setDatasetId(datasetId);
        p.setBizModelId(bizModelId);
        p.setModelCacheHelper(cache);
        p.setDimensionList(cache.getDimensionNums(datasetId));
        p.setColSettings(cols);
        // Maps column keys to dimensions, starting with the account column.
        Map<String, String> colKeys = new LinkedHashMap<>();
        colKeys.put("account", "Account");
        p.getColKeyList().add("account");
        // Adds the column keys for each month and for the range column. The assertions look them
        // up as entryentity_<column>_<setting>, for example entryentity_fy2024_m01_budget.
        for (String col : new String[]{"FY2024.M01", "FY2024.M02", "amountRange"}) {
            ExecuteAnalyseUtil.getInstance().addColumn(colKeys, p.getColKeyList(), cols, new ArrayList<>(), col, new HashSet<>(), col);
        }
        p.setColKeys(colKeys);
        // Accounts run down the rows and BudgetPeriod across the columns.
        p.setRowDimKeys(Collections.singletonList("Account"));
        p.setColDimKey("BudgetPeriod");
        Map<String, List<String>> query = new LinkedHashMap<>();
        query.put("Account", new ArrayList<>(Arrays.asList("A001", "A002")));
        query.put("BudgetPeriod", new ArrayList<>(Arrays.asList("FY2024.M01", "FY2024.M02")));
        // Each page dimension has one member, matching the coordinates of the budget cells.
        String[][] page = {{"Entity", "E01"}, {"Version", "V1"}, {"DataType", "Budget"}, {"AuditTrail", "EntityInput"},
                {"Currency", "CNY"}, {"ChangeType", "CurrentPeriod"}, {"Metric", "Money"}};
        p.setPageDimKeys(new ArrayList<>());
        for (String[] pg : page) {
            query.put(pg[0], new ArrayList<>(Collections.singletonList(pg[1])));
            p.getPageDimKeys().add(pg[0]);
        }
        p.setQueryParam(query);
        p.setDimMembers(new HashMap<>());
        // The range column covers both months, so its budget is 100 + 60 = 160 for A001.
        p.setAmountPeriods(new LinkedHashSet<>(Arrays.asList("FY2024.M01", "FY2024.M02")));
        Map<String, String> maxMonth = new HashMap<>();
        maxMonth.put("FY2024.M01", "FY2024.M01");
        maxMonth.put("FY2024.M02", "FY2024.M02");
        // The last month of each column; the range ends at FY2024.M02.
        maxMonth.put("amountRange", "FY2024.M02");
        p.setMaxMonthMap(maxMonth);
        p.setMetricDisplay(Collections.singletonMap("Money", 2));
        p.setExceptAccounts(new HashSet<>());
        p.setCurQueryDataCount(-1);
        // These three calls fill p with the audit trail and the column groups and row control keys
        // that getAnalyseData reads.
        service.queryAuditTrail(p);
        p.setAnalyseColTypeGroup(service.classifyAnalyseColType(p));
        p.setRowDimControlKeys(service.getRowDimControlKeys(p.getRowDimKeys(), colKeys));

        return service.getAnalyseData(p);
    }

    @Test
    void analysisRowsAreComputedFromTheCube() {
        List<Object[]> rows = analyse();
        // One row per account; A001 is first.
        assertEquals(2, rows.size());
        String f = "formula" + formula.getLong("id");
        // Worked values for A001 in M01: actual = 30 + 20 = 50, balance = 100 - 50 = 50, rate = 50
        // / 100 = 50.00%, formula = 100 - 20 = 80. For the range: balance = 160 - 50 = 110, rate =
        // 50 / 160 = 31.25%, formula = 160 - 20 = 140. For A002 in M02: rate = 10 / 50 = 20.00%,
        // formula = 50 - 10 = 40. Cells with no data stay null.
        Object[][] expected = {
                {"A001", "fy2024_m01", "budget", "100.00"}, {"A001", "fy2024_m01", "occupy", "30.00"},
                {"A001", "fy2024_m01", "actual", "50.00"}, {"A001", "fy2024_m01", "balance", "50.00"},
                {"A001", "fy2024_m01", "budactrate", "50.00%"}, {"A001", "fy2024_m01", "controlbalance", "50.00"},
                {"A001", "fy2024_m01", f, "80.00"}, {"A001", "fy2024_m02", "controlbalance", "60.00"},
                {"A001", "amountrange", "budget", "160.00"}, {"A001", "amountrange", "balance", "110.00"},
                {"A001", "amountrange", "budactrate", "31.25%"}, {"A001", "amountrange", f, "140.00"},
                {"A002", "fy2024_m02", "execute", "10.00"}, {"A002", "fy2024_m02", "budactrate", "20.00%"},
                {"A002", "fy2024_m02", f, "40.00"}, {"A002", "fy2024_m01", "actual", null},
                {"A002", "fy2024_m01", "budactrate", null}, {"A001", "fy2024_m02", "actual", null}};
        for (Object[] e : expected) {
            // Rows are chosen by position, which relies on A001 coming first.
            Object[] row = "A001".equals(e[0]) ? rows.get(0) : rows.get(1);
            assertEquals(e[0], row[0]);
            // The value's index is the position of its column key in the parameter's key list.
            Object value = row[p.getColKeyList().indexOf("entryentity_" + e[1] + "_" + e[2])];
            // A null expectation means no value at all, not zero.
            if (e[3] == null) {
                assertNull(value, Arrays.toString(e));
            } else {
                assertEquals(e[3], String.valueOf(value), Arrays.toString(e));
            }
        }
    }

    /**
     * The fill parameter as the report passes it to the worker threads: the analysis rows by account, the accounts to insert
     * (one new entry row of the report model each, the first with every column cleared), shown as name and number.
     */
    private FillRowValueParameter fill(List<Object[]> rows, FormDataModel model, List<String> accounts, int metricScale, int unit) {
        FillRowValueParameter fill = new FillRowValueParameter();
        Map<String, Object[]> data = new HashMap<>();
        // Analysis rows are keyed by their first element, the account number.
        rows.forEach(r -> data.put((String) r[0], r));
        fill.setAnalyseDataMap(data);
        fill.setInsertEntryKeys(accounts);
        fill.setModelCacheHelper(p.getModelCacheHelper());
        fill.setDatasetId(datasetId);
        fill.setColKeyList(p.getColKeyList());
        fill.setColKeys(p.getColKeys());
        fill.setRowDimKeys(p.getRowDimKeys());
        fill.setAnalyseColTypeGroup(p.getAnalyseColTypeGroup());
        // The thread service looks up column settings by id.
        fill.setColSettingMap(p.getColSettings().stream().collect(Collectors.toMap(SchemeColSetting::getId, c -> c)));
        fill.setHasAdjustMemberMap(new HashMap<>());
        fill.setShowType(MemberShowType.NAME_NUMBER);
        fill.setMetricScale(metricScale);
        fill.setUnit(unit);
        // One new entryentity1 row per account, in the order of accounts.
        fill.setNewEntryRows(model.batchCreateNewEntryRow("entryentity1", accounts.size()));
        // Only row 0 is cleared, column by column.
        for (String key : p.getColKeyList()) {
            model.getEntryRowEntity("entryentity1", 0).set(key, null);
        }
        return fill;
    }

    /** The parameter switching the filled rows (the fill's analysis rows and column settings) to another unit. */
    private UpdateRowUnitParameter unitParameter(FillRowValueParameter fill, int metricScale, int unit) {
        UpdateRowUnitParameter parameter = new UpdateRowUnitParameter();
        parameter.setAnalyseDataMap(fill.getAnalyseDataMap());
        parameter.setColKeyList(p.getColKeyList());
        parameter.setColKeys(p.getColKeys());
        parameter.setColSettingMap(fill.getColSettingMap());
        parameter.setDataSetId(datasetId);
        parameter.setMetricScale(metricScale);
        parameter.setModelCacheHelper(p.getModelCacheHelper());
        // Only the account column is treated as a row control key.
        parameter.setRowControlKeys(Collections.singletonList("account"));
        parameter.setUnit(unit);
        return parameter;
    }

    /** The report's rows are filled from the analysis rows by the worker threads, then switched to names and to another unit. */
    @Test
    void theReportRowsAreFilledByTheThreads() throws Exception {
        List<Object[]> rows = analyse();
        FormDataModel model = new FormDataModel("eb_execanalyse");
        // Metric scale 1 with unit 1.
        FillRowValueParameter fill = fill(rows, model, Arrays.asList("A001", "A002"), 1, 1);
        // The worker counts the latch down; await returns false after 30 seconds, which fails the
        // assertion.
        CountDownLatch latch = new CountDownLatch(1);

        ExecAnalyseThreadService.getInstance().createFillRowValueProcessThread(new ReportView(model), fill, latch, 0, 0);

        assertTrue(latch.await(30, TimeUnit.SECONDS));
        DynamicObject a001 = model.getEntryRowEntity("entryentity1", 0);
        // With NAME_NUMBER the name and the number are joined by #, and both are A001.
        assertEquals("A001#A001", a001.getString("account_text"));
        // The expected strings show unit 1 dividing by ten: budget 100 becomes 10.0, the range 160
        // becomes 16.0, formula 140 becomes 14.00 in its own format, and A002's execution 10
        // becomes 1.0.
        assertEquals("10.0", a001.getString("entryentity_fy2024_m01_budget"));
        assertEquals("16.0", a001.getString("entryentity_amountrange_budget"));
        assertEquals("14.00", a001.getString("entryentity_amountrange_formula" + formula.getLong("id")));
        assertEquals("1.0", model.getEntryRowEntity("entryentity1", 1).getString("entryentity_fy2024_m02_execute"));

        // then shown by name, and in hundreds
        ReportView view = new ReportView(model);
        latch = new CountDownLatch(1);
        // Switches the account column from NAME_NUMBER to NAME.
        ExecAnalyseThreadService.getInstance().createUpdateRowShowTypeProcessThread(view, p.getModelCacheHelper(), latch,
                Collections.singletonMap("account", "Account"), null, MemberShowType.NAME_NUMBER, MemberShowType.NAME, 2, 0, 1, datasetId);
        assertTrue(latch.await(30, TimeUnit.SECONDS));
        latch = new CountDownLatch(1);
        // Switches from unit 1 to unit 2. The expected 1.0 and 1.40 show 100 and 140 divided by
        // one hundred.
        UpdateRowUnitParameter unit = unitParameter(fill, 1, 2);
        ExecAnalyseThreadService.getInstance().createUpdateRowUnitProcessThread(view, latch, unit, 2, 0);
        assertTrue(latch.await(30, TimeUnit.SECONDS));
        // a001 is the row reference taken before the updates, so these checks read the values the
        // workers rewrote.
        assertEquals("A001", a001.getString("account_text"));
        assertEquals("1.0", a001.getString("entryentity_fy2024_m01_budget"));
        assertEquals("1.40", a001.getString("entryentity_amountrange_formula" + formula.getLong("id")));
    }

    /** In ten thousands an occupation of 30 keeps its digits in the report rows, filled or switched to that unit. */
    @Test
    void theReportRowsKeepTheFractionOfALargeUnit() throws Exception {
        List<Object[]> rows = analyse();
        FormDataModel model = new FormDataModel("eb_execanalyse");
        // One account, with metric scale 4 and unit 4, which the expected strings show dividing by
        // ten thousand.
        FillRowValueParameter fill = fill(rows, model, Collections.singletonList("A001"), 4, 4);
        CountDownLatch latch = new CountDownLatch(1);

        ExecAnalyseThreadService.getInstance().createFillRowValueProcessThread(new ReportView(model), fill, latch, 0, 0);

        assertTrue(latch.await(30, TimeUnit.SECONDS));
        // Occupation 30 in ten thousands is 0.003, shown with four decimals.
        assertEquals("0.0030", model.getEntryRowEntity("entryentity1", 0).getString("entryentity_fy2024_m01_occupy"));

        // and so when switched to that unit afterwards
        model.getEntryRowEntity("entryentity1", 0).set("entryentity_fy2024_m01_occupy", null);
        latch = new CountDownLatch(1);
        UpdateRowUnitParameter unit = unitParameter(fill, 4, 4);
        ExecAnalyseThreadService.getInstance().createUpdateRowUnitProcessThread(new ReportView(model), latch, unit, 1, 0);
        assertTrue(latch.await(30, TimeUnit.SECONDS));
        assertEquals("0.0030", model.getEntryRowEntity("entryentity1", 0).getString("entryentity_fy2024_m01_occupy"));
    }

    /**
     * Wraps a FormDataModel as a report view so the thread service calls can write into it.
     */
    private static class ReportView extends FormView implements IReportView {
        ReportView(FormDataModel model) {
            super(null, model);
        }
    }
}
