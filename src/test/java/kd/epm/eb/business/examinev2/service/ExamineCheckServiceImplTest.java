/*
 * Exercises ExamineCheckServiceImpl against cube values laid down through an ExamineFixture, with
 * a rule bound to templates via t_eb_examine_temp. A single check runs on a hand-built range. A
 * multi check runs on ranges that getReportCheckRange derives from report processes, and a check
 * over all children runs on a task list and the templates collected here. Stored results are read
 * back through the report, cross-data and paging services, including masking under a member
 * permission. The fields belong to the running test and are set at its start.
 */
package kd.epm.eb.business.examinev2.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.TestStore.save;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.examinev2.vo.ReportShowExamineVo;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV2;
import kd.epm.eb.common.examine.request.ExamineCheckAllChildRequest;
import kd.epm.eb.common.examine.request.MultiExamineCheckRequest;
import kd.epm.eb.common.examine.request.ReportCheckRangeRequest;
import kd.epm.eb.common.examine.request.SchemeOrTaskReqeust;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.examine.request.SingleExamineCheckRequest;

/** A single examine check of a report compares the cube values by the rule's formula: A001 >= A002 fails at 10 vs 30 and passes at 40 vs 30. */
class ExamineCheckServiceImplTest {

    /**
     * Fixture of the running test; id and report read it, so each test sets it first.
     */
    private ExamineFixture f;
    /**
     * Rule that report binds each new template to; it must be set before report is called.
     */
    private long rule;
    /**
     * Templates made by report. Its size also numbers new templates, e.g. TRE5T0 then TRE5T1.
     */
    private final Set<Long> templates = new HashSet<>();

    @Test
    void singleCheckComparesCubeValues() {
        f = new ExamineFixture("TRE5EX");
        // 10 against 30 makes the rule fail on the first run.
        f.cell("A001", "10");
        f.cell("A002", "30");
        long tpl = save("eb_templateentity", "number", "TRE5T1", "name", "T1", "model", f.modelId).getLong("id");
        f.ruleOn(tpl, "TRE5R1");

        SingleExamineCheckRequest req = new SingleExamineCheckRequest();
        req.setModelId(f.modelId);
        req.setProcessTypeEnum(ProcessTypeEnum.values()[0]);
        req.setTriggerEvent(TriggerEventEnum.PREPARING_CHECK);
        ReportCheckRange range = new ReportCheckRange();
        range.setTemplateId(tpl);
        range.setDatasetId(f.datasetId);
        range.setReportProcessId(9_850_555L);
        range.setBizModelId(f.bizModelId);
        Map<String, Set<String>> cr = new LinkedHashMap<>();
        // BASE alternates dimension number and member, so each pair becomes one fixed member of
        // the range.
        for (int i = 0; i < ExamineFixture.BASE.length; i += 2) {
            cr.put(ExamineFixture.BASE[i], new HashSet<>(Collections.singleton(ExamineFixture.BASE[i + 1])));
        }
        // Account is the only dimension with two members, and the relation lists A001 and A002 as
        // its rows.
        cr.put("Account", new HashSet<>(Arrays.asList("A001", "A002")));
        ReportRelation rel = new ReportRelation();
        rel.setDimNumbers(new String[]{"Account"});
        rel.addMemberRelation(new String[]{"A001"});
        rel.addMemberRelation(new String[]{"A002"});
        range.setCheckRangeList(new ArrayList<>(Collections.singletonList(new CheckRange(1, new HashMap<>(), cr, new ArrayList<>(Collections.singletonList(rel))))));
        req.setReportCheckRange(range);

        ExamineCheckReport failed = ExamineCheckServiceImpl.getInstance().singleCheck(req);
        assertNotNull(failed);
        assertEquals(ExamineCheckResultEnum.NoPass, failed.getExamineCheckResultEnum());

        // With A001 raised to 40, 40 >= 30 holds and the same request passes.
        f.cell("A001", "40");
        ExamineCheckReport passed = ExamineCheckServiceImpl.getInstance().singleCheck(req);
        assertEquals(ExamineCheckResultEnum.Pass, passed.getExamineCheckResultEnum());
    }

    /**
     * Dynamic layout: rows hold Account A001 and A002, the column holds Metric Money, all at scope
     * 10.
     */
    private static final String DYNAMIC = "\"partitionSetting\":{\"rowPartition\":[{\"rowColDimensionEntries\":["
            + "{\"dimension\":{\"number\":\"Account\"},\"members\":[{\"number\":\"A001\",\"scope\":10},{\"number\":\"A002\",\"scope\":10}]}]}],"
            + "\"colPartition\":[{\"rowColDimensionEntries\":[" + page("Metric", "Money") + "]}]}";

    /** On submit, the reports are checked against the rules of their templates; a report whose template has none loses its old result. */
    @Test
    void multiCheckChecksTheSubmittedReports() {
        f = new ExamineFixture("TRE5MC");
        f.cell("A001", "10");
        f.cell("A002", "30");
        rule = f.ruleOn(save("eb_templateentity", "number", "TRE5MC0", "name", "T", "model", f.modelId).getLong("id"), "TRE5MC");
        // Two reports on separate templates, each bound to the rule by report.
        long bound = report(DYNAMIC);
        long unbound = report(DYNAMIC);
        // The unbound report's template loses its rule binding again, and an old result row is
        // stored for that report.
        DB.execute(DBRoute.of("epm"), "delete from t_eb_examine_temp where fbasedataid = ?", new Object[]{QueryServiceHelper.queryOne("eb_reportprocess", "template", new QFilter[]{new QFilter("id", "=", unbound)}).getLong("template")});
        save("eb_examine_result_report", "model", f.modelId, "reportprocess", unbound);
        ReportCheckRangeRequest rangeReq = new ReportCheckRangeRequest();
        rangeReq.setModel(f.modelId);
        SchemeOrTaskReqeust reports = new SchemeOrTaskReqeust();
        reports.setReportProcessId(new ArrayList<>(Arrays.asList(bound, unbound)));
        reports.setReportProcessType(ProcessTypeEnum.REPORT.getIndex());
        reports.setTaskProcessId(save("eb_schemeassign", "model", f.modelId).getLong("id"));
        rangeReq.setReportList(Collections.singletonList(reports));
        MultiExamineCheckRequest req = new MultiExamineCheckRequest();
        req.setModelId(f.modelId);
        req.setTriggerEvent(TriggerEventEnum.BUDGET_TABLE_SUBMIT);
        req.setProcessTypeEnum(ProcessTypeEnum.REPORT);
        // The service derives the report ranges itself from the report process ids.
        req.setReportCheckRangeList(ExamineCheckServiceImpl.getInstance().getReportCheckRange(rangeReq));

        List<ExamineCheckReport> checked = ExamineCheckServiceImpl.getInstance().multiCheck(req);
        // Only the bound report is checked; the unbound one yields no report.
        assertEquals(1, checked.size());
        assertEquals(bound, checked.get(0).getReportProcessId());
        assertEquals(ExamineCheckResultEnum.NoPass, checked.get(0).getExamineCheckResultEnum());
        assertEquals(1, QueryServiceHelper.query("eb_examine_result_report", "id", new QFilter[]{new QFilter("reportprocess", "=", bound)}).size());
        // The bound report has exactly one result row, and the unbound report's old row is gone.
        assertEquals(0, QueryServiceHelper.query("eb_examine_result_report", "id", new QFilter[]{new QFilter("reportprocess", "=", unbound)}).size());
    }

    private long id(String dim, String number) {
        // Member id from the model cache, looked up with view id 0.
        return ModelCacheContext.getOrCreate(f.modelId).getMember(dim, 0L, number).getId();
    }

    /**
     * One dimension with one member at scope 10, e.g. page("Metric", "Money").
     */
    private static String page(String dim, String member) {
        return "{\"dimension\":{\"number\":\"" + dim + "\"},\"members\":[{\"number\":\"" + member + "\",\"scope\":10}]}";
    }

    /** A report of E01 on a new template of the given layout, the rule bound to it. */
    private long report(String layout) {
        // Page members fix the other dimensions; entity, period, data type and version match the
        // report process saved below.
        String pages = page("Entity", "E01") + "," + page("BudgetPeriod", "FY2024.M01") + "," + page("Version", "V1") + "," + page("DataType", "Budget")
                + "," + page("AuditTrail", "EntityInput") + "," + page("Currency", "CNY") + "," + page("ChangeType", "CurrentPeriod");
        // The template JSON is the page members followed by the layout, e.g.
        // {"pagemembentry":[...],"partitionSetting":{...}}.
        long tpl = save("eb_templateentity", "number", "TRE5T" + templates.size(), "name", "T", "model", f.modelId, "dataset", f.datasetId,
                "data", "{\"pagemembentry\":[" + pages + "]," + layout + "}").getLong("id");
        templates.add(tpl);
        DB.execute(DBRoute.of("epm"), "insert into t_eb_examine_temp (fid, fbasedataid) values (?, ?)", new Object[]{rule, tpl});
        return save("eb_reportprocess", "model", f.modelId, "template", tpl, "entity", id("Entity", "E01"), "period", id("BudgetPeriod", "FY2024.M01"),
                "datatype", id("DataType", "Budget"), "version", id("Version", "V1")).getLong("id");
    }

    /**
     * A cell at the given zero-based row and column, tagged with one dimension member.
     */
    private static String tagged(int row, int col, String dim, String number) {
        return "{\"row\":" + row + ",\"col\":" + col + ",\"userObject\":{\"dimnumber\":\"" + dim + "\",\"number\":\"" + number + "\"}}";
    }

    /** The reports of a dynamic and of a fixed template of the org below are checked, and the result is stored. */
    @Test
    void checkAllChildChecksTheReportsOfTheOrgsBelow() {
        f = new ExamineFixture("TRE5AC");
        f.cell("A001", "10");
        f.cell("A002", "30");
        long first = save("eb_templateentity", "number", "TRE5AC0", "name", "T", "model", f.modelId).getLong("id");
        rule = f.ruleOn(first, "TRE5AC");
        long report = report(DYNAMIC);
        // Fixed layout: areas A1:B3 and D1:E3 on sheet S. Money heads each area's second column
        // and A001 and A002 run down its first. In D1:E3, D is column 3, so Money sits at (0,4)
        // and A001 at (1,3).
        long fixed = report("\"areaRanges\":[{\"areaRange\":\"A1:B3\",\"rowdims\":[\"Account\"],\"coldims\":[\"Metric\"],\"areaSheet\":{\"sheetName\":\"S\","
                + "\"cells\":[" + tagged(0, 1, "Metric", "Money") + "," + tagged(1, 0, "Account", "A001") + "," + tagged(2, 0, "Account", "A002") + "]}},"
                + "{\"areaRange\":\"D1:E3\",\"rowdims\":[\"Account\"],\"coldims\":[\"Metric\"],\"areaSheet\":{\"sheetName\":\"S\","
                + "\"cells\":[" + tagged(0, 4, "Metric", "Money") + "," + tagged(1, 3, "Account", "A001") + "," + tagged(2, 3, "Account", "A002") + "]}}]");
        long taskList = save("eb_tasklist", "model", f.modelId, "number", "TRE5TL", "name", "TL").getLong("id");

        ExamineCheckAllChildRequest req = new ExamineCheckAllChildRequest();
        req.setModelId(f.modelId);
        req.setProcessType(ProcessTypeEnum.TASK.getIndex());
        req.setTaskListId(taskList);
        req.setEntityViewId(0L);
        // The check starts from the member numbered Entity and must reach the reports of E01.
        req.setEntityId(id("Entity", "Entity"));
        req.setPeriodId(id("BudgetPeriod", "FY2024.M01"));
        req.setDataTypeId(id("DataType", "Budget"));
        req.setVersionId(id("Version", "V1"));
        // Only the two templates made by report; the first template, used just to create the rule,
        // is left out.
        req.setTemplateIdSet(templates);
        List<ExamineCheckReport> reports = ExamineCheckServiceImpl.getInstance().checkAllChild(req);
        assertEquals(new HashSet<>(Arrays.asList(report, fixed)), reports.stream().map(ExamineCheckReport::getReportProcessId).collect(Collectors.toSet()));
        assertTrue(reports.stream().allMatch(r -> r.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoPass));

        assertEquals(1, QueryServiceHelper.query("eb_examine_result_report", "id", new QFilter[]{new QFilter("reportprocess", "=", fixed)}).size());
        // the failed row is stored with the report's members and both sides' values, and shown on the cells it reads
        DynamicObject row = QueryServiceHelper.queryOne("eb_examine_result_report", "entity,leftvalue,rightvalue",
                new QFilter[]{new QFilter("reportprocess", "=", report)});
        assertEquals(id("Entity", "E01"), row.getLong("entity"));
        // Left is A001's 10 and right is A002's 30.
        assertEquals(0, new BigDecimal("10").compareTo(row.getBigDecimal("leftvalue")));
        assertEquals(0, new BigDecimal("30").compareTo(row.getBigDecimal("rightvalue")));
        List<ExamineCheckReportV1> stored = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessV1(report);
        assertEquals(ExamineCheckResultEnum.NoPass, stored.get(0).getExamineCheckResultEnum());
        Map<String, String> cell = new HashMap<>();
        cell.put("Account", "A002");
        // The cell on A002 finds the one failed result that reads it.
        List<ReportShowExamineVo> shown = ExamineCheckReportServiceImpl.getInstance().queryCellRefExamine(f.modelId, f.datasetId, report, cell, new HashMap<>());
        // On failure the message shows the stored details.
        assertEquals(1, shown.size(), String.valueOf(stored.get(0).getExamineCheckReportDetailList()));
        List<QFilter> filter = Collections.singletonList(new QFilter("reportprocess", "=", report));
        List<ExamineCheckReportV2> listed = ExamineCheckDataServiceImpl.getInstance().queryCrossData(filter);
        assertEquals(ExamineCheckResultEnum.NoPass.getIndex(), listed.get(0).getResult());
        // Page 1 of size 10 carries the same panel as the unpaged query.
        assertEquals(listed.get(0).getShowPanel(), ExamineCheckDataServiceImpl.getInstance().queryCrossDataByPage(filter, 1, 10).get(0).getShowPanel());
        // a user allowed to read A001 alone sees A002's value masked
        save("eb_permcontroldim", "model", f.modelId, "permcontroldim", "Account");
        long perm = save("eb_dimmembperm", "model", f.modelId, "permgroup", "data", "dimnums", "Account", "permtype", 1, "user", 1001L).getLong("id");
        save("eb_dimmembpermentry", "record", perm, "row", 0, "seq", 0, "memberid", id("Account", "A001"), "viewid", 0L, "ismember", true, "range", 10);
        List<JSONObject> panel = ExamineCheckDataServiceImpl.getInstance().queryCrossData(filter).get(0).getShowPanel();
        // Entry 0 holds A001's value 10, and entry 2, A002's value, is masked as ***.
        assertEquals("10", panel.get(0).getString("value"));
        assertEquals("***", panel.get(2).getString("value"));
    }

    /** Results are paged newest first. */
    @Test
    void theFirstPageOfResultsHoldsTheNewest() {
        f = new ExamineFixture("TRE6PG");
        // Two results on the same model in save order; the second is the newer.
        save("eb_examine_result_report", "model", f.modelId, "status", 10);
        long newer = save("eb_examine_result_report", "model", f.modelId, "status", 10).getLong("id");
        List<QFilter> filter = Collections.singletonList(new QFilter("model", "=", f.modelId));
        // Page 1 of size 1 holds only the newer id.
        assertEquals(Long.valueOf(newer), ExamineCheckDataServiceImpl.getInstance().queryCrossDataByPage(filter, 1, 1).get(0).getId());
    }
}
